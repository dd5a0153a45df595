package er.kj.iy.libs.download;

/**
 * execute() blocks until the transfer ends and reports the outcome as a status code.
 */
public interface Downloader {
	long getTotalBytes();

	long getDownloadedBytes();

	int getProgress();

	DownloadStatus execute();

	boolean isDownloading();
}
