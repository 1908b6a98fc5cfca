/*
 * Holds a city's map bounds, which cannot change once made; SightStampStore.getCityMap builds one
 * from a single city_map row.
 */
package com.calvaza.android.entity;

/**
 * A city's map bounds: two latitudes and two longitudes, in either order.
 */
public class CityMap {
    private final float lat1;
    private final float lat2;
    private final float lon1;
    private final float lon2;

    /**
     * The arguments come in the order lat1, lat2, lon1, lon2, the same order as the columns
     * getCityMap reads at indexes 0 to 3.
     */
    public CityMap(float lat1, float lat2, float lon1, float lon2) {
        this.lat1 = lat1;
        this.lat2 = lat2;
        this.lon1 = lon1;
        this.lon2 = lon2;
    }

    public float getLat1() {
        return lat1;
    }

    public float getLat2() {
        return lat2;
    }

    public float getLon1() {
        return lon1;
    }

    public float getLon2() {
        return lon2;
    }
}
