/*
 * Wraps a Firebase Realtime Database tree of fuel prices and per-user records, building every path
 * from the root reference through the getters at the end. Writes go to the prices, history, likes,
 * report and users/<firebaseId> subtrees. Reads are single-value listeners that then write back.
 * The user's Firebase id is read from preferences at construction and refreshed by loadFirebaseId;
 * methods acting for the current user use this cached value. A PriceUpdateListener is called once
 * when updatePrice completes and is then dropped.
 */
package com.solmevio.mypetrol.database;

import android.content.Context;

import com.solmevio.mypetrol.places.MapPlace;
import com.solmevio.mypetrol.price.Price;
import com.solmevio.mypetrol.util.PrefsStore;
import com.solmevio.mypetrol.util.TimeUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

import timber.log.Timber;

public class PriceDatabase {

    private DatabaseReference rootReference = null;
    private DatabaseReference connectedReference = null;
    /**
     * Holds the estimated difference in milliseconds between the server clock and the local clock;
     * syncTimeOffset reads it.
     */
    private DatabaseReference serverTimeOffsetReference = null;
    private PriceUpdateListener listener = null;

    private PrefsStore preferences = null;
    private String firebaseId = null;

    private Context appContext = null;

    public PriceDatabase(Context context) {
        appContext =  context.getApplicationContext();
        rootReference = FirebaseDatabase.getInstance().getReference();
        connectedReference = FirebaseDatabase.getInstance().getReference(".info/connected");
        serverTimeOffsetReference = FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset");
        preferences = new PrefsStore(context);
        firebaseId = preferences.getString("PREF_FIREBASE_ID", "firebaseID_default");
    }

    /**
     * Refreshes the cached id from preferences. Only when it differs from the default value does
     * it stamp users/<id>/lastActive with the current time from TimeUtils.
     */
    public void loadFirebaseId() {
        Timber.d("started");
        firebaseId = preferences.getString("PREF_FIREBASE_ID", "firebaseID_default");
        if (!firebaseId.equals("firebaseID_default")) {
            getReference_LastActive(firebaseId).setValue(TimeUtils.getCurrentTimeMillis());
        }
    }

