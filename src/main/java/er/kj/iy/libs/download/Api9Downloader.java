/*
 * Downloads one request's URL into its temp file, resuming from the temp file's current length
 * with a Range header, and renames the file to the target once its length equals the expected
 * total. execute runs the transfer on the calling thread, while the getters read totalLength, the
 * downloading flag and the temp file's length on disk. Outcomes are DownloadStatus codes: 0 done,
 * 100 exception, 102 short body, 103 rename failed, and 150 to 153 for setup failures.
 */
package er.kj.iy.libs.download;

import android.content.Context;

import er.kj.iy.libs.core.io.FileUtil;
import er.kj.iy.libs.core.net.transfer.request.DownloadRequest;
import er.kj.iy.libs.core.net.util.http.HttpClientFactory;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HttpDownloader's GET over HttpURLConnection, the client for API 9 and up, with the same status
 * codes.
 */
public class Api9Downloader implements Downloader {
	private Context context;
	private DownloadRequest request;
	/**
	 * Bytes already in the temp file plus the response length. It stays 0 until a response gives a
	 * length, which keeps getProgress from dividing by zero.
	 */
	private long totalLength = 0;
	private boolean downloading;

	public Api9Downloader(Context context, DownloadRequest request) {
		this.context = context;
		this.request = request;
		downloading = false;
	}

	/**
	 * A false result, reported as 151, means no application context could be obtained or the
	 * request is invalid.
	 */
	private boolean checkContext() {
		try {
			// A null context throws here and is reported as 151 instead of failing later.
			context = context.getApplicationContext();
		} catch (Throwable tr) {
			return false;
		}
		return request.isValid();
	}

	@Override
	public DownloadStatus execute() {
		if (!checkContext()) {
			return new DownloadStatus(151);
		}
		RandomAccessFile raf = null;
		HttpURLConnection connection = null;
		InputStream inStream = null;
		downloading = true;
		try {
			connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			connection.setConnectTimeout(HttpClientFactory.TIMEOUT_MS);
			connection.setReadTimeout(HttpClientFactory.TIMEOUT_MS);
			// Bytes left by an earlier attempt: 10 saved bytes send "bytes=10-", and the new bytes
			// are written from offset 10.
			long startingLength = request.getTempFile().length();
			if (startingLength > 0) {
				connection.setRequestProperty("Range",
						String.format("bytes=%d-", startingLength));
			}
			final int statusCode = connection.getResponseCode();
			// Any non-2xx status, such as 404, ends with 152 before anything is written.
			if (statusCode < 200 || statusCode >= 300) {
				return new DownloadStatus(152);
			}
			// A server that ignores the range sends the whole file, which overwrites the temp file.
			if (statusCode != 206) {
				startingLength = 0;
			}
			// After redirects the connection's URL names where the body actually comes from.
			request.setResolvedUrl(connection.getURL().toString());
			final long responseLength = connection.getContentLength();
			// getContentLength gives -1 when no length is sent, as with a chunked body; without it
			// completeness can't be checked.
			if (responseLength == -1) {
				return new DownloadStatus(153);
			}
			// For example, 10 saved bytes plus a 26-byte partial response give 36.
			totalLength = startingLength + responseLength;
			// An existing temp file keeps its bytes, so the seek below lands after them; after a
			// non-206 response it is 0 and the body overwrites from the start.
			final File outputFile = FileUtil.prepareFile(request.getTempFile());
			if (outputFile == null) {
				return new DownloadStatus(150);
			}
			raf = new RandomAccessFile(outputFile, "rw");
			raf.seek(startingLength);
			inStream = connection.getInputStream();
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
			// Complete only on an exact length match; a body that ends early falls through to 102
			// and leaves the temp file for a later resume.
			if (totalLength == request.getTempFile().length()) {
				if (request.getTempFile().renameTo(request.getTargetFile())) {
					return new DownloadStatus(0);
				} else {
					return new DownloadStatus(103);
				}
			}
			if (downloading) {
				return new DownloadStatus(102);
			} else {
				return new DownloadStatus(1);
			}
		} catch (final Exception e) {
			// Connection, read and write failures all become 100, carrying the exception.
			return new DownloadStatus(100, e);
		} finally {
			// Cleared here so isDownloading turns false on every return path; each close is
			// guarded so that one failure doesn't skip the rest.
			downloading = false;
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
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public boolean isDownloading() {
		return downloading;
	}

	@Override
	public int getProgress() {
		if (totalLength > 0) {
			// Percent on disk, rounded down: 10 of 36 bytes gives 27.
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
		// Read from disk on each call, so it includes bytes from earlier attempts.
		return request.getTempFile().length();
	}
}
