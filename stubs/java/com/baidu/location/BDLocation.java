// Stand-in for Baidu's location SDK com.baidu.location.BDLocation: a fix from the platform LocationManager, with
// its coordinates as the platform gives them (no conversion to Baidu's datum) and Baidu's fix types (61 GPS,
// 161 network, 65 last known). The stand-in has no geocoder: the address getters answer null.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCacheLocation = 65;
    public static final int TypeNetWorkLocation = 161;

    private final double latitude;
    private final double longitude;
    private final int locType;

    BDLocation(Location location, boolean lastKnown) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        if (lastKnown) {
            locType = TypeCacheLocation;
        } else {
            locType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
        }
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getStreetNumber() {
        return null;
    }
}
