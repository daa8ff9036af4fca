/*
 * Drives sign-in from a button tap to the map screen. The tap checks the network and Play
 * services, then launches the Google sign-in screen. The account's ID token from that screen is
 * exchanged for a Firebase credential. After Firebase sign-in, the stored nickname is read from
 * the database and offered in a dialog; a valid nickname is saved to preferences, the database
 * user record is synced, and the task is replaced by the map screen. Every failure or cancel path
 * ends in signOutGoogle. An auth state listener, attached between onStart and onStop, stores the
 * Firebase user id that later steps read back from preferences.
 */
package com.solmevio.mypetrol.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solmevio.mypetrol.R;
import com.solmevio.mypetrol.database.PriceDatabase;
import com.solmevio.mypetrol.network.NetworkDetector;
import com.solmevio.mypetrol.util.LoadingDialog;
import com.solmevio.mypetrol.util.PrefsStore;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuth.AuthStateListener;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import timber.log.Timber;

public class LoginActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private PrefsStore preferences;
    private LoadingDialog loadingDialog;
    private FirebaseAuth firebaseAuth;
    private AuthStateListener authStateListener;
    private NetworkDetector networkMonitor;
    private GoogleApiClient googleApiClient;

    /**
     * Set while a revoke is pending. onConnected revokes only when this is true, and
     * onConnectionFailed drops it when the client cannot connect.
     */
    private boolean signingOut = false;

    @BindView(R.id.loginActivity_btn_signIn)
    SignInButton signInBtn;
    @BindView(R.id.overlay_networkBar)
    View networkBarLayout;

    /**
     * Builds sign-in options that request an ID token and email, an auto-managed API client tied
     * to this activity's lifecycle, and the auth listener. Signing out of Firebase here means the
     * listener sees no user until firebaseSignIn succeeds.
     */
    private void setupGoogleSignIn() {
        Timber.d("started");
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        signInBtn.setSize(SignInButton.SIZE_WIDE);
        googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                                    .enableAutoManage(this, this)
                                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                                    .build();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.signOut();
        // Writes the uid to PREF_FIREBASE_ID only when a user is present; with no user the default
        // is logged but not stored, so a previously stored id stays as it is.
        authStateListener = new AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                String firebaseId = "firebaseID_default";
                if (firebaseUser != null) {
                    firebaseId = firebaseUser.getUid();
                    preferences.putString("PREF_FIREBASE_ID", firebaseId);
                }
                Timber.d("firebaseID = " + firebaseId);
            }
        };
    }

    private void setupSignInButton() {
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.d("started");
                // Sign-in starts only when online and Play services are usable; the loading dialog
                // shown here is later dismissed by loadUserProfile or signOutGoogle.
                if (networkMonitor.isConnected()) {
                    if (checkPlayServices()) {
                        loadingDialog.show();
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                        // Request code 100 is the one onActivityResult matches to read the sign-in
                        // result.
                        startActivityForResult(signInIntent, 100);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_no_networkConnection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-resolvable error shows the
     * platform's resolution dialog with request code 200, which onActivityResult does not handle;
     * any other error shows a toast. Both error cases return false.
     */
    private boolean checkPlayServices() {
        boolean success = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Timber.d("error");
                googleAPI.getErrorDialog(this, result, 200).show();
            } else {
                Timber.d("not supported");
                Toast.makeText(getApplicationContext(), R.string.toast_noGooglePlayService, Toast.LENGTH_SHORT).show();
            }
        } else {
            Timber.d("available");
            success = true;
        }
        return success;
    }

    /**
     * Exchanges the Google ID token for a Firebase credential, with the completion listener scoped
     * to this activity. On success the email is stored and the profile load begins; on failure a
     * toast is shown and the Google session is torn down.
     */
    private void firebaseSignIn(final GoogleSignInAccount account) {
        AuthCredential authCredential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        firebaseAuth.signInWithCredential(authCredential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Timber.d("OK");
                    String email = account.getEmail();
                    preferences.putString("PREF_EMAIL", email);
                    loadUserProfile();
                } else {
                    Timber.d("failed");
                    Toast.makeText(LoginActivity.this, R.string.toast_signInFailed, Toast.LENGTH_SHORT).show();
                    signOutGoogle();
                }
            }
        });
    }

    /**
     * Reads the user's name once from the database path keyed by the Firebase id stored by the
     * auth listener. A missing value and a cancelled read both open the dialog with an empty name,
     * so the user can still go on.
     */
    private void loadUserProfile() {
        new PriceDatabase(this).getUserNameReference(preferences.getString("PREF_FIREBASE_ID", "firebaseID_default")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                loadingDialog.dismiss();
                if (dataSnapshot.getValue() != null) {
                    String userName = dataSnapshot.getValue(String.class);
                    showNicknameDialog(userName);
                } else {
                    showNicknameDialog("");
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingDialog.dismiss();
                showNicknameDialog("");
            }
        });
    }

    /**
     * Shows the nickname dialog, prefilled only when userName is non-empty. Cancel signs the user
     * out; OK is validated by the handler attached after show().
     */
    private void showNicknameDialog(final String userName) {
        Timber.d("started");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_username, null);
        dialogBuilder.setTitle(R.string.loginActivity_dialog_nickname);
        dialogBuilder.setView(view);
        final EditText nicknameField = view.findViewById(R.id.dialog_userName_edit_userName);
        if (!userName.isEmpty()) {
            nicknameField.append(userName);
        }
        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the real handler is set on the button after show(), so invalid input keeps the dialog open
            }
        });
        dialogBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                signOutGoogle();
            }
        });
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                nicknameField.setCursorVisible(false);
            }
        });
        // With cancelable set to false, back presses and outside taps cannot close the dialog, so
        // the two buttons are its only exits.
        dialogBuilder.setCancelable(false);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // getButton returns the button only once the dialog is shown, which is why this must
        // follow dialog.show().
        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: the input "  MyPetrolFan " trims to "MyPetrolFan", its lowercase form
                // contains "mypetrol", and it is rejected with the invalid toast while the dialog
                // stays open.
                String userName = nicknameField.getText().toString().trim();
                if (userName.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.loginActivity_dialog_nickname_empty, Toast.LENGTH_SHORT).show();
                // ensures user name not containing app name
                } else if (userName.toLowerCase().contains("MyPetrol".toLowerCase())) {
                    Toast.makeText(getApplicationContext(), R.string.loginActivity_dialog_nickname_invalid, Toast.LENGTH_SHORT).show();
                } else {
                    // The name must be in preferences before PriceDatabase.init runs, because
                    // syncUserName reads PREF_USER_NAME from there.
                    preferences.putString("PREF_USER_NAME", userName);

                    // update database now only after the user has given a name
                    new PriceDatabase(LoginActivity.this).init();

                    Timber.d("userName = " + userName);
                    dialog.dismiss();
                    preferences.putBoolean("PREF_LOGIN", true);
                    Intent intent = new Intent(LoginActivity.this, MapActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes this activity from the back stack,
                    // so pressing back on the map does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Tears down sign-in after a failure or cancel: it wipes all stored preferences, then revokes
     * Google access. When the client is not connected, it connects and leaves the revoke to
     * onConnected, which checks signingOut.
     */
    private void signOutGoogle() {
        Timber.d("started");
        loadingDialog.dismiss();

        preferences.clear();
        signingOut = true;
        if (!googleApiClient.isConnected()) {
            Timber.d("googleApiClient not connected");
            googleApiClient.connect();
        } else {
            revokeGoogleSignIn();
        }
    }

    /**
     * Starts the revoke asynchronously and logs only its result. It signs out of Firebase and
     * clears the flag at once, without waiting for that result.
     */
    private void revokeGoogleSignIn() {
        Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                Timber.d("status = " + status.isSuccess());
            }
        });
        firebaseAuth.signOut();
        signingOut = false;
    }

    /**
     * Completes a sign-out that signOutGoogle deferred while the client was disconnected.
     */
    @Override
    public void onConnected(@android.support.annotation.Nullable Bundle bundle) {
        Timber.d("started");
        if (signingOut) {
            revokeGoogleSignIn();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Timber.d("started");
    }

    /**
     * Drops a pending sign-out when the client cannot connect, so a later connection does not
     * trigger a revoke.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Timber.d("started");
        if (signingOut) {
            signingOut = false;
        }
    }

    /**
     * Handles only request code 100. A successful result with an account stores its ID token under
     * PREF_GOOGLE_ID and continues to Firebase sign-in. A null account, a cancel and any other
     * failure all end in signOutGoogle, with a toast only for the last case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                Timber.d("googleSignIn success");
                final GoogleSignInAccount account = result.getSignInAccount();
                if (account != null) {
                    String googleID = account.getIdToken();
                    preferences.putString("PREF_GOOGLE_ID", googleID);
                    Timber.d("googleID = " + googleID);

                    firebaseSignIn(account);
                } else {
                    Timber.d("googleSignIn acct n/a");
                    signOutGoogle();
                }
            } else if (result.getStatus().getStatusCode() == 12501) { // SIGN_IN_CANCELLED
                Timber.d("googleSignIn cancelled");
                signOutGoogle();
            } else {
                Timber.d("googleSignIn failed");
                Toast.makeText(this, R.string.toast_signInFailed, Toast.LENGTH_SHORT).show();
                signOutGoogle();
            }
        }
    }

    /**
     * ButterKnife must bind before NetworkDetector and setupGoogleSignIn run, since they use
     * networkBarLayout and signInBtn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("started");
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        preferences = new PrefsStore(this);
        loadingDialog = new LoadingDialog(this);
        networkMonitor = new NetworkDetector(this, networkBarLayout);
        setupGoogleSignIn();
        setupSignInButton();
    }

    /**
     * Network listening is on only between onResume and onPause, while the screen is in the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Timber.d("started");
        networkMonitor.setListening(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("started");
        networkMonitor.setListening(true);
    }

    /**
     * The auth listener is attached only between onStart and onStop, so the uid is stored only
     * while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Timber.d("started");
        if (firebaseAuth != null) {
            firebaseAuth.addAuthStateListener(authStateListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Timber.d("started");
        if (firebaseAuth != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }
}
