/*
 * Asks Google Play for an in-app review, or opens the app's store listing. openAppRating creates a
 * ReviewManager and requests a ReviewInfo, and its completion callback launches the review flow,
 * whose outcomes each show a debug toast and log an event. The two helpers gate openAppRating
 * behind a stored flag so it is attempted at most once. openAppRatingUrl prefers the Play Store
 * app and falls back to a web page.
 */
package com.calvaza.android.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.calvaza.android.data.AppSettings;
import com.calvaza.android.entity.Upgrade;

import java.util.List;

public class AppRatingPlayStore {
	
	/**
	 * The context is cast to Activity to launch the flow, so callers must pass an Activity. A
	 * failed request logs app_rating_failed and launches nothing.
	 */
	private static void onReviewRequestComplete(ReviewManager manager, final Context context, Task<ReviewInfo> task) {
		if (task.isSuccessful()) {
			// We obtained the ReviewInfo object.
			ReviewInfo reviewInfo = task.getResult();
			Task<Void> flow = manager.launchReviewFlow((Activity) context, reviewInfo);
			// The complete listener runs for any outcome, so a failed flow logs both app_rating_ok
			// and app_rating_failed.
			flow.addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> flowTask) {
					onAppRatingComplete(context, flowTask);
				}
			});
			flow.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					onAppRatingFailure(context, e);
				}
			});
		} else {
			// There was a problem, log the error.
			Utils.Show.showToastDebug("app_rating failed (2)");
			Utils.logEvent(context, "app", "app_rating_failed");
		}
	}
	private static void onAppRatingComplete(Context context, Task<Void> task) {
		Utils.Show.showToastDebug("app_rating complete");
		Utils.logEvent(context, "app", "app_rating_ok");
	}
	private static void onAppRatingFailure(Context context, Exception e) {
		Utils.Show.showToastDebug("app_rating failed (1)");
		Utils.logEvent(context, "app", "app_rating_failed");
	}

	
	public static void openAppRating(final Context ctx) {
		// Does nothing below Android 14 (API 34). Everything after the request runs asynchronously
		// in the listener.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)						
			return;
		
		try {
			ReviewManager manager;
			try {
				manager = ReviewManagerFactory.create(ctx);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			
			Task<ReviewInfo> request = manager.requestReviewFlow();
			request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
				@Override
				public void onComplete(Task<ReviewInfo> task) {
					onReviewRequestComplete(manager, ctx, task);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void openAppRatingHelper(Context context) {
		AppSettings appSettings = AppSettings.getInstance(context);
		// The flag is stored before openAppRating runs, so later calls do nothing even if no
		// review was shown, for example on an older Android version.
		if (! appSettings.isRatingPopupShowed()) {
			appSettings.setRatingPopupShowed(true);
			openAppRating(context);
		}
	}
	public static void openAppRatingHelperForUnlockedUsers(Context context) {
		AppSettings appSettings = AppSettings.getInstance(context);
		if (! appSettings.isRatingPopupShowed()) {
			// Other users leave the flag unset, so a later call can still start the review once
			// they unlock something.
			if (Upgrade.isUserPremium() || Upgrade.isGuideUnlocked() || Upgrade.isArticleUnlocked()) {
				appSettings.setRatingPopupShowed(true);
				openAppRating(context);
			}
		}
	}
	public static void openAppRatingUrl(Context ctx) {
		String appName = ctx.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
		boolean marketFound = false;
		// find all applications able to handle our intent
		final List<ResolveInfo> otherApps = ctx.getPackageManager().queryIntentActivities(intent, 0);
		// Only an activity from com.android.vending, the Play Store app, is used, and the loop
		// stops at the first match.
		for (ResolveInfo otherApp : otherApps) {
			// look for Google Play application
			if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				ActivityInfo otherAppActivity = otherApp.activityInfo;
				ComponentName componentName = new ComponentName(
						otherAppActivity.applicationInfo.packageName,
						otherAppActivity.name
						);
				// make sure it does NOT open in the stack of YOUR activities 
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// set our other Google Play activity component
				intent.setComponent(componentName);
				ctx.startActivity(intent);
				marketFound = true;
				break;
			}
		}
		// if GP not present on device, open web browser
		if (!marketFound) {
			String gpUrl = "https://play.google.com/store/apps/details?id=" + appName;
			Utils.IntentAction.openUriForActionView(ctx, gpUrl);
		}
	}
}