    /**
     * Writes the stored name to users/<id>/userName, then finds every price entry whose firebaseID
     * equals the cached id and copies the name into it. Each matched entry's time is raised by
     * 1000 ms, e.g. 5000 becomes 6000.
     */
    public void syncUserName() {
        Timber.d("started");
        final String userName = preferences.getString("PREF_USER_NAME", "userName_default");
        getUserNameReference(firebaseId).setValue(userName);
        getReference_Price().orderByChild("firebaseID").equalTo(firebaseId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // Children of prices are keyed by place id, so this key addresses the same
                        // entry for the update.
                        String placeId = ds.getKey();
                        long time = ds.child("time").getValue(Long.class);
                        time = time + 1000;
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("userName", userName);
                        param.put("time", time);
                        getReference_Price(placeId).updateChildren(param);
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Reads the offset once and passes it to TimeUtils.setClockOffset; a cancelled read never
     * calls it, leaving the previous offset in place.
     */
    public void syncTimeOffset() {
        serverTimeOffsetReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long timeDiff = dataSnapshot.getValue(Long.class);
                TimeUtils.setClockOffset(timeDiff);
                Timber.d("timeDiff = " + timeDiff);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * loadFirebaseId must run first, because it refreshes the cached id under which syncUserName
     * writes.
     */
    public void init() {
        loadFirebaseId();
        syncUserName();
    }

    public void setListener(PriceUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the listener, so a later updatePrice completion does not call back.
     */
    public void detach() {
        listener = null;
    }

    /**
     * Merges the six price fields into prices/<placeId>. Only after a successful write does it
     * bump the user's update count, delete all likes for that place and append a history entry
     * keyed "t_" plus the current time, e.g. t_5000. PREF_PRICE_UPDATING is cleared and the
     * listener called whether the write succeeded or failed.
     */
    public void updatePrice(final Price price) {
        final String placeId = price.getPlaceID();

        HashMap<String, Object> param = new HashMap<>(6);
        param.put("firebaseID", price.getFirebaseID());
        param.put("userName", price.getUserName());
        param.put("time", price.getTime());
        param.put("ron95", price.getRon95());
        param.put("ron97", price.getRon97());
        param.put("diesel", price.getDiesel());
        getReference_Price(placeId).updateChildren(param, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    incrementUpdateCount(placeId);
                    getReference_Likes(placeId).removeValue();

                    HashMap<String, Object> hParam = new HashMap<>(4);
                    hParam.put("firebaseID", price.getFirebaseID());
                    hParam.put("ron95", price.getRon95());
                    hParam.put("ron97", price.getRon97());
                    hParam.put("diesel", price.getDiesel());
                    getHistoryReference_Price(placeId, TimeUtils.getCurrentTimeMillis()).updateChildren(hParam);
                }

                // Cleared even with no listener, so that a screen paused meanwhile sees on resume
                // that the update is done.
                preferences.putBoolean("PREF_PRICE_UPDATING", false);
                if (listener != null) {
                    listener.onPriceUpdated(placeId);
                    // Single-shot: after this, setListener must be called again for the next
                    // update to notify anyone.
                    listener = null;
                }
            }
        });
    }

    /**
     * Reads users/<id>/update/<placeId> once, treats a missing value as 0 and writes back count +
     * 1, so the first update stores 1 and the third stores 3.
     */
    public void incrementUpdateCount(final String placeId) {
        getUpdateReference(firebaseId, placeId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int count = 0;
                if (dataSnapshot.getValue() != null) {
                    count = dataSnapshot.getValue(Integer.class);
                }
                count = count + 1;
                getUpdateReference(firebaseId, placeId).setValue(count);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Marks this user's like at likes/<placeId>/<userId>. It then increments the count stored
     * under the place owner's record, users/<ownerId>/getLike/<placeId>; a missing count starts at
     * 0, so the first like stores 1.
     */
    public void recordLike(MapPlace place) {
        final String placeId = place.getPlaceId();
        getReference_LikeAction(firebaseId, placeId).setValue(true);

        // increment the like count stored under the place's firebase id
        final String firebaseIdOfPlace = place.getFirebaseId();
        getLikeReference(firebaseIdOfPlace, placeId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int count = 0;
                if (dataSnapshot.getValue() != null) {
                    count = dataSnapshot.getValue(Integer.class);
                }
                count += 1;
                getLikeReference(firebaseIdOfPlace, placeId).setValue(count);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Maps error codes 0, 1 and 2 to notExist, duplicate and otherCompany, and any other code to
     * others. Example: error 1 writes true to report/duplicate/<placeId> and "duplicate" to
     * users/<id>/report/<placeId>, so a later report on the same place by the same user overwrites
     * that type.
     */
    public void reportStatus(MapPlace place, int error) {
        String errType = "others";
        switch (error) {
            case 0:
                Timber.d("notExist = " + place.toString());
                errType = "notExist";
                break;

            case 1:
                Timber.d("replicate = " + place.toString());
                errType = "duplicate";
                break;

            case 2:
                Timber.d("otherCompany = " + place.toString());
                errType = "otherCompany";
                break;

            default:
                break;
        }
        getReference_Report(errType, place.getPlaceId()).setValue(true);
        getReference_ReportAction(firebaseId, place.getPlaceId()).setValue(errType);
    }

    /**
     * Called once per updatePrice completion, success or failure, with the place id.
     */
    public interface PriceUpdateListener {
        void onPriceUpdated(String placeId);
    }

    public DatabaseReference getVersionReference() {
        return rootReference.child("version");
    }

    public DatabaseReference getControlReference() {
        return rootReference.child("control");
    }

    /**
     * Path likes/<placeId>/<firebaseId>; likes are grouped per place, so removing likes/<placeId>
     * in updatePrice clears every user's like for that place at once.
     */
    public DatabaseReference getReference_LikeAction(String firebaseId, String placeId) {
        return getReference_Likes(placeId).child(firebaseId);
    }

    /**
     * Addresses users/<id>/getLike/<placeId>, the per-place count that recordLike increments.
     */
    public DatabaseReference getLikeReference(String firebaseId, String placeId) {
        return getLikeReference(firebaseId).child(placeId);
    }

    public DatabaseReference getLikeReference(String firebaseId) {
        return getUserReference(firebaseId).child("getLike");
    }

    public DatabaseReference getUserNameReference(String firebaseId) {
        return getUserReference(firebaseId).child("userName");
    }

    public DatabaseReference getReference_LastActive(String firebaseId) {
        return getUserReference(firebaseId).child("lastActive");
    }

    public DatabaseReference getReference_ReportAction(String firebaseId) {
        return getUserReference(firebaseId).child("report");
    }

    public DatabaseReference getReference_ReportAction(String firebaseId, String placeId) {
        return getReference_ReportAction(firebaseId).child(placeId);
    }

    public DatabaseReference getUserReference(String firebaseId) {
        return rootReference.child("users").child(firebaseId);
    }

    public DatabaseReference getUpdateReference(String firebaseId) {
        return getUserReference(firebaseId).child("update");
    }

    /**
     * Addresses users/<id>/update/<placeId>, the count of that user's updates to that place, which
     * incrementUpdateCount raises.
     */
    public DatabaseReference getUpdateReference(String firebaseId, String placeId) {
        return getUpdateReference(firebaseId).child(placeId);
    }

    public DatabaseReference getReference_Price() {
        return rootReference.child("prices");
    }

    public DatabaseReference getReference_Price(String placeId) {
        return getReference_Price().child(placeId);
    }

    public DatabaseReference getReference_Report(String errType, String placeId) {
        return rootReference.child("report").child(errType).child(placeId);
    }

    public DatabaseReference getReference_Likes(String placeId) {
        return rootReference.child("likes").child(placeId);
    }

    /**
     * Entries sit at history/<placeId>/t_<timestamp>; updatePrice adds one after each successful
     * price write.
     */
    public DatabaseReference getHistoryReference_Price(String placeId, long timestamp) {
        return rootReference.child("history").child(placeId).child("t_" + timestamp);
    }


}
