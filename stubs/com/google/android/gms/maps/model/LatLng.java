package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' LatLng, which no registry here serves: a point as latitude and
 * longitude in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Stores both values exactly as given, whereas Google Maps' LatLng clamps latitude to [-90,
     * 90] and wraps longitude into [-180, 180).
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
