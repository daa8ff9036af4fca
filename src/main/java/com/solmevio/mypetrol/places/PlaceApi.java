/*
 * Builds Google Places nearby-search and Distance Matrix request URLs and parses their JSON
 * replies into MapPlace lists. parseNearbyStations gives places with a radial distance and a
 * travel distance of -1. buildDistanceMatrixUrl and applyDistances then fill in travel distance by
 * list index, so both must get the same list in the same order. pickBetter compares two places by
 * those distances. Both URLs start from a base address that a preference can override.
 */
package com.solmevio.mypetrol.places;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.support.v4.content.ContextCompat;

import com.solmevio.mypetrol.R;
import com.solmevio.mypetrol.util.PrefsStore;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This class parses and interprets API results of Google Places.
 */
public class PlaceApi {

    /**
     * Fits the drawable inside maxWidth by maxHeight while keeping its aspect ratio; the drawable
     * must be a BitmapDrawable or the cast fails. Example: a 100x50 bitmap (ratio 2) in a 60x60
     * box (ratio 1) keeps width 60 and gets height 60/2 = 30.
     */
    public static Bitmap loadScaledBitmap(Context context, int drawableId, int maxWidth, int maxHeight) {
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, drawableId)).getBitmap();

        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        float maxRatio = (float) maxWidth / (float) maxHeight;

        // A box that is relatively wider than the bitmap makes height the limit, so the width
        // shrinks instead.
        if (maxRatio > ratio) {
            maxWidth = (int) (ratio * maxHeight);
        } else {
            maxHeight = (int) (maxWidth / ratio);
        }

        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
    }

    /**
     * Travel distance is used only when neither place has -1. Otherwise radial distances decide,
     * even if one travel distance is known. Ties go to p2: p1 travel 500 with p2 travel -1 falls
     * back to radial.
     */
    public static MapPlace pickBetter(MapPlace p1, MapPlace p2) {
        MapPlace betterPlace;

        int p1Dist = p1.getTravelDistance();
        int p2Dist = p2.getTravelDistance();

        // if both have travel distance, then compare them
        if (p1Dist != -1 && p2Dist != -1) {

            if (p1Dist < p2Dist) {
                betterPlace = p1;
            } else {
                betterPlace = p2;
            }

        } else {
            // otherwise compare them using radial distance

            p1Dist = p1.getRadialDistance();
            p2Dist = p2.getRadialDistance();

            if (p1Dist < p2Dist) {
                betterPlace = p1;
            } else {
                betterPlace = p2;
            }
        }

        return betterPlace;
    }

    /**
     * @return The base address of the Google Maps web APIs: Google's, unless the
     * PREF_MAPS_API_URL setting points elsewhere.
     */
    private static String apiBaseUrl(Context appContext) {
        // Reads PREF_MAPS_API_URL from the default preferences, with Google's Maps API address as
        // the default.
        return new PrefsStore(appContext).getString("PREF_MAPS_API_URL",
                "https://maps.googleapis.com/maps/api/");
    }

    public static String buildNearbyUrl(Context appContext, LatLng coordinates) {
        String key = "key=" + appContext.getString(R.string.google_maps_key);
        // Sent with rankby=distance, so the results come nearest first.
        String location = "location=" + coordinates.latitude + "," + coordinates.longitude;
        String leastDistance = "rankby=distance";
        String type = "type=gas_station";

        return apiBaseUrl(appContext) + "place/nearbysearch/json?"
                + key + "&"
                + location + "&"
                + leastDistance + "&"
                + type;
    }

    /**
     * Each place becomes "place_id:<id>", joined by "|". For example, two places give
     * "destinations=place_id:A|place_id:B", and an empty list leaves just "destinations=". There
     * is a single origin, so the reply has one row.
     */
    public static String buildDistanceMatrixUrl(Context appContext, LatLng fromCoordinates, ArrayList<MapPlace> toPlaces) {
        String key = "key=" + appContext.getString(R.string.google_maps_key);
        String origins = "origins=" + fromCoordinates.latitude + "," + fromCoordinates.longitude;
        StringBuilder destinations = new StringBuilder("destinations=");

        for (int i = 0; i < toPlaces.size(); i++) {
            destinations.append("place_id:");
            destinations.append(toPlaces.get(i).getPlaceId());

            if (i < toPlaces.size() - 1) {
                destinations.append("|");
            }
        }

        return apiBaseUrl(appContext) + "distancematrix/json?"
                + key + "&"
                + origins + "&"
                + destinations.toString();
    }

    public static ArrayList<MapPlace> parseNearbyStations(JSONObject jsonObject, LatLng searchLatLng) throws JSONException {
        ArrayList<MapPlace> placeList = new ArrayList<>(20);
        String status = jsonObject.getString("status");

        Timber.d("status=" + status);

        // Any other status, such as no results, yields an empty list rather than an exception.
        if (status.equals("OK")) {

            JSONArray jsonResults = jsonObject.getJSONArray("results");

            for (int i = 0; i < jsonResults.length(); i++) {
                JSONObject place = (JSONObject) jsonResults.get(i);

                String placeId = place.getString("place_id");
                String name = place.getString("name");
                JSONObject geometry = (JSONObject) place.get("geometry");
                JSONObject location = (JSONObject) geometry.get("location");
                double lat = location.getDouble("lat");
                double lng = location.getDouble("lng");

                // 0 means no recognised brand. "petronas" is tested before "petron" because every
                // Petronas name also contains "petron".
                int petrolCompanyType = 0;

                if (name.toLowerCase().contains("shell")) {
                    petrolCompanyType = MapPlace.COMPANY_SHELL;

                } else if (name.toLowerCase().contains("petronas")) {
                    petrolCompanyType = MapPlace.COMPANY_PETRONAS;

                } else if (name.toLowerCase().contains("petron")) {
                    petrolCompanyType = MapPlace.COMPANY_PETRON;

                } else if (name.toLowerCase().contains("caltex")) {
                    petrolCompanyType = MapPlace.COMPANY_CALTEX;

                } else if (name.toLowerCase().contains("bhp")) {
                    petrolCompanyType = MapPlace.COMPANY_BHP;

                }

                if (petrolCompanyType != 0) {
                    //only accept places of certain companies
                    float[] radialDistance = new float[1];
                    // The distance in metres is truncated to int, and travel distance stays -1
                    // until applyDistances sets it.
                    Location.distanceBetween(searchLatLng.latitude, searchLatLng.longitude,
                            lat, lng, radialDistance);
                    placeList.add(new MapPlace(
                            placeId, petrolCompanyType, name,
                            new LatLng(lat, lng), (int) radialDistance[0], -1));
                }
            }
        }

        return placeList;
    }

    /**
     * Changes the given list in place and returns it. The element count must equal the list size,
     * or nothing is changed. Elements whose status lacks "OK" leave that place at -1.
     */
    public static ArrayList<MapPlace> applyDistances(JSONObject jsonObject, ArrayList<MapPlace> destinations) throws JSONException {
        String status = jsonObject.getString("status");

        Timber.d("status=" + status);

        if (status.equals("OK")) {

            JSONArray jsonRows = jsonObject.getJSONArray("rows");

            if (jsonRows.length() != 0) {
                // Only row 0 is read, which matches the single origin in buildDistanceMatrixUrl.
                JSONObject jsonElements = jsonRows.getJSONObject(0);
                JSONArray jsonDistances = jsonElements.getJSONArray("elements");

                if (jsonDistances.length() == destinations.size()) {
                    for (int i = 0; i < destinations.size(); i++) {
                        JSONObject json = jsonDistances.getJSONObject(i);

                        // only elements with an OK status carry a distance
                        if (json.getString("status").contains("OK")) {
                            JSONObject jsonDistance = json.getJSONObject("distance");
                            int distanceInMeters = jsonDistance.getInt("value");

                            destinations.get(i).setTravelDistance(distanceInMeters);
                        }
                    }
                }
            }
        }

        return destinations;
    }
}
