package com.miritix.shaniatwain;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's active network, for downloads.
 */
public class NetworkChecker {
	/**
	 * Null until init is called; any check made before that throws NullPointerException.
	 */
	private static ConnectivityManager connectivity;

	/**
	 * Takes the device's connectivity from the application context; the checks need it first.
	 */
	static void init(Context context) {
		// Uses the application context, so the static field keeps no activity alive.
		connectivity = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** True when the active network is connected and can carry data. */
	public static boolean isConnected() {
		NetworkInfo active = connectivity.getActiveNetworkInfo();
		return active != null && active.isConnected();
	}

	/** True when there is an active network that can be connected. */
	public static boolean isAvailable() {
		NetworkInfo active = connectivity.getActiveNetworkInfo();
		return active != null && active.isAvailable();
	}

	/**
	 * True when downloads may use the active network now: it is connected and not metered.
	 */
	public static boolean canUseActiveNetwork() {
		// With no active network isConnected is false, and isActiveNetworkMetered is not called.
		return isConnected() && !connectivity.isActiveNetworkMetered();
	}
}
