/*
 * Carries the outcome of one download attempt back to the caller; RetryingDownloader reads the
 * code to decide whether to return it or try again.
 */
package er.kj.iy.libs.download;

/**
 * Holds a numeric result code and an optional cause; 0 marks a finished download.
 */
public class DownloadStatus {

	private Throwable cause;
	private int statusCode;

	public DownloadStatus(final int statusCode, final Throwable cause) {
		this.cause = cause;
		this.statusCode = statusCode;
	}

	/**
	 * Leaves cause null, which toString prints as "null".
	 */
	public DownloadStatus(final int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(
				"FinalDownloadStatus {\n");
		builder.append("  mThrowable=").append(cause).append("\n");
		builder.append("  mDownloadStatusCode=").append(statusCode).append("\n");
		builder.append('}');
		return builder.toString();
	}

	public int getStatusCode() {
		return statusCode;
	}
}
