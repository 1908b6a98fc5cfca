/*
 * Robolectric tests of DeepLinkUriFilter. Each test starts the activity with a VIEW intent through
 * open, then checks either the dialog's R.id.dialogMessage text or how the window treats the
 * system bars. The message reads "@id=<query id> @data=<whole uri>", with null in place of the id
 * when the link has none. An intent that carries no data shows no dialog.
 */
package com.calvaza.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.calvaza.iwtmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkUriFilterTest {

    private DeepLinkUriFilter open(Intent intent) {
        DeepLinkUriFilter activity = Robolectric.buildActivity(DeepLinkUriFilter.class, intent).setup().get();
        // Idling the main looper runs any work that was posted, so a dialog shown after setup
        // already exists when the assertions look for it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String shownMessage() {
        // This is the dialog shown most recently, so after the second open it holds the second
        // link's message. If no dialog was shown, the next line throws NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString();
    }

    @Test
    public void deepLinkShowsItsIdAndData() {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tourapp.example/open?id=7")));
        assertEquals("@id=7 @data=https://www.tourapp.example/open?id=7", shownMessage());

        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tourapp.example/open")));
        assertEquals("@id=null @data=https://www.tourapp.example/open", shownMessage());
    }

    @Test
    public void noLinkShowsNoDialog() {
        open(new Intent(Intent.ACTION_VIEW));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void windowIsEdgeToEdgeWithSystemBarInsetsApplied() {
        DeepLinkUriFilter activity = open(new Intent(Intent.ACTION_VIEW));
        assertFalse(activity.getWindow().decorFitsSystemWindows());

        View content = activity.findViewById(android.R.id.content);
        // The insets are 60 at the top and 90 at the bottom. The padding checks pass only when the
        // layout's own top and bottom padding are 0, because the insets are added to that padding.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 90)).build();
        content.dispatchApplyWindowInsets(insets.toWindowInsets());
        assertEquals(60, content.getPaddingTop());
        assertEquals(90, content.getPaddingBottom());
    }
}
