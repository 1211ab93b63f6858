/*
 * Shows a grid of products for one brand, downloaded as XML and parsed off the main thread.
 * onStart reads the brand id and name from the fragment arguments and calls startDownloading,
 * which cancels any running task, empties both lists and starts an XmlDownloaderTask for the brand
 * URL. The task fills dummyPostList in the background, and onPostExecute moves those rows into
 * postList, then either builds the adapter on the first load or asks the existing one to reload. A
 * tapped cell is turned into a title, id, price-and-note text, image link and spec and handed to
 * the host activity through OnCellSelectedListener, which also owns the progress bar.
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

/**
 * The fragment is its own click and scroll listener; onActivityCreated registers it with the grid
 * for both.
 */
public class ElectronicListFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	public String DEBUG_TAG = "MASTER_DEBUG";
	private final String kDetailFragmentTag = "DetailFragmentTag";
	private final String kMasterFragmentTag = "MasterFragmentTag";
	/**
	 * The brand id is appended as is, so a null rowId puts the text "null" at the end of the URL.
	 */
	private final String kRootBaseURL = "http://news.shop.example/apps/electronic.php?brand_id=";
	/**
	 * Prefixed to each parsed image path, so the feed's image field is expected to be relative; a
	 * missing image becomes this prefix followed by "null".
	 */
	private final String kRootAppBaseURL = "http://www.shop.example/";
	private int pageLoad = 1;
	private boolean isRefresh = false;
	private final int AUTOLOAD_THRESHOLD = 1;
	/**
	 * Set just before a task executes and cleared by stopLoadingMore or when a non-empty batch
	 * arrives; stopLoadingMore copies it into mWasLoading before clearing it.
	 */
	private boolean mIsLoading = false;
	private boolean mMoreDataAvailable = true;
	private boolean mWasLoading = false;
	/**
	 * While true, onPostExecute builds a new adapter instead of reloading the old one; it turns
	 * false after the first non-empty batch and reFresh sets it back.
	 */
	private boolean firstLoad = true;
	private boolean fIsLoading = false;
	private XmlDownloaderTask xmlDownloader;
	private ImageLoader imageLoader;
	private GridView gridView;
	private Typeface fontBold;
	private View header;
	private Handler mHandler;
	private AlertDialog.Builder builder;
	ProgressDialog pleaseWaitDialog;
	CustomArrayAdapterPriceList mAdapter;
	ArrayList<HashMap<String, String>> postList;
	/**
	 * Staging list that the background task appends to; onPostExecute copies its rows into
	 * postList on the main thread and then clears it.
	 */
	ArrayList<HashMap<String, String>> dummyPostList;
	ArrayList<HashMap<String, String>> featureList;
	/**
	 * These tag names double as the keys of each row map, so a row's title is stored under "name"
	 * and its description under "note".
	 */
	private final String kitem = "item";
	private final String kid = "id";
	private final String ktitle = "name";
	private final String klink = "link";
	private final String kprice = "price";
	private final String kdescription = "note";
	private final String kimageLink = "image";
	private final String kspec = "spec";
	private final String POSTLIST_KEY = "postListKey";
	private final String FEATURELIST_KEY = "featureListKey";
	String rowTitle, rowId, rowDescription;
	private OnCellSelectedListener mCallback;
	private Pager horizontalScrollView;

	/**
	 * The hosting activity must implement this, or onAttach throws; the progress-bar methods
	 * bracket every download.
	 */
	public interface OnCellSelectedListener {

		public void onElectronicListCellSelected(int position, String title, String link, String description, String images, String spec);

		public void setProgressBarOn();

		public void setProgressBarOff();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This make sure that the container activity has implemented
		// the callback interface. if not will through Exception..
		try {
			mCallback = (OnCellSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "Main Activity not implement OnCellSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(DEBUG_TAG, "onCreate rowId");
		fontBold = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Content-Bold.ttf");
		setHasOptionsMenu(true);
		mHandler = new Handler();
		// Both lists are created once and afterwards only cleared and refilled, so the adapter
		// built over postList keeps seeing the current rows.
		postList = new ArrayList<HashMap<String, String>>();
		dummyPostList = new ArrayList<HashMap<String, String>>();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(DEBUG_TAG, "on Create View");
		View view = inflater.inflate(R.layout.fragment_symbol, container, false);

		gridView = (GridView) view.findViewById(R.id.gridview);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(DEBUG_TAG, "onActivityCreated");
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(this);
		if (savedInstanceState != null) {
			Log.i(DEBUG_TAG, "Bundle not null");
		}
	}

	@Override
	public void onStart() {
		Log.i(DEBUG_TAG, "onStart()");
		super.onStart();
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Read on every start, so each return to the foreground reloads the grid; without
			// arguments the previous id and title stay.
			rowId = bundle.getString(kid);
			rowTitle = bundle.getString(ktitle);
		}
		gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		startDownloading();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(DEBUG_TAG, "onCreateOptionMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.secondary, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_reload:
			reFresh();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStop() {
		Log.i(DEBUG_TAG, "onStop()");
		// onPause, onStop and onDestroyView all call stopLoadingMore; a repeated call finds the
		// task finished or cancelled and only turns the progress bar off again.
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// pass on selected position to the container activity
		HashMap<String, String> selected = postList.get(position);

		if (selected != null) {
			stopLoadingMore();
			String price = selected.get(kprice);
			// a missing note counts as empty
			String note = selected.get(kdescription) != null ? selected.get(kdescription) : "";
			String description = "";
			// Price "12" with note "Black" gives "$12<br>Black", price alone gives "$12", note
			// alone gives "Black", and neither gives an empty string.
			if (price != null && !price.isEmpty()) {
				if (!note.isEmpty()) {
					description = "$" + price + "<br>" + note;
				} else {
					description = "$" + price;
				}

			} else if (!note.isEmpty()) {
				description = note;
			}
			// The row's id is passed in the callback's link argument.
			mCallback.onElectronicListCellSelected(position, selected.get(ktitle), selected.get(kid), description, selected.get(kimageLink), selected.get(kspec));
		}
		// Keeps the tapped cell highlighted under the single-choice mode set in onStart.
		gridView.setItemChecked(position, true);

	}

	public void reFresh() {
		// With a network the next non-empty load rebuilds the adapter behind a progress dialog;
		// without one, a non-cancelable dialog offers Retry, which calls reFresh again, or
		// Dismiss, which ends the process.
		if (checkInternetConnection()) {
			firstLoad = true;
			isRefresh = true;
			startDownloading();
		} else {
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("CONNECTION ISSUE").setMessage("Cannot connect to internet").setCancelable(false).setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					System.exit(0);
				}
			}).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					reFresh();
				}
			});

			builder.show();
		}
	}

	public void startDownloading() {

		// The previous task is cancelled first so its rows cannot join this load, and the adapter
		// reloads the emptied list, so the grid stays blank until new rows arrive.
		stopLoadingMore();
		postList.clear();
		if (mAdapter != null) {
			mAdapter.reloadData();
		}
		dummyPostList.clear();
		mCallback.setProgressBarOn();
		if (isRefresh) {
			// isRefresh is reset right away, so this dialog appears only for loads started by
			// reFresh, not for those from onStart.
			pleaseWaitDialog = ProgressDialog.show(getActivity(), "Refreshing Content", "Please wait while we are pulling data...", true, true);
			isRefresh = false;
		}
		String rootURL = kRootBaseURL + rowId;
		xmlDownloader = new XmlDownloaderTask(rootURL);
		mIsLoading = true;
		xmlDownloader.execute();
	}

	private void stopLoadingMore() {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, and the reading loop
		// checks isCancelled, so an interrupted load adds nothing to postList.
		if (xmlDownloader != null && xmlDownloader.getStatus() != AsyncTask.Status.FINISHED) {
			xmlDownloader.cancel(true);

		}
		if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
			pleaseWaitDialog.dismiss();
		}
		mCallback.setProgressBarOff();
		mWasLoading = mIsLoading;
		mIsLoading = false;
	}

	public Boolean checkInternetConnection() {
		// get Connectivity Manager object to check connection
		ConnectivityManager connec = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Check for network connections
		if (connec.getActiveNetworkInfo() == null) {
			return false;
		} else {
			return true;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * doInBackground runs pullingXmlFromServer, which runs readDataFromXmlServer; the Boolean
	 * result is true only when a closing channel tag was reached, but onPostExecute decides by the
	 * size of dummyPostList instead.
	 */
	private class XmlDownloaderTask extends AsyncTask<Object, String, Boolean> {

		private static final String DEBUG_TAG_ASYNC = "ASYNCTASK DEBUG TAG";
		private final String urlString;

		// Construction
		public XmlDownloaderTask(String url) {
			urlString = url;
		}

		@Override
		protected void onPreExecute() {
			// The activity's own indeterminate spinner is hidden; progress is shown through the
			// callback.
			getActivity().setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
				pleaseWaitDialog.dismiss();
			}

			// An empty batch leaves the grid and firstLoad unchanged, and mIsLoading stays true
			// until stopLoadingMore runs.
			if (dummyPostList != null && dummyPostList.size() > 0) {
				if (firstLoad == true) {

					postList.addAll(dummyPostList);
					// The adapter is built over postList itself, so later batches only need addAll
					// followed by reloadData.
					mAdapter = new CustomArrayAdapterPriceList(getActivity(), postList);
					gridView.setAdapter(mAdapter);
					firstLoad = false;
					mIsLoading = false;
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
		protected Boolean doInBackground(Object... objects) {

			Boolean successful = false;

			// Pulling Xml file from server
			try {
				// Parser and I/O errors are logged and leave the result false.
				successful = pullingXmlFromServer(urlString);
			} catch (XmlPullParserException e) {
				Log.e(DEBUG_TAG, "XmlPullParserException", e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(DEBUG_TAG, "XmlPullParserException", e);
			}

			return successful;
		}

		private boolean pullingXmlFromServer(String url) throws XmlPullParserException, IOException {
			URL xmlUrl = new URL(url);
			Log.e(DEBUG_TAG, url);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// The stream is closed in finally even when reading throws; errors while reading are
			// logged and give false, but failures opening the URL reach doInBackground.
			InputStream stream = xmlUrl.openStream();
			parser.setInput(stream, "UTF-8");
			Boolean parsingResult = false;
			try {
				parsingResult = readDataFromXmlServer(parser);
			} catch (Exception e) {
				Log.e(DEBUG_TAG, "Failed to read xml", e);
			} finally {
				stream.close();
			}

			return parsingResult;
		}

		private boolean readDataFromXmlServer(XmlPullParser xmlData) throws XmlPullParserException, IOException {
			Log.e(DEBUG_TAG, "Reading xml");

			String title = null;
			String imageLink = null;
			String price = null;
			String note = null;
			String spec = null;
			String id = null;

			// No case matches -1, so the first pass only calls next() to reach the first real
			// event.
			int event = -1; // start event
			Boolean isDone = false;

			// A cancelled task stops reading, so it adds nothing once a new load has cleared
			// dummyPostList.
			while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {

				switch (event) {

				// start tag
				case XmlPullParser.START_TAG: {
					String name = xmlData.getName();

					// The title is not reset here, so an item without a name tag keeps the
					// previous item's title.
					if (name.equalsIgnoreCase(kitem)) {
						// each item starts with no values but the title, which stringToLowerCase
						// below cannot take as null
						imageLink = null;
						price = null;
						note = null;
						spec = null;
						id = null;

					} else if (name.equalsIgnoreCase(kid)) {

						// nextText consumes the text and stops on this element's END_TAG, which
						// next() then skips, so field end tags never reach the END_TAG case.
						id = xmlData.nextText();
					} else if (name.equalsIgnoreCase(ktitle)) {

						title = xmlData.nextText();
					} else if (name.equalsIgnoreCase(kimageLink)) {

						imageLink = xmlData.nextText();
					} else if (name.equalsIgnoreCase(kprice)) {

						price = xmlData.nextText();
					} else if (name.equalsIgnoreCase(kdescription)) {

						note = xmlData.nextText();
					} else if (name.equalsIgnoreCase(kspec)) {

						spec = xmlData.nextText();
					}

					break;
				}

				// end tag :
				// add name, image link and discription to the array list
				case XmlPullParser.END_TAG: {
					String name = xmlData.getName();

					// Each closing item tag turns the values gathered since its opening tag into
					// one row map.
					if (name.equalsIgnoreCase(kitem)) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(ktitle, title);
						map.put(kid, id);
						map.put(kprice, price);
						map.put(kdescription, note);
						stringToLowerCase(title);
						map.put(kspec, spec);
						imageLink = kRootAppBaseURL + imageLink;
						map.put(kimageLink, imageLink);
						dummyPostList.add(map);

					} else if (name.equalsIgnoreCase("channel")) {
						publishProgress();
						isDone = true;
					}

					break;
				}

				}
				event = xmlData.next();

			}

			return isDone;
		}
	}

	/**
	 * Removes hyphens and spaces and lowercases, so "Big-Screen TV" becomes "bigscreentv"; a null
	 * argument throws NullPointerException.
	 */
	private String stringToLowerCase(String str) {
		return str.replace("-", "").replace(" ", "").toLowerCase();
	}

}
