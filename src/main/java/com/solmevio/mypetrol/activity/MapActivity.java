/*
 * Shows fuel stations near the device on a map with crowd-reported prices, and lets a signed-in
 * user pick, filter, navigate to, like, report and update them. Loading is a chain of callbacks.
 * onCreate builds the API client, onConnected asks for the map, and onMapReady fetches the
 * location. From there the chain runs through checkAppVersion, loadControlPrice,
 * requestNearbyStations, requestDistances, loadStationPrices and refreshStationList, ending in
 * drawMarkers, while one loading dialog changes its message at each step. All steps share
 * stationList, the marker and listener maps keyed by place id, the four best-station picks with
 * their markers, and selectedMarker. Lifecycle methods detach and reattach the live database
 * listeners. A price update detaches one station's listeners until onPriceUpdated restores them.
 */
package com.solmevio.mypetrol.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.util.LinkifyCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.solmevio.mypetrol.R;
import com.solmevio.mypetrol.database.PriceDatabase;
import com.solmevio.mypetrol.network.NetworkDetector;
import com.solmevio.mypetrol.places.MapPlace;
import com.solmevio.mypetrol.places.PlaceApi;
import com.solmevio.mypetrol.price.PriceHelper;
import com.solmevio.mypetrol.util.ColorResolver;
import com.solmevio.mypetrol.util.LoadingDialog;
import com.solmevio.mypetrol.util.PrefsStore;
import com.solmevio.mypetrol.util.TimeUtils;
import com.solmevio.mypetrol.price.ControlPrice;
import com.solmevio.mypetrol.price.Price;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as its own price-update listener, API client connection and failure callback, and map-ready
 * callback, so each stage of the loading chain comes back to this one object and works on the same
 * fields.
 */
public class MapActivity extends AppCompatActivity implements PriceDatabase.PriceUpdateListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnMapReadyCallback {

    private GoogleApiClient googleApiClient;
    private LocationManager locationManager;
    private GoogleMap googleMap;
    /**
     * Set by checkLocationPermission and onRequestPermissionsResult; callers read it straight
     * after calling the check.
     */
    private boolean locationPermissionGranted = false;
    /**
     * Only overwritten when permission is held, so searchClick and enableMyLocation null it to
     * keep an earlier fix from being reused; onResume treats null as "load still to do".
     */
    private Location lastLocation;
    /**
     * Centre of the nearby and distance searches and the camera fallback; fetchLastLocation sets
     * it to a fixed default point when no fix is available.
     */
    private LatLng lastLatLng;

    @BindView(R.id.overlay_networkBar) View networkBarLayout;
    /**
     * Shows the network bar and answers isConnected for the like and update buttons; it listens
     * only between onResume and onPause.
     */
    private NetworkDetector networkBarHelper;
    @BindView(R.id.mapActivity_layout_control_marker_not_selected) View controlMarkerNoSelectedLayout;
    @BindView(R.id.mapActivity_layout_control_marker_selected) View controlMarkerSelectedLayout;
    @BindView(R.id.mapActivity_txt_nearest) TextView nearestText;
    @BindView(R.id.mapActivity_txt_ron95) TextView ron95Text;
    @BindView(R.id.mapActivity_txt_ron97) TextView ron97Text;
    @BindView(R.id.mapActivity_txt_diesel) TextView dieselText;
    @BindView(R.id.mapActivity_img_like) ImageView likeImage;
    /**
     * The next four markers point into markersByPlaceId and are set in drawMarkers for the station
     * that won each pick; typeClick selects one of them.
     */
    private Marker nearestMarker;
    private Marker ron95Marker;
    private Marker ron97Marker;
    private Marker dieselMarker;
    /**
     * Target of the blink task and of the go, like and update buttons; null means no station is
     * selected.
     */
    private Marker selectedMarker;

    /**
     * One marker per place id, created once and reused on every refresh. An entry is removed only
     * when its station turns invalid or on searchClick, and it also decides the camera bounds.
     */
    private HashMap<String, Marker> markersByPlaceId = new HashMap<>(20);
    /**
     * Replaced by each nearby search, then by the list with distances; refreshStationList removes
     * invalid stations from it in place.
     */
    private ArrayList<MapPlace> stationList = new ArrayList<>(20);
    /**
     * Company constant to visible flag. SparseBooleanArray keeps keys in ascending order, and
     * filterClick maps dialog item i to keyAt(i), so the dialog's item order follows that key
     * order.
     */
    private SparseBooleanArray filterStates = new SparseBooleanArray(5);
    /**
     * Set when a location fix is found; the first control-price delivery consumes it to start the
     * nearby search instead of only refreshing.
     */
    private boolean cameraPending = false;
    /**
     * Frames all markers once after each search or my-location tap; moveCameraToBounds clears it
     * after every call.
     */
    private boolean shouldFitCamera = true;

    private LoadingDialog progressHelper;
    /**
     * Mirrored in the PREF_PRICE_UPDATING preference so an update still in flight can be detected
     * after a pause.
     */
    private boolean priceUpdating = false;
    /**
     * Station whose listeners are detached during an update; empty when no update is running. The
     * lifecycle attach and detach skip this id.
     */
    private String updatingPlaceId = "";
    /**
     * Price listeners still to report their first value; refreshStationList runs once it reaches
     * zero or below.
     */
    private int pendingCount;
    private Handler blinkHandler;
    private Runnable blinkRunnable;
    /**
     * Timeout for the version check; each call of checkAppVersion replaces it.
     */
    private CountDownTimer versionTimer;
    private RequestQueue requestQueue;
    /**
     * Price and like listeners keyed by place id, kept so the same instances can be removed and
     * re-added across pause, update and search.
     */
    private HashMap<String, ValueEventListener> priceListeners = new HashMap<>(20);
    private HashMap<String, ValueEventListener> likeListeners = new HashMap<>(20);
    /**
     * Created once and kept, because the database needs the same instance to remove a listener.
     */
    private ValueEventListener controlPriceListener;
    private ValueEventListener totalPriceListener;
    private ValueEventListener likeCountListener;
    private ValueEventListener reportCountListener;
    private PriceDatabase firebaseService;

    private MapPlace nearestStation;
    private MapPlace ron95Station;
    private MapPlace ron97Station;
    private MapPlace dieselStation;

    private PrefsStore prefsStore;
    /**
     * True between onPause and the next onResume, so the first onResume does not repeat work that
     * the startup chain is already doing.
     */
    private boolean wasPaused;
    private ColorResolver colors;
    private String firebaseId;
    private String userName;

    private AlertDialog activeDialog;

    /**
     * Read once in onCreate; when false no views are bound and nothing is set up, so each
     * lifecycle method checks it first.
     */
    private boolean isLoggedIn = false;
    /**
     * The next three counts are filled by the profile listeners and start at 0 until their first
     * delivery; showProfileDialog prints them.
     */
    private int totalPriceCount = 0;
    private int totalLikeCount = 0;
    private int userReportCount = 0;

    /**
     * Scaled once in loadMarkerIcons and shared by every marker of the same company.
     */
    private Bitmap markerBhp;
    private Bitmap markerCaltex;
    private Bitmap markerPetron;
    private Bitmap markerPetronas;
    private Bitmap markerShell;
    private Bitmap markerPetrol;

