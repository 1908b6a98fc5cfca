/*
 * Robolectric tests for the static helpers in Utils, run against the real Application and a
 * freshly resumed Activity. Utils keeps its paths, screen sizes and context in static fields, so
 * setUp calls initAppSettings again before every test. setUp also clears the log buffer, so each
 * test can read its own analytics events from index zero. Analytics events are checked as log
 * lines under the FirebaseAnalytics tag, and city bounds come from rows the tests write into
 * SightStampStore's city map table. Intents, dialogs, toasts, the input method and the location
 * setting are read back or driven through Robolectric shadows.
 */
package com.calvaza.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvaza.android.data.SightStampStore;
import com.calvaza.android.entity.City;
import com.calvaza.iwtmaster.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * The runner supplies shadowed Android framework classes on the JVM, so activities, web views and
 * system services work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * A new directory is created before each test and deleted afterwards, so the copy and delete
     * test cannot leave files behind.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Built with setup(), which creates, starts and resumes it; it launches the intents and hosts
     * the dialogs under test.
     */
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Utils.initAppSettings(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this, events logged by earlier tests would sit ahead of this test's events in
        // getLogsForTag.
        ShadowLog.clear();
    }

    @Test
    public void initAppSettingsAndFolders() {
        // Checks that initAppSettings stores this exact instance, not a copy or another context.
        assertSame(app, Utils.getAppContext());
        // computed by the first call in this JVM, maybe under another test's screen
        assertTrue(Utils.ScreenWidth > 0 && Utils.ScreenHeight > 0 && Utils.ScreenDensity > 0);
        // Both image paths end in the folder named by IMAGE_FOLDER.
        assertTrue(Utils.ImagesBasePath.endsWith(File.separator + Utils.IMAGE_FOLDER));
        assertTrue(Utils.ImagesCustomPath.endsWith(File.separator + Utils.IMAGE_FOLDER));
        // Worked case: "a.jpg" becomes ImagesCustomPath, one separator, then "a.jpg".
        assertEquals(Utils.ImagesCustomPath + File.separator + "a.jpg", Utils.getCustomImagePath("a.jpg"));
        // RetrieveBaseDir keeps its trailing separator, so the zip path below is a plain
        // concatenation with no extra separator.
        assertTrue(Utils.RetrieveBaseDir.endsWith(File.separator + "Retrieved" + File.separator));
        assertEquals(Utils.RetrieveBaseDir + "ws_data_rt.zip", Utils.RetrieveItemZipPath);

        // createAppFolders must report success and leave both the "images" and "city" directories
        // under the files dir.
        assertTrue(Utils.createAppFolders());
        assertTrue(new File(app.getFilesDir(), "images").isDirectory());
        assertTrue(new File(app.getFilesDir(), "city").isDirectory());
    }

    @Test
    public void getBitmapFromImages() throws Exception {
        File dir = new File(Utils.ImagesBasePath);
        // The images folder may not exist yet in a fresh test environment.
        dir.mkdirs();
        // A 3 by 2 image makes swapped width and height detectable.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "pic.png"));
        Bitmap bitmap = Utils.getBitmapFromImages("pic.png");
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
    }

    @Test
    public void setCurrentCityTakesBoundsAndClearsCache() {
        // City 5 has four distinct bounds. City 6 stores equal longitudes, 33 and 33.
        insertCityMap(5, 10f, 20f, 30f, 40f);
        insertCityMap(6, 11f, 21f, 33f, 33f);
        // A cache entry made beforehand shows that choosing a city empties the stamp cache.
        SightStampStore.cache.put("s1", true);

        City rome = new City(5);
        // For a stored id the call returns non-null and writes the row's bounds into the City
        // itself: lat1 10, lat2 20, lon1 30, lon2 40.
        assertNotNull(Utils.setCurrentCity(rome));
        assertSame(rome, Utils.getCurrentCity());
        assertEquals(10f, rome.getLat1(), 0f);
        assertEquals(20f, rome.getLat2(), 0f);
        assertEquals(30f, rome.getLon1(), 0f);
        assertEquals(40f, rome.getLon2(), 0f);
        assertTrue(SightStampStore.cache.isEmpty());

        // The row for 6 has lon1 equal to lon2, so only its latitudes are applied: lat1 becomes
        // 11, while the City keeps its own longitudes 1 and 2.
        City equalLons = new City(6);
        equalLons.setLon1(1f);
        equalLons.setLon2(2f);
        Utils.setCurrentCity(equalLons);
        assertEquals(11f, equalLons.getLat1(), 0f);
        assertEquals(1f, equalLons.getLon1(), 0f);
        assertEquals(2f, equalLons.getLon2(), 0f);

        City unknown = new City(99);
        // An id with no row returns null, but the city still becomes current.
        assertNull(Utils.setCurrentCity(unknown));
        assertSame(unknown, Utils.getCurrentCity());

        SightStampStore.cache.put("s2", false);
        // Null clears the current city and, as the new cache entry shows, empties the cache again.
        assertNull(Utils.setCurrentCity(null));
        assertNull(Utils.getCurrentCity());
        assertTrue(SightStampStore.cache.isEmpty());
    }

    @Test
    public void logEventCutsNameAndFlagsAttribute() {
        Bundle bundle = new Bundle();
        bundle.putString("city", "Rome");
        // The 44-character name is cut to its first 40 characters. The bundle's pairs follow as
        // key=value, and the category is added as "guide=1". That pair is also written into the
        // caller's bundle, as the next assertion shows.
        Utils.logEvent(app, "guide", "0123456789012345678901234567890123456789_cut", bundle);
        // The overload without a bundle still adds the category flag, giving "short app=1".
        Utils.logEvent(app, "app", "short");

        assertEquals("1", bundle.getString("guide"));
        assertEquals("0123456789012345678901234567890123456789 city=Rome guide=1",
                ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        assertEquals("short app=1", ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg);
    }

    @Test
    public void filesSizesCopyAndDelete() throws Exception {
        // Bytes are divided by 1024 and shown with two decimals: 1536 gives 1.50.
        assertEquals("1.50 KB", Utils.Files.convertBtoKB(1536));
        // getFileSize adds a trailing space. Exactly 1048576 bytes still reads as 1024.00 KB,
        // while 1572864 bytes switches to 1.50 MB.
        assertEquals("1.50 KB ", Utils.Files.getFileSize(1536));
        assertEquals("1024.00 KB ", Utils.Files.getFileSize(1048576));
        assertEquals("1.50 MB ", Utils.Files.getFileSize(1572864));

        File src = tmp.newFolder("src");
        // The tree has one file at the top and one two levels down, so copying must recurse.
        new File(src, "a/b").mkdirs();
        Files.writeString(new File(src, "top.txt").toPath(), "top");
        Files.writeString(new File(src, "a/b/deep.txt").toPath(), "deep");
        // dst is not created here, so copyDirectory has to create it and its subfolders.
        File dst = new File(tmp.getRoot(), "dst");

        Utils.Files.copyDirectory(src, dst);
        assertEquals("top", Files.readString(new File(dst, "top.txt").toPath()));
        assertEquals("deep", Files.readString(new File(dst, "a/b/deep.txt").toPath()));

        Utils.Files.deleteRecursive(dst);
        assertFalse(dst.exists());
        // Deleting the copy must leave the source tree untouched.
        assertTrue(new File(src, "a/b/deep.txt").exists());
    }

    @Test
    public void intentActionsStartOrReportFailure() {
        // The mail Uri travels inside an ACTION_SENDTO intent wrapped in a chooser, as the
        // assertions below unpack it.
        Utils.IntentAction.openUriForActionSend(activity, "mailto:help@tourapp.example");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@tourapp.example"), mail.getData());

        Utils.IntentAction.openUriForActionView(activity, "https://example.org/page");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/page"), view.getData());
        // This extra key is the one Custom Tabs use, so a supporting browser can open the page as
        // a custom tab.
        assertTrue(view.hasExtra("android.support.customtabs.extra.SESSION"));

        // nothing handles the intents any more: startActivity throws
        shadowOf(app).checkActivities(true);
        // With startActivity failing, the send action shows a fallback message in the dialog's
        // dialogMessage view instead of throwing.
        Utils.IntentAction.openUriForActionSend(activity, "mailto:help@tourapp.example");
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage);
        assertEquals("Failed to open your email client. Please send an email to: helpdesk@tourapp.example",
                message.getText().toString());

        Utils.IntentAction.openUriForActionView(activity, "https://example.org/page");
        // The view action reports its failure with a toast, not a dialog.
        assertEquals("Failed to open url.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareUrlOnlyWithValidatedInternet() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // INTERNET alone is not enough: isNetworkAvailable also requires NET_CAPABILITY_VALIDATED.
        assertFalse(Utils.isNetworkAvailable(app));

        Utils.IntentAction.shareUrl(activity, "https://www.tourapp.example/s/1", "share_sight");
        // Offline, shareUrl starts nothing and logs no event, and it shows the internet_required
        // string in a dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage);
        assertEquals(app.getString(R.string.internet_required), message.getText().toString());

        // After VALIDATED is added, the same call shares. Index 0 of the log is safe because the
        // offline attempt logged nothing.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertTrue(Utils.isNetworkAvailable(app));
        Utils.IntentAction.shareUrl(activity, "https://www.tourapp.example/s/1", "share_sight");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://www.tourapp.example/s/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // The event name passed to shareUrl is logged with the app=1 flag.
        assertEquals("share_sight app=1", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void keyboardShowAndHide() {
        EditText edit = new EditText(activity);
        TextView label = new TextView(activity);
        android.widget.LinearLayout layout = new android.widget.LinearLayout(activity);
        layout.addView(label);
        layout.addView(edit);
        // The views go into the activity's content view so they can take focus.
        activity.setContentView(layout);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);

        Utils.Keyboard.showSoftKeyboard(label);
        // Asking for the keyboard on a plain TextView leaves it hidden; only the EditText brings
        // it up.
        assertFalse(shadowOf(imm).isSoftInputVisible());

        Utils.Keyboard.showSoftKeyboard(edit);
        // showSoftKeyboard also moves focus to the view, which hideSoftKeyboardIfFocused relies on
        // at the end.
        assertTrue(edit.hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        Utils.Keyboard.hideSoftKeyboard(edit);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        Utils.Keyboard.showSoftKeyboard(edit);
        Utils.Keyboard.hideSoftKeyboard(activity); // no current focus: nothing happens
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Once the activity reports the EditText as its current focus, hideSoftKeyboard(activity)
        // hides the keyboard.
        shadowOf(activity).setCurrentFocus(edit);
        Utils.Keyboard.hideSoftKeyboard(activity);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        Utils.Keyboard.showSoftKeyboard(edit);
        Utils.Keyboard.hideSoftKeyboardIfFocused(edit);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void webHtmlSpannedAndSettings() {
        // Tags are removed from the text, and the bold tag becomes a StyleSpan over characters 0
        // to 2, "Hi".
        Spanned spanned = Utils.Web.convertHtmlToSpanned("<b>Hi</b> there");
        assertEquals("Hi there", spanned.toString());
        StyleSpan[] spans = spanned.getSpans(0, 2, StyleSpan.class);
        assertEquals(Typeface.BOLD, spans[0].getStyle());

        WebView webView = new WebView(activity);
        Utils.Web.setWebViewSettings(webView);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.supportZoom());
        assertTrue(settings.getBuiltInZoomControls());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());

    }

    @Test
    public void helpers() {
        // Digests are 32 lowercase hex digits. The first one starts with 0, so a byte below 16
        // must keep its leading zero.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Utils.strToMd5("a"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.strToMd5("abc"));

        // Halves round upward, as in Math.round: 2.5 gives 3, but -2.5 gives -2.
        assertEquals(3, Utils.round(2.5));
        assertEquals(-2, Utils.round(-2.5));
        assertEquals(3.14, Utils.round(3.14159, 2), 0);
        // A negative place count gives 3.0 for 2.5, the same as rounding to a whole number.
        assertEquals(3.0, Utils.round(2.5, -3), 0);

        // getUnixTime is in whole seconds. It is bracketed between two millisecond readings
        // divided by 1000, so the test holds across a second boundary.
        long before = System.currentTimeMillis() / 1000;
        int now = Utils.getUnixTime();
        assertTrue(now >= before && now <= System.currentTimeMillis() / 1000);

        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(false);
        assertFalse(Utils.isGpsEnabled(app));
        shadowOf(lm).setLocationEnabled(true);
        assertTrue(Utils.isGpsEnabled(app));
        // A null context returns false instead of throwing.
        assertFalse(Utils.isGpsEnabled(null));

        assertNotNull(Utils.getDrawable(app, R.drawable.audio_play));
    }

    @Test
    public void touchAlphaWhilePressed() {
        View view = new View(activity);
        activity.setContentView(view);
        boolean[] clicked = {false};
        view.setOnClickListener(v -> clicked[0] = true);
        Utils.setOnTouchAlpha(view);

        // Pressing dims the view to 0.7, moving keeps it dim, and lifting restores full opacity.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(0.7f, view.getAlpha(), 0f);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 1, 1, 0));
        assertEquals(0.7f, view.getAlpha(), 0f);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(1f, view.getAlpha(), 0f);
        // The view posts its click to the main looper on ACTION_UP, so the looper must run before
        // the flag is checked. The click arriving at all shows that setOnTouchAlpha's listener
        // leaves the touch to the view.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(clicked[0]);

    }

    @Test
    public void checkActivityStatus() {
        assertSame(activity, Utils.checkActivityStatus(activity));
        assertSame(activity, Utils.checkActivityStatus((Context) activity));
        // Only a live Activity instance is returned. An Application and a ContextWrapper around an
        // activity both give null, and so does null.
        assertNull(Utils.checkActivityStatus((Context) app));
        assertNull(Utils.checkActivityStatus((Context) new ContextWrapper(activity)));
        assertNull(Utils.checkActivityStatus((Context) null));

        // finish() alone is enough to make the result null; a destroyed activity also gives null.
        activity.finish();
        assertNull(Utils.checkActivityStatus(activity));

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.destroy();
        assertNull(Utils.checkActivityStatus(controller.get()));
    }

    /**
     * Writes one city map row. insertOrThrow makes any insert error fail the test instead of
     * returning -1.
     */
    private void insertCityMap(int id, float lat1, float lat2, float lon1, float lon2) {
        ContentValues values = new ContentValues();
        values.put(SightStampStore.COL_LOCATION_ID, id);
        values.put(SightStampStore.COL_LAT1, lat1);
        values.put(SightStampStore.COL_LAT2, lat2);
        values.put(SightStampStore.COL_LON1, lon1);
        values.put(SightStampStore.COL_LON2, lon2);
        SightStampStore.getInstance().getWritableDatabase().insertOrThrow(SightStampStore.TABLE_CITY_MAP, null, values);
    }
}
