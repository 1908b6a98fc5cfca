/*
 * Mutable pair of strings, the unit SharedPrefUtils.setKeyValue stores.
 */
package com.calvaza.android.util;

public class KeyValue {
    public String key;
    public String value;

    public KeyValue() {
        // Defaults are empty strings, not null.
        key = "";
        value = "";
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
