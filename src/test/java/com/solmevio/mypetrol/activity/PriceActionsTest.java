/*
 * Robolectric tests that drive MapActivity through the price and report dialogs, the like button
 * and the profile and rate menus, then check the database, preferences, toasts and the map's info
 * window. Each test writes any starting data, launches and waits for markers, taps a marker and
 * acts on the latest dialog shown. A price submission finishes only after serverAcknowledges
 * advances the main looper by the database round-trip delay, so the loading dialog and thank-you
 * toast are checked after it. The last tests cycle the activity through its controller to check
 * that each watched database path keeps one listener and that pending updates still complete.
 */
package com.solmevio.mypetrol.activity;

import static com.solmevio.mypetrol.TestSupport.idle;
import static com.solmevio.mypetrol.TestSupport.prefs;
import static com.solmevio.mypetrol.TestSupport.read;
import static com.solmevio.mypetrol.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.solmevio.mypetrol.R;
import com.solmevio.mypetrol.TestSupport;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/**
 * Updating, reporting and liking a station's price, the profile, rating, and live data on the map
 * screen. KL01 is a Shell station near the fix.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceActionsTest extends MapScreenBase {

    /**
     * The screen's dialogs are support-library AlertDialogs, so the latest one is cast to reach
     * its buttons and list view.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Tapping the marker selects the station; the view labelled Update then opens the price
     * dialog, which is returned.
     */
    private AlertDialog openPriceDialog(String placeId) {
        map.tapMarker(marker(placeId));
        click("Update");
        return latestDialog();
    }

    /**
     * All three fields are set, even to empty or non-numeric text, before confirming; idling and
     * the acknowledgement follow so callers can read the stored result at once.
     */
    private void enterPrices(AlertDialog dialog, String ron95, String ron97, String diesel) {
        ((EditText) dialog.findViewById(R.id.mapActivity_dialog_price_edit_ron95)).setText(ron95);
        ((EditText) dialog.findViewById(R.id.mapActivity_dialog_price_edit_ron97)).setText(ron97);
        ((EditText) dialog.findViewById(R.id.mapActivity_dialog_price_edit_diesel)).setText(diesel);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        serverAcknowledges();
    }

    private static void serverAcknowledges() {
        // Advances the main looper clock by the database's round-trip delay so writes waiting on
        // it report completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DatabaseReference.SERVER_ROUND_TRIP_MS));
    }

    private static double number(String path) {
        // Read through Number so the check does not depend on which numeric type the database
        // returns.
        return ((Number) read(path)).doubleValue();
    }

    private void clickMenu(int id) {
        // Clicks the options-menu item through the activity shadow, then idles so any dialog it
        // opens is shown.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    @Test
    public void updatePriceWritesRecordHistoryAndCount() {
        // A like left from earlier, so the test can show that an update clears the station's
        // likes.
        write("likes/KL01/uid-someone", true);
        launchAndLoad();
        AlertDialog dialog = openPriceDialog("KL01");
        // Before anything is typed, both the label and the hint carry the current RON95 price of
        // 2.05.
        assertEquals("RON95 (RM 2.05)", ((TextView) dialog.findViewById(R.id.mapActivity_dialog_price_txt_ron95)).getText().toString());
        assertEquals("2.05", ((EditText) dialog.findViewById(R.id.mapActivity_dialog_price_edit_ron95)).getHint().toString());

        // RON97 is left empty, so it is stored as -1 rather than a price.
        enterPrices(dialog, "1.99", "", "2.10");

        assertEquals("uid-me", read("prices/KL01/firebaseID"));
        assertEquals("Me", read("prices/KL01/userName"));
        assertEquals(1.99, number("prices/KL01/ron95"), 1e-6);
        assertEquals(-1, number("prices/KL01/ron97"), 0);
        assertEquals(2.10, number("prices/KL01/diesel"), 1e-6);
        // One history entry is added, holding the submitted prices.
        Map<?, ?> history = (Map<?, ?>) read("history/KL01");
        assertEquals(1, history.size());
        assertEquals(1.99, ((Number) ((Map<?, ?>) history.values().iterator().next()).get("ron95")).doubleValue(), 1e-6);
        // The user's per-station update count starts at 1 for the first update.
        assertEquals(1L, ((Number) read("users/uid-me/update/KL01")).longValue());
        assertNull(read("likes/KL01"));
        // The in-progress flag is cleared; the default true makes a missing key fail the check
        // too.
        assertFalse(prefs().getBoolean("PREF_PRICE_UPDATING", true));
        assertFalse(loadingShown());
        assertEquals(activity.getString(R.string.mapActivity_toast_thank_update), ShadowToast.getTextOfLatestToast());
        // The open info window already shows the new price and the submitter's name.
        assertEquals("RM 1.99", infoText(R.id.info_contents_txt_ron95_price));
        assertEquals("Me", infoText(R.id.info_contents_txt_user_name));
    }

    @Test
    public void pricesAreTakenWithinSeventyToHundredPercentOfControl() {
        // Control prices that set the accepted range per fuel: 70% to 100% of each, e.g. 1.40 to
        // 2.00 for RON95.
        Map<String, Object> control = Map.of("ron95Control", 2.00, "ron97Control", 3.00, "dieselControl", 2.50, "time", 1000);
        write("control", control);
        // An earlier record whose RON97 of 2.90 shows whether a rejected value leaves the old one
        // in place.
        write("prices/KL01", price("Shell Jalan Ampang", "Siti", 1.90f, 2.90f, 2.40f));
        launchAndLoad();

        // 1.40 is exactly 70% of 2.00 and is taken; 3.01 is above 3.00, so RON97 stays 2.90.
        enterPrices(openPriceDialog("KL01"), "1.40", "3.01", "2.50");
        assertEquals(1.40, number("prices/KL01/ron95"), 1e-6);
        assertEquals(2.90, number("prices/KL01/ron97"), 1e-6);
        // equal to the control price: stored as no record of its own
        assertEquals(-1, number("prices/KL01/diesel"), 0);

        long time = ((Number) read("prices/KL01/time")).longValue();
        // Every value fails: 1.39 is under 1.40, abc is not a number and 1.74 is under 1.75, which
        // is 70% of 2.50, so nothing is written.
        enterPrices(openPriceDialog("KL01"), "1.39", "abc", "1.74");
        // Same time and still one history entry prove no second record was stored.
        assertEquals(time, ((Number) read("prices/KL01/time")).longValue());
        assertEquals(1, ((Map<?, ?>) read("history/KL01")).size());
        assertFalse(loadingShown());
    }

    @Test
    public void reportFromPriceDialog() {
        launchAndLoad();
        // The price dialog's neutral button opens the report dialog.
        openPriceDialog("KL01").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog report = latestDialog();
        // The first reason is preselected.
        assertEquals(0, report.getListView().getCheckedItemPosition());
        // Item 1 is the reason stored below as duplicate.
        shadowOf(report.getListView()).performItemClick(1);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The report is counted per reason and station and recorded for the reporting user.
        assertEquals(true, read("report/duplicate/KL01"));
        assertEquals("duplicate", read("users/uid-me/report/KL01"));
        assertEquals(activity.getString(R.string.mapActivity_toast_thank_report), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeIsGivenOnceAndMarksStationLiked() {
        // Siti submitted this price, so its firebaseID is uid-siti, whose received-like count a
        // like should raise.
        write("prices/KL01", price("Shell Jalan Ampang", "Siti", 1.90f, -1, -1));
        launchAndLoad();
        map.tapMarker(marker("KL01"));

        activity.findViewById(R.id.mapActivity_img_like).performClick();
        idle();
        assertEquals(true, read("likes/KL01/uid-me"));
        assertEquals(1L, ((Number) read("users/uid-siti/getLike/KL01")).longValue());
        assertEquals(activity.getString(R.string.mapActivity_toast_thank_like), ShadowToast.getTextOfLatestToast());
        // The like button's background switches to the liked drawable and the info window count
        // reads (1).
        assertEquals(R.drawable.color_accent_light_shadow, shadowOf(
                activity.findViewById(R.id.mapActivity_img_like).getBackground()).getCreatedFromResId());
        assertEquals("(1)", infoText(R.id.info_contents_txt_like));

        // Cleared so the second click can be shown to give no toast at all.
        ShadowToast.reset();
        activity.findViewById(R.id.mapActivity_img_like).performClick();
        idle();
        // A second like by the same user leaves the count at 1.
        assertEquals(1L, ((Number) read("users/uid-siti/getLike/KL01")).longValue());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeAndUpdateNeedNetwork() {
        launchAndLoad();
        map.tapMarker(marker("KL01"));
        // Network is cut after loading, with the station already selected.
        TestSupport.setNetwork(false);

        activity.findViewById(R.id.mapActivity_img_like).performClick();
        assertEquals(activity.getString(R.string.toast_no_networkConnection), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click("Update");
        assertEquals(activity.getString(R.string.toast_no_networkConnection), ShadowToast.getTextOfLatestToast());
        // Neither action wrote anything.
        assertNull(read("likes/KL01"));
    }

    @Test
    public void profileShowsCountsAndNicknameCanChange() {
        // The profile must sum these: updates 2 + 1 = 3, one report and likes 4 + 1 = 5.
        write("users/uid-me/update", Map.of("KL01", 2, "KL02", 1));
        write("users/uid-me/report/KL03", "duplicate");
        write("users/uid-me/getLike", Map.of("KL01", 4, "KL02", 1));
        // KL01's price carries the name Me, so a rename should rewrite it.
        write("prices/KL01", price("Shell Jalan Ampang", "Me", 1.90f, -1, -1));
        launchAndLoad();

        clickMenu(R.id.menu_map_profile);
        AlertDialog profile = latestDialog();
        String message = ((TextView) profile.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Nickname: Me") && message.contains("Prices updated: 3")
                && message.contains("Reports: 1") && message.contains("Likes received: 5"));

        // The neutral button opens the nickname dialog, prefilled with the current name.
        profile.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog nickname = latestDialog();
        EditText field = nickname.findViewById(R.id.dialog_userName_edit_userName);
        assertEquals("Me", field.getText().toString());
        field.setText("mypetrol boss");
        nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rejected name leaves the dialog open, so the same field is reused.
        assertEquals(activity.getString(R.string.loginActivity_dialog_nickname_invalid), ShadowToast.getTextOfLatestToast());
        field.setText("Me");
        // Confirming the unchanged name closes the dialog without a write being checked.
        nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(nickname.isShowing());

        clickMenu(R.id.menu_map_profile);
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        nickname = latestDialog();
        ((EditText) nickname.findViewById(R.id.dialog_userName_edit_userName)).setText("Bob");
        nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Bob is saved to preferences, the user record and the userName on KL01's price record.
        assertEquals("Bob", prefs().getString("PREF_USER_NAME", null));
        assertEquals("Bob", read("users/uid-me/userName"));
        assertEquals("Bob", read("prices/KL01/userName"));
        assertEquals(activity.getString(R.string.toast_userName_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensStore() {
        launchAndLoad();
        clickMenu(R.id.menu_map_review);
        AlertDialog dialog = latestDialog();
        CharSequence message = ((TextView) dialog.findViewById(android.R.id.message)).getText();
        // The rate message holds exactly one link span.
        assertEquals(1, ((Spanned) message).getSpans(0, message.length(), URLSpan.class).length);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts an activity with the app's store page URI.
        assertEquals("market://details?id=com.solmevio.mypetrol", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void liveControlPriceAndOtherUsersPricesReRank() {
        launchAndLoad();
        map.tapMarker(marker("KL01"));

        // Written after launch, so it arrives through the live control listener: a toast appears
        // and KL01 shows RM 3.10 for RON97.
        write("control/ron97Control", 3.10);
        assertEquals(activity.getString(R.string.mapActivity_toast_control_price_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("RM 3.10", infoText(R.id.info_contents_txt_ron97_price));

        // Another user's price for KL03 and a like on KL01 also arrive live.
        write("prices/KL03", price("Petron Jalan Pahang", "Siti", 1.85f, -1, -1));
        write("likes/KL01/uid-someone", true);
        assertEquals("(1)", infoText(R.id.info_contents_txt_like));
        // Clicking the RON95 label re-ranks stations and moves the info window to KL03 at RM 1.85.
        activity.findViewById(R.id.mapActivity_txt_ron95).performClick();
        assertEquals("Petron Jalan Pahang", infoText(R.id.info_contents_txt_title));
        assertEquals("RM 1.85", infoText(R.id.info_contents_txt_ron95_price));
    }

    @Test
    public void pauseAndResumeKeepEachPathsListeners() {
        launchAndLoad();
        // Paths watched while the activity is resumed; each must carry exactly one listener.
        String[] paths = {"control", "prices/KL01", "likes/KL01", "users/uid-me/update", "users/uid-me/report", "users/uid-me/getLike"};
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        for (String path : paths) {
            assertEquals(path, 1, database.countListeners(path));
        }

        // Pausing and stopping detaches every listener.
        controller.pause().stop();
        for (String path : paths) {
            assertEquals(path, 0, database.countListeners(path));
        }
        // Written while stopped, so the value can only show up if resume reads it again.
        write("prices/KL01", price("Shell Jalan Ampang", "Siti", 1.95f, -1, -1));

        // Restart and resume reattach one listener per path, not two, and the new 1.95 price is
        // shown.
        controller.restart().resume();
        idle();
        for (String path : paths) {
            assertEquals(path, 1, database.countListeners(path));
        }
        map.tapMarker(marker("KL01"));
        assertEquals("RM 1.95", infoText(R.id.info_contents_txt_ron95_price));
    }

    @Test
    public void updatePendingOverPauseAndResumeStillCompletes() {
        launchAndLoad();
        AlertDialog dialog = openPriceDialog("KL01");
        ((EditText) dialog.findViewById(R.id.mapActivity_dialog_price_edit_ron95)).setText("1.99");
        // Confirmed, but the acknowledgement is held back while the activity goes through a full
        // pause-to-resume cycle.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        controller.pause().stop().restart().resume();
        // The loading dialog is still showing after resume while the write is pending.
        assertTrue(loadingShown());
        serverAcknowledges();

        assertEquals(activity.getString(R.string.mapActivity_toast_thank_update), ShadowToast.getTextOfLatestToast());
        assertFalse(loadingShown());
        // Completing the update did not add a second listener on top of those from resume.
        assertEquals(1, FirebaseDatabase.getInstance().countListeners("prices/KL01"));
        assertEquals(1, FirebaseDatabase.getInstance().countListeners("likes/KL01"));

        // acknowledged while paused: finished on resume
        ShadowToast.reset();
        dialog = openPriceDialog("KL01");
        ((EditText) dialog.findViewById(R.id.mapActivity_dialog_price_edit_ron95)).setText("1.98");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // This time the activity is stopped before the acknowledgement arrives.
        controller.pause().stop();
        serverAcknowledges();
        controller.restart().resume();
        idle();
        assertEquals(activity.getString(R.string.mapActivity_toast_thank_update), ShadowToast.getTextOfLatestToast());
        assertFalse(loadingShown());
        assertEquals(1, FirebaseDatabase.getInstance().countListeners("prices/KL01"));
        assertEquals(1, FirebaseDatabase.getInstance().countListeners("likes/KL01"));
    }
}
