package netlib;

import static com.weldenia.kangzhanguan.JobSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;

import com.weldenia.kangzhanguan.JobSupport;
import com.weldenia.kangzhanguan.service.help.MapHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import netlib.constant.BaseDataDBConstant;
import netlib.db.DataDBUtil;
import netlib.db.DataSQLiteOpenHelper;
import netlib.helper.DataServiceHelper;
import netlib.model.ErrorModel;
import netlib.net.AsyncTaskLoaderImage;
import netlib.net.DataAsyncTaskGet;
import netlib.net.DataAsyncTaskPool;
import netlib.net.DataJsonAsyncTask;
import netlib.net.DataMode;
import netlib.net.NetDataAsyncTask;
import netlib.net.NetDataGetAsyncTask;
import netlib.util.LibIOUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data tasks' modes and caches, the image loader, the cache table and the POST task. */
@RunWith(RobolectricTestRunner.class)
public class NetlibTest {
	@Rule
	public JobSupport.Server server = new JobSupport.Server();
	private final Context app = RuntimeEnvironment.getApplication();
	private final List<String> got = new ArrayList<String>();

	private String show(String kind, Object o) {
		if (o instanceof ErrorModel) {
			return "error " + ((ErrorModel) o).getErrorCode();
		}
		Map<?, ?> m = (Map<?, ?>) o;
		return m.containsKey("src") ? kind + " db" : kind + " " + m.get("isExpired") + (m.containsKey("data") ? " data" : "");
	}

	private MapHelper helper(String url, String... param) {
		MapHelper h = new MapHelper(app);
		HashMap<String, String> p = new HashMap<String, String>();
		if (param.length > 0) {
			p.put(param[0], param[1]);
		}
		h.update(url, p);
		return h;
	}

