/*
 * Chooses which transfer class to wrap in RetryingDownloader's retry loop, by Android release. The
 * base constructor calls createDelegate once, so the choice is fixed per instance.
 */
package er.kj.iy.libs.download;

import android.content.Context;
import android.os.Build;

import er.kj.iy.libs.core.net.transfer.request.DownloadRequest;

public class DefaultDownloader extends RetryingDownloader {

	public DefaultDownloader(final Context context,
			final DownloadRequest request, final int maxAttempts,
			final int retryDelayMs) {
		super(context, request, maxAttempts, retryDelayMs);
	}

	public DefaultDownloader(Context context, DownloadRequest request) {
		// Zeros fall through to the base defaults of 8 attempts and a 10000 ms delay.
		this(context, request, 0, 0);
	}

	@Override
	public Downloader createDelegate(Context context, DownloadRequest request) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return new HttpDownloader(context, request);
		} else {
			return new Api9Downloader(context, request);
		}
	}
}
