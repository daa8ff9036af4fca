/*
 * Shared setup and helpers for map-screen tests run under Robolectric. Before each test the
 * database is reset, user uid-me named Me is logged in, the MapsWebApiServer base URL is stored as
 * PREF_MAPS_API_URL and the location is set to LAT/LNG. A subclass test then calls launch or
 * launchAndLoad to start MapActivity and wait for the camera and markers, and uses marker, click
 * and infoText to drive the map and read its info window.
 */
package com.solmevio.mypetrol.activity;

import static com.solmevio.mypetrol.TestSupport.idle;
import static com.solmevio.mypetrol.TestSupport.prefs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmevio.mypetrol.R;
import com.solmevio.mypetrol.TestSupport;
import com.solmevio.mypetrol.places.MapPlace;
import com.solmevio.mypetrol.util.TimeUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import stubs.webapi.MapsWebApiServer;

/**
 * The map screen driven from its launch, logged in, with the web-API stand-in serving stations
 * around a fix in central Kuala Lumpur (nearest: KL02, a Petronas station).
 */
public abstract class MapScreenBase {

    /**
     * Device location that setUp hands to TestSupport.setLocation before any launch.
     */
    static final double LAT = 3.1579;
    static final double LNG = 101.7116;

    /**
     * Set per test: webApi in setUp, the rest by launch; controller lets tests pause, stop and
     * resume the activity.
     */
    MapsWebApiServer webApi;
    ActivityController<MapActivity> controller;
    MapActivity activity;
    GoogleMap map;

    @Before
    public void setUp() throws Exception {
        // Reset first so each test starts from the database's initial state.
        FirebaseDatabase.reset();
        webApi = new MapsWebApiServer();
        TestSupport.logIn("uid-me", "Me");
        // commit writes synchronously, so the URL is stored before a test launches the activity.
        prefs().edit().putString("PREF_MAPS_API_URL", webApi.getBaseUrl()).commit();
        TestSupport.setLocation(LAT, LNG);
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after every test; setUp creates a new server each time.
        webApi.stop();
    }

    /**
     * True only while some ProgressDialog among all dialogs shown so far is still showing;
     * dismissed ones do not count.
     */
    static boolean loadingShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    void launch() {
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        activity = controller.get();
        map = TestSupport.mapOf(activity);
        // Blocks until the camera zoom has moved off 2.0f.
        TestSupport.settleUntil(() -> map.getCameraPosition().zoom != 2.0f);
    }

    void launchAndLoad() {
        launch();
        // Waits for at least one marker and for no progress dialog to be showing.
        TestSupport.settleUntil(() -> !map.getMarkers().isEmpty() && !loadingShown());
    }

    static Map<String, Object> price(String name, String userName, float ron95, float ron97, float diesel) {
        Map<String, Object> price = new HashMap<>();
        price.put("name", name);
        price.put("company", 500);
        // Derived id: userName Siti gives uid-siti, and Me gives uid-me, the logged-in user.
        price.put("firebaseID", "uid-" + userName.toLowerCase());
        price.put("userName", userName);
        price.put("time", TimeUtils.getCurrentTimeMillis());
        price.put("ron95", ron95);
        price.put("ron97", ron97);
        price.put("diesel", diesel);
        price.put("valid", true);
        return price;
    }

    Marker marker(String placeId) {
        for (Marker marker : map.getMarkers()) {
            // Every marker tag is cast to MapPlace; null is returned when no placeId matches.
            if (((MapPlace) marker.getTag()).getPlaceId().equals(placeId)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Depth-first search returning the first TextView, in child order, whose text equals the
     * string exactly, or null.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void click(String buttonText) {
        // With no matching view, withText returns null and performClick throws; idle then runs the
        // work the click posted.
        withText(activity.findViewById(android.R.id.content), buttonText).performClick();
        idle();
    }

    /**
     * Reads a TextView in the map's info window, so a marker must have been tapped first.
     */
    String infoText(int id) {
        return ((TextView) map.getInfoWindow().findViewById(id)).getText().toString();
    }

    String selectedName() {
        return infoText(R.id.info_contents_txt_title);
    }
}
