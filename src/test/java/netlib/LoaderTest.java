/*
 * Tests the netlib download loaders and ZipUtil against the JobSupport test server, with external
 * storage reported as mounted. Back implements every loader callback and adds whatever it receives
 * to got. load clears got, starts a loader and returns the first answer, so each assertion reads a
 * single result. The image and PDF loaders must save under the html folder by the URL's path, and
 * the zip loader must unpack into a folder named after the zip and answer with its index.html.
 * Repeat loads must answer from disk, as the server's request log shows. Failures, including a
 * response cut off halfway and a file that is not a zip, must give the error text and leave
 * nothing on disk.
 */
package netlib;

import static com.weldenia.kangzhanguan.JobSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.weldenia.kangzhanguan.JobSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import netlib.downloadzip.AsyncImageLoader;
import netlib.downloadzip.AsyncPDFFileLoader;
import netlib.downloadzip.AsyncZipFileHasProgress;
import netlib.downloadzip.AsyncZipFileLoader;
import netlib.util.LibIOUtil;
import netlib.util.ZipUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The loaders that fetch into the html folder; ZipUtil. */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
	@Rule
	public JobSupport.Server server = new JobSupport.Server();
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by Back's callbacks in the order they arrive; only the first entry counts as the
	 * answer.
	 */
	private final List<String> got = new ArrayList<String>();
	private final Back back = new Back();
	private String base;

	/**
	 * One object serves as all four loaders' callbacks, and every method only records what it
	 * received, so tests compare plain strings.
	 */
	private class Back implements AsyncImageLoader.ImageCallback, AsyncPDFFileLoader.PDFFileCallback,
			AsyncZipFileLoader.ZipFileCallback, AsyncZipFileHasProgress.BackDataLinster {
		public void getFilePath(String path) {
			got.add(path);
		}

		/**
		 * Records the path only when it arrives with the guide.zip URL; any other URL is recorded
		 * as a wrong-url entry, so the assertion fails and shows it.
		 */
		public void getFilePath(String path, String url) {
			got.add(url.equals(base + "pages/guide.zip") ? path : "wrong url " + url);
		}

		public void netError(String message) {
			got.add("error " + message);
		}

		public void downloadFinshed(String path) {
			got.add(path);
		}

		public void downloaded(String path) {
			got.add(path);
		}

		public void cancel() {
			got.add("cancel");
		}

		public void error() {
			got.add("error");
		}
	}

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		base = server.get().baseUrl();
	}

	private String load(Runnable start) throws Exception {
		got.clear();
		start.run();
		// Polls until some callback has added an entry, then returns the first one.
		waitFor("the loader's answer", () -> !got.isEmpty());
		return got.get(0);
	}

	private static File zip(File file, String... entries) throws IOException {
		file.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// The arguments alternate entry name and content, so i steps by two; four strings make two
		// entries.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
		}
		out.close();
		return file;
	}

	private static byte[] read(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void imageAndPdfLoadersFetchOnceIntoTheHtmlFolder() throws Exception {
		// Small files with a PDF header are written into the server's data folder, so the
		// downloaded bytes can be compared with them.
		new File(server.get().dataDir(), "docs").mkdirs();
		for (String pdf : asList("guide", "plan")) {
			Files.write(new File(server.get().dataDir(), "docs/" + pdf + ".pdf").toPath(), ("%PDF-1.4 " + pdf).getBytes("UTF-8"));
		}
		final AsyncImageLoader images = new AsyncImageLoader(app);
		final AsyncPDFFileLoader pdfs = new AsyncPDFFileLoader(app);
		// The second file of each folder is saved beside the first.
		for (final String name : asList("images/news.png", "images/topic.png", "docs/guide.pdf", "docs/plan.pdf")) {
			Runnable start = () -> {
				if (name.endsWith(".png")) {
					images.loadImageHtmlFile(base + name, back, "T");
				} else {
					pdfs.loadPDFHtmlFile(base + name, back, "T");
				}
			};
			String path = load(start);
			// The saved path is the html folder plus the URL's path after the base, e.g.
			// images/news.png.
			assertEquals(LibIOUtil.getHtmlPath(app) + name, path);
			assertArrayEquals(read(new File(server.get().dataDir(), name)), read(new File(path)));
			// A second load must give the same path; the request log below holds one GET for each
			// file.
			assertEquals(path, load(start));
		}
		assertEquals(asList("GET /images/news.png", "GET /images/topic.png", "GET /docs/guide.pdf", "GET /docs/plan.pdf"),
				server.get().requests());
	}

	@Test
	public void zipLoaderUnpacksOnceAndGivesIndexHtml() throws Exception {
		final byte[] bytes = read(zip(new File(server.get().dataDir(), "pages/guide.zip"), "index.html", "<p>guide</p>", "css/a.css", "p{}"));
		final AsyncZipFileLoader loader = new AsyncZipFileLoader(app);
		// A server whose answer breaks off halfway.
		HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cut.createContext("/", ex -> {
			// A length of 0 makes HttpServer send a chunked body; writing half of it and then
			// throwing leaves the client with a truncated zip.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(bytes, 0, bytes.length / 2);
			ex.getResponseBody().flush();
			throw new IOException("cut off");
		});
		cut.start();
		// Port 0 asked the system for a free port, which is read back to build the URL.
		String cutUrl = "http://127.0.0.1:" + cut.getAddress().getPort() + "/pages/guide.zip";
		// The truncated download must give the error, and the full download that follows must
		// still fetch and unpack.
		assertEquals("error 获取失败", load(() -> loader.loadZipHtmlFile(cutUrl, back, "T")));
		cut.stop(0);
		Runnable start = () -> loader.loadZipHtmlFile(base + "pages/guide.zip", back, "T");
		String path = load(start);
		String folder = LibIOUtil.getHtmlPath(app) + "pages/guide";
		assertEquals(folder + LibIOUtil.FS + "index.html", path);
		assertEquals("<p>guide</p>", new String(read(new File(path)), "UTF-8"));
		assertEquals("p{}", new String(read(new File(folder, "css/a.css")), "UTF-8"));
		assertEquals(path, load(start));
		// The cut server keeps its own log, and the repeat load used the unpacked folder, so the
		// main server saw only one request.
		assertEquals(1, server.get().requests().size());
	}

	@Test
	public void loadersReportAMissingFileOrABrokenZip() throws Exception {
		// A missing file gives the same error text for all three loaders.
		assertEquals("error 获取失败", load(() -> new AsyncImageLoader(app).loadImageHtmlFile(base + "none.png", back, "T")));
		assertEquals("error 获取失败", load(() -> new AsyncPDFFileLoader(app).loadPDFHtmlFile(base + "none.pdf", back, "T")));
		assertEquals("error 获取失败", load(() -> new AsyncZipFileLoader(app).loadZipHtmlFile(base + "none.zip", back, "T")));

		Files.write(new File(server.get().dataDir(), "broken.zip").toPath(), "plain text".getBytes("UTF-8"));
		// Run twice: the broken zip must not be left in the html folder, so the second attempt
		// fetches it again, giving two GETs.
		for (int i = 0; i < 2; i++) {
			assertEquals("error 获取失败", load(() -> new AsyncZipFileLoader(app).loadZipHtmlFile(base + "broken.zip", back, "T")));
			assertFalse(new File(LibIOUtil.getHtmlPath(app) + "broken.zip").exists());
		}
		assertEquals(2, Collections.frequency(server.get().requests(), "GET /broken.zip"));
	}

	@Test
	public void progressLoaderReportsAZipItCantUnpackAndClosesItsDialog() throws Exception {
		Files.write(new File(server.get().dataDir(), "broken.zip").toPath(), "plain text".getBytes("UTF-8"));
		AsyncZipFileHasProgress zip = new AsyncZipFileHasProgress(
				Robolectric.buildActivity(Activity.class).setup().get(), base + "broken.zip");
		zip.setBackDataLinster(back);
		got.clear();
		// The dialog asks first; acceptDownload confirms it, and the answer must be a single error
		// with the dialog closed and no folder unpacked under the data path.
		zip.showDownloadDialog(true);
		JobSupport.acceptDownload();
		waitFor("the loader's answer", () -> !got.isEmpty());
		assertEquals(asList("error"), got);
		assertFalse(JobSupport.dialog().isShowing());
		assertFalse(new File(LibIOUtil.getDataPath(app) + "broken").exists());
	}

	@Test
	public void zipUtilUnpacksAndRefusesABrokenZip() throws Exception {
		File dir = new File(app.getFilesDir(), "out");
		File good = zip(new File(app.getFilesDir(), "a.zip"), "index.html", "<p>", "img/a.txt", "a");
		// upZipFile returns 0 on success and a non-zero value for a file that is not a zip.
		assertEquals(0, ZipUtil.upZipFile(good, dir.getPath()));
		assertEquals("a", new String(read(new File(dir, "img/a.txt")), "UTF-8"));
		File bad = new File(app.getFilesDir(), "bad.zip");
		Files.write(bad.toPath(), "not a zip".getBytes("UTF-8"));
		assertNotEquals(0, ZipUtil.upZipFile(bad, dir.getPath()));
	}
}
