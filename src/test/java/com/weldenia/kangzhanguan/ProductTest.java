/*
 * Drives the cultural-product list and its detail screen under Robolectric against the local
 * JobSupport.Server. The first test checks that list rows use four different item layouts. It then
 * clicks rows and builds the detail activity from the intent each click fired: a product with one
 * image shows a single ImageView, and a product with several shows a ViewPager with page dots. The
 * second test stops the server first, so both the first load and a pull-to-refresh fail, and
 * checks that the pulled header closes again afterwards.
 */
package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.JobSupport.nextStarted;
import static com.weldenia.kangzhanguan.JobSupport.start;
import static com.weldenia.kangzhanguan.JobSupport.waitFor;
import static com.weldenia.kangzhanguan.JobSupport.waitForToast;
import static com.weldenia.kangzhanguan.NewsTest.pull;
import static com.weldenia.kangzhanguan.NewsTest.row;
import static com.weldenia.kangzhanguan.NewsTest.rows;
import static com.weldenia.kangzhanguan.NewsTest.text;
import static com.weldenia.kangzhanguan.NewsTest.waitForImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.weldenia.kangzhanguan.adapter.item.OneBigItem;
import com.weldenia.kangzhanguan.adapter.item.OneSmallItem;
import com.weldenia.kangzhanguan.adapter.item.ThreeItem;
import com.weldenia.kangzhanguan.adapter.item.TwoItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Cultural products: the four kinds of rows and a product's detail. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
	@Rule
	public JobSupport.Server server = new JobSupport.Server();

	@Test
	public void productRowsOpenTheirDetail() throws Exception {
		ListView list = rows(start(CulturalProductsActivity.class), 5);
		assertTrue(row(list, 1) instanceof OneBigItem);
		waitForImage((ImageView) row(list, 1).findViewById(R.id.item_image));
		assertEquals("馆藏明信片", text(row(list, 2), R.id.item_name));
		assertTrue(row(list, 2) instanceof OneSmallItem);
		assertTrue(row(list, 3) instanceof TwoItem);
		assertEquals("书签", text(row(list, 3), R.id.item2_name));
		assertTrue(row(list, 4) instanceof ThreeItem);
		assertEquals("图录", text(row(list, 4), R.id.item3_name));

		// The click only fires an intent, because Robolectric does not launch started activities
		// by itself; nextStarted takes that intent and start builds the detail activity from it.
		row(list, 2).findViewById(R.id.layout).performClick();
		CulturalProductDetailActivity one = start(CulturalProductDetailActivity.class,
				nextStarted(CulturalProductDetailActivity.class));
		View screen = one.getWindow().getDecorView();
		assertEquals("馆藏明信片", text(screen, R.id.title));
		assertEquals("精选馆藏图片明信片十二张。", text(screen, R.id.detail));
		waitForImage((ImageView) one.findViewById(R.id.imageView));
		// This product has one image, so the pager is hidden; the product in row 1 below has
		// several images and shows the reverse.
		assertEquals(View.GONE, one.findViewById(R.id.viewPager).getVisibility());

		row(list, 1).findViewById(R.id.layout).performClick();
		Intent intent = nextStarted(CulturalProductDetailActivity.class);
		assertEquals("纪念徽章礼盒", intent.getStringExtra("name"));
		CulturalProductDetailActivity many = start(CulturalProductDetailActivity.class, intent);
		ViewPager pager = (ViewPager) many.findViewById(R.id.viewPager);
		assertTrue(pager.isShown());
		assertTrue(many.findViewById(R.id.circle).isShown());
		assertEquals(View.GONE, many.findViewById(R.id.imageView).getVisibility());
		// With three pages, setCurrentItem(2) selects the last one; its ImageView is found by a
		// tag equal to the image's full server URL.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		waitForImage((ImageView) pager.findViewWithTag(server.get().baseUrl() + "upload/product/c.png"));	}

	@Test
	public void aFailedRefreshClosesTheHeader() throws Exception {
		// Stopping the server before the activity starts makes the initial list load fail too,
		// which gives the first of the two error toasts.
		server.get().stop();
		ListView list = (ListView) start(CulturalProductsActivity.class).findViewById(R.id.listView);
		waitForToast("网络连接失败");
		// The drag is three times the header content's own height, well past it; the wait then
		// needs a toast count of 2, the first toast coming from the failed initial load.
		pull(list, list.findViewById(R.id.xlistview_header_content).getLayoutParams().height * 3);
		waitFor("the second error", () -> ShadowToast.shownToastCount() == 2);
		// A height of zero means the header has fully closed after the failed refresh.
		assertEquals(0, list.findViewById(R.id.xlistview_header_container).getLayoutParams().height);
	}
}
