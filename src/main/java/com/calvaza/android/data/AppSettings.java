package com.calvaza.android.data;

import android.content.Context;

import com.calvaza.android.util.KeyValue;
import com.calvaza.android.util.SharedPrefUtils;
import com.calvaza.android.util.Utils;

/**
 * The app's stored settings. Every value is read from and written to the preferences file
 * SharedPrefUtils.PREF_MASTER at once, so nothing is cached here and values outlive the process.
 */
public class AppSettings {
    private static final String KEY_GUIDE_DATA_PATH = "guideDataPath";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_RATING_POPUP_SHOWED = "ratingPopupShowed";
    private static final String KEY_SPEECH_SPEED = "speechSpeed";

    private static AppSettings instance;

    private Context context;

    private AppSettings(Context context) {
        this.context = context;
    }

    /**
     * Returns the one instance. A non-null context replaces the one it reads through, so a new
     * application context (as each Robolectric test has) is always the one used.
     */
    public static synchronized AppSettings getInstance(Context context) {
        Context appContext = (context != null && context.getApplicationContext() != null)
                ? context.getApplicationContext() : context;
        if (instance == null) {
            instance = new AppSettings(appContext);
        } else if (appContext != null) {
            instance.context = appContext;
        }
        return instance;
    }

    /**
     * The folder holding the guide's data; the app root folder until another one is stored.
     */
    public String getGuideDataPath() {
        return get(KEY_GUIDE_DATA_PATH, getContext().getFilesDir().getPath());
    }

    /**
     * The stored user name, "" when none.
     */
    public String getUserName() {
        return get(KEY_USER_NAME, "");
    }

    public boolean isRatingPopupShowed() {
        return Boolean.parseBoolean(get(KEY_RATING_POPUP_SHOWED, "false"));
    }

    public void setRatingPopupShowed(boolean showed) {
        set(KEY_RATING_POPUP_SHOWED, String.valueOf(showed));
    }

    /**
     * Stores the index of the chosen text-to-speech speed.
     */
    public void setSpeechSpeed(int speedIndex) {
        set(KEY_SPEECH_SPEED, String.valueOf(speedIndex));
    }

    /**
     * Falls back to the app context when the instance was made without one.
     */
    private Context getContext() {
        return context != null ? context : Utils.getAppContext();
    }

    private String get(String key, String defaultValue) {
        return SharedPrefUtils.getKeyValue(getContext(), SharedPrefUtils.PREF_MASTER, key, defaultValue);
    }

    private void set(String key, String value) {
        SharedPrefUtils.setKeyValue(getContext(), SharedPrefUtils.PREF_MASTER, new KeyValue(key, value));
    }
}
