/*
 * Checks the More screen's rows and the screens they open with their texts, then the settings
 * screen's cache clearing. Rows open screens through item clicks; nextStarted captures each
 * intent, and the test starts the screens itself so each shows what its intent carries. The
 * settings test plants an entry in the app's database, data folder, image folder and memory image
 * cache, presses clear, and checks that each is gone.
 */
package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.JobSupport.nextStarted;
import static com.weldenia.kangzhanguan.JobSupport.start;
import static com.weldenia.kangzhanguan.JobSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import netlib.db.DataDBUtil;
import netlib.net.AsyncTaskLoaderImage;
import netlib.util.LibIOUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** More, the info screens and settings. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	@Test
	public void moreRowsOpenTheirScreensWithTheirTexts() throws Exception {
		MoreActivity more = start(MoreActivity.class);
		// The version label is the version_text string followed by the version; removing that
		// prefix leaves 1.0.
		assertEquals("1.0", text(more, R.id.version_text).replace(more.getString(R.string.version_text), ""));
		ListView rows = (ListView) more.findViewById(R.id.listView);
		String[] names = { "票务信息", "交通路线", "参观须知", "讲解服务", "意见反馈", "设置" };
		// getChildCount counts only laid-out row views, so all six rows must fit on screen for
		// this check to hold.
		assertEquals(names.length, rows.getChildCount());
		Intent[] opened = new Intent[names.length];
		Class<?>[] screens = { TicketInfoActivity.class, TrafficRouteActivity.class,
				VisitorIntroduceActivity.class, ExplainServiceActivity.class, FeedBckActivity.class,
				SetingActivity.class };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(rows.getChildAt(i), R.id.more_list_item_name));
			// i is passed as both position and id, with the row's own view, as a real tap would
			// pass them.
			rows.performItemClick(rows.getChildAt(i), i, i);
			// names and screens are parallel arrays; each row must open the screen at its index.
			opened[i] = nextStarted(screens[i].asSubclass(Activity.class));
		}
		Activity ticket = start(TicketInfoActivity.class, opened[0]);
		assertTrue(text(ticket, R.id.info).contains("免费参观"));
		// The ticket screen must show exactly the info extra its row put in the intent.
		assertEquals(opened[0].getStringExtra("info"), text(ticket, R.id.info));
		Activity visitor = start(VisitorIntroduceActivity.class, opened[2]);
		assertTrue(text(visitor, R.id.info).contains("安全检查"));
		Activity explain = start(ExplainServiceActivity.class, opened[3]);
		assertTrue(text(explain, R.id.first).startsWith("人工讲解"));
		assertTrue(text(explain, R.id.second).startsWith("定时讲解"));
		assertTrue(text(explain, R.id.third).startsWith("语音导览"));
		Activity route = start(TrafficRouteActivity.class, opened[1]);
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches views whose text contains the string, so one match means the
		// route text appears in exactly one view.
		route.getWindow().getDecorView().findViewsWithText(found,
				route.getString(R.string.traffic_route_text), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());

		// The title bar's right button opens the favourites list.
		more.findViewById(R.id.right).performClick();
		nextStarted(MyFavouritesListActivity.class);
	}

	@Test
	public void settingsClearTheCacheTheFilesAndTheImages() throws Exception {
		Activity app = start(SetingActivity.class);
		// Every cache gets an entry before clearing, so each assertion after the click proves
		// something was removed.
		DataDBUtil.getInstance(app).saveList("tag", "news", "{}");
		File data = new File(LibIOUtil.getDataPath(app), "cached.json");
		File image = new File(LibIOUtil.getImagePath(app), "picture");
		for (File f : new File[] { data, image }) {
			// Opening a FileOutputStream creates the empty file, and closing it at once is enough
			// for the exists checks.
			new FileOutputStream(f).close();
		}
		AsyncTaskLoaderImage.getInstance(app).addBitmapToMemoryCache("picture",
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// No waiting follows the click, so clearing must finish inside the click handler.
		app.findViewById(R.id.clear).performClick();
		assertNull(DataDBUtil.getInstance(RuntimeEnvironment.getApplication()).getList("tag", "news"));
		assertFalse(data.exists());
		// The data folder itself must be removed, not just the file in it.
		assertFalse(data.getParentFile().exists());
		assertFalse(image.exists());
		assertNull(AsyncTaskLoaderImage.getInstance(app)._cache.get("picture"));
		assertEquals("清除缓存成功！", toast());
	}

	/**
	 * Reads a TextView's text by id anywhere in the activity's window.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
