/*
 * Tests the map screen using the activity, controller, map, webApi, LAT/LNG and helpers such as
 * launchAndLoad, marker, price, selectedName, infoText, click and loadingShown that it inherits
 * from MapScreenBase. Each test seeds database records, location or preferences, launches
 * MapActivity, and checks markers, camera, selection panels, dialogs, toasts and started intents.
 * Nearby-search answers come from other threads, so those waits use settleUntil. Taps on markers,
 * labels and dialogs run on the main looper and are checked after idle.
 */
package com.solmevio.mypetrol.activity;

import static com.solmevio.mypetrol.TestSupport.app;
import static com.solmevio.mypetrol.TestSupport.idle;
import static com.solmevio.mypetrol.TestSupport.prefs;
import static com.solmevio.mypetrol.TestSupport.read;
import static com.solmevio.mypetrol.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmevio.mypetrol.R;
import com.solmevio.mypetrol.TestSupport;
import com.solmevio.mypetrol.util.ColorResolver;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest extends MapScreenBase {

    @Test
    public void loadsNearbyStationsWithPlaceholderPricesAndMarkers() {
        // No price records are written first, so every station starts without one.
        launchAndLoad();

        // the 20 nearest results hold one station of no known company
        assertEquals(19, map.getMarkers().size());
        // Every visible marker has the same icon width as KL05's.
        int iconWidth = marker("KL05").getIcon().getBitmap().getWidth();
        for (Marker marker : map.getMarkers()) {
            assertTrue(marker.isVisible());
            assertEquals(iconWidth, marker.getIcon().getBitmap().getWidth());
        }
        // KL24 is not among the nearest results, so it gets no marker.
        assertNull(marker("KL24"));
        // Loading writes a record for a station that has none, naming MyPetrol as the user and -1
        // for each price, which means no price.
        assertEquals("MyPetrol", read("prices/KL02/userName"));
        assertEquals(-1.0, ((Number) read("prices/KL02/ron95")).doubleValue(), 0);
        // With nothing selected, the not-selected panel shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapActivity_layout_control_marker_not_selected).getVisibility());
    }

    @Test
    public void markerTapSelectsStationAndMapTapClearsIt() {
        // The assertions below show the argument order: name, user, then the RON95, RON97 and
        // diesel prices. Here RON97 is -1.
        write("prices/KL01", price("Shell Jalan Ampang", "Siti", 1.99f, -1, 2.10f));
        // One like entry shows as "(1)".
        write("likes/KL01/uid-someone", true);
        launchAndLoad();

        Marker marker = marker("KL01");
        map.tapMarker(marker);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapActivity_layout_control_marker_selected).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mapActivity_layout_control_marker_not_selected).getVisibility());
        assertEquals("Shell Jalan Ampang", selectedName());
        assertEquals("RM 1.99", infoText(R.id.info_contents_txt_ron95_price));
        // The missing RON97 price (-1) falls back to the control price through
        // PriceHelper.getCappedRecordPrice, and it shows as RM 3.18.
        assertEquals("RM 3.18", infoText(R.id.info_contents_txt_ron97_price));
        assertEquals("RM 2.10", infoText(R.id.info_contents_txt_diesel_price));
        assertEquals("Siti", infoText(R.id.info_contents_txt_user_name));
        assertEquals("(1)", infoText(R.id.info_contents_txt_like));
        ColorResolver colors = new ColorResolver(activity);
        // 1.99 is the lowest capped RON95 over the loaded places, so PriceHelper.applyPriceStyle
        // gives it the primary colour.
        assertEquals(colors.getPrimaryColor(), ((TextView) map.getInfoWindow()
                .findViewById(R.id.info_contents_txt_ron95_price)).getCurrentTextColor());
        // This checks the like button's background resource while a station is selected.
        assertEquals(R.drawable.color_accent_shadow, shadowOf(
                activity.findViewById(R.id.mapActivity_img_like).getBackground()).getCreatedFromResId());
        // After 500 ms of looper time the selected marker's alpha is 0, and clearing the selection
        // brings it back to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0.0f, marker.getAlpha(), 0);

        // Tapping the map at the user's position, not on a marker, clears the selection.
        map.tapMap(new LatLng(LAT, LNG));
        idle();
        assertEquals(1.0f, marker.getAlpha(), 0);
        assertEquals(View.GONE, activity.findViewById(R.id.mapActivity_layout_control_marker_selected).getVisibility());
        // The nearest label returns to the secondary text colour once nothing is selected.
        assertEquals(colors.getTextSecondaryColor(), ((TextView) activity.findViewById(R.id.mapActivity_txt_nearest)).getCurrentTextColor());
    }

    @Test
    public void shortcutLabelsSelectNearestAndCheapest() {
        // KL05 records RON95 1.80 and RON97 3.00, both cheaper than any other station, and no
        // diesel price.
        write("prices/KL05", price("BHP Jalan Kuching", "Siti", 1.80f, 3.00f, -1));
        launchAndLoad();
        TextView ron95Label = activity.findViewById(R.id.mapActivity_txt_ron95);

        ron95Label.performClick();
        // A tapped fuel label turns accent-coloured, selects the cheapest station and centres the
        // camera on it.
        assertEquals(new ColorResolver(activity).getAccentColor(), ron95Label.getCurrentTextColor());
        assertEquals("BHP Jalan Kuching", selectedName());
        assertEquals(marker("KL05").getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);
        activity.findViewById(R.id.mapActivity_txt_ron97).performClick();
        assertEquals("BHP Jalan Kuching", selectedName());

        activity.findViewById(R.id.mapActivity_txt_nearest).performClick();
        assertEquals("Petronas Jalan Tun Razak", selectedName());
        // diesel: every station at the control price, so the nearest
        activity.findViewById(R.id.mapActivity_txt_diesel).performClick();
        // KL05's -1 diesel price also counts at the control price, so it gains no edge.
        assertEquals("Petronas Jalan Tun Razak", selectedName());
    }

    @Test
    public void filterHidesCompaniesAndReRanks() {
        launchAndLoad();
        click("Filter");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 3 is Petronas in the list checked below; it is unchecked and then the dialog is
        // cancelled.
        shadowOf(dialog.getListView()).performItemClick(3);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // cancelled: the filter and the picks stay
        assertTrue(marker("KL02").isVisible());
        activity.findViewById(R.id.mapActivity_txt_nearest).performClick();
        assertEquals("Petronas Jalan Tun Razak", selectedName());

        click("Filter");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The filter lists the five companies in this order, and all of them start checked.
        String[] names = {"BHP", "Caltex", "Petron", "Petronas", "Shell"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], list.getAdapter().getItem(i));
            assertTrue(list.isItemChecked(i));
        }

        // Unchecking Petronas and confirming hides KL02, and the nearest pick moves to a Shell
        // station.
        shadowOf(list).performItemClick(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(marker("KL02").isVisible());
        assertTrue(marker("KL01").isVisible());
        activity.findViewById(R.id.mapActivity_txt_nearest).performClick();
        assertEquals("Shell Jalan Ampang", selectedName());

        click("Filter");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Unchecking the other four companies leaves none shown, so asking for the nearest gives
        // the zero-result toast.
        for (int i : new int[]{0, 1, 2, 4}) {
            shadowOf(dialog.getListView()).performItemClick(i);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        activity.findViewById(R.id.mapActivity_txt_nearest).performClick();
        assertEquals(activity.getString(R.string.mapActivity_toast_mapUrlRequest_zeroResult), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchAgainReloadsAroundTheNewFix() {
        launchAndLoad();
        // KL22 is outside the results around the first fix.
        assertNull(marker("KL22"));
        Marker old = marker("KL10");

        TestSupport.setLocation(3.07, 101.60);
        click("Search");
        // Waits for the reload to show KL22 and for loading to end.
        TestSupport.settleUntil(() -> marker("KL22") != null && !loadingShown());

        // Old markers are removed, not just hidden, and the camera moves to within 0.2° of the new
        // fix.
        assertNull(marker("KL10"));
        assertFalse(map.getMarkers().contains(old));
        assertEquals(3.07, map.getCameraPosition().target.latitude, 0.2);
    }

    @Test
    public void goOpensNavigationToSelectedStation() {
        launchAndLoad();
        map.tapMarker(marker("KL01"));
        click("Go");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The navigation URI carries the selected station's coordinates.
        assertEquals("google.navigation:q=3.1598,101.7195", intent.getData().toString());
    }

    @Test
    public void myLocationButtonFitsMarkersAndUser() {
        launchAndLoad();
        // Marking a station invalid after load removes its marker at once.
        Map<String, Object> invalid = price("Shell Damansara Heights", "Siti", -1, -1, -1);
        invalid.put("valid", false);
        write("prices/KL16", invalid);
        // the westernmost station turned invalid: off the map, and out of the fit
        assertNull(marker("KL16"));
        // A station is selected first, and the fit still covers every marker plus the user.
        map.tapMarker(marker("KL01"));
        LatLngBounds.Builder bounds = new LatLngBounds.Builder().include(new LatLng(LAT, LNG));
        for (Marker marker : map.getMarkers()) {
            bounds.include(marker.getPosition());
        }

        map.tapMyLocationButton();

        LatLng center = bounds.build().getCenter();
        assertEquals(center.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(center.longitude, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void pausedBeforeTheMapIsReadyStillLoads() {
        // Pauses and resumes straight after start, with no idle in between, so the pause happens
        // before the map callback can run.
        controller = Robolectric.buildActivity(MapActivity.class).create().start().resume();
        controller.pause().resume();
        activity = controller.get();
        map = TestSupport.mapOf(activity);
        // Loading still finishes with the full set of 19 markers.
        TestSupport.settleUntil(() -> map.getMarkers().size() == 19 && !loadingShown());
    }

    @Test
    public void noFixShowsDefaultCameraAndToast() {
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With no last fix, the screen falls back to a default camera at zoom 5, shows a toast and
        // hides the loading view.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        launch();

        assertEquals(activity.getString(R.string.mapActivity_toast_location_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(3.1575, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(5.0f, map.getCameraPosition().zoom, 0);
        assertFalse(loadingShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapActivity_layout_control_marker_not_selected).getVisibility());
    }

    @Test
    public void missingPermissionIsExplainedThenRequested() {
        // With the permission denied, an explanation dialog comes first, and its positive button
        // requests the permission with code 123.
        shadowOf(app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        TestSupport.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mapActivity_dialog_location_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void gpsOffPromptsForLocationSettings() {
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();

        // With GPS off, the settings prompt is the second dialog shown in this launch.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the location source settings for a result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void newerVersionInDatabaseAsksForUpdate() {
        // A stored version of 2 gives a non-cancelable dialog whose positive button opens the
        // store page; no markers are loaded.
        write("version", 2);
        launch();
        TestSupport.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.solmevio.mypetrol", shadowOf(activity).getNextStartedActivity().getData().toString());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void failedOrEmptyNearbySearchToasts() {
        // Nothing listens on port 1 of the loopback address, so the search fails with the
        // failed-request toast and loading ends.
        prefs().edit().putString("PREF_MAPS_API_URL", "http://127.0.0.1:1/maps/api/").commit();
        launch();
        TestSupport.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.mapActivity_toast_mapUrlRequest_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(loadingShown());

        ShadowToast.reset();
        prefs().edit().putString("PREF_MAPS_API_URL", webApi.getBaseUrl()).commit();
        // Around a fix in London the web API returns nothing, so the zero-result toast shows and
        // the map stays empty.
        TestSupport.setLocation(51.5, -0.12);
        click("Search");
        TestSupport.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.mapActivity_toast_mapUrlRequest_zeroResult), ShadowToast.getTextOfLatestToast());
        assertTrue(map.getMarkers().isEmpty());
        assertFalse(loadingShown());
    }
}
