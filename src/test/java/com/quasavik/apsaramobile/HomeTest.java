/*
 * Drives the home screen through Robolectric: the news grid with its slider-and-brands header,
 * paging by scrolling, refresh online and offline, taps that open an article or a brand's phones,
 * rotation, recreation and the slider's timer. openHome runs before each test and caches the
 * fragment, grid, brand rows and slider, which most tests read; tests that rebuild the activity
 * look their views up again. Loading is asynchronous, so tests poll with waitFor and idle the main
 * looper rather than asserting right after an action.
 */
package com.quasavik.apsaramobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {

	// The header takes the first row of the two-column grid.
	private static final int HEADER_CELLS = 2;

	private NewsFragment home;
	private GridViewWithHeaderAndFooter grid;
	private LinearLayout brandRows;
	private AutoScrollViewPager slider;

	@Before
	public void openHome() throws Exception {
		// brandRows is assigned inside the polled condition, so it is looked up again on each poll
		// and only once the grid adapter is set, leaving the field on the row container that
		// already has children.
		home = shown(NewsFragment.class);
		grid = (GridViewWithHeaderAndFooter) activity.findViewById(R.id.gridview);
		slider = home.viewPager;
		// The header is in the grid once the grid has its first page.
		waitFor(() -> grid.getOriginalAdapter() != null
				&& (brandRows = (LinearLayout) activity.findViewById(R.id.brandlistView)).getChildCount() > 0);
	}

	@Test
	public void homeShowsSliderBrandsAndFirstNewsPage() {
		assertEquals(3, slider.getAdapter().getCount());
		// 5 brands at 4 a row: a row of icons and a row of names, twice.
		assertEquals(4, brandRows.getChildCount());
		// Row 0 holds the first four icons; row 3 is the names row of the second group, whose only
		// name belongs to the fifth brand.
		assertEquals(4, ((LinearLayout) brandRows.getChildAt(0)).getChildCount());
		assertEquals("Atlas", ((TextView) ((LinearLayout) brandRows.getChildAt(3)).getChildAt(0)).getText().toString());
		assertEquals(10, grid.getOriginalAdapter().getCount());
		View cell = grid.getOriginalAdapter().getView(0, null, grid);
		assertEquals("News 1: New phones in store", text(cell, R.id.cellTextView));
		// The description is built from the date part of the post's pubDate and its category; the
		// labels are compared as escaped code points.
		assertEquals("\u1790\u17d2\u1784\u17c3\u1791\u17b8: 29 Nov 2026  | \u1795\u17d2\u179f\u17b6\u1799\u1780\u17d2\u1793\u17bb\u1784: Promotion",
				text(cell, R.id.cellDescriptionView));
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPages() throws Exception {
		// Selecting the last cell loads page 2, so 10 + 10 posts, and page 2's first post sits at
		// index 10.
		scrollToEndUntil(20);
		assertEquals("News 11: New phones in store", home.postList.get(10).get("title"));
		// Page 3 holds only the last five posts, so the count stops at 25 rather than 30.
		scrollToEndUntil(25);
		// Page 4 is past the last one: the grid stays as it was.
		grid.setSelection(grid.getCount() - 1);
		// Idling two seconds, sleeping, then idling again gives the page-4 request time to finish
		// off the main thread and its result time to run before the count is checked.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
		assertEquals(25, grid.getOriginalAdapter().getCount());
	}

	@Test
	public void refreshReloadsAndOfflineShowsTheToast() throws Exception {
		scrollToEndUntil(20);
		// Refresh drops the appended pages and reloads the first page, the slider and the brands,
		// so the counts return to 10 posts, 3 slides and 4 rows.
		clickMenu(R.id.action_refresh);
		waitFor(() -> home.postList.size() == 10 && slider.getAdapter().getCount() == 3 && brandRows.getChildCount() == 4);

		goOffline();
		// With no connection the toast is shown without any waiting, and the ten loaded posts stay
		// in place.
		clickMenu(R.id.action_refresh);
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
		assertEquals("\u17a2\u17ca\u17b8\u1793\u1792\u17be\u178e\u17c2\u178f\u179a\u1794\u179f\u17cb\u17a2\u17d2\u1793\u1780 \u1798\u17b7\u1793\u178a\u17c6\u178e\u17be\u179a\u1780\u17b6\u179a...",
				toast.getText().toString());
		assertEquals(10, home.postList.size());
	}

	@Test
	public void newsCellAndSliderPageOpenTheArticle() {
		// The grid position counts the two header cells first, so position 3 is the second news
		// cell, post 2.
		tap(grid, HEADER_CELLS + 1);
		String article = page(shown(NewsDetailFragment.class));
		assertTrue(article.contains("News 2: Weekend sale"));
		assertTrue(article.contains("28 Nov 2026"));
		assertTrue(article.contains("Review"));
		assertTrue(article.contains("<p>Post 2 of the shop news: weekend sale.</p>"));

		// Back must return to the same home fragment instance, not a new one.
		activity.onBackPressed();
		assertEquals(home, shown(NewsFragment.class));
		// The slide is found by its text among the pager's child views, not by index, since the
		// child order need not match the page order.
		for (int i = 0; i < slider.getChildCount(); i++) {
			if (text(slider.getChildAt(i), R.id.cellTextView).equals("Slider offer 1")) {
				slider.getChildAt(i).performClick();
			}
		}
		article = page(shown(NewsDetailFragment.class));
		assertTrue(article.contains("Slider offer 1"));
		assertTrue(article.contains("<p>Offer 1: see it in the shop this week.</p>"));
	}

	@Test
	public void brandIconOpensThatBrandsPhones() throws Exception {
		((LinearLayout) brandRows.getChildAt(0)).getChildAt(1).performClick();
		PhoneListRowFragment phones = shown(PhoneListRowFragment.class);
		assertEquals("Vega", phones.getArguments().getString("name"));
		// The phone list loads asynchronously; this brand has three items.
		waitFor(() -> phones.getListAdapter() != null);
		assertEquals(3, phones.getListAdapter().getCount());
		assertEquals("Vega X1", phones.postList.get(0).get("name"));
	}

	@Test
	public void brandIconsFillRowsOfFour() {
		// 10 brands at 4 a row make 3 rows, the last with 2.
		home.brandPostList.addAll(new ArrayList<>(home.brandPostList));
		// The container is emptied so the counts reflect only the new layout.
		brandRows.removeAllViews();
		home.layoutBrandList();
		assertEquals(6, brandRows.getChildCount());
		assertEquals(4, ((LinearLayout) brandRows.getChildAt(2)).getChildCount());
		assertEquals(2, ((LinearLayout) brandRows.getChildAt(4)).getChildCount());
		assertEquals(2, ((LinearLayout) brandRows.getChildAt(5)).getChildCount());
	}

	@Test
	public void turningTheDeviceKeepsTheHomeScreen() {
		// A copy of the current configuration with width and height swapped stands for turning the
		// device.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		landscape.screenWidthDp = landscape.screenHeightDp;
		landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		// The assertSame checks show the change is handled in place: the same activity, fragment
		// and grid survive with their data.
		controller.configurationChange(landscape);
		assertSame(activity, controller.get());
		assertSame(home, shown(NewsFragment.class));
		assertSame(grid, activity.findViewById(R.id.gridview));
		assertEquals("News 1: New phones in store", text(grid.getOriginalAdapter().getView(0, null, grid), R.id.cellTextView));
		assertEquals(10, grid.getOriginalAdapter().getCount());
		assertEquals(3, home.viewPager.getAdapter().getCount());
		assertEquals(4, ((LinearLayout) activity.findViewById(R.id.brandlistView)).getChildCount());
	}

	@Test
	public void recreatedHomeShowsItsNewsSliderAndBrands() throws Exception {
		// recreate builds a new activity, so views are looked up again from controller.get()
		// instead of the cached fields.
		controller.recreate();
		activity = controller.get();
		NewsFragment restored = shown(NewsFragment.class);
		GridViewWithHeaderAndFooter restoredGrid = (GridViewWithHeaderAndFooter) activity.findViewById(R.id.gridview);
		assertEquals(10, restoredGrid.getOriginalAdapter().getCount());
		assertEquals(3, restored.viewPager.getAdapter().getCount());
		assertEquals("Orion", restored.brandPostList.get(0).get("name"));
		LinearLayout restoredRows = (LinearLayout) activity.findViewById(R.id.brandlistView);
		assertEquals(4, restoredRows.getChildCount());
		// Refresh must still work on the restored fragment and end with the same counts.
		clickMenu(R.id.action_refresh);
		waitFor(() -> restored.postList.size() == 10 && restoredRows.getChildCount() == 4);
	}

	@Test
	public void refreshBeforeTheFirstNewsPageLoadsItAll() throws Exception {
		// Opening section 0 puts a new NewsFragment on screen whose first news page has not loaded
		// yet.
		openSection(0);
		NewsFragment fresh = shown(NewsFragment.class);
		// The loop waits only for pagerAdapter, so refresh is clicked while the first page may
		// still be downloading; the end state must still be 10 posts and 5 brands.
		while (fresh.pagerAdapter == null) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(5);
		}
		clickMenu(R.id.action_refresh);
		waitFor(() -> fresh.postList.size() == 10 && fresh.brandPostList.size() == 5);
	}

	@Test
	public void convertPubDateKeepsTheDatePart() throws Exception {
		// convertPubDate is private, so it is reached by reflection.
		Method convert = NewsFragment.class.getDeclaredMethod("convertPubDate", String.class);
		convert.setAccessible(true);
		// From an RFC 822 date it keeps day, month and year with a space on each side; input too
		// short to hold that part gives an empty string.
		assertEquals(" 29 Nov 2026 ", convert.invoke(home, "Sun, 29 Nov 2026 09:30:00 +0000"));
		assertEquals("", convert.invoke(home, "Sun, 29 Nov"));
	}

	@Test
	public void sliderMovesOnWrapsAndHoldsWhileTouched() {
		// Starting on page 1 of 3, each 6-second idle moves one page: 1 to 2, then 2 wraps to 0.
		slider.setCurrentItem(1, false);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertEquals(2, slider.getCurrentItem());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertEquals(0, slider.getCurrentItem());

		long now = SystemClock.uptimeMillis();
		// While a finger is down the slider does not move: 12 seconds pass and the page is still
		// 0.
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(12000));
		assertEquals(0, slider.getCurrentItem());
		// After ACTION_UP the next 6 seconds move the slider on to page 1.
		slider.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertEquals(1, slider.getCurrentItem());
	}

	/**
	 * Selecting the last cell asks for the next page; callers pass the expected total count, not a
	 * page number.
	 */
	private void scrollToEndUntil(int posts) throws Exception {
		grid.setSelection(grid.getCount() - 1);
		waitFor(() -> grid.getOriginalAdapter().getCount() == posts);
	}
}
