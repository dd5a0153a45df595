/*
 * Builds an Apache DefaultHttpClient whose connect and socket read timeouts are both TIMEOUT_MS.
 */
package er.kj.iy.libs.core.net.util.http;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
	/**
	 * 20 seconds, shared with Api9Downloader, which applies the same limits to its
	 * HttpURLConnection.
	 */
	public static final int TIMEOUT_MS = 20000;

	public static DefaultHttpClient createClient(Context context) {
		final DefaultHttpClient client = new DefaultHttpClient();
		final HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		return client;
	}
}
