package er.kj.iy.libs.core.net.transfer.request;

import java.io.File;

/**
 * One download: the body of the URL goes to a temp file beside the target, named as the target
 * with ".tmp" appended, and is renamed to the target when complete.
 */
public class DownloadRequest {
	private String url;
	private String resolvedUrl;
	private File targetFile;
	private File tempFile;

	public DownloadRequest(String url, File targetFile) {
		this.url = url;
		this.targetFile = targetFile;
		if (targetFile != null) {
			tempFile = new File(targetFile.getPath() + ".tmp");
		}
	}

	public boolean isValid() {
		return url != null && url.length() > 0 && targetFile != null;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Where the body came from after redirects, or the alternative URL for the next attempt.
	 */
	public String getResolvedUrl() {
		return resolvedUrl;
	}

	public void setResolvedUrl(String resolvedUrl) {
		this.resolvedUrl = resolvedUrl;
	}

	public File getTargetFile() {
		return targetFile;
	}

	public File getTempFile() {
		return tempFile;
	}
}
