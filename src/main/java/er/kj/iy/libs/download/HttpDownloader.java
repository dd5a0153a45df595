/*
 * Runs one blocking HTTP GET through the Apache client, writes the body into the request's temp
 * file, and renames that file to the target once its length matches the expected total. A
 * non-empty temp file turns into a Range request, so repeated execute calls resume where the last
 * one stopped. On a refused connection it may switch the request to an alternative URL, and the
 * useAltUrl flag carries that choice into the next call. The progress getters compare the temp
 * file's length on disk with totalLength, which execute sets once the response length is known.
 */
package er.kj.iy.libs.download;

import android.content.Context;

import er.kj.iy.libs.core.io.FileUtil;
import er.kj.iy.libs.core.lang.ArrayUtil;
import er.kj.iy.libs.core.net.transfer.request.DownloadRequest;
import er.kj.iy.libs.core.net.util.UrlUtil;
import er.kj.iy.libs.core.net.util.http.HttpClientFactory;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class HttpDownloader implements Downloader {
	private Context context;
	private DownloadRequest request;
	/**
	 * Stays 0 until a response with a known length arrives, so getProgress reports 0 before that.
	 */
	private long totalLength = 0;
	private boolean downloading;
	private boolean stopped;
	private boolean useAltUrl = false;

	public HttpDownloader(Context context, DownloadRequest request) {
		this.context = context;
		this.request = request;
		downloading = false;
		stopped = false;
	}

	/**
	 * A failing context call or an invalid request returns false, which execute turns into code
	 * 151 before any network work.
	 */
	private boolean checkContext() {
		try {
			context = context.getApplicationContext();
		} catch (Throwable tr) {
			return false;
		}
		if (!request.isValid()) {
			return false;
		}
		return true;
	}

	@Override
	public DownloadStatus execute() {
		if (!checkContext()) {
			return new DownloadStatus(151);
		}
		RandomAccessFile raf = null;
		HttpGet get = null;
		DefaultHttpClient client = null;
		InputStream inStream = null;
		// Both flags are set before the try, so the finally block always clears downloading, even
		// on early returns.
		downloading = true;
		stopped = false;
		try {
			client = HttpClientFactory.createClient(context);
			if (client == null) {
				throw new NullPointerException("client is null");
			}
			if (useAltUrl) {
				final URI uri = new URI(request.getUrl());
				final String host = uri.getHost();
				// Connects to the resolved address but sends the original host name in the Host
				// header, so the server still sees the name it expects.
				get = new HttpGet(request.getResolvedUrl());
				get.addHeader("HOST", host);
			} else {
				get = new HttpGet(request.getUrl());
			}
			// Example: 4000 bytes already in the temp file give the header "bytes=4000-".
			long startingLength = request.getTempFile().length();
			if (startingLength > 0) {
				get.setHeader("RANGE",
						String.format("bytes=%d-", startingLength));
			}
			HttpContext httpContext = new BasicHttpContext();
			HttpResponse response = client.execute(get, httpContext);
			final int statusCode = response.getStatusLine().getStatusCode();
			// A non-2xx reply gives 152, which the retry loop returns without trying again because
			// it lies in 150-199.
			if (statusCode < 200 || statusCode >= 300) {
				return new DownloadStatus(152);
			}
			// A server that ignores the range sends the whole file, which overwrites the temp file.
			if (statusCode != 206) {
				startingLength = 0;
			}
			saveFinalUrl(httpContext);
			final long responseLength = response.getEntity().getContentLength();
			// A length of -1 means the server gave none; without it the completion check below
			// cannot work, so it gives 153, which is not retried.
			if (responseLength == -1) {
				return new DownloadStatus(153);
			}
			// Example: 4000 resumed bytes plus a 6000-byte body give a total of 10000.
			totalLength = startingLength + responseLength;
			final File outputFile = FileUtil.prepareFile(request.getTempFile());
			if (outputFile == null) {
				return new DownloadStatus(150);
			}
			raf = new RandomAccessFile(outputFile, "rw");
			// New bytes go after the resumed ones instead of overwriting them.
			raf.seek(startingLength);
			inStream = response.getEntity().getContent();
			byte[] buf = new byte[2048];
			int len = -1;
			while (downloading) {
				len = inStream.read(buf);
				if (len > 0) {
					raf.write(buf, 0, len);
				} else {
					break;
				}
			}
			// Completion is judged by the file length on disk; a failed rename gives 103, which
			// lies in the retried range.
			if (totalLength == request.getTempFile().length()) {
				if (request.getTempFile().renameTo(request.getTargetFile())) {
					return new DownloadStatus(0);
				} else {
					return new DownloadStatus(103);
				}
			}
			// A stream that ended early while downloading is still true gives 102, which is
			// retried, and the next call resumes from the file's current length.
			if (downloading) {
				return new DownloadStatus(102);
			} else {
				return new DownloadStatus(1);
			}
		} catch (final ConnectException e) {
			// when the host resolves to a loopback address, use the
			// alternative URL on the next attempt
			final String ipAddresses = UrlUtil.getHostAddresses(request.getUrl());
			if (!ArrayUtil.containsEmpty(new String[] { ipAddresses })) {
				for (String address : ipAddresses.split(";")) {
					// Only addresses beginning with "127." trigger the switch; the first such
					// address that yields a non-empty alternative URL ends the scan.
					if (address != null && address.trim().startsWith("127.")) {
						final String altUrl = UrlUtil.getAlternativeUrl(request.getUrl());
						if (!ArrayUtil.containsEmpty(new String[] { altUrl })) {
							request.setResolvedUrl(altUrl);
							useAltUrl = true;
							break;
						}
					}
				}
			}
			// Every network or other failure maps to 100, the retried code, and keeps the
			// exception as the cause.
			return new DownloadStatus(100, e);
		} catch (ConnectionPoolTimeoutException e) {
			return new DownloadStatus(100, e);
		} catch (ConnectTimeoutException e) {
			return new DownloadStatus(100, e);
		} catch (SocketTimeoutException e) {
			return new DownloadStatus(100, e);
		} catch (UnknownHostException e) {
			return new DownloadStatus(100, e);
		} catch (SocketException e) {
			return new DownloadStatus(100, e);
		} catch (final Exception e) {
			return new DownloadStatus(100, e);
		} finally {
			// Runs on every return path, releasing the request, stream, file and connection
			// manager in turn; each close is guarded so one failure does not skip the rest.
			downloading = false;
			try {
				if (get != null) {
					get.abort();
				}
			} catch (Throwable ignore) {
			}
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (Throwable ignore) {
			}
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (Throwable ignore) {
			}
			try {
				if (client != null) {
					// Each call builds its own client, so its connection manager is shut down here
					// rather than reused.
					client.getConnectionManager().shutdown();
				}
			} catch (Throwable ignore) {
			}
		}
	}

	private void saveFinalUrl(HttpContext httpContext) {
		final HttpHost host = (HttpHost) httpContext
				.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		final HttpUriRequest hrequest = (HttpUriRequest) httpContext
				.getAttribute(ExecutionContext.HTTP_REQUEST);
		String url = host.toHostString() + hrequest.getURI().toString();
		if (!url.startsWith("http://")) {
			url = "http://" + url;
		}
		request.setResolvedUrl(url);
	}

	@Override
	public boolean isDownloading() {
		return downloading;
	}

	@Override
	public int getProgress() {
		if (totalLength > 0) {
			// The multiplication comes before the division to keep precision in integer math;
			// example: 2500 of 10000 bytes gives 25.
			return (int) (request.getTempFile().length() * 100 / totalLength);
		} else {
			return 0;
		}
	}

	@Override
	public long getTotalBytes() {
		return totalLength;
	}

	@Override
	public long getDownloadedBytes() {
		return request.getTempFile().length();
	}
}
