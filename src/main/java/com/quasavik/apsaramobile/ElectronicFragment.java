/*
 * Shows a grid of brand entries downloaded as XML from a fixed URL and reports taps to the hosting
 * activity. startDownloading cancels any running load, clears postList and the staging list
 * dummyPostList, then runs XmlDownloaderTask, which parses items into dummyPostList on a
 * background thread. onPostExecute then moves those items into postList and binds or reloads the
 * grid adapter. The flags mIsLoading, mWasLoading and firstLoad are shared by the lifecycle
 * methods and the task: a pause, stop or tap cancels a load and remembers it, and onStart starts
 * it again. postList is saved in the bundle, so a recreated fragment shows it without downloading.
 */
package com.quasavik.apsaramobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ElectronicFragment extends Fragment implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	public String DEBUG_TAG = "MASTER_DEBUG";
	private AlertDialog.Builder builder;
	private Pager horizontalScrollView;
	CustomGridArrayAdapter mAdapter;
	/**
	 * Items shown in the grid and the list the adapter is built on, so grid positions index it
	 * directly.
	 */
	ArrayList<HashMap<String, String>> postList;
	/**
	 * Staging list the background parser fills; its items reach postList only on the UI thread in
	 * onPostExecute.
	 */
	ArrayList<HashMap<String, String>> dummyPostList;
	ArrayList<HashMap<String, String>> featureList;
	private XmlDownloaderTask xmlDownloader;
	private OnCellSelectedListener mCallback;
	ProgressDialog pleaseWaitDialog;
	private Handler mHandler;
	private GridView gridView;
	private View header;
	private final String kDetailFragmentTag = "DetailFragmentTag";
	private final String kMasterFragmentTag = "MasterFragmentTag";
	private final String kRootBaseURL = "http://content.example/apps/electronic.php?listbrands";
	/**
	 * Base for the icon URL built for each item from its name.
	 */
	private final String kRootAppBaseURL = "http://content.example/apps/";

	private int pageLoad = 1;
	private boolean isRefresh = false;
	private final int AUTOLOAD_THRESHOLD = 1;

	/**
	 * True from execute until results are merged or loading is stopped.
	 */
	private boolean mIsLoading = false;
	private boolean mMoreDataAvailable = true;
	private boolean mWasLoading = false;
	/**
	 * True until a non-empty result creates the adapter; reFresh sets it again so a new adapter is
	 * built.
	 */
	private boolean firstLoad = true;
	private boolean fIsLoading = false;

	private ImageLoader imageLoader;

	// XML node names
	private final String kitem = "item";
	/**
	 * Tag names are matched ignoring case, and kid, ktitle and kimageLink also serve as the keys
	 * of each item map, so the "name" and "id" lookups in onItemClick depend on these values.
	 */
	private final String kid = "id";
	private final String ktitle = "name";
	private final String klink = "link";
	private final String kprice = "price";
	private final String kdescription = "note";
	private final String kimageLink = "image";

	private final String POSTLIST_KEY = "postListKey";
	private final String FEATURELIST_KEY = "featureListKey";

	private Typeface fontBold;

	public interface OnCellSelectedListener {
		public void onElectronicCellSelected(int postion, String title,
				String id);

		public void setProgressBarOn();
		public void setProgressBarOff();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnCellSelectedListener; otherwise attaching fails
			// with a message naming the activity.
			mCallback = (OnCellSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "Main Activity not implement OnCellSelectedListener");
		}
	}

	public ElectronicFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(DEBUG_TAG, "onCreate");
		fontBold = Typeface
				.createFromAsset(
						getActivity().getApplicationContext().getAssets(),
						"fonts/Content-Bold.ttf");
		setHasOptionsMenu(true);

		// The handler and first download are set up only when there is no saved state.
		if (savedInstanceState != null) {
			// the saved list comes back, and onActivityCreated shows it
			postList = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable(POSTLIST_KEY);
			// A fresh staging list is needed because a later refresh or restart clears and fills
			// it.
			dummyPostList = new ArrayList<HashMap<String, String>>();
		} else {
			// new data
			mHandler = new Handler();
			postList = new ArrayList<HashMap<String, String>>();
			dummyPostList = new ArrayList<HashMap<String, String>>();
			// mCallback is already set here, because onAttach runs before onCreate.
			startDownloading();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(DEBUG_TAG, "on Create View");

		View v = inflater.inflate(R.layout.fragment_symbol, container, false);

		gridView = (GridView) v.findViewById(R.id.gridview);

		return v;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		Log.i(DEBUG_TAG, "onActivityCreated");

		gridView.setOnScrollListener(this);

		gridView.setOnItemClickListener(this);

		// With saved state no download runs, so the adapter is bound here to the postList restored
		// in onCreate.
		if (savedInstanceState != null) {
			Log.i(DEBUG_TAG, "Bundle not null");
			mAdapter = new CustomGridArrayAdapter(getActivity(), postList);
			gridView.setAdapter(mAdapter);
		}

	}

	@Override
	public void onStart() {
		Log.i(DEBUG_TAG, "onStart()");
		super.onStart();
		// Single choice mode lets setItemChecked in onItemClick highlight one cell at a time.
		gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		// A load that a pause or stop cancelled starts again.
		if (mWasLoading) {
			startDownloading();
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(DEBUG_TAG, "onCreateOptionMenu");

		// Clearing first keeps the master menu items from being added twice.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.master, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			Log.i(DEBUG_TAG, "action refresh");

			reFresh();

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		Log.i(DEBUG_TAG, "onStop()");
		// onPause and onStop both stop loading; the second call keeps mWasLoading because
		// stopLoadingMore combines it with OR.
		stopLoadingMore();
		super.onStop();

	}

	@Override
	public void onPause() {
		Log.i(DEBUG_TAG, "onPause()");
		stopLoadingMore();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		Log.i(DEBUG_TAG, "onDestroyView()");
		stopLoadingMore();
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(DEBUG_TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putSerializable(POSTLIST_KEY, postList);
		outState.putSerializable(FEATURELIST_KEY, featureList);
	}

	// Here where we click at Picture.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position maps straight into postList because the adapter is built on this same list.
		HashMap<String, String> item = postList.get(position);
		if (item != null) {
			// Stopping here sets mWasLoading when a load was running, so onStart reloads the list
			// when the fragment comes back.
			stopLoadingMore();
			mCallback.onElectronicCellSelected(position, item.get("name"),
					item.get("id"));
		}
		gridView.setItemChecked(position, true);

	}

	public void reFresh() {
		if (checkInternetConnection()) {
			// firstLoad makes onPostExecute build a fresh adapter, and isRefresh makes
			// startDownloading show the blocking dialog.
			firstLoad = true;
			isRefresh = true;
			startDownloading();
		} else {
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("CONNECTION ISSUE")
			.setMessage("Cannot connect to internet")
			.setCancelable(false)
			.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
				
				// Negative Button
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				})
			.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				
				// Positive Button
					public void onClick(DialogInterface dialog, int which) {
						// Retry runs reFresh again, which checks the connection again and shows
						// this dialog again while still offline.
						reFresh();
					}
			});
			builder.show();
		}
	}

	public void startDownloading() {
		// The earlier task is cancelled first so two tasks never add to dummyPostList together.
		stopLoadingMore();
		// The new load replaces any load waiting to be resumed, so the flag set by stopLoadingMore
		// is cleared.
		mWasLoading = false;
		// Clear old list
		postList.clear();
		// mAdapter is null before the first successful load; otherwise reloadData makes the grid
		// show the emptied list.
		if (mAdapter != null) {
			mAdapter.reloadData();
		}
		dummyPostList.clear();

		mCallback.setProgressBarOn();
		// Start Refreshing
		if (isRefresh == true) {
			// The dialog can be cancelled by the user, which hides it without stopping the task.
			pleaseWaitDialog = ProgressDialog.show(getActivity(),
					"Refreshing Content",
					"Please wait while we are pulling data...", true, true);
			// Reset so later loads, such as the one onStart restarts, show no dialog.
			isRefresh = false;
		}

		xmlDownloader = new XmlDownloaderTask(kRootBaseURL);

		// Make it true so we don't keep sending download request every time
		mIsLoading = true;
		// A task instance can execute only once, so every load builds a new one.
		xmlDownloader.execute();
	}

	private void stopLoadingMore() {
		// Only an unfinished task is cancelled; a cancelled AsyncTask gets onCancelled instead of
		// onPostExecute, so its parsed items are never merged.
		if (xmlDownloader != null
				&& xmlDownloader.getStatus() != AsyncTask.Status.FINISHED) {

			xmlDownloader.cancel(true);// true will stop running
		}
		if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
			pleaseWaitDialog.dismiss();
		}

		mCallback.setProgressBarOff();
		// Keeps whether a load was in progress when loading was stopped, also through the second
		// call of a pause and stop.
		mWasLoading = mWasLoading || mIsLoading;
		mIsLoading = false;
	}

	/**
	 * Returns false only when there is no active network; the server itself is not contacted.
	 */
	public Boolean checkInternetConnection() {
		if (((ConnectivityManager) getActivity().getSystemService(
						Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo() == null) {
			return false;
		} else {
			return true;
		}
	}

	private class XmlDownloaderTask extends
	AsyncTask<Object, String, Boolean> {

		private static final String DEBUG_TAG_ASYNC = "ASYNCTASK DEBUG TAG";
		private final String urlString;

		public XmlDownloaderTask(String url) {
			this.urlString = url;
		}

		@Override
		protected void onPreExecute() {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Parse and IO errors are logged and leave result false; onPostExecute acts on the
			// contents of dummyPostList, not on this value.
			boolean result = false;
			try {
				result = pullingXmlFromServer(urlString);

			} catch (XmlPullParserException e) {
				Log.e(DEBUG_TAG, "XmlPullParserException", e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(DEBUG_TAG, "XmlPullParserException", e);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
				pleaseWaitDialog.dismiss();
			}

			// An empty result leaves postList as cleared and the adapter unchanged; only the
			// progress bar is turned off.
			if (dummyPostList != null && dummyPostList.size() > 0) {
				// The first load binds a new adapter; later loads append and call reloadData on
				// the existing one.
				if (firstLoad == true) {
					postList.addAll(dummyPostList);
					mAdapter = new CustomGridArrayAdapter(getActivity(),
							postList);
					gridView.setAdapter(mAdapter);
					firstLoad = false;
					mIsLoading = false;
					// Cleared so the next load starts from an empty staging list.
					dummyPostList.clear();
				} else {
					postList.addAll(dummyPostList);
					mAdapter.reloadData();
					mIsLoading = false;
					dummyPostList.clear();
				}
			}

			mCallback.setProgressBarOff();

		}

		@Override
		protected void onCancelled() {
		}

		private boolean pullingXmlFromServer(String mUrl)
				throws XmlPullParserException, IOException {

			URL url = new URL(mUrl);
			Log.e(DEBUG_TAG, mUrl);
			InputStream stream = null;
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();

			stream = url.openStream();

			parser.setInput(stream, "UTF-8");

			boolean done = false;
			try {
				// An exception while reading is logged and done stays false; items added before it
				// remain in dummyPostList and are still shown.
				done = readDataFromXmlServer(parser);
			} catch (Exception e) {
				Log.e(DEBUG_TAG, "Failed to read xml", e);
			} finally {
				stream.close();
			}

			return done;

		}

		private boolean readDataFromXmlServer(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			Log.e(DEBUG_TAG, "Reading xml");

			boolean done = false;
			String id = null;
			String title = null;
			String imageUrl = null;

			// Each pass reads the current event and advances with next at the end; after nextText
			// the parser sits on that element's END_TAG, which next then skips.
			while(true) {

				int event = parser.getEventType();

				// A cancelled task stops reading, so it adds nothing once a new load has cleared
				// dummyPostList.
				if (event == XmlPullParser.END_DOCUMENT || isCancelled()){
					break;

				}
				switch (event) {

				case XmlPullParser.START_TAG:
					String startTag = parser.getName();
					if (startTag.equalsIgnoreCase(kitem)) {
						// nothing to read at the start of an item

					} else if (startTag.equalsIgnoreCase(kid)) {

						// nextText returns the element's text and moves to its END_TAG.
						id = parser.nextText();

					} else if (startTag.equalsIgnoreCase(ktitle)) {

						title = parser.nextText();

					} else if (startTag.equalsIgnoreCase(kimageLink)) {

						imageUrl = parser.nextText();

					}

					break;

				case XmlPullParser.END_TAG:

					String endTag = parser.getName();

					// id and title are not reset between items, so an item missing one of these
					// tags takes the previous item's value.
					if (endTag.equalsIgnoreCase(kitem)) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(ktitle, title);
						map.put(kid, id);
						// The parsed image value is replaced by a URL built from the name, e.g.
						// "Sony / X-Pro" becomes kRootAppBaseURL + "icons/sonyxpro.jpg"; a null
						// name throws here, which ends reading.
						String image = stringToLowerCase(title);
						imageUrl = kRootAppBaseURL + "icons/" + image + ".jpg";
						Log.i(DEBUG_TAG, imageUrl);
						map.put(kimageLink, imageUrl);
						dummyPostList.add(map);


					} else if (endTag.equalsIgnoreCase("channel")) {
						publishProgress();
						done = true;

					}

					break;

				}
				event = parser.next();
			}// End While

			return done;

		}

	}

	// Turns a brand name into its icon file name
	private String stringToLowerCase(String name) {
		// Slashes, hyphens and spaces are removed, then the result is lowercased in the default
		// locale, e.g. "LG Hi-Fi" gives "lghifi".
		name = name.replace("/", "");
		name = name.replace("-", "");
		name = name.replace(" ", "");
		return (name.toLowerCase());

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Stop if it's still loading
		if (mIsLoading)
			return;

	}

}
