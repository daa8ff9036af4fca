/*
 * Helpers that act in place of the phone and the user for the Robolectric tests: they set
 * preferences, sign-in state, location, connectivity and database values, and drive the main
 * looper. Posted work only runs when the looper is idled, so every mutating helper ends with
 * idle(). settleUntil adds real waiting for answers that other threads post. read and mapOf
 * capture a callback result in a one-element array and return whatever arrived after a single
 * idle, which is null if the callback has not run by then.
 */
package com.solmevio.mypetrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

/**
 * What the tests do in the phone's and the user's place.
 */
public final class TestSupport {

    /**
     * Only static helpers, so no instances.
     */
    private TestSupport() {
    }

    public static Application app() {
        // The application Robolectric created for the current test.
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // The default preferences file is where logIn and the tests put the app's PREF_ keys.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static void idle() {
        // Runs only the tasks already due on the main looper; delayed tasks wait until a test
        // advances the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while other threads answer.
     */
    public static void settleUntil(BooleanSupplier condition) {
        // The limit is 15 seconds of wall-clock time; when it runs out, the test fails with
        // "condition not reached".
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            // The condition is checked after each idle, so if it already holds the helper returns
            // after one pass.
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The 10 ms pause gives network and server threads time to post their answers to
                // the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turning the interruption into an AssertionError keeps the helper's signature
                // free of checked exceptions.
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /**
     * Stores what a finished sign-in leaves behind.
     */
    public static void logIn(String firebaseId, String userName) {
        // commit() writes synchronously, so an activity built right afterwards reads the signed-in
        // state.
        prefs().edit().putBoolean("PREF_LOGIN", true).putString("PREF_FIREBASE_ID", firebaseId)
                .putString("PREF_USER_NAME", userName).commit();
    }

    /**
     * Grants location, turns GPS on and sets the last fix.
     */
    public static void setLocation(double latitude, double longitude) {
        // Permission, provider state and last fix are set separately, and MapActivityTest
        // overrides each one on its own to reach the denied-permission, GPS-off and no-fix cases.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Connects or disconnects the phone, as the system tells apps.
     */
    public static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Disconnected is modelled as a null active network; connected is a connected Wi-Fi
        // network.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
        // The connectivity broadcast makes registered receivers react, and idle() runs them before
        // the helper returns, so callers can assert at once.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    public static GoogleMap mapOf(FragmentActivity activity) {
        // A one-element array lets the anonymous callback hand the map back to this method.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        idle();
        // This is null if the map callback has not run after one idle.
        return map[0];
    }

    /**
     * @return The database's value at the path, as stored.
     */
    public static Object read(String path) {
        final Object[] value = new Object[1];
        // A single-value listener fires once with the value current at that moment.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        // idle() lets the listeners triggered by the write run before the caller continues.
        idle();
    }
}