    /**
     * Either builds the map screen or, for a user who is not logged in, hands over to the login
     * screen and does nothing else.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("started");
        prefsStore = new PrefsStore(this);
        isLoggedIn = prefsStore.getBoolean("PREF_LOGIN", false);

        // A new activity has no update in flight, so the stored flag starts false; otherwise
        // onResume could take a leftover flag for a running update.
        prefsStore.putBoolean("PREF_PRICE_UPDATING", false);

        // The order matters: the filters must exist before markers are drawn, the loading dialog
        // is shown before any callback can dismiss it, and the client is built last because its
        // callbacks use everything above.
        if (isLoggedIn) {

            setContentView(R.layout.activity_map);
            ButterKnife.bind(this);

            colors = new ColorResolver(this);
            firebaseService = new PriceDatabase(this);
            firebaseId = prefsStore.getString("PREF_FIREBASE_ID", "firebaseID_default");
            userName = prefsStore.getString("PREF_USER_NAME", "userName_default");

            networkBarHelper = new NetworkDetector(this, networkBarLayout);
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            initFilters();
            initBlinkTask();
            initProgress();
            loadMarkerIcons();
            buildGoogleClient();

        } else {

            // Every field stays unset on this path, which is why onStop, onResume and onPause test
            // isLoggedIn.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK); // removes the activities beneath
            startActivity(intent);
        }
    }

    /**
     * Runs after onPause has already removed this activity's own listeners; the rest is left to
     * PriceDatabase.detach.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Timber.d("started");
        if (isLoggedIn) {
            detachFirebase();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("isLogin = " + isLoggedIn);
        // Profile listeners are attached on every resume, the first included; the station work
        // below runs only after a real pause.
        if (isLoggedIn) {

            networkBarHelper.setListening(true);
            Timber.d("wasPaused = " + wasPaused);
            if (wasPaused) {

                // The stored flag is read rather than the field, because an acknowledgement that
                // arrives during the pause clears only the preference.
                priceUpdating = prefsStore.getBoolean("PREF_PRICE_UPDATING", false);
                Timber.d("isPriceUdating = " + priceUpdating);

                // onPause cleared the callback with setListener(null), so it is set again to hear
                // about the update still in flight.
                if (priceUpdating) {
                    firebaseService.setListener(this);
                }

                // With a known location, the existing stations' listeners are re-attached. Without
                // one, the location and full load are retried, once the map is ready: before
                // onMapReady, its own fetch is still to come.
                if (lastLocation != null) {
                    // Restarts the blink that onPause stopped; it does nothing when no marker is
                    // selected.
                    blinkMarker(true);
                    attachStationListeners(true);
                } else if (googleMap != null) {
                    enableMyLocation();
                    fetchLastLocation();
                }

                // An update that the server acknowledged while paused has cleared the stored flag
                // without telling this activity, so it is finished here.
                if (!priceUpdating && !updatingPlaceId.isEmpty()) {
                    onPriceUpdated(updatingPlaceId);
                }
            }
            attachProfileListeners(true);
        }
        // Cleared on every resume so that only a pause followed by a resume takes the branch
        // above.
        wasPaused = false;
    }

    /**
     * Releases what onResume attaches, in the same parts: network bar, station and profile
     * listeners, and the update callback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Timber.d("started");
        if (isLoggedIn) {
            wasPaused = true;
            blinkMarker(false);
            // Only the price dialog is stored here; the other dialogs are not dismissed by a
            // pause.
            if (activeDialog != null) {
                activeDialog.dismiss();
            }
            networkBarHelper.setListening(false);
            attachStationListeners(false);
            attachProfileListeners(false);
            firebaseService.setListener(null);
        }
    }

    /**
     * The queue exists only after the first nearby search, hence the null check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Timber.d("started");
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Timber.d("onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_activity_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, the handled ones and any others.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_map_review:
                showReviewDialog();
                break;
            case R.id.menu_map_profile:
                showProfileDialog();
                break;
        }
        return true;
    }

    /**
     * Every company starts visible. A company value that is never put here reads as false from
     * SparseBooleanArray.get, so such stations stay hidden and are never picked.
     */
    private void initFilters() {
        filterStates.put(MapPlace.COMPANY_BHP, true);
        filterStates.put(MapPlace.COMPANY_CALTEX, true);
        filterStates.put(MapPlace.COMPANY_PETRON, true);
        filterStates.put(MapPlace.COMPANY_PETRONAS, true);
        filterStates.put(MapPlace.COMPANY_SHELL, true);
    }

    /**
     * refreshStationList compares new candidates against the current picks, so they must be
     * cleared before a change of filter or a new search; otherwise a pick that is now filtered out
     * would survive.
     */
    private void clearStationRefs() {
        nearestStation = null;
        ron95Station = null;
        ron97Station = null;
        dieselStation = null;
    }

    private void clearMarkerRefs() {
        // stop blinking before the selected marker is dropped
        blinkMarker(false);
        selectedMarker = null;
        nearestMarker = null;
        ron95Marker = null;
        ron97Marker = null;
        dieselMarker = null;
    }