	/** Runs what starts a task's thread, lets that thread end, then delivers what it posted. */
	private List<String> finish(Runnable start) throws InterruptedException {
		got.clear();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		start.run();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(10000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<String>(got);
	}

	private List<String> get(final boolean timeState, String url) throws InterruptedException {
		final MapHelper h = helper(url);
		return finish(() -> new NetDataGetAsyncTask("T", h).excute(timeState, "isExpired", new NetDataGetAsyncTask.DataBack() {
			public void netData(Object o) {
				got.add(show("net", o));
			}

			public void localData(Object o) {
				got.add(show("local", o));
			}

			public void errorData(ErrorModel e) {
				got.add(show("", e));
			}
		}));
	}

	private String last() {
		List<String> r = server.get().requests();
		return r.get(r.size() - 1);
	}

	/** The tags of the cache table's rows. */
	private List<String> tags() {
		Cursor c = new DataSQLiteOpenHelper(app, BaseDataDBConstant.DATABASE_NAME, BaseDataDBConstant.DB_VERSION)
				.getReadableDatabase().rawQuery("SELECT cache_tag FROM data_cache", null);
		List<String> tags = new ArrayList<String>();
		while (c.moveToNext()) {
			tags.add(c.getString(0));
		}
		c.close();
		return tags;
	}

	/** A plain text file on the server: an answer that is no error but no JSON object either. */
	private String text() throws Exception {
		File f = new File(server.get().dataDir(), "note.txt");
		Files.write(f.toPath(), "plain text".getBytes("UTF-8"));
		return server.get().baseUrl() + "note.txt";
	}

	@Test
	public void timestampedGetShowsTheCopyFirstAndKeepsOnlyNewerAnswers() throws Exception {
		String url = server.get().baseUrl() + "news/list?&timestamp=";
		assertEquals(asList("net true data"), get(true, url));
		assertEquals(asList("T"), tags());
		String t = app.getSharedPreferences(app.getPackageName() + NetDataGetAsyncTask.PREFERENCES_NAME, 0).getString(url, null);
		assertNotNull(t);
		assertEquals(asList("local true data"), get(true, url));
		assertEquals(asList("GET /news/list?&timestamp=0", "GET /news/list?&timestamp=" + t), server.get().requests());

		assertTrue(DataDBUtil.getInstance(app).cleanList());
		assertEquals(asList("net true data"), get(true, url));
		assertEquals("GET /news/list?&timestamp=0", last());

		server.get().stop();
		assertEquals(asList("local true data"), get(true, url));
	}

	@Test
	public void plainGetDeliversEveryAnswerAndStoresNothing() throws Exception {
		String url = server.get().baseUrl() + "news/list?&timestamp=0";
		assertEquals(asList("net true data"), get(false, url));
		assertEquals("GET /news/list?&timestamp=0", last());
		assertTrue(app.getSharedPreferences(app.getPackageName() + NetDataGetAsyncTask.PREFERENCES_NAME, 0).getAll().isEmpty());
		assertNull(DataDBUtil.getInstance(app).getList(null, url + "0"));
		assertEquals(asList("error 404"), get(false, server.get().baseUrl() + "none"));
		assertEquals(asList("error 3"), get(false, text()));
	}

	@Test
	public void postTwinShowsItsCopyAndDeliversEveryAnswer() throws Exception {
		String url = server.get().baseUrl() + "news/list?&timestamp=";
		final MapHelper h = helper(url, "page", "1");
		final NetDataAsyncTask.DataBack back = new NetDataAsyncTask.DataBack() {
			public void netData(Object o) {
				got.add(show("net", o));
			}

			public void localData(Object o) {
				got.add(show("local", o));
			}

			public void errorData(ErrorModel e) {
				got.add(show("", e));
			}
		};
		Runnable start = () -> new NetDataAsyncTask("T", h).excute("isExpired", back);
		assertEquals(asList("net true data"), finish(start));
		assertEquals(asList("T"), tags());
		String t = app.getSharedPreferences(app.getPackageName() + NetDataAsyncTask.PREFERENCES_NAME, 0).getString(url, null);
		assertEquals(asList("local true data", "net false"), finish(start));
		assertEquals(asList("POST /news/list?&timestamp=0 page=1", "POST /news/list?&timestamp=" + t + " page=1"),
				server.get().requests());
	}

	@Test
	public void dataAsyncTaskGetReportsAFailedAnswer() throws Exception {
		for (String url : asList(server.get().baseUrl() + "none", text())) {
			final MapHelper h = helper(url);
			assertEquals(asList(url.endsWith("none") ? "error 404" : "error 3"), finish(() -> new DataAsyncTaskGet("T", h).excute(new DataAsyncTaskGet.DataBack() {
				public void netData(Object o) {
					got.add(show("net", o));
				}

				public void errorData(ErrorModel e) {
					got.add(show("", e));
				}
			})));
		}
	}

	private String json(DataMode mode, boolean save) throws Exception {
		return json("news/list", mode, save);
	}

	private String json(String path, DataMode mode, boolean save) throws Exception {
		final Object[] done = new Object[2];
		final boolean[] pre = { false };
		DataServiceHelper helper = new DataServiceHelper() {
			public void preExecute() {
				pre[0] = done[1] == null;
			}

			public Object doInBackground(Object... params) {
				return null;
			}

			public void postExecute(String TAG, Object result, Object... params) {
				done[0] = result;
				done[1] = params[0];
			}
		};
		MapHelper h = helper(server.get().baseUrl() + path, "timestamp", "0");
		new DataAsyncTaskPool().execute(new DataJsonAsyncTask("T", helper, h, mode, save), 7);
		assertTrue(pre[0]);
		waitFor("postExecute", () -> done[1] != null);
		assertEquals(7, done[1]);
		return show("", done[0]).trim();
	}

	@Test
	public void dataJsonTaskReadsAndStoresAsItsModeSays() throws Exception {
		DataDBUtil db = DataDBUtil.getInstance(app);
		String key = server.get().baseUrl() + "news/list{timestamp=0}";
		String local = "{\"src\":\"db\"}";
		assertEquals("error 1", json(DataMode.LOCAL, true));
		assertTrue(server.get().requests().isEmpty());
		assertEquals("true data", json(DataMode.SERVER, false));
		assertNull(db.getList("T", key));
		assertEquals("true data", json(DataMode.LOCAL_SERVER, true));
		assertTrue(db.getList("T", key).contains("\"isExpired\":true"));
		assertEquals(asList("POST /news/list timestamp=0", "POST /news/list timestamp=0"), server.get().requests());

		db.saveList("T", key, local);
		assertEquals("db", json(DataMode.LOCAL, false));
		assertEquals("db", json(DataMode.LOCAL_SERVER, true));
		assertEquals(2, server.get().requests().size());
		assertEquals("true data", json(DataMode.SERVER_LOCAL, false));
		assertEquals(local, db.getList("T", key));
		assertEquals("true data", json(DataMode.SERVER, true));
		assertTrue(db.getList("T", key).contains("\"isExpired\":true"));
		assertEquals("error 404", json("none", DataMode.LOCAL_SERVER, true));

		db.saveList("T", key, local);
		server.get().stop();
		assertEquals("db", json(DataMode.SERVER_LOCAL, true));
		assertEquals("error 1", json(DataMode.SERVER, true));
		db.cleanList();
		assertEquals("error 1", json(DataMode.LOCAL_SERVER, true));
		assertEquals("error 1", json(DataMode.SERVER_LOCAL, true));
	}

	private Bitmap image(AsyncTaskLoaderImage loader, String tag, String url) throws Exception {
		final AtomicReference<Bitmap> b = new AtomicReference<Bitmap>();
		loader.loadAsync(tag, url, (bitmap, u) -> b.set(bitmap));
		waitFor("image", () -> b.get() != null);
		return b.get();
	}

	@Test
	public void imageLoaderDownloadsOnceThenUsesDiskAndMemory() throws Exception {
		AsyncTaskLoaderImage.clearCache(app);
		AsyncTaskLoaderImage loader = AsyncTaskLoaderImage.getInstance(app);
		String url = server.get().baseUrl() + "images/news.png";
		Bitmap first = image(loader, "A", url);
		assertEquals(180, first.getWidth());
		assertEquals(new File(server.get().dataDir(), "images/news.png").length(),
				new File(LibIOUtil.getImagePath(app) + AsyncTaskLoaderImage.getHash(url)).length());
		assertSame(first, image(loader, "A", url));
		loader.loadAsync("A", url, null);
		loader._cache.evictAll();
		assertEquals(180, image(loader, "A", url).getWidth());
		Bitmap disk = image(loader, "B", url);
		assertNotSame(first, disk);
		assertEquals(115, disk.getHeight());
		assertEquals(asList("GET /images/news.png"), server.get().requests());
	}

	@Test
	public void cacheTableReplacesByKeyAndEmpties() {
		DataDBUtil db = DataDBUtil.getInstance(app);
		db.saveList("A", "k", "1");
		db.saveList("B", "k", "2");
		db.saveList(null, "j", "3");
		assertEquals("2", db.getList(null, "k"));
		assertEquals("3", db.getList("A", "j"));
		assertTrue(db.cleanList());
		assertNull(db.getList("B", "k"));
		assertNull(db.getList(null, "j"));
	}
}
