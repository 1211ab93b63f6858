package com.quasavik.apsaramobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

public class PhoneListFragment extends Fragment implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {

	// For debugging
	public String DEBUG_TAG = "PHONELIST_DEBUG";
	private final String kDetailFragmentTag = "DetailFragmentTag";
	private final String kMasterFragmentTag = "MasterFragmentTag";
	private final String kRootBaseURL = "http://news.phoneshop.example/apps/index.php?brand_id=";
	private final String kRootAppBaseURL = "http://www.phoneshop.example/";

	private ImageLoader imageLoader;

	private int pageLoad = 1;

	// This flag is the indicator that user want to reload the data from server
	// or not
	private boolean isRefresh = false;
	private final int AUTOLOAD_THRESHOLD = 1;
	// This flag is the flag that indicates that we are currently in the process
	// of loading
	private boolean mIsLoading = false;
	// This flag is the flag that indicates that all available data has been
	// loaded. This is the flag that tells us that if we don't want to
	// continue loading more.

	private boolean mMoreDataAvailable = true;

	/*
	 * Indicates if we were loading, if we keep track of this, we can pause the
	 * loading using class onStop(), onPause() method.
	 */

	private boolean mWasLoading = false;

	// Header view object
	private View header;

	// Horizontal Scroll Bar View
	private Pager horizontalScrollView;
	private Handler mHandler;
	private boolean firstLoad = true;
	private boolean fIsLoading = false;

	// Main Grid View object
	private GridView gridView;

	// Adapter object for Main Grid
	CustomGridArrayAdapterWithDesc mAdapter;

	private static final String kitem = "item";
	private static final String kid = "id";
	private static final String ktitle = "name";
	private static final String klink = "link";
	private static final String kprice = "price";
	private static final String kdescription = "note";
	private static final String kimageLink = "image";
	private static final String kspec = "spec";

	private static final String POSTLIST_KEY = "postListKey";
	private static final String FEATURELIST_KEY = "featureListKey";

	// Listener whenever user click on the thumbnail
	private OnCellSelectedListener mCallback;

	// Font type
	private Typeface fontBold;

	private XmlDownloaderTask xmlDownloader;
	private AlertDialog.Builder builder;
	ProgressDialog pleaseWaitDialog;

	ArrayList<HashMap<String, String>> postList, dummyPostList, featureList;

	String rowId;
	String rowTitle;
	String rowDescription;

	// Callback listener whenever user click on the column
	public interface OnCellSelectedListener {
		public void onPhoneListCellSelected(int position, String postTitle,
				String id, String content, String url, String spec);

		public void setProgressBarOn();

		public void setProgressBarOff();

	}

