package com.solmevio.mypetrol.price;

import android.content.Context;
import android.widget.TextView;

import com.solmevio.mypetrol.places.MapPlace;
import com.solmevio.mypetrol.places.PlaceApi;
import com.solmevio.mypetrol.util.ColorResolver;

import java.util.List;
import java.util.Locale;

/**
 * Price rules of the map screen. Fuels are selected by 950 (RON95), 970 (RON97) and 1000 (diesel).
 */
public class PriceHelper {

    /**
     * The last control price delivered by the database.
     */
    public static ControlPrice controlPrice = new ControlPrice();

    // lowest and highest capped price of RON95, RON97 and diesel over the ranked places
    private static float[] minPrices = new float[3];
    private static float[] maxPrices = new float[3];

    /**
     * Stores the control price.
     * @return {@code true} if any of its values changed.
     */
    public static boolean updateControlPrice(ControlPrice newPrice) {
        boolean changed = newPrice.getRon95Control() != controlPrice.getRon95Control()
                || newPrice.getRon97Control() != controlPrice.getRon97Control()
                || newPrice.getDieselControl() != controlPrice.getDieselControl()
                || newPrice.getTime() != controlPrice.getTime();
        controlPrice = newPrice;
        return changed;
    }

    /**
     * @return A price carrying the place's id, company, name and current record.
     */
    public static Price createPrice(MapPlace place) {
        Price price = new Price();
        price.setPlaceID(place.getPlaceId());
        price.setCompany(place.getCompany());
        price.setName(place.getName());
        price.setFirebaseID(place.getFirebaseId());
        price.setUserName(place.getUserName());
        price.setTime(place.getTime());
        price.setRon95(place.getRon95());
        price.setRon97(place.getRon97());
        price.setDiesel(place.getDiesel());
        price.setValid(place.isValid());
        return price;
    }

    /**
     * @return The place's recorded price of the fuel, or the control price where the place has
     * none (-1) or records more than it.
     */
    public static float getCappedRecordPrice(MapPlace place, int fuel) {
        float record;
        float control;
        if (fuel == 950) {
            record = place.getRon95();
            control = controlPrice.getRon95Control();
        } else if (fuel == 970) {
            record = place.getRon97();
            control = controlPrice.getRon97Control();
        } else {
            record = place.getDiesel();
            control = controlPrice.getDieselControl();
        }
        return record == -1 || record > control ? control : record;
    }

    /**
     * @return The typed price, or -1, which lies outside every range, when it is not a number.
     */
    public static float parsePrice(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String formatPrice(float price) {
        return String.format(Locale.ENGLISH, "%.2f", price);
    }

    public static String formatWithCurrency(float price) {
        return "RM " + formatPrice(price);
    }

    /**
     * Finds the lowest and highest capped price of each fuel over the places.
     */
    public static void updatePriceRange(List<MapPlace> places) {
        int[] fuels = {950, 970, 1000};
        for (int i = 0; i < fuels.length; i++) {
            minPrices[i] = Float.MAX_VALUE;
            maxPrices[i] = -Float.MAX_VALUE;
            for (MapPlace place : places) {
                float price = getCappedRecordPrice(place, fuels[i]);
                minPrices[i] = Math.min(minPrices[i], price);
                maxPrices[i] = Math.max(maxPrices[i], price);
            }
        }
    }

    /**
     * @return The place with the lower capped price of the fuel; on a tie the nearer one.
     */
    public static MapPlace getCheaperPlace(MapPlace p1, MapPlace p2, int fuel) {
        float price1 = getCappedRecordPrice(p1, fuel);
        float price2 = getCappedRecordPrice(p2, fuel);
        if (price1 == price2) {
            return PlaceApi.pickBetter(p1, p2);
        }
        return price1 < price2 ? p1 : p2;
    }

    /**
     * Colours a fuel's title, dash and price by where the price lies in the range: the lowest,
     * the highest or between.
     */
    public static void applyPriceStyle(Context context, TextView[] views, float price, int fuel) {
        int i = fuel == 950 ? 0 : fuel == 970 ? 1 : 2;
        ColorResolver colors = new ColorResolver(context);
        int color;
        if (price <= minPrices[i]) {
            color = colors.getPrimaryColor();
        } else if (price >= maxPrices[i]) {
            color = colors.getRedDarkColor();
        } else {
            color = colors.getTextSecondaryColor();
        }
        for (TextView view : views) {
            view.setTextColor(color);
        }
    }
}
