/*
 * Gives every test a fresh MainActivity built through setup, after ShopServer has been started
 * once when the class loads. The helpers act through real views and Robolectric shadows. waitFor
 * is the only place time passes, so tests call it after any step that starts a download before
 * they read the result.
 */
package com.quasavik.apsaramobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ShopServer;

/**
 * Starts MainActivity as a user does, against the stand-in of the shop's servers, and gives the
 * tests a user's steps: open a drawer section, tap a cell, wait for the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static {
		try {
			// A static block runs once per class load, before any @Before. It cannot throw a
			// checked exception, so the IOException is wrapped.
			ShopServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void startApp() {
		// setup runs create, start and resume, so onCreate's selectSection(0) has already put the
		// home fragment in place.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	// Runs the main looper, 25 ms of its clock at a time, while the downloads come in.
	void waitFor(Callable<Boolean> done) throws Exception {
		// 400 rounds of 25 ms of looper time plus 25 ms of real sleep allow about ten seconds. The
		// sleep gives the download threads time to post their results.
		for (int i = 0; i < 400; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
			if (done.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("the screen did not fill in time");
	}

	<T extends Fragment> T shown(Class<T> type) {
		// Idling first applies a commit still pending from a tap. The cast fails if another
		// fragment type is on top.
		shadowOf(getMainLooper()).idle();
		return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
	}

	void openSection(int position) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// With a null view, performItemClick still calls the drawer's listener, which is
		// selectSection. The commit is then applied at once.
		drawer.performItemClick(null, position, position);
		activity.getSupportFragmentManager().executePendingTransactions();
	}

	static void tap(AdapterView<?> list, int position) {
		list.performItemClick(null, position, position);
	}

	void clickMenu(int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	void goOffline() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the tests put a screen on its offline path before a reload.
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	GridView loadedGrid(Fragment fragment) throws Exception {
		GridView grid = (GridView) fragment.getView().findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null);
		return grid;
	}

	static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	static String page(Fragment detail) {
		// The cast requires the detail fragment's root view to be the WebView itself; the result
		// is the last html loaded into it.
		return shadowOf((WebView) detail.getView()).getLastLoadDataWithBaseURL().data;
	}
}
