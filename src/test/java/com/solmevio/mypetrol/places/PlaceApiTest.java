/*
 * Unit tests for PlaceApi's static helpers: turning a nearby-search JSON response into MapPlace
 * objects with a company and radial distance, copying travel distances from a rows/elements
 * response onto places by position, and choosing the better of two places. The JSON is written
 * with single quotes, which org.json accepts.
 */
package com.solmevio.mypetrol.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaceApiTest {

    private static String result(String id, String name, double lat) {
        // One nearby result; longitude is fixed at 101.7 so distance from the origin depends only
        // on latitude.
        return "{'place_id':'" + id + "','name':'" + name + "','geometry':{'location':{'lat':" + lat + ",'lng':101.7}}}";
    }

    @Test
    public void nearbyStationsGetCompanyFromNameAndRadialDistance() throws Exception {
        JSONObject response = new JSONObject("{'status':'OK','results':["
                + result("a", "PETRONAS Jalan A", 3.101) + "," + result("b", "Petron B", 3.102) + ","
                + result("c", "Five Petroleum C", 3.103) + "," + result("d", "Shell D", 3.104) + ","
                + result("e", "Caltex E", 3.105) + "," + result("f", "BHP F", 3.106) + "]}");

        // Origin at latitude 3.1, so result a lies 0.001 degree away, b 0.002 and so on.
        ArrayList<MapPlace> places = PlaceApi.parseNearbyStations(response, new LatLng(3.1, 101.7));

        // Six results give five places: Five Petroleum C is dropped and the rest keep their order.
        assertEquals(5, places.size());
        int[] companies = {MapPlace.COMPANY_PETRONAS, MapPlace.COMPANY_PETRON, MapPlace.COMPANY_SHELL,
                MapPlace.COMPANY_CALTEX, MapPlace.COMPANY_BHP};
        for (int i = 0; i < companies.length; i++) {
            assertEquals(companies[i], places.get(i).getCompany());
            // Travel distance stays -1 until road distances are applied.
            assertEquals(-1, places.get(i).getTravelDistance());
        }
        // 0.001 degree of latitude is about 111 m
        assertEquals(111, places.get(0).getRadialDistance(), 2);
        // Index 2 is Shell D at 3.104, four times as far: about 4 × 111 = 444 m.
        assertEquals(444, places.get(2).getRadialDistance(), 2);

        // A ZERO_RESULTS status yields an empty list.
        assertTrue(PlaceApi.parseNearbyStations(new JSONObject("{'status':'ZERO_RESULTS','results':[]}"),
                new LatLng(3.1, 101.7)).isEmpty());
    }

    @Test
    public void distancesAreAppliedInOrderExceptFailedElements() throws Exception {
        MapPlace a = new MapPlace("a", MapPlace.COMPANY_SHELL, "Shell A", new LatLng(3.1, 101.7));
        MapPlace b = new MapPlace("b", MapPlace.COMPANY_SHELL, "Shell B", new LatLng(3.2, 101.7));
        MapPlace c = new MapPlace("c", MapPlace.COMPANY_SHELL, "Shell C", new LatLng(3.3, 101.7));
        JSONObject response = new JSONObject("{'status':'OK','rows':[{'elements':["
                + "{'status':'OK','distance':{'value':1500}},{'status':'NOT_FOUND'},"
                + "{'status':'OK','distance':{'value':700}}]}]}");

        // Elements pair with places by index: 1500 to a, NOT_FOUND to b, 700 to c.
        PlaceApi.applyDistances(response, new ArrayList<>(Arrays.asList(a, b, c)));

        assertEquals(1500, a.getTravelDistance());
        // The failed element leaves b at -1.
        assertEquals(-1, b.getTravelDistance());
        assertEquals(700, c.getTravelDistance());
    }

    @Test
    public void betterPlaceIsNearerByRoadElseByRadialDistance() {
        // The last two constructor numbers are radial then travel distance.
        MapPlace nearByRoad = new MapPlace("a", MapPlace.COMPANY_SHELL, "A", new LatLng(3.1, 101.7), 900, 1000);
        MapPlace nearInLine = new MapPlace("b", MapPlace.COMPANY_SHELL, "B", new LatLng(3.1, 101.7), 500, 2000);
        MapPlace noRoad = new MapPlace("c", MapPlace.COMPANY_SHELL, "C", new LatLng(3.1, 101.7), 800, -1);

        // Road distance 1000 beats 2000 even though the radial distance is larger, 900 against
        // 500.
        assertSame(nearByRoad, PlaceApi.pickBetter(nearInLine, nearByRoad));
        // With no road distance for one place, radial distance decides: 500 beats 800 in either
        // argument order.
        assertSame(nearInLine, PlaceApi.pickBetter(nearInLine, noRoad));
        assertSame(nearInLine, PlaceApi.pickBetter(noRoad, nearInLine));
    }
}
