package com.calvaza.android.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.calvaza.iwtmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: opens DeepLinkUriFilter with the deep link given as -Dlink, as the system
 * does, with Robolectric as the host, and prints what the screen shows. The plain test run leaves
 * it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkStart {

    @Test
    public void start() {
        String link = System.getProperty("link", "");
        if (link.isEmpty()) link = "https://www.tourapp.example/open?id=7";

        Robolectric.buildActivity(DeepLinkUriFilter.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(dialog == null ? "(no dialog)"
                : ((TextView) dialog.findViewById(R.id.dialogMessage)).getText());
    }
}
