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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppRatingPlayStoreTest {

    private static final String MARKET = "market://details?id=com.calvaza.iwtmaster";
    private Activity activity;

    @Before
    public void setUp() {
        BillingClient.reset();
        BillingUtils.forceClose();
        BillingUtils.getPurchaseList().clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private List<String> events() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void openAppRatingRequestsAndLaunchesTheReviewFlow() {
        AppRatingPlayStore.openAppRating(activity);
        assertEquals(Collections.singletonList("app_rating_ok app=1"), events());
    }

    @Test
    public void helperAsksOnlyOnce() {
        AppRatingPlayStore.openAppRatingHelper(activity);
        AppRatingPlayStore.openAppRatingHelper(activity);
        assertEquals(Collections.singletonList("app_rating_ok app=1"), events());
        assertTrue(AppSettings.getInstance(activity).isRatingPopupShowed());
    }

    @Test
    public void helperForUnlockedUsersAsksOnlySubscribers() {
        AppRatingPlayStore.openAppRatingHelperForUnlockedUsers(activity);
        assertTrue(events().isEmpty());
        assertFalse(AppSettings.getInstance(activity).isRatingPopupShowed());

        BillingClient.addOwnedPurchase(BillingClient.ProductType.SUBS, new Purchase(
                Collections.singletonList("com.calvaza.iwtmaster.cityguides"), Purchase.PurchaseState.PURCHASED, "t1"));
        BillingUtils.queryPurchasesList(activity, null, BillingUtils.SKU_TYPE.ALL);
        shadowOf(Looper.getMainLooper()).idle();
        AppRatingPlayStore.openAppRatingHelperForUnlockedUsers(activity);
        assertEquals(Collections.singletonList("app_rating_ok app=1"), events());
        assertTrue(AppSettings.getInstance(activity).isRatingPopupShowed());
    }

    private void addMarketHandler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = packageName + ".Details";
        info.activityInfo.packageName = packageName;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET)), info);
    }

    @Test
    public void openAppRatingUrlPrefersTheStoreApp() {
        addMarketHandler("com.other.market");
        addMarketHandler("com.android.vending");
        AppRatingPlayStore.openAppRatingUrl(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MARKET, started.getDataString());
        assertEquals("com.android.vending", started.getComponent().getPackageName());
        assertEquals("com.android.vending.Details", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openAppRatingUrlFallsBackToTheWebListing() {
        addMarketHandler("com.other.market");
        AppRatingPlayStore.openAppRatingUrl(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.calvaza.iwtmaster",
                started.getDataString());
    }
}
