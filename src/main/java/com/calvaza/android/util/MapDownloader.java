/*
 * Ensures a city's bbox map data is on the device, reporting the outcome through ListenerComplete.
 * handleMapData reports onExists if the data is already preloaded. Otherwise it requests the map
 * info from the web service, parses it into a City with Gson, and either starts the bbox downloads
 * through MapHelper or calls onSave at once. The inner download listener shows a progress dialog
 * and counts active data sets in items. It calls onSave when the last one finishes and wires a
 * cancel button that cancels every recorded task id.
 */
package com.calvaza.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calvaza.android.entity.City;
import com.calvaza.android.web.WebManager;
import com.calvaza.android.web.core.HttpTaskForWS;
import com.calvaza.iwtmaster.R;

import globus.glmap.GLMapBBox;
import globus.glmap.GLMapError;
import globus.glmap.GLMapManager;

import java.io.File;
import java.util.ArrayList;

/**
 * MapDownloader class downloads and save map info
 * 
 *
 */
public class MapDownloader {

	public boolean isDialogVisible = false;
	/**
	 * Set from the web response and read later by the download listener, so the download callbacks
	 * rely on it being assigned before any download starts.
	 */
	City mapCity;
	ListenerComplete listener;
	
	public interface ListenerComplete {

		public void onSave(City mapCity);
		public void onExists(int city_id, int fileNo);
		public void onCancelled();
		public void onError(String err_msg, Bundle data);
	}
	
	public static void deleteMapDataTmpFiles() {
	
		MapHelper.MapData.deleteMapDataTmpFiles();
	}
	
	public MapDownloader(Activity activity, ListenerComplete listener) {
		
		this.activity = activity;
		this.listener = listener;
	}
	
	Activity activity;

	public static File getMapsWriteDir() {
		
		return MapHelper.getMapsWriteDir();
	}
	
