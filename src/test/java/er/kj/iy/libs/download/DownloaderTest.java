/*
 * Tests DefaultDownloader and RetryingDownloader against a local HttpServer bound to a loopback
 * address. serve's handler stores the Range and Host headers of the last request in fields that
 * the tests then assert on. Tests that loop over SDKS run each case with SDK_INT faked to 8 and
 * then to the running level, and stop restores the real value after every test. retry drives
 * RetryingDownloader with a scripted delegate to pin down which status codes are retried and which
 * end at once.
 */
package er.kj.iy.libs.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import er.kj.iy.libs.core.net.transfer.request.DownloadRequest;
import er.kj.iy.libs.core.net.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	/**
	 * 36 bytes, so a resume from 10 expects 26 more.
	 */
	private static final byte[] BODY = "0123456789abcdefghijklmnopqrstuvwxyz"
			.getBytes();
	/**
	 * 8 is below API 9; the other entry is the running level.
	 */
	private static final int[] SDKS = { 8, Build.VERSION.SDK_INT };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The real SDK_INT, captured before any test overwrites the static field and put back in stop.
	 */
	private final int sdk = Build.VERSION.SDK_INT;
	private HttpServer server;
	private String range;
	private String host;
	/**
	 * Counts delegate executions in retry and indexes the next scripted code.
	 */
	private int calls;

	/**
	 * Serves BODY from the Range header's start on; /missing answers 404, /chunked has no
	 * Content-Length, /short ends after 10 bytes and /whole ignores the Range header.
	 */
	private HttpServer serve(String address) throws IOException {
		// Port 0 lets the system pick a free port, which url and the tests read back from
		// getAddress.
		final HttpServer server = HttpServer.create(new InetSocketAddress(address, 0), 0);
		server.createContext("/", exchange -> {
			range = exchange.getRequestHeaders().getFirst("Range");
			host = exchange.getRequestHeaders().getFirst("Host");
			final String path = exchange.getRequestURI().getPath();
			// Only the digits are kept, so "bytes=10-" gives 10; /whole and requests without a
			// Range header start at 0.
			final int from = range == null || path.equals("/whole") ? 0
					: Integer.parseInt(range.replaceAll("\\D", ""));
			// A nonzero start answers 206, otherwise 200; a length argument of 0 makes HttpServer
			// send a chunked body with no Content-Length.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : from > 0 ? 206 : 200,
					path.equals("/chunked") ? 0 : BODY.length - from);
			// /short writes only 10 of the declared bytes, which the tests expect to end as 102.
			exchange.getResponseBody().write(BODY, from,
					path.equals("/short") ? 10 : BODY.length - from);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Before
	public void start() throws IOException {
		server = serve("127.0.0.1");
	}

	@After
	public void stop() {
		server.stop(0);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Sets the faked SDK_INT before DefaultDownloader is constructed; maxAttempts is 2 where a
	 * retry is expected.
	 */
	private DefaultDownloader downloader(int sdk, String url, File target, int maxAttempts) {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		return new DefaultDownloader(context, new DownloadRequest(url, target), maxAttempts, 1);
	}

	@Test
	public void downloadsThroughEitherClient() throws IOException {
		for (int sdk : SDKS) {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
			// Each SDK value gets its own folder, so the first pass's target can't affect the
			// second; prepareFile creates the folder.
			final File target = new File(folder.getRoot(), sdk + "/file");
			final DownloadRequest request = new DownloadRequest(url("/file"), target);
			final Downloader downloader = new DefaultDownloader(context, request);
			assertEquals(0, downloader.execute().getStatusCode());
			assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
			// The temp file must be gone once it has been renamed to the target.
			assertFalse(new File(target + ".tmp").exists());
			assertEquals(BODY.length, downloader.getTotalBytes());
			// There is no redirect here, so the resolved URL equals the requested one.
			assertEquals(url("/file"), request.getResolvedUrl());
		}
	}

	@Test
	public void resumesTempFileWithRange() throws IOException {
		for (int sdk : SDKS) {
			final File target = new File(folder.getRoot(), "file" + sdk);
			// A 10-byte temp file makes the downloader send "bytes=10-" and fetch the remaining 26
			// bytes.
			Files.write(new File(target + ".tmp").toPath(), Arrays.copyOf(BODY, 10));
			assertEquals(0, downloader(sdk, url("/file"), target, 1).execute().getStatusCode());
			assertEquals("bytes=10-", range);
			assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
			Files.write(new File(target + ".tmp").toPath(), Arrays.copyOf(BODY, 10));
			// /whole answers 200 with all 36 bytes despite the range, so the body must be written
			// from offset 0 instead of being appended.
			assertEquals(0, downloader(sdk, url("/whole"), target, 1).execute().getStatusCode());
			assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
		}
	}

	@Test
	public void errorPaths() throws IOException {
		// Binding and then closing a socket yields a port where nothing listens, so the connection
		// is refused.
		final ServerSocket closed = new ServerSocket(0);
		closed.close();
		final File target = new File(folder.getRoot(), "file");
		for (int sdk : SDKS) {
			// An empty URL fails isValid, which gives 151.
			assertEquals(151, downloader(sdk, "", target, 1).execute().getStatusCode());
			assertEquals(152, downloader(sdk, url("/missing"), target, 1).execute()
					.getStatusCode());
			assertEquals(153, downloader(sdk, url("/chunked"), target, 1).execute()
					.getStatusCode());
			// Even with two attempts, the refused port still ends as 100.
			assertEquals(100, downloader(sdk, "http://127.0.0.1:" + closed.getLocalPort() + "/file",
					target, 2).execute().getStatusCode());
		}
	}

	@Test
	public void shortBodyKeepsShareOnDisk() {
		final Downloader downloader = downloader(sdk, url("/short"),
				new File(folder.getRoot(), "file"), 1);
		assertEquals(102, downloader.execute().getStatusCode());
		// 10 of 36 bytes stay on disk: 10 * 100 / 36 rounds down to 27.
		assertEquals(10 * 100 / BODY.length, downloader.getProgress());
	}

	@Test
	public void refusedLoopbackRetriesAtAlternativeAddress() throws IOException {
		server.stop(0);
		server = serve("127.0.0.2");
		UrlUtil.setAlternativeAddress("localhost", "127.0.0.2");
		final File target = new File(folder.getRoot(), "file");
		assertEquals(0, downloader(8, "http://localhost:" + server.getAddress().getPort() + "/file",
				target, 2).execute().getStatusCode());
		// The Host header still names localhost, so only the address that was connected to
		// changed.
		assertEquals("localhost", host);
		assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
	}

	/**
	 * Runs a RetryingDownloader whose delegate answers the given codes in turn: null for a null
	 * status, -1 for a throw.
	 */
	private DownloadStatus retry(int maxAttempts, Integer... codes) {
		calls = 0;
		return new RetryingDownloader(context, null, maxAttempts, 1) {
			@Override
			public Downloader createDelegate(Context context, DownloadRequest request) {
				return new Downloader() {
					public DownloadStatus execute() {
						// calls both counts attempts and picks the scripted answer for this
						// attempt.
						final Integer code = codes[calls++];
						if (code != null && code < 0) {
							throw new IllegalStateException();
						}
						return code == null ? null : new DownloadStatus(code);
					}

					public long getTotalBytes() {
						return 0;
					}

					public long getDownloadedBytes() {
						return 0;
					}

					public int getProgress() {
						return 0;
					}

					public boolean isDownloading() {
						return false;
					}
				};
			}
		}.execute();
	}

	@Test
	public void retriesOnly100To149() {
		// Codes 100 to 149 are retried up to maxAttempts, so the third code, 149, comes back after
		// three calls.
		assertEquals(149, retry(3, 100, 120, 149).getStatusCode());
		assertEquals(3, calls);
		// A success on the second attempt stops the retries.
		assertEquals(0, retry(3, 100, 0).getStatusCode());
		assertEquals(2, calls);
		// 1 and 150 come back without a retry; a null status and a thrown exception both become
		// 150, and the throw happens after a single call.
		assertEquals(1, retry(3, 1).getStatusCode());
		assertEquals(150, retry(3, 150).getStatusCode());
		assertEquals(150, retry(3, (Integer) null).getStatusCode());
		assertEquals(150, retry(3, -1).getStatusCode());
		assertEquals(1, calls);
	}

	@Test
	public void noNetworkEndsWith155() {
		// With no active network, a retryable 100 ends as 155 after one call instead of being
		// retried.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals(155, retry(3, 100).getStatusCode());
		assertEquals(1, calls);
	}
}
