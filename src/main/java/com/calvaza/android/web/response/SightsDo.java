/*
 * Serializable record of one sight: id, name, latitude and longitude kept as strings, a stamped
 * int starting at 0, and a selected flag read and set through its accessors.
 */
package com.calvaza.android.web.response;

import java.io.Serializable;

public class SightsDo implements Serializable {

    private static final long serialVersionUID = -146643230436386245L;
    protected boolean selected;
    public String id;
    public String lat;
    public String lon;
    public String name;
    public int stamped = 0;

    public float getLocationLat() {
        // Parses on each call. A non-numeric lat throws NumberFormatException, and a null one
        // throws NullPointerException.
        return Float.parseFloat(lat);
    }

    public float getLocationLon() {
        return Float.parseFloat(lon);
    }

    public String getName() {
        return name;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
