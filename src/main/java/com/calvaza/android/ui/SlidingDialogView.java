package com.calvaza.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calvaza.iwtmaster.R;

/**
 * A message that slides in at the top of the screen and closes when tapped. All sliding
 * messages share one slot, so Utils.Show.showSlidingDialog queues them one at a time.
 */
public class SlidingDialogView extends Dialog {
    private static volatile boolean visible = false;

    /**
     * Shows message in the view with id R.id.dialogMessage of the layout layoutResId.
     */
    public SlidingDialogView(Context context, String message, int layoutResId) {
        super(context, R.style.CustomDialogTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View content = LayoutInflater.from(getContext()).inflate(layoutResId, null);
        setContentView(content);

        TextView messageView = findViewById(R.id.dialogMessage);
        if (messageView != null) {
            messageView.setText(message);
        }

        // A tap anywhere on the message closes it.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Whether a sliding message holds the shared slot.
     */
    public static boolean isVisible() {
        return visible;
    }

    public static void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    /**
     * Runs as the dialog is dismissed, so the next queued message can show.
     */
    @Override
    protected void onStop() {
        super.onStop();
        setVisible(false);
    }
}
