/*
 * Holds process-wide static helpers for an Android app. initAppSettings records the application
 * context, screen metrics, compass presence and the image, backup and retrieve paths into static
 * fields, and the other helpers then read those fields. So initAppSettings (or at least
 * setAppContext) must run before getAppRootFolder, createAppFolders or getCustomImagePath. The
 * nested classes cover file copying and sizing, intents for mail, browser and sharing,
 * soft-keyboard control, dialogs and toasts, and WebView setup. The dialog and toast helpers check
 * the target activity through checkActivityStatus and post their UI work to its UI thread. Most
 * helpers print exceptions and swallow them rather than throw.
 */
package com.calvaza.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvaza.android.data.AppSettings;
import com.calvaza.android.data.SightStampStore;
import com.calvaza.android.entity.City;
import com.calvaza.android.entity.CityMap;
import com.calvaza.android.ui.SlidingDialogView;
import com.calvaza.iwtmaster.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("WeakerAccess")
public class Utils
{
    /**
     * Set by initAppSettings from the AppSettings guide data path, but only when it is still null
     * or empty, so a value assigned beforehand is kept; getBitmapFromImages builds its file paths
     * from it.
     */
    public static String ImagesBasePath;
    /**
     * The images folder under the app's private files directory, set once by the first full
     * initAppSettings call and read by getCustomImagePath.
     */
    public static String ImagesCustomPath;

    @SuppressWarnings("all")
    public static final String WS_URL = "https://www.tourapp.example/inapp/index.php";

    public static final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final String BROWSE_AD_UNIT_ID = "YOUR_BROWSE_AD_UNIT_ID";

    public static final String IMAGE_FOLDER = "images";
    public static final String WS_AUTH_KEY = "YOUR_WS_AUTH_KEY";
    /**
     * These screen values and isMagnetometerPresent are filled once by initAppSettings and hold
     * their defaults (zero or false) until then.
     */
    public static float ScreenDensity;
    public static int ScreenWidth;
    public static int ScreenHeight;
    public static boolean isMagnetometerPresent;
    /**
     * Written only through setCurrentCity, which first merges stored map bounds into the city.
     */
    private static City CurrentCity;
    /**
     * Guard for initAppSettings: once true, later calls only replace appContext and skip the rest.
     */
    private static boolean isAppSettingsOk;


    /**
     * While this constant is false, printMsg and showToastDebug return at once.
     */
    @SuppressWarnings("all")
    public static final boolean isDeveloperModeEnabled = false;

    public static final String TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110";
    public static final String TEST_INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    public static final String TermsAndCondUrl = "https://www.tourapp.example/terms-of-use.html";
    public static final String TutorialVideosUrl = "https://www.tourapp.example/mobile-app.html";
    public static final String UserAccountDirUrl = "https://www.tourapp.example/member/";

    /**
     * The last context passed to initAppSettings or setAppContext wins; getAppRootFolder depends
     * on it being set.
     */
    private static Context appContext;

    /**
     * These paths are derived in initAppSettings; BackupBaseDir ends with a separator, so file
     * names are appended to it directly.
     */
    public static String BackupBaseDir;
    public static String BackupJsonFilePath;
    public static String BackupItemZipPath;
    public static String BackupImagePath;

    /**
     * Same layout as the backup paths, rooted at a "Retrieved" folder instead of "Backup".
     */
    public static String RetrieveBaseDir;
    public static String RetrieveJsonFilePath;
    public static String RetrieveItemZipPath;
    public static String RetrieveImagePath;

