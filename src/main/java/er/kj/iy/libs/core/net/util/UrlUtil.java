package er.kj.iy.libs.core.net.util;

import java.net.InetAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UrlUtil {
	private static final Map<String, String> alternativeAddresses =
			new ConcurrentHashMap<String, String>();

	/**
	 * Sets the address that a download from this host tries after a refused connection at a
	 * loopback address.
	 */
	public static void setAlternativeAddress(String host, String address) {
		alternativeAddresses.put(host, address);
	}

	/**
	 * The addresses that the URL's host resolves to, joined by ";"; null when it doesn't resolve.
	 */
	public static String getHostAddresses(String url) {
		try {
			final StringBuilder builder = new StringBuilder();
			for (InetAddress address : InetAddress.getAllByName(new URI(url).getHost())) {
				if (builder.length() > 0) {
					builder.append(';');
				}
				builder.append(address.getHostAddress());
			}
			return builder.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The URL with its host replaced by the address set for that host; null when none is set.
	 */
	public static String getAlternativeUrl(String url) {
		try {
			final URI uri = new URI(url);
			final String address = alternativeAddresses.get(uri.getHost());
			if (address == null) {
				return null;
			}
			return new URI(uri.getScheme(), uri.getUserInfo(), address, uri.getPort(),
					uri.getPath(), uri.getQuery(), uri.getFragment()).toString();
		} catch (Exception e) {
			return null;
		}
	}
}
