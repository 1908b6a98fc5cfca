/*
 * Drives Utils.Show's dialogs, toasts and sliding messages under Robolectric, finding their views
 * by resource id. setUp initialises app settings and clears SlidingDialogView's shared visible
 * flag, so a message left by an earlier test can't hold the single slot. Calls given a
 * non-activity context or a finishing activity show nothing; the tests detect this because the
 * latest dialog or the toast count does not change. Sliding messages are posted from a timer
 * thread, so waitForSliding polls the main looper until the expected message appears.
 */
package com.calvaza.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvaza.android.data.AppSettings;
import com.calvaza.android.ui.SlidingDialogView;
import com.calvaza.iwtmaster.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsShowTest {

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Utils.initAppSettings(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingDialogView.setVisible(false);
    }

    @Test
    public void okDialogTitleAndCallback() {
        // A one-element array gives the lambdas a counter they can change.
        int[] runs = {0};
        Utils.Show.showBasicOkDialog(activity, "Title", "Body", () -> runs[0]++);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView header = dialog.findViewById(R.id.dialogHeader);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Title", header.getText().toString());
        assertEquals("Body", text(dialog));
        // The button with id cancel_button acts as OK: it closes the dialog and runs the callback
        // once.
        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, runs[0]);

        Utils.Show.showAlertDialog(activity, "Alert", () -> runs[0]++);
        dialog = ShadowDialog.getLatestDialog();
        // Without a title, the header is hidden rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialogHeader).getVisibility());
        assertEquals("Alert", text(dialog));
        dialog.dismiss(); // not through OK: no callback
        assertEquals(1, runs[0]);

        Utils.Show.showBasicOkDialog(app, "not an activity");
        activity.finish();
        Utils.Show.showBasicOkDialog(activity, "finishing");
        // Neither the application context nor the finishing activity produced a dialog, so the
        // latest one is still the alert.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void presetDialogs() {
        Utils.Show.showNoGpsDialog(activity);
        assertEquals(app.getString(R.string.gps_off_alert), text(ShadowDialog.getLatestDialog()));
        Utils.Show.showLocationUnknownDialog(activity);
        assertEquals(app.getString(R.string.gps_location_unknown), text(ShadowDialog.getLatestDialog()));
        Utils.Show.showOutOfMapDialog(activity);
        assertEquals(app.getString(R.string.gps_outside_of_map), text(ShadowDialog.getLatestDialog()));
        Utils.Show.showNoInternetDialog(activity);
        assertEquals(app.getString(R.string.internet_required), text(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void htmlDialogFromAsset() {
        // The user name stored in the master prefs is what AppSettings reports, and the HTML
        // dialog builds its link from it.
        SharedPrefUtils.setKeyValue(app, SharedPrefUtils.PREF_MASTER, new KeyValue("userName", "anna"));
        assertEquals("anna", AppSettings.getInstance(app).getUserName());

        Utils.Show.showHtmlDialog(activity, "help_test.html");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.webViewContent);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        String link = Utils.UserAccountDirUrl + "anna";
        // The loaded HTML carries UserAccountDirUrl followed by the stored name, both as the link
        // target and as visible text.
        assertEquals("<html><body><a href=\"" + link + "\">My account</a> " + link + "</body></html>", html.trim());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The long-click listener returns true, so long presses are consumed.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));

        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(dialog.isShowing());

        Utils.Show.showHtmlDialog(activity, "");
        Utils.Show.showHtmlDialog(activity, null);
        // An empty or null asset name opens no dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void slidingMessagesShowOneAtATime() throws Exception {
        Activity closed = Robolectric.buildActivity(Activity.class).setup().get();
        closed.finish();
        Utils.Show.showSlidingDialog(closed, "dropped"); // must not hold the slot
        // Gives the timer thread time to handle the dropped message before a valid one is sent.
        Thread.sleep(300);
        Utils.Show.showSlidingDialog(activity, "first");
        Dialog first = waitForSliding("first");
        assertEquals(Gravity.TOP, first.getWindow().getAttributes().gravity);

        Utils.Show.showSlidingDialog(activity, "second");
        // While the first message is showing, the second waits; 1.3 s later, after running the
        // looper, the first is still the latest dialog.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, ShadowDialog.getLatestDialog());

        ((TextView) first.findViewById(R.id.dialogMessage)).performClick();
        assertFalse(first.isShowing());
        assertFalse(SlidingDialogView.isVisible());
        waitForSliding("second").dismiss();
    }

    @Test
    public void toastsAndDismiss() {
        Utils.Show.showToast(activity, "Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        Utils.Show.showToast(activity, R.string.internet_required);
        assertEquals(app.getString(R.string.internet_required), ShadowToast.getTextOfLatestToast());
        // Neither the application context nor a null context shows a toast, so the count stays at
        // the two activity toasts.
        Utils.Show.showToast(app, "not an activity");
        Utils.Show.showToast(null, R.string.app_name);
        assertEquals(2, ShadowToast.shownToastCount());

        Dialog dialog = new Dialog(activity);
        dialog.show();
        Utils.Show.dismissDialog(dialog);
        assertFalse(dialog.isShowing());
        // A null dialog is ignored without an exception.
        Utils.Show.dismissDialog(null);
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString();
    }

    /** The timer posts from its own thread: poll, running the main looper, for up to 5 s. */
    private static Dialog waitForSliding(String message) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // All three checks are needed: the type rules out ordinary dialogs, isShowing rules
            // out one already dismissed, and the text tells the first message from the second.
            if (dialog instanceof SlidingDialogView && dialog.isShowing() && message.equals(text(dialog))) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no sliding message " + message);
    }
}
