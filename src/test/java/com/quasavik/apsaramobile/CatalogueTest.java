/*
 * Walks each catalogue section from its brand grid to its item list and then to the detail page,
 * using ShopServer's data. The tests check the text in built cells, the strings MainActivity hands
 * over as arguments, and the html the detail WebView loads. Other tests cover refresh and reload
 * emptying and refilling the shown lists, the offline dialog and toast, leaving a section during
 * its first load, recreation and sharing. Drawer positions 1 to 4 are Phones, Watches, Electronics
 * and Accessories.
 */
package com.quasavik.apsaramobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CatalogueTest extends AppTestBase {

	/**
	 * This is compared as an exact substring of the detail html, so every escape must match
	 * character for character.
	 */
	private static final String SPECIFICATION = "<div class='specification'>\u179b\u1780\u17d2\u1781\u178e\u17c8\u179f\u1798\u17d2\u1794\u178f\u17d2\u178f\u17b7</div>";

	@Test
	public void phonesBrandToListWithPricesToDetail() throws Exception {
		openSection(1);
		GridView brands = loadedGrid(shown(PhoneFragment.class));
		assertEquals(5, brands.getAdapter().getCount());
		tap(brands, 0);
		// Without the sw600dp qualifier a phone brand opens the row list, a ListFragment whose
		// adapter arrives after its download; that is why the wait is on getListAdapter.
		PhoneListRowFragment phones = shown(PhoneListRowFragment.class);
		ListView list = phones.getListView();
		waitFor(() -> phones.getListAdapter() != null);
		// The price is "$" and the price without ".00"; "0.00" gives "$".
		assertEquals("Orion X1", text(list.getAdapter().getView(0, null, list), R.id.cellTextView));
		// Each getView call here gets a null convertView, so every cell is freshly built for its
		// row.
		assertEquals("$199", text(list.getAdapter().getView(0, null, list), R.id.cellPriceView));
		assertEquals("$249.50", text(list.getAdapter().getView(1, null, list), R.id.cellPriceView));
		assertEquals("$", text(list.getAdapter().getView(2, null, list), R.id.cellPriceView));

		tap(list, 0);
		String detail = page(shown(WatchListDetailFragment.class));
		assertTrue(detail.contains("Orion X1"));
		assertTrue(detail.contains("$199"));
		assertTrue(detail.contains("Free case"));
		assertTrue(detail.contains("<td class='sectionName'>Screen</td><td>6.1 in</td>"));
		// Back pops the transaction that showNext added and shows the hidden list again;
		// assertEquals checks that it is the same instance and was not rebuilt.
		activity.onBackPressed();
		assertEquals(phones, shown(PhoneListRowFragment.class));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void phonesOnATabletAreAGrid() throws Exception {
		openSection(1);
		tap(loadedGrid(shown(PhoneFragment.class)), 1);
		GridView phones = loadedGrid(shown(PhoneListFragment.class));
		assertEquals("Vega X1", text(phones.getAdapter().getView(0, null, phones), R.id.cellTextView));
		assertEquals("Free case", text(phones.getAdapter().getView(0, null, phones), R.id.cellDescriptionView));
		tap(phones, 0);
		// The tablet grid hands over "$199.00" with its ".00", while the phone row list shows
		// "$199" for the same kind of price.
		assertTrue(page(shown(WatchListDetailFragment.class)).contains("$199.00"));
	}

	@Test
	public void watchesBrandToListToDetail() throws Exception {
		openSection(2);
		GridView brands = loadedGrid(shown(WatchFragment.class));
		assertEquals("Chrono", text(brands.getAdapter().getView(0, null, brands), R.id.cellTextView));
		tap(brands, 0);
		GridView watches = loadedGrid(shown(WatchListFragment.class));
		assertEquals("Chrono Sport", text(watches.getAdapter().getView(0, null, watches), R.id.cellTextView));
		assertEquals("Steel strap", text(watches.getAdapter().getView(0, null, watches), R.id.cellDescriptionView));
		tap(watches, 0);
		String detail = page(shown(WatchListDetailFragment.class));
		// The price box joins the price and the note with <br>, behind the label text written in
		// escapes.
		assertTrue(detail.contains("<p class='boxPrice'>\u178f\u1798\u17d2\u179b\u17c3: $120.00<br>Steel strap</p>"));
		assertTrue(detail.contains("Chrono Sport"));
		assertTrue(detail.contains(SPECIFICATION + "<table><tr><td class='sectionName'>Strap</td><td>Steel</td>"));
	}

	@Test
	public void listsHandPriceAndNoteToTheDetail() throws Exception {
		openSection(2);
		tap(loadedGrid(shown(WatchFragment.class)), 0);
		WatchListFragment watches = shown(WatchListFragment.class);
		GridView grid = loadedGrid(watches);
		// Item 0 has a note, so it hands over "price<br>note"; item 1 hands over the price alone;
		// item 2 hands over text and no price.
		String[] handedOver = { "$120.00<br>Steel strap", "$95.00", "Ask in the shop" };
		for (int i = 0; i < handedOver.length; i++) {
			tap(grid, i);
			assertEquals(handedOver[i], shown(WatchListDetailFragment.class).getArguments().getString("price"));
			// Going back after each tap keeps the next tap on the list rather than on the detail
			// screen.
			activity.onBackPressed();
			assertEquals(watches, shown(WatchListFragment.class));
		}
	}

	@Test
	public void detailWithoutPriceHasNoPriceBox() throws Exception {
		openSection(2);
		tap(loadedGrid(shown(WatchFragment.class)), 1);
		tap(loadedGrid(shown(WatchListFragment.class)), 3);
		String detail = page(shown(WatchListDetailFragment.class));
		// Brand 1's item 3 has no price, so its title box closes straight after the title.
		assertTrue(detail.contains("<p class='boxTitle'>Tempo Kids</p></section>"));
		assertFalse(detail.contains("<p class='boxPrice'>"));
	}

	@Test
	public void electronicsBrandToListToDetail() throws Exception {
		openSection(3);
		ElectronicFragment brands = shown(ElectronicFragment.class);
		GridView grid = loadedGrid(brands);
		// The icon's URL is made from the brand's name.
		assertEquals("http://content.example/apps/icons/homeav.jpg", brands.postList.get(2).get("image"));
		ImageView icon = (ImageView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.cellImageView);
		// The icon only appears once ImageLoader's download finishes and its post to the main
		// looper runs during waitFor.
		waitFor(() -> icon.getDrawable() != null);

		tap(grid, 0);
		GridView items = loadedGrid(shown(ElectronicListFragment.class));
		assertEquals("Sonic Speaker", text(items.getAdapter().getView(0, null, items), R.id.cellTextView));
		// The electronics list cell shows the bare price "59.00", while the detail shows "$59.00".
		assertEquals("59.00", text(items.getAdapter().getView(0, null, items), R.id.cellPriceView));
		tap(items, 0);
		String detail = page(shown(ElectronicListDetailFragment.class));
		assertTrue(detail.contains("<p class='boxTitle'>Sonic Speaker</p><p class='boxPrice'>\u178f\u1798\u17d2\u179b\u17c3: $59.00<br>Two colours</p>"));
		assertTrue(detail.contains(SPECIFICATION + "<table><tr><td class='sectionName'>Power</td><td>20 W</td>"));
	}

	@Test
	public void accessoriesBrandToListToDetail() throws Exception {
		openSection(4);
		GridView brands = loadedGrid(shown(AccessoryFragment.class));
		assertEquals("Case Mate", text(brands.getAdapter().getView(0, null, brands), R.id.cellTextView));
		tap(brands, 0);
		GridView items = loadedGrid(shown(AccessoryListFragment.class));
		assertEquals("Case Mate Cover", text(items.getAdapter().getView(0, null, items), R.id.cellTextView));
		tap(items, 0);
		String detail = page(shown(AccessoryListDetailFragment.class));
		assertTrue(detail.contains("Case Mate Cover"));
		assertTrue(detail.contains("$12.00<br>Black"));
		assertTrue(detail.contains("<td class='sectionName'>Fits</td><td>6.1 in phones</td>"));
	}

	@Test
	public void reloadDownloadsAgainAndOfflineAsksToRetry() throws Exception {
		openSection(2);
		tap(loadedGrid(shown(WatchFragment.class)), 0);
		WatchListFragment watches = shown(WatchListFragment.class);
		loadedGrid(watches);
		// Emptying the list first means the later count of 3 can only come from the reload.
		watches.postList.clear();
		watches.mAdapter.reloadData();

		clickMenu(R.id.action_reload);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals("Refreshing Content", shadowOf(wait).getTitle());
		// The wait ends only when the list is refilled and the progress dialog is gone.
		waitFor(() -> watches.postList.size() == 3 && !wait.isShowing());

		// Offline, reload raises an alert. Its positive button tries again, still offline, which
		// raises a new alert with the same title, hence assertNotSame.
		goOffline();
		clickMenu(R.id.action_reload);
		AlertDialog issue = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("CONNECTION ISSUE", shadowOf(issue).getTitle());
		assertEquals("Dismiss", issue.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		issue.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertNotSame(issue, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("CONNECTION ISSUE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void phoneListReloadOfflineShowsTheToast() throws Exception {
		openSection(1);
		tap(loadedGrid(shown(PhoneFragment.class)), 0);
		PhoneListRowFragment phones = shown(PhoneListRowFragment.class);
		waitFor(() -> phones.getListAdapter() != null);
		goOffline();
		clickMenu(R.id.action_reload);
		// The phone row list reports being offline with a custom toast instead of an alert. Its
		// text is compared exactly.
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
		assertEquals("\u17a2\u17ca\u17b8\u1793\u1792\u17be\u178e\u17c2\u178f\u179a\u1794\u179f\u17cb\u17a2\u17d2\u1793\u1780 \u1798\u17b7\u1793\u178a\u17c6\u178e\u17be\u179a\u1780\u17b6\u179a...",
				toast.getText().toString());
	}

	@Test
	public void itemsWithoutANoteHandOverThePriceAlone() throws Exception {
		openSection(1);
		tap(loadedGrid(shown(PhoneFragment.class)), 0);
		PhoneListRowFragment phones = shown(PhoneListRowFragment.class);
		waitFor(() -> phones.getListAdapter() != null);
		tap(phones.getListView(), 1);
		// Phone row 1, with price 249.50, has no note, so only the price is handed over.
		assertEquals("$249.50", shown(WatchListDetailFragment.class).getArguments().getString("price"));

		// openSection pops the whole back stack, so each section starts from its brand grid.
		openSection(3);
		tap(loadedGrid(shown(ElectronicFragment.class)), 0);
		tap(loadedGrid(shown(ElectronicListFragment.class)), 1);
		assertEquals("$35.00", shown(ElectronicListDetailFragment.class).getArguments().getString("price"));

		openSection(4);
		tap(loadedGrid(shown(AccessoryFragment.class)), 0);
		tap(loadedGrid(shown(AccessoryListFragment.class)), 1);
		assertEquals("$18.00", shown(AccessoryListDetailFragment.class).getArguments().getString("price"));
	}

	@Test
	public void reloadEmptiesTheShownGridsUntilTheNewListsArrive() throws Exception {
		// The array only names the section in failure messages; shown(Fragment.class) accepts
		// whatever fragment is on top.
		Class<?>[] sections = { PhoneFragment.class, WatchFragment.class, ElectronicFragment.class, AccessoryFragment.class };
		for (int i = 0; i < sections.length; i++) {
			openSection(i + 1);
			GridView brands = loadedGrid(shown(Fragment.class));
			clickMenu(R.id.action_refresh);
			// The count is read right after the click, before any looper time passes, so the grid
			// must already be empty.
			assertEquals(sections[i].getSimpleName(), 0, brands.getCount());
			waitFor(() -> brands.getCount() > 0);

			tap(brands, 0);
			Fragment items = shown(Fragment.class);
			// On a phone the phone items are a ListFragment; the other sections show a grid.
			AbsListView list = items instanceof ListFragment ? ((ListFragment) items).getListView()
					: (AbsListView) items.getView().findViewById(R.id.gridview);
			waitFor(() -> list.getCount() == 3);
			clickMenu(R.id.action_reload);
			assertEquals(items.getClass().getSimpleName(), 0, list.getCount());
			waitFor(() -> list.getCount() == 3);
		}
	}

	@Test
	public void brandGridsLoadAgainAfterLeavingDuringTheFirstLoadAndComeBackWhenRecreated() throws Exception {
		for (int section = 1; section <= 4; section++) {
			openSection(section);
			// Stopping right after openSection interrupts the first brand download; after restart
			// and resume the grid must still fill.
			controller.pause().stop();
			controller.restart().resume();
			GridView brands = loadedGrid(shown(Fragment.class));
			int count = brands.getCount();

			// Recreation builds a new MainActivity, so activity is updated for the helpers. The
			// restored fragment must show the same count straight away, without waiting.
			controller.recreate();
			activity = controller.get();
			Fragment restored = shown(Fragment.class);
			GridView grid = (GridView) restored.getView().findViewById(R.id.gridview);
			assertEquals(restored.getClass().getSimpleName(), count, grid.getAdapter().getCount());
			clickMenu(R.id.action_refresh);
			waitFor(() -> grid.getAdapter().getCount() == count);
			tap(grid, 0);
			// The restored grid's tap must still hand over the brand's id to the next screen.
			assertNotNull(shown(Fragment.class).getArguments().getString("id"));
		}
	}

	@Test
	public void shareSendsTheScreenshotThroughTheFileProvider() throws Exception {
		openSection(2);
		tap(loadedGrid(shown(WatchFragment.class)), 0);
		tap(loadedGrid(shown(WatchListFragment.class)), 0);
		shown(WatchListDetailFragment.class);
		// Sharing must write the screenshot under filesDir/images before it starts the chooser.
		clickMenu(R.id.menu_item_share);

		assertTrue(new File(activity.getFilesDir(), "images/examplestore_watch_screenshot.jpg").length() > 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(send);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The content uri is the package's fileprovider authority, then the images path, then the
		// same file name that was checked on disk above.
		assertEquals("content://com.quasavik.apsaramobile.fileprovider/images/examplestore_watch_screenshot.jpg",
				send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}
}
