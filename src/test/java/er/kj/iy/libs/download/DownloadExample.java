/*
 * Runs one real download through DefaultDownloader, taking the URL and target path from the url
 * and target system properties. It then prints the returned status, along with the byte counts and
 * progress the downloader reports afterwards.
 */
package er.kj.iy.libs.download;

import er.kj.iy.libs.core.net.transfer.request.DownloadRequest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloads -Durl to -Dtarget; Robolectric supplies the Context.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

	@Test
	public void download() {
		// A missing target property makes new File throw before any request is built.
		final DownloadRequest request = new DownloadRequest(System.getProperty("url"),
				new File(System.getProperty("target")));
		final Downloader downloader = new DefaultDownloader(RuntimeEnvironment.getApplication(),
				request);
		System.out.println(downloader.execute());
		System.out.println("downloaded " + downloader.getDownloadedBytes() + " of "
				+ downloader.getTotalBytes() + " bytes, progress " + downloader.getProgress()
				+ "%");
	}
}
