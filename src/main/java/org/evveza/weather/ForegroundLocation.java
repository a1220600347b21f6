/*
 * Fetches one coarse device location and exposes it as a string that callers poll. start sets
 * "waiting" and posts begin to the main looper. begin checks the coarse permission, then tries the
 * network and "fused" providers in turn: it accepts a recent cached fix at once, or else registers
 * for updates and arms a 12-second timeout. Every outcome goes through complete, which removes the
 * listener and timeout before storing "lat,lng", "denied", "unavailable" or "" after a cancel.
 * begin, complete and the listener callbacks run on the main looper, while poll only reads the
 * volatile result.
 */
package org.evveza.weather;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public final class ForegroundLocation implements LocationListener {
    /**
     * 15 minutes, or 900,000 ms; usable rejects any cached or delivered fix older than this.
     */
    private static final long MAX_AGE_MILLIS = 15 * 60 * 1000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> complete("unavailable");
    private LocationManager manager;
    /**
     * Starts as "", the same value a cancel leaves; volatile so a poll from another thread sees
     * the latest write.
     */
    private volatile String result = "";

    public void start(Activity activity) {
        // Set synchronously so a poll right after start returns "waiting" before the posted begin
        // has run.
        result = "waiting";
        main.post(() -> begin(activity.getApplicationContext()));
    }

    public String poll() {
        return result;
    }

    public void cancel() {
        main.post(() -> complete(""));
    }

    private void begin(Context context) {
        // Clears any earlier listener, timeout and result, so calling start again never leaves two
        // searches running, and a cancel posted before it cannot leave "" while this one runs.
        stopUpdates();
        result = "waiting";
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            complete("denied");
            return;
        }
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            complete("unavailable");
            return;
        }
        boolean requested = false;
        // The catch below skips any provider whose calls throw, so one failing provider does not
        // stop the other from being tried.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, "fused"}) {
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                Location last = manager.getLastKnownLocation(provider);
                if (usable(last)) {
                    // Completing here also removes any listener the earlier provider registered,
                    // and the return skips arming the timeout.
                    onLocationChanged(last);
                    return;
                }
                manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
                requested = true;
            } catch (IllegalArgumentException | SecurityException ignored) {
            }
        }
        // The timeout is armed only when a provider accepted a listener; if no usable fix arrives
        // within 12 s, it stores "unavailable".
        if (requested) main.postDelayed(timeout, 12000L);
        else complete("unavailable");
    }

    private static boolean usable(Location location) {
        // Fixes without an accuracy value, or with an accuracy radius over 40,000 m, are rejected.
        if (location == null || !location.hasAccuracy() || location.getAccuracy() > 40000f) return false;
        // Example: now 1,000,000 ms and fix stamp 400,000,000,000 ns (400,000 ms) give an age of
        // 600,000 ms, under the limit. A fix stamped after now gives a negative age and is
        // rejected.
        long ageMillis = SystemClock.elapsedRealtime() - (location.getElapsedRealtimeNanos() / 1000000L);
        return ageMillis >= 0 && ageMillis <= MAX_AGE_MILLIS;
    }

    @Override public void onLocationChanged(Location location) {
        // A null manager means the search has already completed, so late callbacks cannot
        // overwrite the result. Unusable fixes are ignored, and the timeout decides.
        if (manager != null && usable(location)) complete(location.getLatitude() + "," + location.getLongitude());
    }

    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    private void complete(String value) {
        stopUpdates();
        result = value;
    }

    private void stopUpdates() {
        main.removeCallbacks(timeout);
        if (manager != null) {
            try { manager.removeUpdates(this); } catch (SecurityException ignored) {}
            // Clearing manager marks the search as finished, which onLocationChanged checks.
            manager = null;
        }
    }
}
