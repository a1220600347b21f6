/*
 * Tests for ForegroundLocation, which turns a location request into a string read through poll():
 * "waiting" while pending, "denied" without coarse permission, "unavailable" without an enabled
 * provider or after a timeout, "lat,long" once an acceptable fix arrives, and "" after cancel.
 * Each test sets up the shadow LocationManager's providers and cached fixes, then calls start and
 * drives the main looper so that queued callbacks and timers run.
 */
package org.evveza.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ForegroundLocationTest {
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
    /**
     * The ForegroundLocation under test is started with this activity; its system LocationManager
     * is the one the shadow below controls.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowLocationManager locations =
            shadowOf(activity.getSystemService(LocationManager.class));
    private final ForegroundLocation location = new ForegroundLocation();

    private void start(boolean granted) {
        if (granted) {
            // Without this grant, Robolectric reports the permission as not held, which the denied
            // test relies on.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        location.start(activity);
        // Checked before the looper idles, so start by itself must leave the result at waiting;
        // any decision appears only after posted main-looper work runs.
        assertEquals("waiting", location.poll());
        ShadowLooper.idleMainLooper();
    }

    private static Location fix(double latitude, double longitude, float accuracy, long ageMillis) {
        Location fix = new Location(NETWORK);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // Dates the fix ageMillis in the past on the elapsed-realtime clock, in nanoseconds:
        // ageMillis 60000 makes a fix one minute old.
        fix.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - ageMillis) * 1000000L);
        return fix;
    }

    private void deliver(Location fix) {
        locations.simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void freshCachedFixGivesLatitudeLongitude() {
        locations.setProviderEnabled(NETWORK, true);
        // A one-minute-old fix with 2000 m accuracy is accepted straight from the cache, without
        // any live update.
        locations.setLastKnownLocation(NETWORK, fix(31.5, 121.25, 2000f, 60000L));
        start(true);
        assertEquals("31.5,121.25", location.poll());
    }

    @Test
    public void withoutPermissionIsDenied() {
        start(false);
        assertEquals("denied", location.poll());
    }

    @Test
    public void noEnabledProviderIsUnavailable() {
        locations.setProviderEnabled(NETWORK, false);
        // Both the network and fused providers are turned off, so none remain for start to use.
        locations.setProviderEnabled("fused", false);
        start(true);
        assertEquals("unavailable", location.poll());
    }

    @Test
    public void staleOrInaccurateFixWaitsForALiveUpdate() {
        locations.setProviderEnabled(NETWORK, true);
        // A fix 16 minutes old is not used, so the result stays at waiting until a live update is
        // delivered.
        locations.setLastKnownLocation(NETWORK, fix(1, 2, 2000f, 16 * 60000L));
        start(true);
        assertEquals("waiting", location.poll());
        // A fresh fix with 50000 m accuracy is also rejected, while the same age with 2000 m
        // accuracy is accepted.
        deliver(fix(1, 2, 50000f, 0L));
        assertEquals("waiting", location.poll());
        deliver(fix(3.5, 4.5, 2000f, 0L));
        assertEquals("3.5,4.5", location.poll());
    }

    @Test
    public void noFixWithinTwelveSecondsIsUnavailable() {
        locations.setProviderEnabled(NETWORK, true);
        start(true);
        // Together, 11900 ms and 100 ms fall on either side of the 12000 ms limit.
        ShadowLooper.idleMainLooper(11900, TimeUnit.MILLISECONDS);
        assertEquals("waiting", location.poll());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("unavailable", location.poll());
    }

    @Test
    public void cancelClearsTheResultAndStopsUpdates() {
        locations.setProviderEnabled(NETWORK, true);
        start(true);
        location.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("", location.poll());
        // Cancel must unregister every update listener, so a later fix cannot change the cleared
        // result.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        deliver(fix(3.5, 4.5, 2000f, 0L));
        assertEquals("", location.poll());
    }
}
