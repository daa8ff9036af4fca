/*
 * Drives the sign-in screen, starting each test with a fresh LoginActivity after a database reset.
 * Tapping sign-in starts an account picker for a result; the test answers with email and idToken
 * extras, and the nickname dialog that follows decides whether sign-in completes. The tests cover
 * storing the user and renaming their price records, nickname rejection, a prefilled name for a
 * returning user, and cancel and failure paths that leave no one signed in. A further test covers
 * the offline bar with its delayed re-check.
 */
package com.solmevio.mypetrol.activity;

import static com.solmevio.mypetrol.TestSupport.app;
import static com.solmevio.mypetrol.TestSupport.idle;
import static com.solmevio.mypetrol.TestSupport.prefs;
import static com.solmevio.mypetrol.TestSupport.read;
import static com.solmevio.mypetrol.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.solmevio.mypetrol.R;
import com.solmevio.mypetrol.TestSupport;
import com.solmevio.mypetrol.util.TimeUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void setUp() {
        FirebaseDatabase.reset();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Returns the picker request the click started, or null when none was started, as the offline
     * case expects.
     */
    private ShadowActivity.IntentForResult tapSignIn() {
        activity.findViewById(R.id.loginActivity_btn_signIn).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    // the account picker answers with the chosen account
    private Dialog pickAccount(String email, String idToken) {
        ShadowActivity.IntentForResult request = tapSignIn();
        // Request code 100 identifies the account-picker result that the activity handles.
        assertEquals(100, request.requestCode);
        // The picked account comes back as the email and idToken extras of a successful result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("email", email).putExtra("idToken", idToken));
        idle();
        // On success the latest dialog is the nickname prompt.
        return ShadowDialog.getLatestDialog();
    }

    private static void enterNickname(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.dialog_userName_edit_userName)).setText(name);
        // The positive button submits the typed name, and idle() lets the resulting saves and
        // screen change run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void signInWithNicknameStoresUserAndOpensMap() {
        AlertDialog dialog = (AlertDialog) pickAccount("ali@example.com", "token-ali");

        String uid = prefs().getString("PREF_FIREBASE_ID", null);
        // After the picker answer, the stored id equals the uid of the now signed-in user.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), uid);
        assertEquals("token-ali", prefs().getString("PREF_GOOGLE_ID", null));
        assertEquals("ali@example.com", prefs().getString("PREF_EMAIL", null));
        assertTrue(dialog.isShowing());
        // A first-time user has no stored name, so the field starts empty.
        assertEquals("", ((EditText) dialog.findViewById(R.id.dialog_userName_edit_userName)).getText().toString());

        // A price record attributed to this uid under an old name, written before the name is
        // confirmed, so the test can check that confirming rewrites it.
        Map<String, Object> price = new HashMap<>();
        price.put("firebaseID", uid);
        price.put("userName", "old");
        price.put("time", 1000L);
        write("prices/KL01", price);
        // Leading and trailing spaces are trimmed, as the stored value "Ali" shows.
        enterNickname(dialog, "  Ali ");

        assertFalse(dialog.isShowing());
        assertEquals("Ali", prefs().getString("PREF_USER_NAME", null));
        assertTrue(prefs().getBoolean("PREF_LOGIN", false));
        assertEquals("Ali", read("users/" + uid + "/userName"));
        // lastActive is only checked for presence, since its value is a time.
        assertNotNull(read("users/" + uid + "/lastActive"));
        assertEquals("Ali", read("prices/KL01/userName"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        // The clear-task flag means Back from the map does not lead back to sign-in.
        assertNotEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void emptyOrAppNamedNicknameKeepsDialogOpen() {
        AlertDialog dialog = (AlertDialog) pickAccount("ali@example.com", "token-ali");

        // A name of only spaces is treated as empty.
        enterNickname(dialog, "   ");
        assertEquals(activity.getString(R.string.loginActivity_dialog_nickname_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // This name, which contains MyPetrol, is rejected with the invalid-nickname toast while
        // the dialog stays open.
        enterNickname(dialog, "TheMyPetrolFan");
        assertEquals(activity.getString(R.string.loginActivity_dialog_nickname_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Neither rejected attempt completes sign-in.
        assertFalse(prefs().getBoolean("PREF_LOGIN", false));
    }

    @Test
    public void returningUserFindsStoredNickname() {
        // Signs in with the same token to learn its uid and store a nickname, then signs out, so
        // the later pick behaves as a returning user whose name is found.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token-ali", null));
        write("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/userName", "Ali");
        FirebaseAuth.getInstance().signOut();

        AlertDialog dialog = (AlertDialog) pickAccount("ali@example.com", "token-ali");

        assertEquals("Ali", ((EditText) dialog.findViewById(R.id.dialog_userName_edit_userName)).getText().toString());
    }

    @Test
    public void cancelledPickAndNicknameCancelSignOut() {
        // A cancelled pick signs no one in and shows no toast, unlike the failure paths.
        shadowOf(activity).receiveResult(tapSignIn().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(ShadowToast.getTextOfLatestToast());

        AlertDialog dialog = (AlertDialog) pickAccount("ali@example.com", "token-ali");
        // Dismissing the nickname dialog signs out and removes both stored ids.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(prefs().contains("PREF_GOOGLE_ID"));
        assertFalse(prefs().contains("PREF_FIREBASE_ID"));
    }

    @Test
    public void failedPickOrTokenToastsAndSignsOut() {
        // RESULT_OK carrying only a status code and no account counts as a failed pick.
        shadowOf(activity).receiveResult(tapSignIn().intent, Activity.RESULT_OK, new Intent().putExtra("statusCode", 8));
        idle();
        assertEquals(activity.getString(R.string.toast_signInFailed), ShadowToast.getTextOfLatestToast());

        // Clearing the toast ensures the next assertion sees only the toast from the second
        // attempt.
        ShadowToast.reset();
        // An account with a null token fails too: toast, no user, and no stored Google id.
        pickAccount("ali@example.com", null);
        assertEquals(activity.getString(R.string.toast_signInFailed), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(prefs().contains("PREF_GOOGLE_ID"));
    }

    @Test
    public void networkBarFollowsConnectionAndSignInNeedsIt() {
        // Records the status extra of each network broadcast; the default of true means a
        // broadcast without the extra reads as connected.
        final List<Boolean> statuses = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getBooleanExtra("INTENT_NETWORK_STATUS", true));
            }
        }, new IntentFilter("INTENT_FROM_NETWORK_DETECTOR"));
        View networkBar = activity.findViewById(R.id.overlay_networkBar);
        // The bar starts hidden because the test environment starts connected.
        assertEquals(View.GONE, networkBar.getVisibility());

        TestSupport.setNetwork(false);
        assertEquals(View.VISIBLE, networkBar.getVisibility());
        assertFalse(statuses.get(statuses.size() - 1));
        // Offline, tapping sign-in only toasts and starts no picker.
        activity.findViewById(R.id.loginActivity_btn_signIn).performClick();
        assertEquals(activity.getString(R.string.toast_no_networkConnection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A server time offset of 60 s is written before reconnecting, so afterwards TimeUtils
        // reports a time 60 000 ms ahead of the system clock, within the 1 000 ms tolerance.
        write(".info/serverTimeOffset", 60000L);
        TestSupport.setNetwork(true);
        // the connection must hold for the 3 s re-check
        assertEquals(View.VISIBLE, networkBar.getVisibility());
        // idleFor advances the looper clock by 3 s so the delayed re-check runs, which a plain
        // idle would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        idle();
        assertEquals(View.GONE, networkBar.getVisibility());
        assertTrue(statuses.get(statuses.size() - 1));
        assertEquals(60000, TimeUtils.getCurrentTimeMillis() - System.currentTimeMillis(), 1000);
    }
}