	public PhoneListFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnCellSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "Main Activity not implement OnCellSelectedListener");
		}
	}

	/*
	 * This code will be called only once either when we click from the main
	 * view or when we rotate.
	 */
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		Log.i(DEBUG_TAG, "onCreate rowId");

		fontBold = Typeface.createFromAsset(getActivity()
				.getApplicationContext().getAssets(), "fonts/Content-Bold.ttf");

		setHasOptionsMenu(true);
		mHandler = new Handler();

		postList = new ArrayList<HashMap<String, String>>();
		dummyPostList = new ArrayList<HashMap<String, String>>();

	}

	// Inflate the layout and find the grid view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.i(DEBUG_TAG, "on Create View");
		View rootView = inflater.inflate(R.layout.fragment_symbol, container,
				false);
		gridView = (GridView) rootView.findViewById(R.id.gridview);
		return rootView;
	}

	// This method occured in every single lifecycle
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.i(DEBUG_TAG, "onActivityCreated");
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(this);
		// A new view gets a new adapter from the next load
		firstLoad = true;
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
			rowId = bundle.getString("id");
			rowTitle = bundle.getString("name");
		}
		gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		startDownloading();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(DEBUG_TAG, "onCreateOptionMenu");
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.secondary, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_reload: {
			Log.i(DEBUG_TAG, "action reload");
			reFresh();
			return true;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
	}

	@Override
	public void onStop() {
		Log.i(DEBUG_TAG, "onStop()");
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

		outState.putSerializable(POSTLIST_KEY, this.postList);
		outState.putSerializable(FEATURELIST_KEY, this.featureList);

	}

	// Pass the selected item with its price and note to the activity
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		HashMap<String, String> aPostObj = postList.get(position);

		if (aPostObj != null) {

			stopLoadingMore();

			String priceText = aPostObj.get(kprice);
			String notText = aPostObj.get(kdescription);
			String description = "";

			if (priceText != null && !priceText.isEmpty()) {
				if (notText != null && !notText.isEmpty()) {
					description = "$" + priceText + "<br>" + notText;
				} else
					description = "$" + priceText;

			} else {
				if (notText != null && !notText.isEmpty()) {
					description = notText;
				}
			}
			mCallback.onPhoneListCellSelected(position, aPostObj.get(ktitle),
					aPostObj.get(kid), description, aPostObj.get(kimageLink),
					aPostObj.get(kspec));
		}

		gridView.setItemChecked(position, true);

	}

	// This method is to reload and refresh the list view
	public void reFresh() {
		if (checkInternetConnection()) {
			firstLoad = true;
			isRefresh = true;
			startDownloading();
		} else {
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("CONNECTION ISSUE")
					.setMessage("Cannot connect to internet")
					.setCancelable(false)
					.setNegativeButton("Dismiss",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int id) {

									System.exit(0);
								}
							})
					.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									reFresh();
								}
							});
			builder.show();
		}
	};

	// It will start downloading the list from server
	public void startDownloading() {

		// call reset when refresh
		stopLoadingMore();

		// clear post list
		postList.clear();
		if (mAdapter != null) {
			mAdapter.reloadData();
		}
		dummyPostList.clear();

		// We start the XML
		mCallback.setProgressBarOn();

		if (isRefresh) {
			pleaseWaitDialog = ProgressDialog.show(getActivity(),
					"Refreshing Content",
					"Please wait while we are pulling data...", true, true);

			isRefresh = false;
		}

		xmlDownloader = new XmlDownloaderTask(kRootBaseURL + rowId);
		mIsLoading = true;
		xmlDownloader.execute();
	}

	// It will be called, whenever we need to reset the screen. Handy if we need
	// a mechanism to stop loading.
	private void stopLoadingMore() {
		// Terminate any previously running task. This is really safe to
		// call.
		if (xmlDownloader != null
				&& xmlDownloader.getStatus() != AsyncTask.Status.FINISHED) {
			xmlDownloader.cancel(true);
		}

		if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
			pleaseWaitDialog.dismiss();
		}

		mCallback.setProgressBarOff();

		// Reset back to not loading.
		mWasLoading = mIsLoading;
		mIsLoading = false;
	}

	// network availability check
	public Boolean checkInternetConnection() {

		// Get Connectivity Manager
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Details of the Active Network
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// If there is no Network
		if (activeNetwork == null) {
			return false;
		} else {
			return true;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Calculate total visible items
		final int visibleThreshold = AUTOLOAD_THRESHOLD;
		int totalVisibleItem = visibleThreshold + firstVisibleItem
				+ visibleItemCount;
		boolean loadMore = totalVisibleItem >= totalItemCount

		&& !mIsLoading && mMoreDataAvailable;

	}

	// Async task to parser the XML
	private class XmlDownloaderTask extends AsyncTask<Object, String, Boolean> {

		private static final String DEBUG_TAG_ASYNC = "ASYNCTASK DEBUG TAG";
		private final String urlString;

		// Method when the class called
		public XmlDownloaderTask(String aUrlString) {
			this.urlString = aUrlString;

		}

		@Override
		protected void onPreExecute() {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onProgressUpdate(final String... text) {

		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);

			// Dismiss progress
			if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
				pleaseWaitDialog.dismiss();
			}

			if (dummyPostList != null && dummyPostList.size() > 0) {
				if (firstLoad) {
					postList.addAll(dummyPostList);
					mAdapter = new CustomGridArrayAdapterWithDesc(
							getActivity(), postList);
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
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(final Object... params) {

			boolean success = false;

			try {
				success = pullingXmlFromServer(this.urlString);
			} catch (XmlPullParserException e) {
				Log.e(DEBUG_TAG, "XmlPullParserException", e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(DEBUG_TAG, "XmlPullParserException", e);
			}

			return success;
		}

		private boolean pullingXmlFromServer(String urlString)
				throws XmlPullParserException, IOException {
			URL urlObj = new URL(urlString);

			Log.e(DEBUG_TAG, urlString);

			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = xmlFactoryObject.newPullParser();
			InputStream stream = urlObj.openStream();
			parser.setInput(stream, "UTF-8"); // pass the input to
												// the parser as a
												// stream
			boolean success = false;
			try {
				success = readDataFromXmlServer(parser);
			} catch (Exception ex) {
				Log.e(DEBUG_TAG, "Failed to read xml", ex);
			} finally {
				stream.close();
			}

			return success;
		}

		private boolean readDataFromXmlServer(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			Log.e(DEBUG_TAG, "Reading xml");

			int event;

			String title = null, image = null, id = null, price = null, note = null, spec = null;
			boolean success = false;
			event = parser.getEventType();
			// A cancelled task stops reading, so it adds nothing once a new load
			// has cleared dummyPostList.
			while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
				switch (event) {

				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase(kitem)) {
						// each item starts with no values
						title = image = id = price = note = spec = null;
					} else if (name.equalsIgnoreCase(kid)) {
						id = parser.nextText();
					} else if (name.equalsIgnoreCase(ktitle)) {
						title = parser.nextText();
					} else if (name.equalsIgnoreCase(kimageLink)) {
						image = parser.nextText();
					} else if (name.equalsIgnoreCase(kprice)) {
						price = parser.nextText();
					} else if (name.equalsIgnoreCase(kdescription)) {
						note = parser.nextText();
					} else if (name.equalsIgnoreCase(kspec)) {
						spec = parser.nextText();
					}
					break;
				case XmlPullParser.TEXT:

					break;
				case XmlPullParser.END_TAG:

					String endTagName = parser.getName();
					if (endTagName.equalsIgnoreCase(kitem)) {

						// Create Hash map to store each post data from the
						// xml.
						HashMap<String, String> postDataMapTemp = new HashMap<String, String>();
						postDataMapTemp.put(ktitle, title);
						postDataMapTemp.put(kid, id);
						postDataMapTemp.put(kprice, price);
						postDataMapTemp.put(kdescription, note);
						postDataMapTemp.put(kspec, spec);
						postDataMapTemp.put(kimageLink,
								kRootAppBaseURL + image);
						dummyPostList.add(postDataMapTemp);

					} else if (endTagName.equalsIgnoreCase("channel")) {
						publishProgress();
						success = true;
					}
					break;

				}
				event = parser.next();
			}

			return success;
		}
	};
}
