/*
 * Robolectric tests of AppRatingPlayStore. A review request is counted by the FirebaseAnalytics
 * log lines it leaves behind, and each of those lines must read "app_rating_ok app=1". The helper
 * methods record in AppSettings that the rating popup was shown. The helper for unlocked users
 * asks only when BillingUtils holds a subscription that has been paid.
 */
package com.calvaza.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.calvaza.android.data.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppRatingPlayStoreTest {

    private static final String MARKET = "market://details?id=com.calvaza.iwtmaster";
    private Activity activity;

    @Before
    public void setUp() {
        BillingClient.reset();
        // The purchase list is shared through BillingUtils, and Upgrade reads it. Clearing it
        // stops a purchase added in one test from unlocking content in the next.
        BillingUtils.getPurchaseList().clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The looper is drained first, so posted review callbacks have logged by the time of the
     * count. The count covers every log written so far in the test, which is why it goes from 1 to
     * 2 rather than 1 to 1.
     */
    private int ratings() {
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            assertEquals("app_rating_ok app=1", item.msg);
            n++;
        }
        return n;
    }

    @Test
    public void openAppRatingLaunchesTheReviewFlowAndTheHelperOnlyOnce() {
        AppRatingPlayStore.openAppRating(activity);
        assertEquals(1, ratings());
        // Two helper calls raise the total from 1 to only 2, so between them they ask once, and
        // the shown flag stays set.
        AppRatingPlayStore.openAppRatingHelper(activity);
        AppRatingPlayStore.openAppRatingHelper(activity);
        assertEquals(2, ratings());
        assertTrue(AppSettings.getInstance(activity).isRatingPopupShowed());
    }

    @Test
    public void helperForUnlockedUsersAsksOnlySubscribers() {
        // With no paid subscription nothing is logged and the flag stays false, so a later call
        // can still ask.
        AppRatingPlayStore.openAppRatingHelperForUnlockedUsers(activity);
        assertEquals(0, ratings());
        assertFalse(AppSettings.getInstance(activity).isRatingPopupShowed());

        // This adds a PURCHASED guides subscription. queryPurchasesList then loads it into
        // BillingUtils's list, and draining the looper lets that result arrive before the helper
        // runs.
        BillingClient.addOwnedPurchase(BillingClient.ProductType.SUBS, new Purchase(
                Arrays.asList("com.calvaza.iwtmaster.cityguides"), Purchase.PurchaseState.PURCHASED, "t1"));
        BillingUtils.queryPurchasesList(activity, null, BillingUtils.SKU_TYPE.ALL);
        shadowOf(Looper.getMainLooper()).idle();
        AppRatingPlayStore.openAppRatingHelperForUnlockedUsers(activity);
        assertEquals(1, ratings());
        assertTrue(AppSettings.getInstance(activity).isRatingPopupShowed());
    }

    private void addMarketHandler(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = pkg + ".Details";
        info.activityInfo.packageName = pkg;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET)), info);
    }

    @Test
    public void openAppRatingUrlOpensTheStoreAppElseTheWebListing() {
        // With only an app other than com.android.vending able to handle the link,
        // openAppRatingUrl opens the https Play web listing instead.
        addMarketHandler("com.other.market");
        AppRatingPlayStore.openAppRatingUrl(activity);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.calvaza.iwtmaster", web.getDataString());

        addMarketHandler("com.android.vending");
        AppRatingPlayStore.openAppRatingUrl(activity);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(MARKET, store.getDataString());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
