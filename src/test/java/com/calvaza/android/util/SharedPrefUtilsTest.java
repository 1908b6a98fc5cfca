/*
 * Checks SharedPrefUtils' read, write and clear against the preferences file named by the pref
 * argument. Also covered are defaults for missing or empty values and the fallback to the
 * application context when the context passed is null.
 */
package com.calvaza.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefUtilsTest {

    @Test
    public void setGetAndClear() {
        Context ctx = RuntimeEnvironment.getApplication();
        String pref = SharedPrefUtils.PREF_MASTER;

        SharedPrefUtils.setKeyValue(ctx, pref, new KeyValue("city", "Rome"));
        assertEquals("Rome", SharedPrefUtils.getKeyValue(ctx, pref, "city"));
        assertEquals("Rome", SharedPrefUtils.getKeyValue(ctx, pref, "city", "x"));
        // the pref argument picks the file
        assertEquals("", SharedPrefUtils.getKeyValue(ctx, SharedPrefUtils.TRAVEL_ARTICLE, "city"));

        assertEquals("def", SharedPrefUtils.getKeyValue(ctx, pref, "missing", "def"));
        // A null default is passed through unchanged for a missing key.
        assertNull(SharedPrefUtils.getKeyValue(ctx, pref, "missing", null));
        SharedPrefUtils.setKeyValue(ctx, pref, new KeyValue("blank", ""));
        // An empty stored value counts as missing, so the default is returned.
        assertEquals("def", SharedPrefUtils.getKeyValue(ctx, pref, "blank", "def"));

        SharedPrefUtils.clearKeyValue(ctx, pref, "city");
        assertEquals("gone", SharedPrefUtils.getKeyValue(ctx, pref, "city", "gone"));
    }

    @Test
    public void nullContextUsesAppContext() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Registers the context that calls given a null context fall back to.
        Utils.setAppContext(ctx);

        SharedPrefUtils.setKeyValue(null, "P", new KeyValue("k", "v"));
        // Reading through the platform API shows the value landed in a private file named P.
        assertEquals("v", ctx.getSharedPreferences("P", Context.MODE_PRIVATE).getString("k", null));
        assertEquals("v", SharedPrefUtils.getKeyValue(null, "P", "k"));
        SharedPrefUtils.clearKeyValue(null, "P", "k");
        assertEquals("", SharedPrefUtils.getKeyValue(ctx, "P", "k"));
    }
}
