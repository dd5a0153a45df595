/*
 * Asks the system connectivity service for the active network and reports whether there is one
 * that is connected.
 */
package er.kj.iy.libs.core.net.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		// A null NetworkInfo means no active network, so it counts as unavailable.
		return info != null && info.isConnected();
	}
}