	/**
	 * With a non-zero original_city_id whose data is already valid, it returns at once through
	 * onExists. A non-zero id that fails that check always goes on to download. With an id of 0,
	 * the fetched city's own bbox data is checked first.
	 */
	public void handleMapData ( 	final int original_city_id, final int NO_CITY_DEFAULT_ID ) {

		// 1. validate map (2 = bbox data present and valid)
		if (original_city_id != 0 && 
			MapHelper.MapData.preloadMapBboxData (activity, original_city_id + "-city-bbox-map" )
				== 2 ) {

			// NO_CITY_DEFAULT_ID is passed through as the fileNo argument.
			listener.onExists(original_city_id, NO_CITY_DEFAULT_ID);

			return;
		}

		// 2. callback
		if(Utils.isNetworkAvailable(activity)) {

			HttpTaskForWS.CallBackListener cb = new HttpTaskForWS.CallBackListener() {

				@Override
				public void processResponse(HttpTaskForWS http, int callCount) {

					// Success needs both an OK response and a header status of 1. Anything else
					// shows the alert below and logs map_download_unable.
					if (http.isResponseOk() && http.getStrHttpHeaderStatus() == 1) {
						try {
							String info = http.getStrInputStreamBody();
							// Stored in the field rather than a local so that
							// onFinishedDownloading can pass the same City to onSave.
							mapCity = new Gson().fromJson(info, City.class);

							// 3. download map data unless it is already present
							if ( original_city_id != 0 || 
								 MapHelper.MapData.preloadMapBboxData(activity, mapCity.getLocationId() + "-city-bbox-map" )
								!= 2 ) {

								// 4. download BBOX data files
								MapHelper.MapData.downloadMapBboxData (	activity, 
																mapCity
																	.getLocationId()
																	+ "-city-bbox-map",
																mapCity	.getMapBBox(), 
																new mListenerGLMapManagerStateBbox(), 
																false );
							} else {

								saveMapData(mapCity);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// as for a failed response below
							Utils.Show.showAlertDialog(activity, "Unable to retrieve map info.", new Runnable() { public void run() {

								activity.finish();
							}} );
						}
					} else {

						Utils.Show.showAlertDialog(activity, "Unable to retrieve map info.", new Runnable() { public void run() {

							activity.finish();
						}} );
						
						Utils.logEvent(activity, "app", "map_download_unable");
					}
				}
			};
			WebManager.getInstance().get_map_info (activity, cb, 42, NO_CITY_DEFAULT_ID, true);
		} else {

			// Without a network only an alert is shown; no listener method is called.
			Utils.Show.showAlertDialog(activity, activity.getString(R.string.map_download_incomplete_popup));
		}
	}
	
	public void saveMapData(City mapCity) {

		listener.onSave(mapCity);
	}
	
	// Define listeners for GLMapManager states
	public class mListenerGLMapManagerStateBbox implements MapHelper.MapData.ListenerGLMapManagerStateBbox {
		

		/**
		 * dialog class
		 *
		 */
		public class DownloadDialog extends Dialog {
			
			
			/**
			 * Not cancelable by back or touch; the only way out is the cancelDownload button that
			 * onTaskCreated wires up.
			 */
			public DownloadDialog(Activity context) {
				
				super(context, R.style.CustomDialogTheme);
			}

			public TextView tvprogress_map, tvprogress_nav;

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				// A colour value of 0 makes the window background fully transparent, so only the
				// layout is drawn.
				getWindow().setBackgroundDrawable(new ColorDrawable(0));
				setContentView(R.layout.dialog_download_progress_globus);

				tvprogress_map = (TextView) findViewById(R.id.tvprogress_map);
				tvprogress_nav = (TextView) findViewById(R.id.tvprogress_nav);
				
				// Paired with the keepScreenOn(false) call in closeDialog.
				MapUtils.keepScreenOn(activity, true);
			}
		}

		DownloadDialog dialog;
		/**
		 * Counts data sets started but not yet finished. The first start shows the dialog, and
		 * falling back to zero triggers onSave.
		 */
		int items = 0;
		
		private ArrayList<Long> taskIdList = new ArrayList<Long>();
		
		@Override
		public void onStartDownloading(final int dataSet) {

			Utils.printMsg("mListenerGLMapManagerStateBbox.onStartDownloading()");
			try {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread. Only the first data set creates and shows the
						// dialog; later ones just reveal their own progress line.
						if(++items == 1) {

							if (dialog == null) {
								dialog = new DownloadDialog(getMapDownloader().activity);
								dialog.setCanceledOnTouchOutside(false);
								dialog.setCancelable(false);
							}
							if(!dialog.isShowing()) {
								Utils.printMsg("onStartDownloading@ showing dialog");
								dialog.show();
							}
						}

						// Data set 0 drives tvprogress_map and 1 drives tvprogress_nav; other
						// values change neither view.
						if (dataSet == 0)
							dialog.tvprogress_map.setVisibility(View.VISIBLE);
						else if (dataSet == 1)
							dialog.tvprogress_nav.setVisibility(View.VISIBLE);
						isDialogVisible = true;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProgress(final int dataSet, final long size, final long loadedSize, double progress) {

			try {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String progressText = null;
						if (dataSet == 0) {
							
							// A size of 0 or less means the total is unknown, so only the loaded
							// amount is shown, in MB.
							if( size > 0 )
								progressText = String.format(activity.getString(R.string.download_progress_total_map), Utils.Files.convertBtoMB(loadedSize), Utils.Files.convertBtoMB(size));
							else
								progressText = String.format(activity.getString(R.string.download_progress_map), Utils.Files.convertBtoMB(loadedSize));
							
							dialog.tvprogress_map.setText(progressText);
						} else if (dataSet == 1) {
						
							if( size > 0 )
								progressText = String.format(activity.getString(R.string.download_progress_total_nav), Utils.Files.convertBtoMB(loadedSize), Utils.Files.convertBtoMB(size));
							else
								progressText = String.format(activity.getString(R.string.download_progress_nav), Utils.Files.convertBtoMB(loadedSize));
							
							dialog.tvprogress_nav.setText(progressText);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
		/**
		 * The dismissal is posted to the UI thread, while the screen-on flag is cleared right away
		 * on the calling thread.
		 */
		public void closeDialog() {
			
			try {
				activity.runOnUiThread(new Runnable() { public void run() { 
					
					Utils.printMsg("onFinishedDownloading(2)@ closing dialog");
					Utils.Show.dismissDialog(dialog);
					isDialogVisible = false;
				}  });
			} catch(Exception e) {
				
				e.printStackTrace();
			}
			
			MapUtils.keepScreenOn(activity, false);
		}
		
		@Override
		public void onFinishedDownloading(GLMapError error, final int dataSet, File fileDataSet, GLMapBBox bbox, long fileDownloadedSize) {

			Utils.printMsg("mListenerGLMapManagerStateBbox.onFinishedDownloading()@dataSet=" + dataSet + "@fileDownloadedSize=" + fileDownloadedSize);

			if( error != null ) {
			
				Utils.printMsg("error.message="+error.message);
				// A cancelled task returns without closing the dialog or changing items, because
				// the cancel button has already closed the dialog and reported onCancelled.
				if(error.getErrorCode() == GLMapError.ECANCELED) {
					Utils.printMsg("GLMapError.ECANCELED@");
					return;
				}
				
				closeDialog();
				
				Bundle params = new Bundle( );
				// The bundle passed to onError carries the error domain under msg, the numeric
				// code and the failing data set.
				params.putString("msg", error.getErrorDomain());
				params.putInt("code", error.getErrorCode());
				params.putInt("dataSet", dataSet);
				listener.onError( error.message, params );
			} else {
				
				// A file under 50 × 1024 = 51200 bytes only logs a map_wrong_size event; it still
				// counts as finished below.
				if(fileDownloadedSize < (50 * 1024)) {
					
					try {
						Bundle params = new Bundle();
						params.putInt("LocationId", mapCity.getLocationId());
						params.putInt("dataSet", dataSet);
						Utils.logEvent(activity, "app", "map_wrong_size", params);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				// When other data sets are still running, only this set's progress line is hidden
				// and the dialog stays open.
				if(--items == 0) {
					saveMapData(mapCity);
					
					closeDialog();
				} else {

					try {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (dataSet == 0)
									dialog.tvprogress_map.setVisibility(View.GONE);
								else if (dataSet == 1)
									dialog.tvprogress_nav.setVisibility(View.GONE);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onTaskCreated(int taskStatus, long taskId) {
			
			// Every task id is kept so that a single cancel stops all running downloads.
			taskIdList.add(taskId);
			try {
				// The click handler is set again for each new task; it closes the dialog, cancels
				// and forgets all ids, deletes temporary map files, then reports onCancelled. Any
				// exception here is printed and the id stays recorded.
				dialog.findViewById(R.id.cancelDownload)
						.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						closeDialog();
						
						for( long id : taskIdList ) {
							GLMapManager.CancelDownloadTask(id);
						}
						
						taskIdList.clear();
						
						deleteMapDataTmpFiles();
						
						listener.onCancelled();
						Utils.logEvent(activity, "app", "map_download_cancelled");
					}
				});
			} catch(Exception e) {
			
				e.printStackTrace();
			}
		}
		
		/**
		 * Gives the nested dialog code the outer instance, whose activity becomes the dialog's
		 * context.
		 */
		final MapDownloader getMapDownloader() {
			return MapDownloader.this;
		}
	}
}
