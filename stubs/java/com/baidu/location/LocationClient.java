// Stand-in for Baidu's location SDK com.baidu.location.LocationClient, fed by the platform LocationManager: start()
// hands the listeners the last known fix, then the providers' updates (on the main thread) until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final LocationManager locationManager;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started = false;

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(new BDLocation(location, false));
            if (option.getScanSpan() < 1000) {
                stop();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public synchronized void registerLocationListener(BDAbstractLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void start() {
        if (started || locationManager == null) {
            return;
        }
        started = true;
        List<String> available = locationManager.getAllProviders();
        Location last = null;
        for (String provider : option.getProviders()) {
            if (!available.contains(provider)) {
                continue;
            }
            // Here a provider that needs a missing location permission just stays silent, and
            // start() with no location service does nothing at all, so listeners hear nothing.
            // Baidu's SDK instead calls onReceiveLocation with an error location type when it
            // cannot get a fix.
            try {
                locationManager.requestLocationUpdates(provider, Math.max(0, option.getScanSpan()), 0f, platformListener, Looper.getMainLooper());
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            } catch (SecurityException e) {
                // no location permission: this provider gives nothing
            }
        }
        if (last != null) {
            deliver(new BDLocation(last, true));
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        locationManager.removeUpdates(platformListener);
    }

    /**
     * Baidu's SDK asks in the background whether the Wi-Fi is a phone's hotspot; the stand-in cannot, so the
     * request is never sent (false).
     */
    public boolean requestHotSpotState() {
        return false;
    }

    private void deliver(BDLocation location) {
        List<BDAbstractLocationListener> copy;
        synchronized (this) {
            copy = new ArrayList<BDAbstractLocationListener>(listeners);
        }
        for (BDAbstractLocationListener listener : copy) {
            listener.onReceiveLocation(location);
        }
    }
}