    /**
     * Returns the activity only when it is non-null, not finishing and not destroyed, and null
     * otherwise or if a check throws; callers treat null as "skip UI work on this screen".
     */
    @Nullable
    public static Activity checkActivityStatus(Activity activity)
    {
        try
        {
            if (activity != null)
            {
                if (!activity.isFinishing())
                {
                    if (!activity.isDestroyed())
                    {
                        return activity;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Casts the context to Activity; a context that is not an Activity makes the cast throw, which
     * is caught and yields null, so an application context never passes this check.
     */
    @Nullable
    public static Activity checkActivityStatus(Context contextListener)
    {
        if (contextListener == null) return null;

        try
        {
            return checkActivityStatus((Activity)contextListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Creates the images and city subfolders under the app files directory. mkdirs results are not
     * checked, so true only means nothing threw; a folder that already exists is not an error.
     */
    public static boolean createAppFolders()
    {
        try
        {
            File f = new File(getAppRootFolder(), IMAGE_FOLDER);
            f.mkdirs();

            f = new File(Utils.getAppRootFolder() + "/city");
            f.mkdirs();

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    public static Context getAppContext()
    {
        return appContext;
    }


    /**
     * Reads the stored application context, so it throws NullPointerException if no context has
     * been set yet.
     */
    public static File getAppRootFolder()
    {
        return getAppContext().getFilesDir();
    }

    /**
     * decodeFile returns null for a missing or undecodable file; catching Throwable also turns an
     * OutOfMemoryError from a large image into a null result.
     */
    public static Bitmap getBitmapFromImages(String filename)
    {
        Bitmap bitmap = null;

        try
        {
            bitmap = BitmapFactory.decodeFile(ImagesBasePath + File.separator + filename);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        return bitmap;
    }

    public static City getCurrentCity()
    {
        return CurrentCity;
    }

    public static String getCustomImagePath(String fileName)
    {
        return ImagesCustomPath + File.separator + fileName;
    }

    @SuppressWarnings("all")
    public static Drawable getDrawable(Context context, int id)
    {
        return ResourcesCompat.getDrawable(context.getResources(), id, null);
    }

    /**
     * Whole seconds since the epoch, truncated and cast to int; for example 1,700,000,000,999 ms
     * gives 1,700,000,000.
     */
    public static int getUnixTime()
    {
        return (int)(System.currentTimeMillis() / 1000);
    }

    /**
     * Stores the context on every call, even when the rest is skipped because settings were
     * already initialised.
     */
    public static void initAppSettings(Context context)
    {
        setAppContext(context);

        if (isAppSettingsOk) return;

        // Compass presence is read from the package manager's feature list, not by opening a
        // sensor.
        isMagnetometerPresent = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        ScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        ScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
        ScreenDensity = context.getResources().getDisplayMetrics().density;

        // The guide-data lookup runs only when no base path has been preset, so an earlier
        // assignment is not overwritten.
        if (ImagesBasePath == null || ImagesBasePath.isEmpty())
        {
            AppSettings appSettings = AppSettings.getInstance(context);
            ImagesBasePath = appSettings.getGuideDataPath() + File.separator + IMAGE_FOLDER;
        }

        ImagesCustomPath = getAppRootFolder() + File.separator + IMAGE_FOLDER;

        // With the files directory as F, RetrieveBaseDir becomes F/Retrieved/ and
        // RetrieveItemZipPath becomes F/Retrieved/ws_data_rt.zip.
        RetrieveBaseDir = getAppRootFolder() + File.separator + "Retrieved" + File.separator;
        RetrieveItemZipPath = RetrieveBaseDir + "ws_data_rt.zip";
        RetrieveJsonFilePath = RetrieveBaseDir + "json.txt";
        RetrieveImagePath = RetrieveBaseDir + "images";

        BackupBaseDir = getAppRootFolder() + File.separator + "Backup" + File.separator;
        BackupItemZipPath = BackupBaseDir + "ws_data_bk.zip";
        BackupJsonFilePath = BackupBaseDir + "json.txt";
        BackupImagePath = BackupBaseDir + "images";

        // Set last, so if any step above throws, the flag stays false and the next call retries
        // the whole setup.
        isAppSettingsOk = true;
    }

    /**
     * Reports the device-wide location switch through isLocationEnabled, not the state of the GPS
     * provider alone; a null context gives false.
     */
    public static boolean isGpsEnabled(Context context)
    {
        if (context == null) return false;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isLocationEnabled();
    }

    @SuppressWarnings("all")
    public static boolean isGpsModuleExists(Context context)
    {
        if (context == null) return false;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // getAllProviders lists disabled providers too, so this reports whether GPS hardware
        // exists regardless of the location setting.
        return locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Needs an active network whose capabilities report both internet access and validation, so a
     * connected but unvalidated network counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        if (context == null) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();

        if (network == null) return false;

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

        return networkCapabilities != null
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Delegates with a null bundle, which the four-argument version replaces with a new Bundle.
     */
    public static void logEvent(Context context, String firebaseAttr, String eventName)
    {
        logEvent(context, firebaseAttr, eventName, null);
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes. "%032x" restores leading zeros that
     * BigInteger drops: a digest starting with byte 0x0f prints "0f…", not "f…". A null input
     * throws inside the try, so the result is null.
     */
    public static String strToMd5(String str)
    {
        String hash = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(StandardCharsets.UTF_8.encode(str));
            hash = String.format("%032x", new BigInteger(1, md.digest()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return hash;
    }

    public static void printMsg(String msg)
    {
        if (!isDeveloperModeEnabled) return;
    }

    /**
     * Math.round rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2.
     */
    public static int round(double d)
    {
        return (int)Math.round(d);
    }

    /**
     * Rounds to scale decimal places, and to a whole number when scale is below 1. Example:
     * 3.14159 with scale 2 gives pow 100, Math.round(314.159) is 314, and 314 / 100 is 3.14.
     */
    @SuppressWarnings("all")
    public static double round(double number, int scale)
    {
        if (scale < 1) return Math.round(number);

        double pow = (long) Math.pow(10, scale);
        return Math.round(number * pow) / pow;
    }

    public static void setAppContext(Context appContext)
    {
        Utils.appContext = appContext;
    }

    /**
     * Copies stored map bounds into the city before making it current, and returns the map it
     * found, or null when the city is null or has no stored map.
     */
    public static CityMap setCurrentCity(City city)
    {
        CityMap cityMap = null;

        if (city != null)
        {
            cityMap = SightStampStore.getInstance().getCityMap(city.getLocationId());
            if (cityMap != null)
            {
                city.setLat1(cityMap.getLat1());
                city.setLat2(cityMap.getLat2());
                // Latitudes are always copied, but longitudes only when the two stored values
                // differ; equal values leave the city's own longitudes.
                if (cityMap.getLon1() != cityMap.getLon2())
                {
                    city.setLon1(cityMap.getLon1());
                    city.setLon2(cityMap.getLon2());
                }
            }
            else
            {
                printMsg("setCurrentCity(), no bounds, city.getLocationId()=" + city.getLocationId());
            }
        }
        // Stored even when null. The store's cache is cleared on every call, including a null city
        // or a missing map.
        CurrentCity = city;
        SightStampStore.cache.clear();

        return cityMap;
    }

    /**
     * Dims the view to 70% opacity while it is pressed or dragged and restores full opacity on
     * release or cancel.
     */
    public static void setOnTouchAlpha(View v)
    {
        v.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        v.setAlpha(0.7f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }

                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * Truncates event names to 40 characters (a 45-character name keeps its first 40) and sets
     * firebaseAttr to "1" in the bundle, changing a bundle the caller passed in. A null eventName
     * throws inside the try, so nothing is logged.
     */
    public static void logEvent(Context context, String firebaseAttr, String eventName, Bundle bundle)
    {
        try
        {
            if (eventName.length() > 40) eventName = eventName.substring(0, 40);
            if (bundle == null) bundle = new Bundle();
            bundle.putString(firebaseAttr, "1");
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

            firebaseAnalytics.logEvent(eventName, bundle);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Formats sizes in binary units (1 KB = 1024 bytes) with two decimal places.
     */
    public static class Files
    {
        public static final String DEFAULT_SIZE = "50 KB";
        public static final double KiB = 1024;
        public static final double MiB = KiB * KiB;
        public static final DecimalFormat fileSizeFormat = new DecimalFormat("0.00");

        /**
         * For example, 1536 bytes gives "1.50 KB".
         */
        public static String convertBtoKB(long b)
        {
            return fileSizeFormat.format(b / KiB) + " KB";
        }

        /**
         * For example, 1,572,864 bytes gives "1.50 MB".
         */
        public static String convertBtoMB(long b)
        {
            return fileSizeFormat.format(b / MiB) + " MB";
        }

        /**
         * Recurses through directories, creating target folders as needed; an existing target file
         * is truncated and overwritten. A file that fails to copy is printed and skipped, and
         * copying continues with its siblings.
         */
        public static void copyDirectory(File sourceLocation , File targetLocation)
        {
            if (sourceLocation.isDirectory())
            {
                if (!targetLocation.exists()) targetLocation.mkdirs();

                String[] children = sourceLocation.list();
                for (String child : children)
                {
                    copyDirectory(new File(sourceLocation, child), new File(targetLocation, child));
                }
            }
            else
            {
                try (FileInputStream in = new FileInputStream(sourceLocation);
                     FileOutputStream out = new FileOutputStream(targetLocation))
                {
                    IOUtils.copy(in, out);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Deletes depth-first, children before the parent, because File.delete cannot remove a
         * non-empty directory. A null or missing path does nothing, and delete results are
         * ignored.
         */
        public static void deleteRecursive(File fileOrDirectory)
        {
            if (fileOrDirectory != null && fileOrDirectory.exists())
            {
                if (fileOrDirectory.isDirectory())
                {
                    File[] children = fileOrDirectory.listFiles();
                    if (children != null)
                    {
                        for (File child : children) deleteRecursive(child);
                    }
                }
                if (fileOrDirectory.exists()) fileOrDirectory.delete();
            }
        }

        /**
         * Switches to MB only above 1 MiB, so exactly 1,048,576 bytes gives "1024.00 KB ". Unlike
         * convertBtoKB, the result ends with a space.
         */
        public static String getFileSize(double fileSize)
        {
            if (fileSize > MiB)
            {
                return fileSizeFormat.format(fileSize / MiB) + " MB ";
            }
            else
            {
                return fileSizeFormat.format(fileSize / KiB) + " KB ";
            }
        }
    }

    public static class IntentAction
    {
        /**
         * Opens a chooser for ACTION_SENDTO with the given URI; if starting it throws, an alert
         * with fallback contact text is shown instead.
         */
        public static void openUriForActionSend(Context context, String uri)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                intent.setData(Uri.parse(uri));
                context.startActivity(Intent.createChooser(intent, "Choose an email client:"));
            }
            catch (Exception ex)
            {
                Show.showAlertDialog(context, "Failed to open your email client. Please send an email to: helpdesk@tourapp.example");
                ex.printStackTrace();
            }
        }

        /**
         * Opens the URI in a Custom Tab with default styling; on failure the error is printed and
         * a toast is shown.
         */
        public static void openUriForActionView(Context context, String uri)
        {
            try
            {
                final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .build();

                customTabsIntent.launchUrl(context, Uri.parse(uri));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Show.showToast(context, "Failed to open url.");
            }
        }

        /**
         * Without a usable network it shows the no-internet dialog and starts nothing. Otherwise
         * it opens a plain-text share chooser and, only when logEvent is non-null, logs that event
         * under the attribute "app".
         */
        public static void shareUrl(Context ctx, String url, String logEvent)
        {
            try
            {
                if (!Utils.isNetworkAvailable(ctx))
                {
                    Show.showNoInternetDialog(ctx);
                }
                else
                {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                    ctx.startActivity(Intent.createChooser(sendIntent, "Share URL"));

                    if (logEvent != null)
                    {
                        Utils.logEvent(ctx, "app", logEvent);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public static class Keyboard
    {
        /**
         * Clears the view's focus before hiding the keyboard for its window; requireNonNull throws
         * if the input method service is missing.
         */
        public static void hideSoftKeyboard(View view)
        {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        /**
         * Does nothing for a null view or a view without focus.
         */
        public static void hideSoftKeyboardIfFocused(View view)
        {
            if (view == null) return;

            if (view.hasFocus())
            {
                hideSoftKeyboard(view);
            }
        }

        /**
         * Shows the keyboard only when the view actually takes focus; SHOW_IMPLICIT marks the
         * request as not explicitly asked for by the user.
         */
        public static void showSoftKeyboard(View view)
        {
            if (view.requestFocus())
            {
                InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                Objects.requireNonNull(imm).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }

        /**
         * Does nothing when no view in the activity has focus; without an input method manager it
         * falls back to marking the window's soft input as always hidden.
         */
        public static void hideSoftKeyboard(Activity activity)
        {
            if (activity.getCurrentFocus() != null)
            {
                InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

                if (mgr != null)
                {
                    mgr.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }
                else
                {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        }
    }

    public static class Show
    {
        /**
         * A Dialog is dismissed only while it is showing; any other non-null DialogInterface is
         * dismissed unconditionally.
         */
        public static void dismissDialog(DialogInterface dialog)
        {
            try
            {
                boolean isDialogShowing = true;

                if (dialog instanceof Dialog)
                {
                    isDialogShowing = ((Dialog) dialog).isShowing();
                }

                if (dialog != null && isDialogShowing)
                {
                    dialog.dismiss();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        public static void showAlertDialog(Context contextListener, String message)
        {
            showBasicOkDialog(contextListener, null, message);
        }

        public static void showAlertDialog(Context contextListener, String message, Runnable runnableOnDismiss)
        {
            showBasicOkDialog(contextListener, null, message, runnableOnDismiss);
        }

        public static void showBasicOkDialog(Context contextListener, String message)
        {
            showBasicOkDialog(contextListener, null, message);
        }

        public static void showBasicOkDialog(Context contextListener, String pTitle, String pMsg)
        {
            showBasicOkDialog(contextListener, pTitle, pMsg, null);
        }

        /**
         * Every basic OK dialog in this class ends here. It returns without showing anything when
         * the activity is not alive, then builds the dialog on the UI thread. runnableOnDismiss
         * runs only from the button's click, after the dismissal.
         */
        public static void showBasicOkDialog(final Context contextListener, final String pTitle, final String pMsg, final Runnable runnableOnDismiss)
        {
            try
            {
                final Activity activity = checkActivityStatus(contextListener);
                if (activity == null) return;

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Dialog dialog = new Dialog(contextListener, R.style.CustomDialogTheme);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_ok);

                        // The header view is made visible only for a non-empty title; otherwise
                        // the layout's default visibility applies.
                        if (pTitle != null && !pTitle.isEmpty())
                        {
                            TextView header = dialog.findViewById(R.id.dialogHeader);
                            header.setVisibility(View.VISIBLE);
                            header.setText(pTitle);
                        }

                        Button cancel_button = dialog.findViewById(R.id.cancel_button);
                        cancel_button.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Show.dismissDialog(dialog);

                                if (runnableOnDismiss != null) runnableOnDismiss.run();
                            }
                        });

                        TextView dialogMessage = dialog.findViewById(R.id.dialogMessage);
                        dialogMessage.setText(pMsg);

                        if (!dialog.isShowing()) dialog.show();
                    }
                });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * Returns silently for a dead activity or a null or empty asset name; otherwise it fills
         * the dialog's WebView from the named asset and shows it.
         */
        public static void showHtmlDialog(Context contextListener, String assetName)
        {
            try
            {
                Activity activity = checkActivityStatus(contextListener);
                if (activity == null || assetName == null || assetName.isEmpty()) return;

                final Dialog dialog = new Dialog(contextListener, R.style.CustomDialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_ok_webview);

                Button cancel_button = dialog.findViewById(R.id.cancel_button);
                cancel_button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Show.dismissDialog(dialog);
                    }
                });

                WebView webViewContent = dialog.findViewById(R.id.webViewContent);
                webViewContent.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);

                Web.loadHtmlFromAssets(webViewContent, assetName);

                if (!dialog.isShowing())
                {
                    dialog.show();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @SuppressLint("RestrictedApi")
        public static void showLocationUnknownDialog(Context contextListener)
        {
            // Like the three wrappers below, it loads a fixed string resource and shows it in an
            // untitled OK dialog.
            showBasicOkDialog(contextListener, null, contextListener.getString(R.string.gps_location_unknown));
        }

        public static void showNoGpsDialog(Context contextListener)
        {
            showBasicOkDialog(contextListener, null, contextListener.getString(R.string.gps_off_alert));
        }

        public static void showNoInternetDialog(Context ctx)
        {
            showBasicOkDialog(ctx, null, ctx.getString(R.string.internet_required));
        }

        public static void showOutOfMapDialog(Context context)
        {
            Show.showBasicOkDialog(context, null, context.getString(R.string.gps_outside_of_map));
        }

        public static void showSlidingDialog(Context ctx, String message)
        {
            // checks every second until no sliding dialog is visible, then shows this one
            Timer timer = new Timer();
            // Zero delay and a 1000 ms period: the first check runs at once and then once a
            // second, on the Timer's own background thread.
            timer.schedule(new TimerTask()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void run()
                {
                    // A finished or destroyed activity shows no dialog: the message is dropped and
                    // the slot stays free.
                    if (checkActivityStatus(ctx) == null)
                    {
                        timer.cancel();
                    }
                    else if (!SlidingDialogView.isVisible())
                    {
                        // The flag is claimed before the dialog is posted, so other pending timers
                        // see the slot as taken before this dialog appears.
                        SlidingDialogView.setVisible(true);

                        Utils.Show.showSlidingDialog(ctx, message, R.layout.dialog_top_slider_msg);

                        // Stops this timer and its thread once its dialog has been handed off, so
                        // each message is shown once.
                        timer.cancel();
                    }
                }
            }, 0, 1000);
        }

        /**
         * A null context returns before the string resource is looked up.
         */
        public static void showToast(final Context context, int msgId)
        {
            if (context == null) return;

            String msg = context.getString(msgId);
            showToast(context, msg);
        }

        /**
         * Casts ctx to Activity to post the toast to its UI thread; a context that is not an
         * Activity makes the cast throw, which is caught, and no toast appears.
         */
        public static void showToast(final Context ctx, final String msg)
        {
            Utils.printMsg(msg);

            try
            {
                ((Activity) ctx).runOnUiThread(new Runnable()
                {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run()
                    {
                        Utils.printMsg("Toast from: " + ctx.getClass().getName());

                        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * Only shows anything in developer mode, and uses the stored application context.
         */
        public static void showToastDebug(String msg)
        {
            if (!Utils.isDeveloperModeEnabled) return;

            showToast(Utils.getAppContext(), msg);
        }

        /**
         * Shows the given layout as a full-width dialog pinned to the top of the screen, with a
         * transparent background, no dimming and its own slide animation, after checking the
         * activity is alive.
         */
        public static void showSlidingDialog(Context ctx, String string, int dialogResourceId)
        {
            try
            {
                Activity activity = checkActivityStatus(ctx);
                if (activity == null) return;

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Dialog dialog = new SlidingDialogView(ctx, string, dialogResourceId);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();

                        wlp.gravity = Gravity.TOP;
                        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        // Clears only the dim-behind bit, so the content behind stays at full
                        // brightness while other flags are kept.
                        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                        dialog.getWindow().setAttributes(wlp);
                        // The animation style is written onto the window's current attributes
                        // object after the layout changes are applied.
                        dialog.getWindow().getAttributes().windowAnimations = R.style.TopSliderDialogAnimation;

                        if (!dialog.isShowing()) dialog.show();
                    }
                });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

    }

    public static class Web
    {
        @SuppressWarnings("all")
        public static Spanned convertHtmlToSpanned(String html)
        {
            // Legacy mode separates block-level elements such as paragraphs with blank lines.
            return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
        }

        @SuppressWarnings("all")
        public static void loadHtmlFromAssets(WebView webView, String assetName)
        {
            try
            {
                Context context = webView.getContext();

                AppSettings appSettings = AppSettings.getInstance(context);

                InputStream is = context.getAssets().open(assetName);
                String html = IOUtils.toString(is, StandardCharsets.UTF_8);
                is.close();

                // String.replace substitutes every "[strlink]" occurrence with UserAccountDirUrl
                // followed by the stored user name.
                html = html.replace("[strlink]",  UserAccountDirUrl + appSettings.getUserName());

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setAllowFileAccess(true);

                // With a null base URL and history URL, the page loads as inline data with no
                // origin to resolve relative links against.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                // consume long clicks
                webView.setOnLongClickListener(v -> true);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        @SuppressWarnings("all")
        public static void setWebViewSettings(WebView webView)
        {
            WebSettings webSettings = webView.getSettings();
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            //set the zooming ability ON
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            //-------- [end of] set the zooming ability ON

            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);

            //set scrollbar properties
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            webView.setScrollbarFadingEnabled(true);
            //-------- [end of] set scrollbar properties

            webView.reload();
        }
    }
}
