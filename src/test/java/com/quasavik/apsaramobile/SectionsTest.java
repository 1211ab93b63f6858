/*
 * Checks navigation between the app's sections and the About screen. The first test opens each
 * drawer section from About back to News, so the home screen is shown while its downloads are
 * still running. It then follows the progress bar through a refresh and opens the drawer by
 * drawing frames. The second test checks About's labels, the headline typeface and the colour a
 * tap gives the headline.
 */
package com.quasavik.apsaramobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

public class SectionsTest extends AppTestBase {

	@Test
	public void drawerReachesEverySectionAndProgressShowsWhileDownloading() throws Exception {
		// The sections are opened while the home screen is still downloading.
		Class<?>[] sections = { NewsFragment.class, PhoneFragment.class, WatchFragment.class,
				ElectronicFragment.class, AccessoryFragment.class, About.class };
		// Going from last to first leaves NewsFragment, index 0, on screen for the rest of the
		// test.
		for (int i = sections.length - 1; i >= 0; i--) {
			openSection(i);
			assertEquals(sections[i], shown(Fragment.class).getClass());
		}
		NewsFragment home = shown(NewsFragment.class);
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar);
		waitFor(() -> home.mAdapter != null && home.brandPostList.size() == 5);
		// The progress bar is hidden after loading, shown as soon as refresh is clicked and hidden
		// again once ten posts are back.
		assertEquals(View.GONE, progress.getVisibility());
		clickMenu(R.id.action_refresh);
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor(() -> home.postList.size() == 10);
		assertEquals(View.GONE, progress.getVisibility());

		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		clickMenu(android.R.id.home);
		// The drawer slides in as frames are drawn.
		Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		// Twenty 20 ms steps give the open animation 400 ms of clock, and drawing each frame lets
		// the drawer advance.
		for (int i = 0; i < 20; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
			activity.getWindow().getDecorView().draw(new Canvas(frame));
		}
		assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.left_drawer)));
	}

	@Test
	public void aboutShowsItsTextsAndTheHeadlineTurnsBlueOnTap() {
		openSection(5);
		shown(About.class);
		TextView headline = (TextView) activity.findViewById(R.id.aboutText);
		assertEquals("About the shop", headline.getText().toString());
		assertEquals("Website", ((TextView) activity.findViewById(R.id.aboutWebSite)).getText().toString());
		assertEquals("Email", ((TextView) activity.findViewById(R.id.aboutEmail)).getText().toString());
		assertEquals("Facebook", ((TextView) activity.findViewById(R.id.aboutFacebook)).getText().toString());
		assertEquals("Mobile", ((TextView) activity.findViewById(R.id.aboutMobile)).getText().toString());
		// The headline uses its own typeface, and a tap sets its text colour to #2e3192.
		assertNotEquals(Typeface.DEFAULT, headline.getTypeface());
		headline.performClick();
		assertEquals(Color.parseColor("#2e3192"), headline.getCurrentTextColor());
	}
}
