/*
 * Holds one guide city: a location id fixed when the object is made, and four map bounds that can
 * be changed later.
 */
package com.calvaza.android.entity;

/**
 * A guide city: its location id and its map bounds.
 */
public class City {
    private int locationId;
    private float lat1;
    private float lat2;
    private float lon1;
    private float lon2;

    /**
     * Only the id is set here, so each bound reads 0.0f until its setter runs.
     */
    public City(int locationId) {
        this.locationId = locationId;
    }

    public int getLocationId() {
        return locationId;
    }

    public float getLat1() {
        return lat1;
    }

    public void setLat1(float lat1) {
        this.lat1 = lat1;
    }

    public float getLat2() {
        return lat2;
    }

    public void setLat2(float lat2) {
        this.lat2 = lat2;
    }

    public float getLon1() {
        return lon1;
    }

    public void setLon1(float lon1) {
        this.lon1 = lon1;
    }

    public float getLon2() {
        return lon2;
    }

    public void setLon2(float lon2) {
        this.lon2 = lon2;
    }
}
