/*
 * Robolectric tests of PriceHelper's static price logic: capping a recorded price at the control
 * price, detecting control price changes, choosing the cheaper of two places, parsing typed prices
 * and colouring price text by its place in the current range. The fuel is picked by 950, 970 or
 * 1000, whose control prices here are 2.05, 3.18 and 2.15. Because PriceHelper keeps the control
 * price in a static field, setUp reinstalls it before each test so results do not depend on test
 * order.
 */
package com.solmevio.mypetrol.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.solmevio.mypetrol.places.MapPlace;
import com.solmevio.mypetrol.util.ColorResolver;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PriceHelperTest {

    /**
     * Fixed RON95 and RON97 controls; only diesel varies, to test change detection.
     */
    private static ControlPrice control(float dieselControl) {
        ControlPrice control = new ControlPrice();
        control.setRon95Control(2.05f);
        control.setRon97Control(3.18f);
        control.setDieselControl(dieselControl);
        control.setTime(1000);
        return control;
    }

    @Before
    public void setUp() {
        PriceHelper.updateControlPrice(control(2.15f));
    }

    private static MapPlace place(float ron95, int travelDistance) {
        // The id joins price and distance so places built with different values differ; radial
        // distance is always 100.
        MapPlace place = new MapPlace("id" + ron95 + travelDistance, MapPlace.COMPANY_SHELL, "Shell",
                new LatLng(3.15, 101.7), 100, travelDistance);
        place.setRon95(ron95);
        return place;
    }

    @Test
    public void cappedPriceIsTheRecordUnlessMissingOrAboveControl() {
        // 1.99 is under the RON95 control and kept; -1 falls back to 2.05; 2.30 is above it and
        // capped to 2.05.
        assertEquals(1.99f, PriceHelper.getCappedRecordPrice(place(1.99f, -1), 950), 0);
        assertEquals(2.05f, PriceHelper.getCappedRecordPrice(place(-1, -1), 950), 0);
        assertEquals(2.05f, PriceHelper.getCappedRecordPrice(place(2.30f, -1), 950), 0);
        // the other fuels of that place have no record
        assertEquals(3.18f, PriceHelper.getCappedRecordPrice(place(1.99f, -1), 970), 0);
        assertEquals(2.15f, PriceHelper.getCappedRecordPrice(place(1.99f, -1), 1000), 0);
    }

    @Test
    public void controlPriceChangeIsReported() {
        // The same values as setUp count as no change; diesel 2.15 to 2.20 does, and is stored.
        assertFalse(PriceHelper.updateControlPrice(control(2.15f)));
        assertTrue(PriceHelper.updateControlPrice(control(2.20f)));
        assertEquals(2.20f, PriceHelper.controlPrice.getDieselControl(), 0);
    }

    @Test
    public void cheaperPlaceWinsAndATieGoesToTheNearer() {
        MapPlace cheap = place(1.90f, 5000);
        MapPlace dear = place(2.00f, 100);
        // 1.90 beats 2.00 in either order despite 5000 against 100 travel distance.
        assertSame(cheap, PriceHelper.getCheaperPlace(cheap, dear, 950));
        assertSame(cheap, PriceHelper.getCheaperPlace(dear, cheap, 950));

        MapPlace near = place(-1, 100);
        MapPlace far = place(2.30f, 900);
        // No record caps to 2.05 and 2.30 also caps to 2.05, so the tie goes to the shorter travel
        // distance, 100.
        assertSame(near, PriceHelper.getCheaperPlace(far, near, 950));
    }

    @Test
    public void typedPriceThatIsNoNumberFallsOutsideEveryRange() {
        assertEquals(1.95f, PriceHelper.parsePrice("1.95"), 0);
        float parsed = PriceHelper.parsePrice("abc");
        // abc parses to a value outside the accepted RON95 range of 1.435 to 2.05.
        assertFalse(parsed >= 2.05f * 0.7f && parsed <= 2.05f);
        assertFalse(PriceHelper.parsePrice("") >= 0);
        assertEquals("RM 2.05", PriceHelper.formatWithCurrency(2.05f));
    }

    @Test
    public void priceIsColouredByWhereItLiesInTheRange() {
        Context context = RuntimeEnvironment.getApplication();
        ColorResolver colors = new ColorResolver(context);
        // The range comes from recorded prices 1.90 and 2.00; the place with no record is included
        // too.
        PriceHelper.updatePriceRange(Arrays.asList(place(1.90f, -1), place(2.00f, -1), place(-1, -1)));

        TextView[] views = {new TextView(context), new TextView(context), new TextView(context)};
        // 1.90, the cheapest recorded price, gives the primary colour on all three views.
        PriceHelper.applyPriceStyle(context, views, 1.90f, 950);
        for (TextView view : views) {
            assertEquals(colors.getPrimaryColor(), view.getCurrentTextColor());
        }
        PriceHelper.applyPriceStyle(context, views, 2.05f, 950);
        // 2.05, above the highest recorded price, turns the third view dark red.
        assertEquals(colors.getRedDarkColor(), views[2].getCurrentTextColor());
        PriceHelper.applyPriceStyle(context, views, 2.00f, 950);
        // 2.00 gives the first view the secondary text colour.
        assertEquals(colors.getTextSecondaryColor(), views[0].getCurrentTextColor());
    }
}
