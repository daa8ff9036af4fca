/*
 * Tracks whether the device is online, shows the no-internet view while it is not, and broadcasts
 * each status locally. setListening(true) registers a system connectivity receiver that calls
 * refreshStatus on every network change. refreshStatus reads the active network, and when it sees
 * a switch from offline to online it reports offline and posts a retry that rechecks three seconds
 * later. While online it has PriceDatabase sync its time offset. setListening(true) and
 * setListening(false) must alternate, because Android throws when unregistering a receiver that is
 * not registered.
 */
package com.solmevio.mypetrol.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.solmevio.mypetrol.database.PriceDatabase;

import timber.log.Timber;

public class NetworkDetector {

	/**
	 * Starting at true means the first refresh that finds a network counts as already online, so
	 * it skips the three-second delay.
	 */
	private boolean connected = true;
	private Context context;
	private View view;
	private ConnectivityManager connectivityManager;
	private BroadcastReceiver receiver;
    private PriceDatabase dataRefresher;
	private Handler handler;
    private Runnable retryRunnable;

    public NetworkDetector(Context context, View noInternetView) {
		this.context = context;
        this.view = noInternetView;
		dataRefresher = new PriceDatabase(context);
		connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshStatus();
			}
		};

		handler = new Handler();
		retryRunnable = new Runnable() {
            @Override
            public void run() {
                // Forcing true first makes prevConnected true inside refreshStatus, so the recheck
                // cannot enter the delay branch again; it reports whatever the network is now.
                connected = true;
                refreshStatus();
            }
        };
	}

	/**
	 * Starts or stops listening to network changes.
	 */
	public void setListening(boolean listen) {
		if (listen) {
			context.registerReceiver(receiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			refreshStatus();

		} else {
			// Resetting to true lets the next setListening(true) accept an existing connection at
			// once. Removing the callback stops a pending retry from firing after the receiver is
			// gone.
			connected = true;
			handler.removeCallbacks(retryRunnable);
			context.unregisterReceiver(receiver);
		}
	}

	/**
	 * Checks for network connection status and takes necessary actions.<br>
	 * This method will be called automatically when network changes for {@link #setListening(boolean) listening} objects.
	 */
	public boolean refreshStatus() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		boolean prevConnected = connected;
		connected = networkInfo != null && networkInfo.isConnected();

		Timber.d("isNetworkConnected = " + connected);

		// For example, if the previous state was offline and the network is now up, callers see
		// false for 3000 ms until retryRunnable confirms the connection.
		if (!prevConnected && connected) {
			//on network connected, report disconnected for now and check again after a delay
			connected = false;
			handler.removeCallbacks(retryRunnable);
			handler.postDelayed(retryRunnable, 3000);

        } else if (!connected) {
            // Losing the network cancels any pending retry, so a stale retry cannot report online
            // later.
            handler.removeCallbacks(retryRunnable);
		}

        if (connected) {
            dataRefresher.syncTimeOffset();
        }

        if (view != null) {
            if (connected) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }

		//broadcast event
		Intent intent = new Intent("INTENT_FROM_NETWORK_DETECTOR");
		// Local receivers filter on the action above and read this boolean extra.
		intent.putExtra("INTENT_NETWORK_STATUS", connected);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		return connected;
	}

	public boolean isConnected() {
		return connected;
	}
}