    /**
     * Toggles the selected marker between alpha 1 and 0 every 500 ms by reposting itself. Only
     * removeCallbacks in blinkMarker(false) stops it, and selectedMarker must stay non-null while
     * it runs.
     */
    private void initBlinkTask() {
        blinkHandler = new Handler();
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (selectedMarker.getAlpha() == 1.0f) {
                    selectedMarker.setAlpha(0.0f);
                } else {
                    selectedMarker.setAlpha(1.0f);
                }
                blinkHandler.postDelayed(this, 500);
            }
        };
    }

    /**
     * The dialog stays up from creation until some step of the loading chain, a failure or
     * onPriceUpdated dismisses it.
     */
    private void initProgress() {
        Timber.d("started");
        progressHelper = new LoadingDialog(this);
        progressHelper.show();
    }

    private void loadMarkerIcons() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        // Icon size is one twentieth of the screen height. On a 1920 px screen that is 96 × 96.
        int markerWidth = screenHeight / 20;
        int markerHeight = screenHeight / 20;
        // All six icons share the same square size; drawMarkers picks one by company, with the
        // generic one as fallback.
        markerBhp = PlaceApi.loadScaledBitmap(this, R.drawable.bhp,
                markerWidth, markerHeight);
        markerCaltex = PlaceApi.loadScaledBitmap(this, R.drawable.caltex,
                markerWidth, markerHeight);
        markerPetron = PlaceApi.loadScaledBitmap(this, R.drawable.petron,
                markerWidth, markerHeight);
        markerPetronas = PlaceApi.loadScaledBitmap(this, R.drawable.petronas,
                markerWidth, markerHeight);
        markerShell = PlaceApi.loadScaledBitmap(this, R.drawable.shell,
                markerWidth, markerHeight);
        markerPetrol = PlaceApi.loadScaledBitmap(this, R.drawable.petrol,
                markerWidth, markerHeight);
    }

    private void detachFirebase() {
        Timber.d("started");
        firebaseService.detach();
    }

    /**
     * enableAutoManage ties connect and disconnect to the activity's lifecycle and sends failures
     * to onConnectionFailed; onConnected continues the chain.
     */
    private void buildGoogleClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    /**
     * Keeps the map, installs the info window and click handlers, then starts the location fetch
     * only if permission is already held. Without permission, a later onResume retries while
     * lastLocation is still null.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Timber.d("started");
        googleMap = map;
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning true replaces the default move to the user's location with a reframe
                // of every marker plus the user's location.
                shouldFitCamera = true;
                moveCameraToBounds();
                return true;
            }
        });
        setInfoWindowAdapter();
        setMapListeners();

        checkLocationPermission();
        if (locationPermissionGranted) {
            enableMyLocation();
            fetchLastLocation();
        }
    }

    /**
     * The marker's tag is the MapPlace set in drawMarkers, and nothing is shown for a marker
     * without one. The Price built from the place is edited in place and sent only if at least one
     * fuel changes.
     */
    private void showPriceDialog(final Marker marker) {
        final MapPlace place = (MapPlace) marker.getTag();

        if (place != null) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_price, null);
            dialogBuilder.setTitle(R.string.mapActivity_dialog_price_title);
            dialogBuilder.setView(dialogView);

            final int placeType = place.getCompany();
            final Price price = PriceHelper.createPrice(place);
            ImageView typeImage = ButterKnife.findById(dialogView,
                    R.id.mapActivity_dialog_price_img_company);
            TextView nameText = ButterKnife.findById(dialogView,
                    R.id.mapActivity_dialog_price_txt_name);
            TextView ron95Text = ButterKnife.findById(dialogView,
                    R.id.mapActivity_dialog_price_txt_ron95);
            TextView ron97Text = ButterKnife.findById(dialogView,
                    R.id.mapActivity_dialog_price_txt_ron97);
            TextView dieselText = ButterKnife.findById(dialogView,
                    R.id.mapActivity_dialog_price_txt_diesel);
            final EditText ron95Edit = ButterKnife.findById(dialogView,
                    R.id.mapActivity_dialog_price_edit_ron95);
            final EditText ron97Edit = ButterKnife.findById(dialogView,
                    R.id.mapActivity_dialog_price_edit_ron97);
            final EditText dieselEdit = ButterKnife.findById(dialogView,
                    R.id.mapActivity_dialog_price_edit_diesel);

            switch (placeType) {

                case MapPlace.COMPANY_BHP:
                    typeImage.setImageResource(R.drawable.bhp);
                    break;
                case MapPlace.COMPANY_CALTEX:
                    typeImage.setImageResource(R.drawable.caltex);
                    break;
                case MapPlace.COMPANY_PETRON:
                    typeImage.setImageResource(R.drawable.petron);
                    break;
                case MapPlace.COMPANY_PETRONAS:
                    typeImage.setImageResource(R.drawable.petronas);
                    break;
                case MapPlace.COMPANY_SHELL:
                    typeImage.setImageResource(R.drawable.shell);
                    break;
                default:
                    typeImage.setImageResource(R.drawable.petrol);
                    break;
            }

            nameText.setText(place.getName());
            // Each fuel label carries the control price, which is also the upper limit that the OK
            // handler accepts.
            String ron95Control = getString(R.string.ron95) + " ("
                    + PriceHelper.controlPrice.getRon95ControlString() + ")";
            String ron97Control = getString(R.string.ron97) + " ("
                    + PriceHelper.controlPrice.getRon97ControlString() + ")";
            String dieselControl = getString(R.string.diesel) + " ("
                    + PriceHelper.controlPrice.getDieselControlString() + ")";
            ron95Text.setText(ron95Control);
            ron97Text.setText(ron97Control);
            dieselText.setText(dieselControl);
            // Hints show the station's current prices so the user sees what they are replacing.
            ron95Edit.setHint(PriceHelper.formatPrice(
                    PriceHelper.getCappedRecordPrice(place, 950)));
            ron97Edit.setHint(PriceHelper.formatPrice(
                    PriceHelper.getCappedRecordPrice(place, 970)));
            dieselEdit.setHint(PriceHelper.formatPrice(
                    PriceHelper.getCappedRecordPrice(place, 1000)));

            dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    float ron95Tmp = PriceHelper.parsePrice(ron95Edit.getText().toString().trim());
                    float ron97Tmp = PriceHelper.parsePrice(ron97Edit.getText().toString().trim());
                    float dieselTmp = PriceHelper.parsePrice(dieselEdit.getText().toString().trim());

                    float ron95Max = PriceHelper.controlPrice.getRon95Control();
                    float ron97Max = PriceHelper.controlPrice.getRon97Control();
                    float dieselMax = PriceHelper.controlPrice.getDieselControl();

                    boolean canUpdate = false;

                    // Each fuel is taken only within [70% of control, control]; anything else is
                    // ignored without a message. With a control of 2.05 the lower bound is 1.435:
                    // 1.40 is dropped, 1.90 is stored, and 2.05 is stored as -1.0f, the value
                    // loadStationPrices writes for a station with no report.
                    if (ron95Tmp >= ron95Max * 0.7f && ron95Tmp <= ron95Max) {

                        // Only a value that differs from the current record counts as a change; an
                        // unchanged value leaves canUpdate as it was.
                        if (ron95Tmp != price.getRon95()) {
                            canUpdate = true;

                            if (ron95Tmp != ron95Max) {
                                price.setRon95(ron95Tmp);
                            } else {
                                price.setRon95(-1.0f);
                            }
                        }
                    }

                    if (ron97Tmp >= ron97Max * 0.7f && ron97Tmp <= ron97Max) {

                        if (ron97Tmp != price.getRon97()) {
                            canUpdate = true;

                            if (ron97Tmp != ron97Max) {
                                price.setRon97(ron97Tmp);
                            } else {
                                price.setRon97(-1.0f);
                            }
                        }
                    }

                    if (dieselTmp >= dieselMax * 0.7f && dieselTmp <= dieselMax) {

                        if (dieselTmp != price.getDiesel()) {
                            canUpdate = true;

                            if (dieselTmp != dieselMax) {
                                price.setDiesel(dieselTmp);
                            } else {
                                price.setDiesel(-1.0f);
                            }
                        }
                    }

                    // Identity and time are stamped only when something changed; otherwise the
                    // dialog closes with no write.
                    if (canUpdate) {

                        price.setFirebaseID(firebaseId);
                        price.setUserName(userName);
                        price.setTime(TimeUtils.getCurrentTimeMillis());

                        // The update state is set before the write and persisted, so onResume can
                        // tell whether the acknowledgement came while paused.
                        progressHelper.setMessage(getString(R.string.mapActivity_progress_update_price));
                        progressHelper.show();
                        priceUpdating = true;
                        String placeId = price.getPlaceID();
                        updatingPlaceId = placeId;
                        prefsStore.putBoolean("PREF_PRICE_UPDATING", true);
                        Timber.d("price update = " + price.toString());

                        // The station's listeners stay removed until onPriceUpdated re-adds them.
                        // attachStationListeners skips updatingPlaceId, so a pause does not put
                        // them back early.
                        firebaseService.getReference_Price(placeId).removeEventListener(priceListeners.get(placeId));
                        Timber.d("zzzremoved price: " + placeId);
                        firebaseService.getReference_Likes(placeId).removeEventListener(likeListeners.get(placeId));
                        Timber.d("zzzremoved like: " + placeId);

                        // The callback is registered before the write so the acknowledgement
                        // reaches onPriceUpdated.
                        firebaseService.setListener(MapActivity.this);
                        firebaseService.updatePrice(price);

                    }
                }
            });

            dialogBuilder.setNegativeButton(getString(android.R.string.cancel), null);

            // The neutral button swaps the price dialog for the report dialog of the same place.
            dialogBuilder.setNeutralButton(R.string.mapActivity_dialog_price_neutral,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showReportDialog(place);
                }
            });

            // Kept so onPause can dismiss it.
            activeDialog = dialogBuilder.create();
            activeDialog.show();
        }
    }

    /**
     * The click listener is empty because the list view keeps the checked position itself; OK
     * reads that index (item 0 unless changed) and passes it to reportStatus.
     */
    public void showReportDialog(final MapPlace place) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.mapActivity_dialog_report_title);
        dialogBuilder.setSingleChoiceItems(R.array.mapActivity_dialog_report_array, 0,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView listView = ((AlertDialog) dialog).getListView();
                int checked = listView.getCheckedItemPosition();
                firebaseService.reportStatus(place, checked);
                Toast.makeText(MapActivity.this, R.string.mapActivity_toast_thank_report, Toast.LENGTH_SHORT).show();
            }
        });

        dialogBuilder.setNegativeButton(getString(android.R.string.cancel), null);
        dialogBuilder.create().show();
    }

    /**
     * Builds the message by appending text and value in turn. Each value is spanned from the
     * length before it was appended to the length after, so a 4-character name appended at index
     * 10 spans 10 to 14. EXCLUSIVE_EXCLUSIVE keeps later appends outside the span.
     */
    private void showProfileDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.app_name));

        SpannableStringBuilder content = new SpannableStringBuilder();
        // The stored name is read again so a rename made in showNicknameDialog shows up; the field
        // is the fallback.
        userName = prefsStore.getString("PREF_USER_NAME", userName);
        int index;

        content.append(getString(R.string.mapActivity_dialog_profile_message1));
        index = content.length();
        content.append(userName);
        content.setSpan(new ForegroundColorSpan(colors.getAccentColor()), index,
                content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new StyleSpan(Typeface.BOLD), index, content.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.append(getString(R.string.mapActivity_dialog_profile_message2));
        index = content.length();
        content.append(Integer.toString(totalPriceCount));
        content.setSpan(new ForegroundColorSpan(colors.getAccentColor()), index,
                content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new StyleSpan(Typeface.BOLD), index, content.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.append(getString(R.string.mapActivity_dialog_profile_message3));
        index = content.length();
        content.append(Integer.toString(userReportCount));
        content.setSpan(new ForegroundColorSpan(colors.getAccentColor()), index,
                content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new StyleSpan(Typeface.BOLD), index, content.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.append(getString(R.string.mapActivity_dialog_profile_message4));
        index = content.length();
        content.append(Integer.toString(totalLikeCount));
        content.setSpan(new ForegroundColorSpan(colors.getAccentColor()), index,
                content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new StyleSpan(Typeface.BOLD), index, content.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.append(getString(R.string.mapActivity_dialog_profile_message5));

        dialogBuilder.setMessage(content);

        // An empty listener is enough because the button closes the dialog by itself.
        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        // The neutral button leads to the rename dialog, which reads userName as refreshed above.
        dialogBuilder.setNeutralButton(R.string.mapActivity_dialog_profile_neutral,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showNicknameDialog();
            }
        });

        AlertDialog profileDialog = dialogBuilder.create();
        profileDialog.show();
    }

    /**
     * The OK button gets its real handler only after show(), because AlertDialog creates its
     * buttons then; that handler replaces the one that closes the dialog, so invalid input keeps
     * it open.
     */
    private void showNicknameDialog() {

        Timber.d("started");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MapActivity.this);
        View dialogFormView = MapActivity.this.getLayoutInflater().inflate(R.layout.dialog_username,
                null);
        dialogBuilder.setTitle(R.string.loginActivity_dialog_nickname);
        dialogBuilder.setView(dialogFormView);

        final EditText userNameEdit = dialogFormView
                .findViewById(R.id.dialog_userName_edit_userName);
        // append puts the current name in the field with the cursor after it.
        userNameEdit.append(userName);

        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        dialogBuilder.setNegativeButton(getString(android.R.string.cancel), null);

        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                userNameEdit.setCursorVisible(false);
            }
        });
        // With cancel disabled, only OK with a valid name or Cancel closes the dialog.
        dialogBuilder.setCancelable(false);

        final AlertDialog nameDialog = dialogBuilder.create();
        nameDialog.show();

        Button okButton = nameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String enteredNickName = userNameEdit.getText().toString().trim();

                if (enteredNickName.isEmpty()) {
                    Toast.makeText(getApplicationContext(),
                            R.string.loginActivity_dialog_nickname_empty, Toast.LENGTH_SHORT)
                            .show();
                } else if (enteredNickName.toLowerCase().contains("MyPetrol".toLowerCase())) {
                    Toast.makeText(getApplicationContext(),
                            R.string.loginActivity_dialog_nickname_invalid, Toast.LENGTH_SHORT)
                            .show();
                } else if (enteredNickName.equals(userName)) {
                    nameDialog.dismiss();
                } else {
                    // The name is stored in preferences and in the field before syncUserName
                    // runs, which is given no argument.
                    prefsStore.putString("PREF_USER_NAME", enteredNickName);

                    userName = enteredNickName;
                    firebaseService.syncUserName();
                    Timber.d("userName = " + enteredNickName);

                    nameDialog.dismiss();
                    Toast.makeText(MapActivity.this, R.string.toast_userName_updated,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Linkify turns addresses in the message into links, and OK opens the app's store page through
     * a market: URI.
     */
    private void showReviewDialog() {

        Timber.d("started");
        SpannableString spannableString = new SpannableString(getString(R.string.mapActivity_dialog_review_message));
        LinkifyCompat.addLinks(spannableString, Linkify.ALL);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.mapActivity_dialog_review_title);
        dialogBuilder.setMessage(spannableString);

        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse("market://details?id=com.solmevio.mypetrol"));
                startActivity(rateIntent);
            }
        });

        dialogBuilder.setNegativeButton(getString(android.R.string.cancel), null);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // The message view exists only after show(), so the movement method that makes the links
        // tappable is set here.
        TextView messageText = dialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Returns early before the map exists. Without permission it clears the location so
     * fetchLastLocation falls back to the default point.
     */
    private void enableMyLocation() {

        Timber.d("started");

        if (googleMap == null) {
            Timber.d("null map");
            return;
        }

        checkLocationPermission();

        if (locationPermissionGranted) {
            googleMap.setMyLocationEnabled(true);
        } else {
            googleMap.setMyLocationEnabled(false);
            lastLocation = null;
            lastLatLng = null;
        }

        // The toolbar that appears on marker taps is turned off each time this runs.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
    }

    /**
     * Does not wait for an answer. When permission is missing it explains, and the dismissal,
     * whichever way, sends the request with code 123. The flag is left as it stands, and the
     * result is recorded later in onRequestPermissionsResult.
     */
    private void checkLocationPermission() {

        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true;

        } else {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setTitle(R.string.mapActivity_dialog_location_title);
            dialogBuilder.setMessage(R.string.mapActivity_dialog_location_message);
            dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ActivityCompat.requestPermissions(MapActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            123);
                }
            });

            dialogBuilder.create().show();
        }

        Timber.d("locationPermissionGranted = " + locationPermissionGranted);
    }

    /**
     * Only records the answer: the flag becomes true just for request 123 with a first result of
     * granted. An empty result array, as from a cancelled request, leaves it false. Nothing here
     * restarts the location fetch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        Timber.d("started");
        locationPermissionGranted = false;

        switch (requestCode) {
            case 123: {

                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        locationPermissionGranted = true;
                    }
                }
            }

            break;
        }

        Timber.d("locationPermissionGranted = " + locationPermissionGranted);
    }


    /**
     * When the GPS provider is off, it explains and then opens location settings with code 789.
     * onActivityResult checks again on return, so the dialog repeats while GPS stays off. The
     * caller does not wait and goes on with whatever location is cached.
     */
    private void checkGpsEnabled() {

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Timber.d(Boolean.toString(gpsEnabled));

        if (!gpsEnabled) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.mapActivity_dialog_gps_title);
            dialogBuilder.setMessage(R.string.mapActivity_dialog_gps_message);
            dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(gpsIntent, 789);
                }
            });

            dialogBuilder.create().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 789:
                checkGpsEnabled();
                break;
        }
    }

    /**
     * The map fragment is asked for its map only while none has been delivered, so a reconnect
     * does not restart onMapReady.
     */
    @Override
    public void onConnected(Bundle bundle) {

        Timber.d("started");
        if (googleMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // do nothing
    }

    /**
     * Ends the loading dialog from onCreate, since the chain cannot go on without the client.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        progressHelper.dismiss();
        Toast.makeText(this, getString(R.string.mapActivity_toast_onConnectionFailed), Toast.LENGTH_SHORT).show();
    }


    /**
     * With a fix it centres at zoom 15, enables the my-location button and starts the version
     * check that leads to the station search. Without one it shows a country-wide view at zoom 5,
     * dismisses the loading dialog and stops the chain; the user can retry with searchClick.
     */
    private void fetchLastLocation() {

        checkGpsEnabled();
        progressHelper.setMessage(getString(R.string.mapActivity_progress_getLocation));
        progressHelper.show();

        checkLocationPermission();
        if (locationPermissionGranted) {
            // FusedLocationApi.getLastLocation returns a cached fix, which can be null when the
            // device has none.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }

        if (lastLocation != null) {
            lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            Timber.d("lastLocation = " + lastLocation.toString());

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 15.0F));
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            // Tells the first control-price delivery that a nearby search is still due.
            cameraPending = true;
            checkAppVersion();

        } else {
            // default camera location in Kuala Lumpur when the device location is not available
            lastLatLng = new LatLng(3.1574991f , 101.712204f);
            Timber.d("lastLocation = default KL");
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 5.0F));
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            progressHelper.dismiss();

            Toast.makeText(this, R.string.mapActivity_toast_location_not_found, Toast.LENGTH_SHORT)
                    .show();
            controlMarkerNoSelectedLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the required version once and compares it with the installed versionCode. Installed 14
     * against required 14 goes on to loadControlPrice; installed 12 against 14 shows an update
     * dialog that cannot be dismissed and stops the chain.
     */
    private void checkAppVersion() {

        final ValueEventListener versionListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The timer is cancelled on any answer so it cannot remove the listener or show a
                // timeout toast after a reply.
                versionTimer.cancel();

                if (dataSnapshot.getValue() != null) {

                    try {
                        int dbVersionCode = dataSnapshot.getValue(Integer.class);
                        int versionCode = getPackageManager()
                                .getPackageInfo(getPackageName(), 0).versionCode;
                        Timber.d("version = " + dbVersionCode + "; versionCode = " + versionCode);

                        if (versionCode >= dbVersionCode) {
                            loadControlPrice();

                        } else {
                            progressHelper.dismiss();
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MapActivity.this);
                            dialogBuilder.setTitle(R.string.dialog_update_title);
                            dialogBuilder.setMessage(R.string.dialog_update_message);
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setPositiveButton(getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                    marketIntent.setData(Uri.parse("market://details?id=com.solmevio.mypetrol"));
                                    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(marketIntent);
                                }
                            });
                            dialogBuilder.create().show();
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        Timber.e(e);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressHelper.dismiss();
                Toast.makeText(MapActivity.this,
                        getString(R.string.mapActivity_toast_firebaseConnect_failed),
                        Toast.LENGTH_SHORT).show();
            }
        };

        // A new timer on each call, so that its timeout removes this call's listener. The timer of
        // an earlier call is cancelled first.
        if (versionTimer != null) {
            versionTimer.cancel();
        }

        // Ten seconds in total; the one-second ticks do nothing. On expiry the listener is removed
        // and the chain ends with a connection toast.
        versionTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                firebaseService.getVersionReference().removeEventListener(versionListener);
                Timber.d("zzzremoved version");

                progressHelper.dismiss();
                Toast.makeText(MapActivity.this,
                        getString(R.string.mapActivity_toast_firebaseConnect_failed),
                        Toast.LENGTH_SHORT).show();
            }
        };

        // addListenerForSingleValueEvent delivers one value and then removes itself, so only the
        // timeout path has to remove it by hand. The timer starts after the listener is in place.
        firebaseService.getVersionReference().addListenerForSingleValueEvent(versionListener);
        Timber.d("zzzattached version");

        versionTimer.start();
    }

    /**
     * The listener is created once and kept in a field so attachStationListeners can remove and
     * re-add the same instance. Being a value listener, it fires for the current value and again
     * on each later change.
     */
    private void loadControlPrice() {

        progressHelper.setMessage(getString(R.string.mapActivity_progress_getControlPrice));

        if (controlPriceListener == null) {
            controlPriceListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.getValue() != null) {

                        ControlPrice controlPrice = dataSnapshot.getValue(ControlPrice.class);
                        Timber.d(controlPrice.toString());

                        // updateControlPrice stores the new control values in PriceHelper and
                        // reports whether they changed.
                        boolean priceChanged = PriceHelper.updateControlPrice(controlPrice);

                        // The first delivery after a location fix starts the nearby search; later
                        // ones only re-rank the stations already loaded, toasting when the control
                        // price moved.
                        if (cameraPending) {
                            cameraPending = false;
                            requestNearbyStations();

                        } else {

                            if (priceChanged) {
                                Toast.makeText(MapActivity.this, R.string.mapActivity_toast_control_price_updated,
                                        Toast.LENGTH_SHORT).show();
                            }

                            refreshStationList();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Clears the pending search so a later delivery does not start one
                    // unexpectedly.
                    cameraPending = false;
                    progressHelper.dismiss();
                    Toast.makeText(MapActivity.this,
                            getString(R.string.mapActivity_toast_firebaseConnect_failed),
                            Toast.LENGTH_SHORT).show();
                }
            };
        }

        firebaseService.getControlReference().addValueEventListener(controlPriceListener);
        Timber.d("zzzattached control price");
    }


    /**
     * Asks the places service for stations around lastLatLng. Success with results moves on to
     * requestDistances; a parse error or network failure ends the chain with a toast.
     */
    private void requestNearbyStations() {

        progressHelper.setMessage(getString(R.string.mapActivity_progress_getPetrolStation));

        // One request queue serves every search of this activity, and is stopped at destroy.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        String requestUrl = PlaceApi.buildNearbyUrl(this, lastLatLng);
        Timber.d("url = " + requestUrl);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // The parsed list replaces stationList. An empty result ends the chain here
                    // with a toast, and the loading dialog goes with it.
                    stationList = PlaceApi.parseNearbyStations(response, lastLatLng);

                    if (!stationList.isEmpty()) {
                        requestDistances();

                    } else {
                        progressHelper.dismiss();
                        Toast.makeText(MapActivity.this,
                                R.string.mapActivity_toast_mapUrlRequest_zeroResult,
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Timber.e(e);
                    progressHelper.dismiss();
                    Toast.makeText(MapActivity.this,
                            R.string.mapActivity_toast_mapUrlRequest_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed nearby request ends the chain here with a toast.
                Timber.e(error);
                progressHelper.dismiss();
                Toast.makeText(MapActivity.this,
                        R.string.mapActivity_toast_mapUrlRequest_failed,
                        Toast.LENGTH_SHORT).show();
            }
        };

        requestQueue.add(new JsonObjectRequest(Request.Method.GET, requestUrl,
                null, successListener, errorListener));
    }

    /**
     * Asks for distances from lastLatLng to every station in one request. Distances are optional:
     * on a parse error or network failure the chain still goes on to loadStationPrices.
     */
    private void requestDistances() {

        progressHelper.setMessage(getString(R.string.mapActivity_progress_getDistance));

        String requestUrl = PlaceApi.buildDistanceMatrixUrl(this, lastLatLng, stationList);
        Timber.d("url = " + requestUrl);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // If applyDistances throws, the assignment never happens and stationList keeps
                    // the list from the nearby search.
                    stationList = PlaceApi.applyDistances(response, stationList);

                } catch (JSONException e) {
                    Timber.e(e);
                }

                loadStationPrices();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.d(error);
                loadStationPrices();
            }
        };

        requestQueue.add(new JsonObjectRequest(Request.Method.GET, requestUrl,
                null, successListener, errorListener));
    }

    /**
     * Sets pendingCount to the number of stations, then attaches a live price and like listener to
     * each id that has none yet and records them in the maps. searchClick clears the maps, so a
     * new search gets new listeners for every station.
     */
    private void loadStationPrices() {

        progressHelper.setMessage(getString(R.string.mapActivity_progress_getPrice));
        Timber.d("started");

        pendingCount = stationList.size();

        for (final MapPlace place : stationList) {

            final String placeId = place.getPlaceId();

            if (!priceListeners.containsKey(placeId)) {

                ValueEventListener priceListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // A stored record overwrites the place's prices, name and time. A record
                        // written under the reserved system name, or older than the control price,
                        // shows the control price's time instead.
                        if (dataSnapshot.getValue() != null) {

                            Price price = dataSnapshot.getValue(Price.class);
                            Timber.d(price.toString());
                            place.updateFrom(price);

                            if (price.getUserName().equals("MyPetrol") ||
                                    price.getTime() < PriceHelper.controlPrice.getTime()) {
                                // not updated by user or price is older than control price
                                place.setTime(PriceHelper.controlPrice.getTime());
                            }

                        } else {

                            // A station with no record gets one: the reserved system name, the
                            // default id, the current time and -1.0f for every fuel.
                            Price price = PriceHelper.createPrice(place);
                            price.setFirebaseID("firebaseID_default");
                            price.setUserName("MyPetrol");
                            price.setTime(TimeUtils.getCurrentTimeMillis());
                            price.setRon95(-1.0f);
                            price.setRon97(-1.0f);
                            price.setDiesel(-1.0f);
                            firebaseService.getReference_Price(price.getPlaceID()).setValue(price);
                        }

                        // Each delivery counts down, and deliveries keep coming after the first.
                        // With 3 stations the count goes 2, 1, 0, and the refresh runs; a later
                        // change takes it to -1 and refreshes again, so live edits show up.
                        pendingCount--;
                        if (pendingCount <= 0) {
                            refreshStationList();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failed listener still counts down so one failure cannot stall the
                        // refresh.
                        Timber.e(databaseError.getMessage());
                        pendingCount--;
                        if (pendingCount <= 0) {
                            refreshStationList();
                        }
                    }
                };

                firebaseService.getReference_Price(placeId).addValueEventListener(priceListener);
                Timber.d("zzzattached price: " + placeId);
                priceListeners.put(placeId, priceListener);
            }

            if (!likeListeners.containsKey(placeId)) {

                ValueEventListener likeListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // The like count is the number of children, and the user has liked if one
                        // child key equals firebaseId. Children a, b and the user's id give 3
                        // likes, liked.
                        int likeCount = 0;
                        boolean isUserLiked = false;

                        if (dataSnapshot.getValue() != null) {

                            likeCount = (int) dataSnapshot.getChildrenCount();

                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                if (snapshot.getKey().equals(firebaseId)) {
                                    isUserLiked = true;
                                }
                            }
                        }

                        Timber.d(placeId + " | like = " + likeCount);
                        place.setLikes(likeCount);
                        place.setLiked(isUserLiked);

                        // refresh the UI once all prices are loaded
                        if (pendingCount <= 0) {
                            updateSelectedMarkerUi();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Timber.e(databaseError.getMessage());
                    }
                };

                firebaseService.getReference_Likes(placeId).addValueEventListener(likeListener);
                Timber.d("zzzattached like: " + placeId);
                likeListeners.put(placeId, likeListener);
            }
        }
    }

    /**
     * Shows the filtered stations and picks the best of them. The price range is computed first
     * from stations that pass the filter. Then each valid, visible station competes for nearest
     * and for cheapest of each fuel, and the first candidate becomes the pick when there is none.
     * Invalid stations leave the list along with their listeners and marker. Picks are compared
     * against the current ones, so callers that need fresh picks clear them first. Ends in
     * drawMarkers.
     */
    private void refreshStationList() {

        Timber.d("started");
        progressHelper.setMessage(getString(R.string.mapActivity_progress_map));

        ArrayList<MapPlace> tempList = new ArrayList<>(20);

        for (MapPlace place : stationList) {
            if (filterStates.get(place.getCompany())) {
                tempList.add(place);
            }
        }

        PriceHelper.updatePriceRange(tempList);
        // An explicit iterator is used because stations are removed while the loop runs.
        Iterator<MapPlace> iterator = stationList.iterator();

        while (iterator.hasNext()) {

            MapPlace place = iterator.next();
            String placeId = place.getPlaceId();

            if (place.isValid()) {

                if (filterStates.get(place.getCompany())) { // station filter = true

                    if (nearestStation != null) {
                        // pickBetter and getCheaperPlace each return one of their two arguments,
                        // so a pick is always a station from this list.
                        nearestStation = PlaceApi.pickBetter(place, nearestStation);
                    } else {
                        nearestStation = place;
                    }

                    if (ron95Station != null) {
                        ron95Station = PriceHelper.getCheaperPlace(place, ron95Station, 950);
                    } else {
                        ron95Station = place;
                    }

                    if (ron97Station != null) {
                        ron97Station = PriceHelper.getCheaperPlace(place, ron97Station, 970);
                    } else {
                        ron97Station = place;
                    }

                    if (dieselStation != null) {
                        dieselStation = PriceHelper.getCheaperPlace(place, dieselStation, 1000);
                    } else {
                        dieselStation = place;
                    }
                }

            } else {
                // remove the station from the list
                iterator.remove();

                // remove listener for removed station
                if (priceListeners.containsKey(placeId)) {
                    ValueEventListener listener = priceListeners.get(placeId);
                    firebaseService.getReference_Price(placeId).removeEventListener(listener);
                    Timber.d("zzzremoved price: " + placeId);
                    priceListeners.remove(placeId);
                }

                if (likeListeners.containsKey(placeId)) {
                    ValueEventListener listener = likeListeners.get(placeId);
                    firebaseService.getReference_Likes(placeId).removeEventListener(listener);
                    Timber.d("zzzremoved like: " + placeId);
                    likeListeners.remove(placeId);
                }

                // remove the marker of the removed station from the map
                if (markersByPlaceId.containsKey(placeId)) {
                    // HashMap.remove returns the marker, and Marker.remove then takes it off the
                    // map.
                    markersByPlaceId.remove(placeId).remove();
                }
            }
        }

        if (nearestStation != null) {
            Timber.d("nearestPlace = " + nearestStation.getName());
        }
        if (ron95Station != null) {
            Timber.d("ron95Place =  " + ron95Station.getName());
        }
        if (ron97Station != null) {
            Timber.d("ron97Place =  " + ron97Station.getName());
        }
        if (dieselStation != null) {
            Timber.d("dieselPlace = " + dieselStation.getName());
        }

        drawMarkers();
    }


    /**
     * Adds a marker for each station that has none, tagged with its MapPlace for the info window
     * and dialogs; its icon is fixed at creation. It also points the pick markers at the matching
     * markers and sets each marker's visibility from the filter.
     */
    private void drawMarkers() {

        for (final MapPlace place : stationList) {

            final String placeId = place.getPlaceId();
            Bitmap icon;

            switch (place.getCompany()) {
                case MapPlace.COMPANY_BHP:
                    icon = markerBhp;
                    break;
                case MapPlace.COMPANY_CALTEX:
                    icon = markerCaltex;
                    break;
                case MapPlace.COMPANY_PETRON:
                    icon = markerPetron;
                    break;
                case MapPlace.COMPANY_PETRONAS:
                    icon = markerPetronas;
                    break;
                case MapPlace.COMPANY_SHELL:
                    icon = markerShell;
                    break;
                default:
                    icon = markerPetrol;
            }

            if (!markersByPlaceId.containsKey(placeId)) {

                MarkerOptions options = new MarkerOptions();
                options.position(place.getLatLng()).icon(BitmapDescriptorFactory.fromBitmap(icon));
                Timber.d(place.toString());

                Marker marker = googleMap.addMarker(options);
                marker.setTag(place);
                markersByPlaceId.put(placeId, marker);
            }

            Marker existingMarker = markersByPlaceId.get(placeId);

            // Picks are matched by place id rather than object identity.
            if (nearestStation != null && placeId.equals(nearestStation.getPlaceId())) {
                nearestMarker = existingMarker;
            }

            if (ron95Station != null && placeId.equals(ron95Station.getPlaceId())) {
                ron95Marker = existingMarker;
            }

            if (ron97Station != null && placeId.equals(ron97Station.getPlaceId())) {
                ron97Marker = existingMarker;
            }

            if (dieselStation != null && placeId.equals(dieselStation.getPlaceId())) {
                dieselMarker = existingMarker;
            }

            // Filtered-out markers are hidden, not removed, so turning a company back on shows
            // them without a new search.
            existingMarker.setVisible(filterStates.get(place.getCompany()));
        }

        // During a price update the loading dialog stays up; onPriceUpdated dismisses it when the
        // write is acknowledged.
        if (!priceUpdating) {

            progressHelper.dismiss();
            moveCameraToBounds();
            updateSelectedMarkerUi();
        }
    }

    /**
     * Runs its body only while shouldFitCamera is set, then clears it, so refreshes after a
     * control-price change or filter change leave the camera alone. It prefers a fresh fix and
     * falls back to lastLatLng.
     */
    private void moveCameraToBounds() {

        if (shouldFitCamera) {
            Timber.d("started");
            Location currentLocation = null;
            LatLng currentLatLng;

            checkLocationPermission();
            if (locationPermissionGranted) {
                 currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            }

            if (currentLocation != null) {
                Timber.d("currentLocation = " + currentLocation.toString());

                currentLatLng = new LatLng(
                        currentLocation.getLatitude(), currentLocation.getLongitude());
            } else {
                currentLatLng = lastLatLng;
            }

            // The bounds cover every marker in the map, hidden ones included, plus the user's
            // point, with a 150-pixel margin. With no markers it centres on the user at zoom 15.
            if (!markersByPlaceId.isEmpty()) {

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // retrieve all map markers
                for (HashMap.Entry<String, Marker> entry : markersByPlaceId.entrySet()) {
                    Marker marker = entry.getValue();
                    builder.include(marker.getPosition());
                }

                builder.include(currentLatLng);
                // to show at least the user's location
                LatLngBounds bounds = builder.build();

                // offset from edges of the map 150 pixels
                int padding = 150;
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                googleMap.animateCamera(cu);

            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15.0f));
            }
        }
        shouldFitCamera = false;
    }

    /**
     * Re-showing the info window makes the map build it again through getInfoContents, so it shows
     * the latest prices. The like button's background shows whether the user has liked the
     * station, with the same padding in both states, and the two control layouts swap by whether
     * something is selected.
     */
    private void updateSelectedMarkerUi() {

        Timber.d("started");

        if (selectedMarker != null) {

            selectedMarker.showInfoWindow();

            final MapPlace place = (MapPlace) selectedMarker.getTag();

            final int padding = (int) getResources().getDimension(R.dimen.padding_1_5x);

            if (place != null) {
                if (place.isLiked()) {
                    // if user already liked
                    likeImage.setBackground(ContextCompat.getDrawable
                            (this, R.drawable.color_accent_light_shadow));
                    likeImage.setPadding(padding, padding, padding, padding);
                } else {
                    // if user has not liked yet
                    likeImage.setBackground(ContextCompat.getDrawable
                            (this, R.drawable.color_accent_shadow));
                    likeImage.setPadding(padding, padding, padding, padding);
                }
            }

            controlMarkerNoSelectedLayout.setVisibility(View.GONE);
            controlMarkerSelectedLayout.setVisibility(View.VISIBLE);

        } else {

            controlMarkerSelectedLayout.setVisibility(View.GONE);
            controlMarkerNoSelectedLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setInfoWindowAdapter() {

        // Returning null from getInfoWindow makes the map use its default frame filled by
        // getInfoContents, which builds a new view each time a window is shown.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // invoke getInfoContents(marker) instead
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                View contentsView = getLayoutInflater().inflate(R.layout.info_contents, null);
                MapPlace place = (MapPlace) marker.getTag();

                // A marker without a place gets the empty layout.
                if (place != null) {
                    Timber.d(place.toString());
                    String title = place.getName();
                    float ron95 = PriceHelper.getCappedRecordPrice(place, 950);
                    float ron97 = PriceHelper.getCappedRecordPrice(place, 970);
                    float diesel = PriceHelper.getCappedRecordPrice(place, 1000);

                    TextView titleText = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_title);
                    TextView timeText = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_time);
                    TextView ron95Text = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_ron95_title);
                    TextView ron97Text = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_ron97_title);
                    TextView dieselText = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_diesel_title);
                    TextView ron95Dot = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_ron95_dash);
                    TextView ron97Dot = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_ron97_dash);
                    TextView dieselDot = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_diesel_dash);
                    TextView ron95Price = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_ron95_price);
                    TextView ron97Price = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_ron97_price);
                    TextView dieselPrice = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_diesel_price);
                    TextView userText = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_user_name);
                    TextView likeText = ButterKnife.findById(contentsView,
                            R.id.info_contents_txt_like);

                    // Each fuel's title, separator and price views are grouped so applyPriceStyle
                    // styles the three together from the price.
                    TextView[] ron95Views = {ron95Text, ron95Dot, ron95Price};
                    TextView[] ron97Views = {ron97Text, ron97Dot, ron97Price};
                    TextView[] dieselViews = {dieselText, dieselDot, dieselPrice};

                    titleText.setText(title);
                    userText.setText(place.getUserName());
                    timeText.setText("(" + TimeUtils.formatTimestamp(place.getTime()) + ")");
                    ron95Price.setText(PriceHelper.formatWithCurrency(ron95));
                    ron97Price.setText(PriceHelper.formatWithCurrency(ron97));
                    dieselPrice.setText(PriceHelper.formatWithCurrency(diesel));
                    likeText.setText("(" + place.getLikes() + ")");

                    PriceHelper.applyPriceStyle(MapActivity.this, ron95Views, ron95, 950);
                    PriceHelper.applyPriceStyle(MapActivity.this, ron97Views, ron97, 970);
                    PriceHelper.applyPriceStyle(MapActivity.this, dieselViews, diesel, 1000);
                }

                return contentsView;
            }
        });
    }

    private void setMapListeners() {

        // Stopping the old blink first resets the old marker to alpha 1; otherwise it could stay
        // invisible once the selection moves. Returning false keeps the map's default behaviour of
        // centring and opening the info window.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // marker clicked
                blinkMarker(false);
                selectedMarker = marker;
                updateSelectedMarkerUi();
                blinkMarker(true);
                return false;
            }
        });

        // Tapping empty map clears the selection and greys all four pick labels, so the
        // no-selection controls return.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // map clicked
                blinkMarker(false);
                selectedMarker = null;
                nearestText.setTextColor(colors.getTextSecondaryColor());
                ron95Text.setTextColor(colors.getTextSecondaryColor());
                ron97Text.setTextColor(colors.getTextSecondaryColor());
                dieselText.setTextColor(colors.getTextSecondaryColor());
                updateSelectedMarkerUi();
                Timber.d("camera zoom = " + googleMap.getCameraPosition().zoom);
            }
        });
    }

    /**
     * Does nothing without a selection. Starting posts the first toggle after 500 ms; stopping
     * removes pending toggles and leaves the marker fully visible.
     */
    private void blinkMarker(boolean needsBlink) {

        if (selectedMarker != null) {

            if (needsBlink) {
                blinkHandler.postDelayed(blinkRunnable, 500);

            } else {
                blinkHandler.removeCallbacks(blinkRunnable);
                selectedMarker.setAlpha(1.0f);
            }
        }
    }

    /**
     * Re-adds or removes the control-price listener and every station's stored listeners, skipping
     * the station being updated. Re-adding sets pendingCount back to the station count, because
     * each re-added price listener delivers again and the refresh should wait for all of them.
     */
    private void attachStationListeners(boolean attach) {

        if (attach) {

            pendingCount = stationList.size();

            if (controlPriceListener != null) {
                firebaseService.getControlReference().addValueEventListener(controlPriceListener);
                Timber.d("zzzattached control");
            }

            for (MapPlace place : stationList) {
                String placeId = place.getPlaceId();
                // the station being updated is re-attached once its update completes
                if (!placeId.equals(updatingPlaceId)) {
                    ValueEventListener priceListener = priceListeners.get(placeId);
                    ValueEventListener likeListener = likeListeners.get(placeId);
                    firebaseService.getReference_Price(placeId).addValueEventListener(priceListener);
                    Timber.d("zzzattached price: " + placeId);
                    firebaseService.getReference_Likes(placeId).addValueEventListener(likeListener);
                    Timber.d("zzzattached like: " + placeId);
                }
            }

        } else {

            if (controlPriceListener != null) {
                firebaseService.getControlReference().removeEventListener(controlPriceListener);
                Timber.d("zzzremoved profile");
            }

            for (MapPlace place : stationList) {
                String placeId = place.getPlaceId();
                if (!placeId.equals(updatingPlaceId)) {
                    ValueEventListener priceListener = priceListeners.get(placeId);
                    ValueEventListener likeListener = likeListeners.get(placeId);
                    firebaseService.getReference_Price(placeId).removeEventListener(priceListener);
                    Timber.d("zzzremoved price: " + placeId);
                    firebaseService.getReference_Likes(placeId).removeEventListener(likeListener);
                    Timber.d("zzzremoved like: " + placeId);
                }
            }
        }
    }

    /**
     * The three listeners are created on first use and kept, so detach removes the same instances
     * it attached. Prices and likes sum the integer children of the user's nodes, so children 3
     * and 5 give 8; reports count the children. An empty node resets the count to 0.
     */
    private void attachProfileListeners(boolean attach) {

        if (totalPriceListener == null) {
            totalPriceListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    totalPriceCount = 0;
                    if (dataSnapshot.getValue() != null) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            int count = snapshot.getValue(Integer.class);
                            totalPriceCount = count + totalPriceCount;
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {}
            };
        }

        if (reportCountListener == null) {
            reportCountListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    userReportCount = 0;
                    if (dataSnapshot.getValue() != null) {
                        userReportCount = (int) dataSnapshot.getChildrenCount();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {}
            };
        }

        if (likeCountListener == null) {
            likeCountListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    totalLikeCount = 0;
                    if (dataSnapshot.getValue() != null) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            int count = snapshot.getValue(Integer.class);
                            totalLikeCount = count + totalLikeCount;
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {}
            };
        }

        if (attach) {
            firebaseService.getUpdateReference(firebaseId).addValueEventListener(totalPriceListener);
            firebaseService.getReference_ReportAction(firebaseId).addValueEventListener(reportCountListener);
            firebaseService.getLikeReference(firebaseId).addValueEventListener(likeCountListener);
            Timber.d("zzzattached profile");
        } else {
            firebaseService.getUpdateReference(firebaseId).removeEventListener(totalPriceListener);
            firebaseService.getReference_ReportAction(firebaseId).removeEventListener(reportCountListener);
            firebaseService.getLikeReference(firebaseId).removeEventListener(likeCountListener);
            Timber.d("zzzremoved profile");
        }
    }


    // --------------------------------------------------------------------------------------------
    // INTERFACE STUFF
    // --------------------------------------------------------------------------------------------

    public void filterClick(View view) {

        // The picks stay until OK, which clears them and the marker references, and then
        // refreshStationList rebuilds them from the new filter. Cancel keeps them and the filter.
        boolean[] stateArray = new boolean[filterStates.size()];
        // Copies the states in key order so checkbox i stands for filterStates.keyAt(i).
        for (int i = 0; i < filterStates.size(); i++) {
            stateArray[i] = filterStates.valueAt(i);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Filter Station");

        dialogBuilder.setMultiChoiceItems(R.array.mapActivity_dialog_filter_array, stateArray,
                new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Changes stay in the local array, so Cancel leaves the filter untouched.
                stateArray[which] = isChecked;
            }
        });

        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < stateArray.length; i++) {
                    // Writes back by index, the reverse of the copy above.
                    filterStates.put(filterStates.keyAt(i), stateArray[i]);
                }
                clearStationRefs();
                clearMarkerRefs();
                refreshStationList();
            }
        });

        dialogBuilder.setNegativeButton(getString(android.R.string.cancel), null);
        dialogBuilder.create().show();
    }

    /**
     * Opens a navigation URI built from a prefix string and the station's coordinates text;
     * nothing happens without a selection or a place.
     */
    public void goClick(View view) {

        if (selectedMarker != null) {

            MapPlace place = (MapPlace) selectedMarker.getTag();
            if (place != null) {
                Timber.d(place.toString());
                String navUrl = getString(R.string.intent_go_prefix) + place.latLngText();
                Intent goIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(navUrl));
                startActivity(goIntent);
            }
        }
    }

    /**
     * Needs a connection and a selected place. A like is recorded only once per user; the like
     * listener then updates the count and the liked state. A second tap does nothing and shows no
     * toast.
     */
    public void likeClick(View view) {

        if (networkBarHelper.isConnected()) {

            if (selectedMarker != null) {
                MapPlace place = (MapPlace) selectedMarker.getTag();
                if (place != null) {
                    Timber.d(place.toString());

                    if (!place.isLiked()) { // if user has not liked yet
                        firebaseService.recordLike(place);
                        Toast.makeText(this, R.string.mapActivity_toast_thank_like,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

        } else {
            Toast.makeText(this, getString(R.string.toast_no_networkConnection),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts over from a new location. The order matters: listeners are detached while stationList
     * and the maps still hold them, then cleared so loadStationPrices attaches new ones. Markers
     * are taken off the map before the map is cleared, and the location is cleared so a stale fix
     * is not reused.
     */
    public void searchClick(View view) {

        attachStationListeners(false);
        priceListeners.clear();
        likeListeners.clear();

        lastLocation = null;
        lastLatLng = null;

        clearStationRefs();
        stationList.clear();

        clearMarkerRefs();
        for (HashMap.Entry<String, Marker> entry : markersByPlaceId.entrySet()) {
            entry.getValue().remove();
        }

        markersByPlaceId.clear();
        shouldFitCamera = true;
        fetchLastLocation();
    }

    /**
     * Needs a connection; without a selection the tap does nothing.
     */
    public void updateClick(View view) {

        if (networkBarHelper.isConnected()) {
            if (selectedMarker != null) {
                showPriceDialog(selectedMarker);
            }

        } else {
            Toast.makeText(this, getString(R.string.toast_no_networkConnection),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Highlights the tapped label, selects that pick's marker, moves the camera to it and starts
     * blinking. A pick that is null, because no station passed the filter or none has loaded yet,
     * gives the zero-result toast instead.
     */
    public void typeClick(View view) {

        blinkMarker(false);
        nearestText.setTextColor(colors.getTextSecondaryColor());
        ron95Text.setTextColor(colors.getTextSecondaryColor());
        ron97Text.setTextColor(colors.getTextSecondaryColor());
        dieselText.setTextColor(colors.getTextSecondaryColor());

        switch (view.getId()) {
            case R.id.mapActivity_txt_nearest:
                Timber.d("nearest");
                nearestText.setTextColor(colors.getAccentColor());
                selectedMarker = nearestMarker;
                break;
            case R.id.mapActivity_txt_ron95:
                Timber.d("ron95");
                ron95Text.setTextColor(colors.getAccentColor());
                selectedMarker = ron95Marker;
                break;
            case R.id.mapActivity_txt_ron97:
                Timber.d("ron97");
                ron97Text.setTextColor(colors.getAccentColor());
                selectedMarker = ron97Marker;
                break;
            case R.id.mapActivity_txt_diesel:
                Timber.d("diesel");
                dieselText.setTextColor(colors.getAccentColor());
                selectedMarker = dieselMarker;
                break;
        }

        if (selectedMarker != null) {

            MapPlace place = (MapPlace) selectedMarker.getTag();
            if (place != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(place.getLatLng()));
            }
            blinkMarker(true);
            updateSelectedMarkerUi();

        } else {
            Toast.makeText(this, R.string.mapActivity_toast_mapUrlRequest_zeroResult,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by PriceDatabase when the write is acknowledged, and by onResume when the
     * acknowledgement came during a pause. It clears the update state and re-adds the station's
     * two listeners. The re-added price listener delivers the stored value, and with pendingCount
     * already at or below zero that triggers refreshStationList.
     */
    @Override
    public void onPriceUpdated(String placeId) {

        Timber.d("placeID = " + placeId);
        priceUpdating = false;
        updatingPlaceId = "";

        firebaseService.getReference_Price(placeId).addValueEventListener(priceListeners.get(placeId));
        Timber.d("zzzattached price: " + placeId);

        firebaseService.getReference_Likes(placeId).addValueEventListener(likeListeners.get(placeId));
        Timber.d("zzzattached like: " + placeId);

        progressHelper.dismiss();

        Toast.makeText(MapActivity.this, R.string.mapActivity_toast_thank_update,
                Toast.LENGTH_SHORT).show();
    }


}
