/*
 * Hosts every screen in the one content_frame container. A drawer row goes to selectSection, which
 * clears the back stack and puts that section's root fragment in place. The fragments call the
 * OnCellSelected callbacks here; each callback picks the next fragment and passes the tapped
 * cell's strings to showNext, which stacks that screen over the current one. The progress bar is
 * the one view the fragments share, switched through setProgressBarOn and setProgressBarOff.
 */
package com.quasavik.apsaramobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * The app's start: a drawer of sections over one fragment container, the progress indicator the
 * fragments turn on and off, and the hand-over from a tapped cell to the screen that shows it.
 */
public class MainActivity extends FragmentActivity implements NewsFragment.OnCellSelectedListener,
		PhoneFragment.OnCellSelectedListener, PhoneListFragment.OnCellSelectedListener,
		PhoneListRowFragment.OnCellSelectedListener, WatchFragment.OnCellSelectedListener,
		WatchListFragment.OnCellSelectedListener, ElectronicFragment.OnCellSelectedListener,
		ElectronicListFragment.OnCellSelectedListener, AccessoryFragment.OnCellSelectedListener,
		AccessoryListFragment.OnCellSelectedListener {

	/**
	 * These three fields are set in onCreate; selectSection, onOptionsItemSelected and the
	 * progress methods read them, so none of those can run before onCreate.
	 */
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// The row index a tap reports is the position selectSection switches on, so the order of
		// R.array.sections must match the cases below.
		drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.sections)));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectSection(position);
			}
		});
		// This turns on the home button, which onOptionsItemSelected answers by opening the
		// drawer.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager brings back the fragments that were shown, so Home is
		// only put in on a first start; otherwise the user would be sent back to Home.
		if (savedInstanceState == null) {
			selectSection(0);
		}
	}

	// The sections in the order of R.array.sections: Home, Phones, Watches, Electronics,
	// Accessories and About. The back stack is emptied and the section's screen starts anew.
	private void selectSection(int position) {
		Fragment section;
		switch (position) {
			case 1: section = new PhoneFragment(); break;
			case 2: section = new WatchFragment(); break;
			case 3: section = new ElectronicFragment(); break;
			case 4: section = new AccessoryFragment(); break;
			case 5: section = new About(); break;
			// Default covers position 0 and any position with no case; for example, 6 also gives
			// NewsFragment.
			default: section = new NewsFragment(); break;
		}
		FragmentManager fm = getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so no list or detail screen
		// added by showNext stays under the new section. Popping immediately lets the replace
		// below act on the container after the pop.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.content_frame, section).commit();
		// Marks the chosen row in the drawer list, then closes the drawer over the new screen.
		drawerList.setItemChecked(position, true);
		drawerLayout.closeDrawer(drawerList);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			drawerLayout.openDrawer(drawerList);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setProgressBarOn() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void setProgressBarOff() {
		progressBar.setVisibility(View.GONE);
	}

	public void onCellSelected(int index, String title, String pubDate, String category, String postUrl,
			String html, String imageLink) {
		// Neither index nor postUrl is passed on. The keys are the ones NewsDetailFragment reads
		// back in onStart.
		showNext(new NewsDetailFragment(), "title", title, "pubDate", pubDate, "category", category,
				"content:encoded", html, "imageLink", imageLink);
	}

	public void onBrandListCellSelected(int position, String brandName, String brandID) {
		// R.bool.isTablet picks the layout. Under the sw600dp qualifier the tests get the
		// PhoneListFragment grid; otherwise they get the PhoneListRowFragment list.
		Fragment phones = getResources().getBoolean(R.bool.isTablet) ? new PhoneListFragment() : new PhoneListRowFragment();
		showNext(phones, "id", brandID, "name", brandName);
	}

	public void onWatchCellSelected(int position, String title, String id) {
		showNext(new WatchListFragment(), "id", id, "name", title);
	}

	public void onElectronicCellSelected(int position, String title, String id) {
		showNext(new ElectronicListFragment(), "id", id, "name", title);
	}

	public void onAccessoryCellSelected(int position, String title, String id) {
		showNext(new AccessoryListFragment(), "id", id, "name", title);
	}

	// WatchListDetailFragment is the phone detail too (its log tag says so).
	public void onPhoneListCellSelected(int position, String title, String id, String content, String imageUrl,
			String spec) {
		onWatchListCellSelected(position, title, id, content, imageUrl, spec);
	}

	public void onWatchListCellSelected(int position, String title, String id, String content, String imageUrl,
			String spec) {
		// The cell's content goes under "price" and its spec under "spec". The electronic and
		// accessory details below get their spec under "description" instead.
		showNext(new WatchListDetailFragment(), "id", id, "title", title, "price", content, "imageLink", imageUrl,
				"spec", spec);
	}

	public void onElectronicListCellSelected(int position, String title, String id, String formattedPrice,
			String imageUrl, String spec) {
		showNext(new ElectronicListDetailFragment(), "id", id, "title", title, "price", formattedPrice,
				"imageLink", imageUrl, "description", spec);
	}

	public void onAccessoryListCellSelected(int position, String title, String id, String formattedPrice,
			String imageUrl, String spec) {
		showNext(new AccessoryListDetailFragment(), "id", id, "title", title, "price", formattedPrice,
				"imageLink", imageUrl, "description", spec);
	}

	// Gives the next fragment its arguments and adds it over the one on screen, which is hidden
	// as it is; Back shows it again.
	private void showNext(Fragment next, String... keysAndValues) {
		Bundle args = new Bundle();
		// Arguments alternate key, value, key, value. Even indexes are keys and odd indexes are
		// values, so an odd count reads past the end of the array.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			args.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		next.setArguments(args);
		FragmentManager fm = getSupportFragmentManager();
		// The fragment found is the one shown now. Hiding it keeps its view and loaded data, so
		// after Back the same instance appears without loading again. The entry has no name, so
		// selectSection's full pop removes it.
		fm.beginTransaction().hide(fm.findFragmentById(R.id.content_frame)).add(R.id.content_frame, next)
				.addToBackStack(null).commit();
	}
}
