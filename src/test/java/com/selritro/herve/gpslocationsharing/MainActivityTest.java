/*
 * Robolectric tests that drive MainActivity on a simulated phone: each test starts from the state
 * playPhone sets up (fine location granted, GPS enabled, Wi-Fi connected, PhoneGeocoder finding
 * addresses), adjusts it, starts the activity, feeds GPS fixes through fix, then checks text
 * views, started intents, toasts and location requests. Address lookups finish on other threads,
 * so waitFor, or a sleep followed by idling the main looper, must come before addressTV is read.
 * GeocodingWebService.start answers web lookups locally from its place table, which is why the
 * expected addresses are that table's names.
 */
package com.selritro.herve.gpslocationsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import geocodingservice.GeocodingWebService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registering PhoneGeocoder as a shadow makes every Geocoder created in these tests use its
 * getFromLocation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PhoneGeocoder.class)
public class MainActivityTest {
    /** The phone's geocoder: one address line from the coordinates it is given, then the city. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        static boolean finds;

        /**
         * maxResults is ignored; at most one address is returned. Example: 48.8566, 2.3522 gives
         * the lines "48.8566, 2.3522" and "Paris", which
         * lastKnownPositionAndDeviceAddressShowAtStart expects joined by a newline.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> addresses = new ArrayList<>();
            if (finds) {
                Address address = new Address(Locale.getDefault());
                // Locale.ROOT keeps a dot as the decimal separator whatever the default locale,
                // and %.4f rounds to four places.
                address.setAddressLine(0, String.format(Locale.ROOT, "%.4f, %.4f", latitude, longitude));
                address.setAddressLine(1, "Paris");
                addresses.add(address);
            }
            // When finds is false the list is empty, not null.
            return addresses;
        }
    }

    LocationManager locationManager;

    @Before
    public void playPhone() throws Exception {
        // Reset before each test because the flag is static.
        PhoneGeocoder.finds = true;
        locationManager = playPhone(RuntimeEnvironment.getApplication(), true);
    }

    /** Grants the location permission, turns GPS on, gives a Wi-Fi network or none. */
    static LocationManager playPhone(Application app, boolean network) throws Exception {
        // Starts the local geocoding server only once per JVM; later calls return at once.
        GeocodingWebService.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        NetworkInfo info = null;
        // Without a network, info stays null and is still passed on, so the connectivity manager
        // reports no active network.
        if (network) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            // The type name is set by reflection; firstFixWithNetworkShowsWebAddress expects
            // "WIFI" as the toast text.
            ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        }
        // Can be called again in the middle of a test to switch the network off or on, as
        // noNetworkNoLookupUntilNetworkComes does.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        return manager;
    }

    /**
     * Gives a bare GPS location with no speed or time, used as a last known location.
     */
    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Sends a GPS fix, 2.5 s after the previous one so that the 2000 ms minimum lets it through. */
    static void fix(LocationManager manager, double latitude, double longitude, float speed) {
        // idleFor also runs whatever the main looper has scheduled within those 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Location location = location(latitude, longitude);
        location.setSpeed(speed);
        // The timestamp comes from the clock just advanced, so the fix is current by SystemClock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        // Runs the callbacks that the fix posted, so the views are updated before fix returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what other threads post to the main looper until done, for 5 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms give the 5 s limit; on timeout it returns quietly and leaves the
        // next assertion to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            // The real sleep lets the background thread finish; idle then runs the message it
            // posted to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * setupActivity takes the activity through create, start, resume and visible.
     */
    MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startAsksPermissionShowsAdLogsAndOpensParameters() {
        MainActivity activity = start();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(activity.findViewById(R.id.adView).isShown());
        // The analytics event is checked through the log line written under the FirebaseAnalytics
        // tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("item_name=MainActityStart"));
        // Exactly one GPS request is expected after start.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        activity.parametersBTN.performClick();
        assertEquals(parameters_activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updatesStartOnceLocationIsGrantedAndStopAtDestroy() {
        Application app = RuntimeEnvironment.getApplication();
        // Location is denied before setup, so the activity starts without registering for updates.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered by hand with request code 1; one GPS request is then
        // expected.
        controller.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // After destroy, no GPS request may remain.
        controller.destroy();
        assertEquals(0, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void lastKnownPositionAndDeviceAddressShowAtStart() throws Exception {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(48.8566, 2.3522));
        MainActivity activity = start();
        // Six decimals are expected: 48.8566 shows as "48.856600".
        assertEquals("48.856600", activity.latTV.getText().toString());
        assertEquals("2.352200", activity.longTV.getText().toString());
        // The device geocoder runs on another thread, so the address has to be waited for.
        waitFor(() -> activity.addressTV.length() > 0);
        assertEquals("48.8566, 2.3522\nParis", activity.addressTV.getText().toString());
    }

    @Test
    public void deviceGeocoderFindingNothingLeavesAddressEmpty() throws Exception {
        PhoneGeocoder.finds = false;
        // A fresh Location sits at 0, 0 and gives the geocoder something to look up.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        MainActivity activity = start();
        // There is no text to wait for, so a fixed 1 s sleep and an idle give the lookup time to
        // report.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", activity.addressTV.getText().toString());
    }

    @Test
    public void liveFixShowsPositionAndSpeed() throws Exception {
        playPhone(RuntimeEnvironment.getApplication(), false);
        MainActivity activity = start();
        // 10 m/s is expected as 36.00 km/h (10 × 3.6).
        fix(locationManager, 48.8566, 2.3522, 10);
        assertEquals("48.856600", activity.latTV.getText().toString());
        assertEquals("2.352200", activity.longTV.getText().toString());
        assertEquals("36.00 km/h", activity.speedTV.getText().toString());
    }

    @Test
    public void firstFixWithNetworkShowsWebAddress() throws Exception {
        MainActivity activity = start();
        // 48.857, 2.352 lies about 50 m from the Paris entry, well inside MAX_KM.
        fix(locationManager, 48.857, 2.352, 0);
        assertEquals("WIFI", ShadowToast.getTextOfLatestToast());
        waitFor(() -> activity.addressTV.length() > 0);
        assertEquals("Place de l'Hôtel de Ville, 75004 Paris, France", activity.addressTV.getText().toString());
    }

    @Test
    public void zeroResultsLeavesAddressAsItWas() throws Exception {
        MainActivity activity = start();
        activity.addressTV.setText("kept");
        // 0.5, 0.5 is far from every place in the table, so the web lookup returns ZERO_RESULTS.
        fix(locationManager, 0.5, 0.5, 0);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup is expected to have been attempted once even though it found nothing.
        assertEquals(1, activity.addressFounded);
        assertEquals("kept", activity.addressTV.getText().toString());
    }

    @Test
    public void noNetworkNoLookupUntilNetworkComes() throws Exception {
        playPhone(RuntimeEnvironment.getApplication(), false);
        MainActivity activity = start();
        // With no network, the fix must not trigger a lookup.
        fix(locationManager, 52.5163, 13.3777, 0);
        assertEquals(0, activity.addressFounded);
        playPhone(RuntimeEnvironment.getApplication(), true);
        // After the network comes back, the next fix triggers the lookup; 52.5164, 13.3778 is
        // about 13 m from the Berlin entry.
        fix(locationManager, 52.5164, 13.3778, 0);
        waitFor(() -> activity.addressTV.length() > 0);
        assertEquals("Pariser Platz, 10117 Berlin, Deutschland", activity.addressTV.getText().toString());
    }

    @Test
    public void appliedSettingsFormatNextFixAndShowAgain() throws Exception {
        MainActivity activity = start();
        activity.parametersBTN.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        parameters_activity parameters = Robolectric.buildActivity(parameters_activity.class, settings).setup().get();
        parameters.mphRadioButton.performClick();
        parameters.dmsRadioButton.performClick();
        parameters.applyBTN.performClick();
        // Worked values: 0.6083° × 60 = 36.498', so 36' and 0.498 × 60 = 29.880''; 0.3712° gives
        // 22' 16.320''; 10 m/s × 2.2369 ≈ 22.37 mph.
        fix(locationManager, -34.6083, -58.3712, 10);
        assertEquals("34° 36' 29.880''  S", activity.latTV.getText().toString());
        assertEquals("58° 22' 16.320''  W", activity.longTV.getText().toString());
        assertEquals("22.37 mph", activity.speedTV.getText().toString());
        // Reopening settings with the same intent checks that the applied choices are shown as
        // selected.
        parameters = Robolectric.buildActivity(parameters_activity.class, settings).setup().get();
        assertTrue(parameters.mphRadioButton.isChecked() && !parameters.kmhRadioButton.isChecked());
        assertTrue(parameters.dmsRadioButton.isChecked() && !parameters.ddRadioButton.isChecked());
    }

    @Test
    public void speedResetsToZeroAfterThreeSecondsWithoutFix() throws Exception {
        MainActivity activity = start();
        fix(locationManager, 48.8566, 2.3522, 10);
        // 3.5 s pass with no new fix; the speed is then expected to fall back to zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        waitFor(() -> activity.speedTV.getText().toString().startsWith("0"));
        assertEquals("0.00 km/h", activity.speedTV.getText().toString());
    }

    @Test
    public void gpsOffOpensLocationSettings() {
        // GPS is disabled before start, so the activity is expected to open the location settings
        // screen.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = start();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void shareSendsPositionLinkAndAddressThroughChooser() {
        MainActivity activity = start();
        fix(locationManager, 48.8566, 2.3522, 0);
        activity.addressTV.setText("Rue de Rivoli");
        activity.shareBTN.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("my position", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is expected to hold the position as "lat / lon" with six decimals.
        assertTrue(text.contains("48.856600 / 2.352200"));
        assertTrue(text.contains("https://www.google.fr/maps/place/48.856600,2.352200"));
        assertTrue(text.endsWith("Rue de Rivoli"));
        // gpsCoordType 1 is written straight to the preferences, bypassing the settings screen;
        // the next share is expected to keep the decimal map link, followed by a space.
        activity.sharedpreferences.edit().putInt("gpsCoordType", 1).commit();
        fix(locationManager, 48.857, 2.353, 0);
        activity.shareBTN.performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.google.fr/maps/place/48.857000,2.353000 "));
    }

    @Test
    public void shareWithoutFixShowsNoValidLocation() {
        MainActivity activity = start();
        // Intents from setup are cleared, so the null check sees only what the share click starts.
        shadowOf(activity).clearNextStartedActivities();
        activity.shareBTN.performClick();
        // With no fix, no chooser may be started; a toast is expected instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_valid_location), ShadowToast.getTextOfLatestToast());
    }
}
