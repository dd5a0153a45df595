/*
 * Wraps a delegate Downloader in a blocking retry loop. Each pass calls the delegate's execute and
 * sorts its status code: it returns on 0, 1 or 150-199, and repeats on 100-149 until maxAttempts
 * passes have run. From the second pass on, it waits retryDelayMs first if the network is down.
 * Progress and byte counts come straight from the delegate.
 */
package er.kj.iy.libs.download;

import android.content.Context;

import er.kj.iy.libs.core.net.transfer.request.DownloadRequest;
import er.kj.iy.libs.core.net.util.NetworkUtil;

abstract public class RetryingDownloader implements Downloader {
	private Context context;
	private boolean running;
	private boolean paused;
	private DownloadRequest request;
	private Downloader delegate;
	private int maxAttempts;
	private int retryDelayMs;

	public RetryingDownloader(Context context, DownloadRequest request,
			int maxAttempts, int retryDelayMs) {
		this.context = context.getApplicationContext();
		this.request = request;
		// Non-positive values fall back to 8 attempts and a 10000 ms delay.
		this.maxAttempts = maxAttempts > 0 ? maxAttempts : 8;
		this.retryDelayMs = retryDelayMs > 0 ? retryDelayMs : 10000;
		// Called inside this constructor, before any subclass field initializers run, so an
		// override must not depend on its own class's fields.
		delegate = createDelegate(this.context, this.request);
		running = false;
		paused = false;
	}

	abstract public Downloader createDelegate(Context context,
			DownloadRequest request);

	@Override
	public DownloadStatus execute() {
		running = true;
		paused = false;
		int count = 0;
		try {
			while (running) {
				count++;
				// The first pass skips the network check.
				if (count > 1) {
					if (!NetworkUtil.isNetworkAvailable(context)) {
						try {
							Thread.sleep(retryDelayMs);
						} catch (Throwable ignore) {
						}
						if (!NetworkUtil.isNetworkAvailable(context)) {
							// A pass spent waiting for the network still counts; with 8 attempts
							// and no network from pass 2 on, pass 8 returns 155.
							if (count >= maxAttempts) {
								return new DownloadStatus(155);
							} else {
								continue;
							}
						}
					}
				}
				DownloadStatus delegateStatus = delegate.execute();
				if (delegateStatus == null) {
					return new DownloadStatus(150, new Exception(
							"null status 1"));
				}
				if (0 == delegateStatus.getStatusCode()) {
					return delegateStatus;
				}
				if (1 == delegateStatus.getStatusCode()) {
					return delegateStatus;
				}
				// codes 150-199 are not retried
				if (delegateStatus.getStatusCode() >= 150
						&& delegateStatus.getStatusCode() <= 199) {
					return delegateStatus;
				}
				// codes 100-149 are retried until the attempts run out
				if (delegateStatus.getStatusCode() >= 100
						&& delegateStatus.getStatusCode() <= 149) {
					if (count >= maxAttempts) {
						return delegateStatus;
					}
				}
			}
			if (isPaused()) {
				return new DownloadStatus(1);
			}
		} catch (Throwable tr) {
			// Any exception or error thrown by the delegate or the sleep ends the loop as code 150
			// with that throwable attached.
			return new DownloadStatus(150, tr);
		} finally {
			running = false;
		}
		return new DownloadStatus(150, new Exception("null status 2"));
	}

	@Override
	public boolean isDownloading() {
		return running;
	}

	@Override
	public int getProgress() {
		return delegate.getProgress();
	}

	@Override
	public long getTotalBytes() {
		return delegate.getTotalBytes();
	}

	@Override
	public long getDownloadedBytes() {
		return delegate.getDownloadedBytes();
	}

	public boolean isPaused() {
		return paused;
	}
}
