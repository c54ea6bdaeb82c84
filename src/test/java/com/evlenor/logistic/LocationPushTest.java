/*
 * Checks the location service that the main screen starts after login, and the push-token
 * registration that follows a fresh install. Each test logs in, takes the service's start Intent
 * from the queue Robolectric keeps, and runs the service from that Intent by hand. Location fixes
 * are fed in through the shadow LocationManager. Results are read from the backend's records, the
 * LOGISTIC_PREFS file and the app's log file.
 */
package com.evlenor.logistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.evlenor.logistic.location.LocationUpdateService;
import com.evlenor.logistic.services.MyInstanceIDListenerService;
import com.evlenor.logistic.utilities.LogUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import io.intercom.android.sdk.push.IntercomPushClient;

public class LocationPushTest extends CourierTest {

    /** Logs in, then runs the location service that the main screen started. */
    private ServiceController<LocationUpdateService> startLocationService(boolean gps) {
        // Logging in starts the service, and its start Intent is queued on the main activity,
        // where it is taken below.
        MainActivity main = loginAs("ivan", "1234");
        // The GPS provider is switched before the service is created, so the service sees this
        // state from its first start.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        Intent start = startedService(main, LocationUpdateService.class);
        // The start Intent carries a check interval of 30 under MIN_CHECK_INTERVAL; reading 0 here
        // would mean the extra is missing.
        assertEquals(30, start.getIntExtra("MIN_CHECK_INTERVAL", 0));
        // create followed by startCommand with flags 0 and start id 1 mirrors a first start by the
        // system.
        return Robolectric.buildService(LocationUpdateService.class, start).create().startCommand(0, 1);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static String log() throws Exception {
        // The log file sits in the app's files directory under the name LogUtils defines. Reading
        // it fails if nothing has been logged yet, which is why the first test reads it inside a
        // try.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), LogUtils.LOG_FILE);
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void eachFixIsPostedWithTheSessionAndLogged() throws Exception {
        startLocationService(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.6977);
        fix.setLongitude(23.3219);
        // The simulated fix is delivered to the listener the service registered.
        shadowOf(locationManager()).simulateLocation(fix);
        await(() -> backend.locations("ivan").size() == 1);
        Map<String, String> posted = backend.locations("ivan").get(0);
        // The coordinates reach the backend as decimal strings, exactly as they were set on the
        // fix.
        assertEquals("42.6977", posted.get("lat"));
        assertEquals("23.3219", posted.get("lng"));
        // The latest latitude is also kept in LOGISTIC_PREFS as a string.
        assertEquals("42.6977", RuntimeEnvironment.getApplication().getSharedPreferences("LOGISTIC_PREFS", Context.MODE_PRIVATE).getString("latitude", ""));
        // The log line is written after the post completes, so the file is polled; a read that
        // throws counts as "not yet".
        await(() -> {
            try {
                return log().contains("Location posted");
            } catch (Exception e) {
                return false;
            }
        });
        // The provider state is logged as well; GPS is on because startLocationService was called
        // with true.
        assertTrue(log().contains("GPS | on"));
    }

    @Test
    public void withBothProvidersOffNothingIsPosted() throws Exception {
        startLocationService(true);
        ShadowLocationManager shadow = shadowOf(locationManager());
        // The first registered listener is taken directly, so it can be called with no fix at all.
        LocationListener listener = shadow.getLocationUpdateListeners().get(0);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, a null location is passed by hand; the service logs that
        // nothing was posted and sends no request.
        listener.onLocationChanged((Location) null);
        assertTrue(log().contains("Location not posted"));
        assertEquals(0, backend.hits("location"));
    }

    @Test
    public void aStopRequestEndsPostingForGood() {
        // The service is started with GPS off, so no fix plays any part in this test.
        ServiceController<LocationUpdateService> service = startLocationService(false);
        Application app = RuntimeEnvironment.getApplication();
        // Earlier starts are cleared, so the null checks below see only what the stop request and
        // destroy cause.
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        // A second start command, carrying the stop extra and start id 2, reaches the running
        // service, which then stops itself.
        service.withIntent(new Intent(app, LocationUpdateService.class).putExtra("stop", true)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // After the stop, no service is restarted, no activity is opened and the location
        // listeners are gone.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aFreshInstallRegistersItsPushTokenOnceAfterLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and a device id are set before login, because the registration checked
        // below sends that id as device_key.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        MainActivity main = loginAs("ivan", "1234");
        startedService(main, LocationUpdateService.class);
        // After the location service start, the next queued service start is the instance-ID
        // event, which is run by hand below.
        Intent event = shadowOf(main).getNextStartedService();
        assertEquals("com.google.firebase.INSTANCE_ID_EVENT", event.getAction());
        Robolectric.buildService(MyInstanceIDListenerService.class, event).create().startCommand(0, 1);
        // The token comes from the Firebase library. It must be saved in LOGISTIC_PREFS, handed to
        // the Intercom push client and posted to the backend together with the device id.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, app.getSharedPreferences("LOGISTIC_PREFS", Context.MODE_PRIVATE).getString("firebase_token", null));
        assertEquals(token, IntercomPushClient.getToken());
        await(() -> backend.devices("").size() == 1);
        assertEquals(token, backend.devices("").get(0).get("registration_id"));
        assertEquals("356938035643809", backend.devices("").get(0).get("device_key"));

        // A second MainActivity, built with the token already stored, starts the location service
        // but queues no further registration event.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        startedService(later, LocationUpdateService.class);
        assertNull(shadowOf(later).getNextStartedService());
    }
}
