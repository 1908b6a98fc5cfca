package com.calvaza.android.common;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Base of the app's activities.
 */
public class AppCompatActivityBase extends AppCompatActivity {

    /**
     * Lets the window draw behind the system bars and pads the content view by their insets, so
     * nothing sits under them. Call after super.onCreate.
     */
    public static void EnableEdgeToEdgeAndApplyInsets(Activity activity) {
        if (activity == null) return;

        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);

        View content = activity.findViewById(android.R.id.content);
        if (content == null) return;

        // The layout's own padding is kept, and the insets are added to it on every pass.
        final int left = content.getPaddingLeft();
        final int top = content.getPaddingTop();
        final int right = content.getPaddingRight();
        final int bottom = content.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(content, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
                return insets;
            }
        });
        ViewCompat.requestApplyInsets(content);
    }
}
