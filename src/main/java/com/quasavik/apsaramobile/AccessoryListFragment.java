/*
 * Downloads an XML list of accessories for one brand id, turns each item into a map of strings,
 * shows the maps in a grid and hands a tapped item's fields to the hosting activity. onStart reads
 * the "id" and "name" arguments and calls startDownloading. startDownloading cancels any running
 * task, clears both lists, turns the host's progress bar on and runs XmlDownloaderTask. The task
 * parses on a background thread into dummyPostList, and onPostExecute on the UI thread moves those
 * maps into postList, which the adapter reads directly. The host must implement
 * OnCellSelectedListener, checked in onAttach, because mCallback is used on every load, stop and
 * tap.
 */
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

public class AccessoryListFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	
	/**
	 * Callbacks the hosting activity provides: turning its progress bar on and off around each
	 * load, and receiving the fields of a tapped item.
	 */
	public interface OnCellSelectedListener {
		public void setProgressBarOn();
		public void setProgressBarOff();
		/**
		 * btnPrice receives the combined price and note line built in onItemClick, and btnImg
		 * receives the absolute image URL built during parsing.
		 */
		public void onAccessoryListCellSelected(int position, String btnTitle, String btnID, String btnPrice, String btnImg, String btnSpec);
	}
	
	public String DEBUG_TAG = "MASTER_DEBUG";

	/**
	 * Created on the first non-empty load and given postList itself, so appending to postList and
	 * then calling reloadData updates the grid.
	 */
	CustomArrayAdapterPriceList mAdapter;
	private OnCellSelectedListener mCallback;
	private Handler mHandler;
	/**
	 * postList backs the grid, while dummyPostList is filled by the background parser and drained
	 * into postList on the UI thread.
	 */
	ArrayList<HashMap<String, String>> postList;
	ArrayList<HashMap<String, String>> dummyPostList;
	ArrayList<HashMap<String, String>> featureList;
	private GridView gridView;
	private final String kDetailFragmentTag = "DetailFragmentTag";
	private final String kMasterFragmentTag = "MasterFragmentTag";
	/**
	 * Base of the feed request; startDownloading appends the brand id taken from the "id"
	 * argument.
	 */
	private final String kRootBaseURL = "http://news.shop.example/apps/accessory.php?brand_id=";
	/**
	 * Prefix placed before each item's image path during parsing.
	 */
	private final String kRootAppBaseURL = "http://www.shop.example/";
	
	ProgressDialog pleaseWaitDialog;
	private XmlDownloaderTask xmlDownloader;
	private ImageLoader imageLoader;
	private int pageLoad =1;
	/**
	 * Set by reFresh so that the next startDownloading shows a wait dialog; it is cleared as soon
	 * as the dialog is shown.
	 */
	private boolean isRefresh = false;
	private AlertDialog.Builder builder;
	private Pager horizontalScrollView;
	private View header;
	private final int AUTOLOAD_THRESHOLD = 1;
	/**
	 * Set by startDownloading and cleared when parsed items are merged or when stopLoadingMore
	 * runs.
	 */
	private boolean mIsLoading = false;
	private boolean mMoreDataAvailable = true;
	/**
	 * Keeps the value mIsLoading had at the last stopLoadingMore call.
	 */
	private boolean mWasLoading = false;
	/**
	 * While true, the next non-empty result builds a new adapter instead of appending to the
	 * current one; reFresh sets it back to true.
	 */
	private boolean firstLoad = true;
	private boolean fIsLoading = false;
	private Typeface fontBold;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			//This makes sure  that the container activity has implemented the callback
			//interface if not, it throws an exception
			mCallback = (OnCellSelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with the activity's description, so a host that lacks the interface fails
			// on attach and not at the first callback.
			throw new ClassCastException(activity.toString() + "Main Activity not implement OnCellSelectedListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(DEBUG_TAG, "onCreate rowId");

		fontBold = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Content-Bold.ttf");
		// Needed so that onCreateOptionsMenu is called and the reload item appears.
		setHasOptionsMenu(true);
		
		mHandler = new Handler();
		
		// Both lists are created once per fragment instance, so they outlive a recreated view.
		postList = new ArrayList<HashMap<String, String>>();
		dummyPostList = new ArrayList<HashMap<String, String>>();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(DEBUG_TAG, "on Create View");
		View v = inflater.inflate(R.layout.fragment_symbol, container, false);

		gridView = (GridView) v.findViewById(R.id.gridview);
		
		return v;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(DEBUG_TAG, "onActivityCreated");
		
		// The fragment itself receives the grid's scroll and tap events.
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(this);
		
		if(savedInstanceState!=null){
			Log.i(DEBUG_TAG, "Bundle not null");
		
		}
		
		
	}
	@Override
	public void onStart() {
		Log.i(DEBUG_TAG, "onStart()");
		super.onStart();

		//Bundle from activity
		Bundle args = getArguments();
		// rowId becomes the brand_id value in the request URL; with no arguments, rowId and
		// rowTitle keep their earlier values.
		if(args!=null){
			rowId = args.getString("id");
			rowTitle = args.getString("name");
		}

		//enable highlight when calling with position
		gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

		//Start downloading
		startDownloading();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.i(DEBUG_TAG, "onCreateOptionMenu");
		// Clears items added earlier, so only the items from this fragment's menu resource show.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.secondary, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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

		// Stopping here, on pause and on destroyView cancels the task, so its onPostExecute does
		// not run against a view that is going away; a cancelled AsyncTask calls onCancelled
		// instead.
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

		// ArrayList and HashMap are both serializable, so the lists can go into the bundle as they
		// are.
		outState.putSerializable(POSTLIST_KEY, postList);
		outState.putSerializable(FEATURELIST_KEY, featureList);
		
	}

	String rowTitle;
	String rowDescription;
	String rowId;
	
	//FIRING DETAIL ACTIVITY/FRAGMENT
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The position indexes postList directly, because the adapter reads the same list.
		HashMap<String, String> rowInfo = postList.get(position);

		//Make sure the row exists
		if (rowInfo !=null) {

			// Stops any load in progress before handing the item to the activity.
			stopLoadingMore();
			
			String posPrice ="";
			String detailPrice = rowInfo.get(kprice);
			String detailSpec = rowInfo.get(kdescription) != null ? rowInfo.get(kdescription) : "";
			
			// Builds the price line from "price" and "note"; a missing note counts as empty. Both
			// empty gives "" and no price gives the note alone. Price "25" with note "Black" gives "$25<br>Black", and price
			// "25" alone gives "$25".
			if((detailPrice==null || detailPrice.isEmpty()) && detailSpec.isEmpty()){
				posPrice = "";
			}else if((detailPrice==null || detailPrice.isEmpty()) && detailSpec != null) {
				posPrice = detailSpec;
			}else if(!detailSpec.isEmpty()){
				posPrice = "$" + detailPrice + "<br>" + detailSpec;
			}else{
				posPrice = "$" + detailPrice; 
			}
			
			// The spec value is passed on its own, apart from the combined price and note line.
			mCallback.onAccessoryListCellSelected(position, rowInfo.get(ktitle), rowInfo.get(kid), posPrice, rowInfo.get(kimageLink), rowInfo.get(kspec));
		}

		//Highlight the selected item
		gridView.setItemChecked(position, true);


	}

	/**
	 * With an active network, this sets firstLoad and isRefresh so the reload builds a new adapter
	 * behind a wait dialog. With no network, a non-cancelable alert offers Retry, which calls
	 * reFresh again, or Dismiss, which ends the process through System.exit.
	 */
	public void reFresh(){
		
		if(checkInternetConnection()){
			firstLoad = true;
			isRefresh = true;
			startDownloading();
		}else{
			builder = new AlertDialog.Builder(getActivity());
			builder
			.setTitle("CONNECTION ISSUE")
			.setMessage("Cannot connect to internet")
			.setCancelable(false)
			.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});

			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					reFresh();
				}
			});

			builder.show();
		}
	}


	/////DOWNLOADING XML DATA 
	private final String kitem = "item";
	/**
	 * These are the XML tag names and also the keys of each item map; CustomArrayAdapterPriceList
	 * uses the same strings to read the maps.
	 */
	private final String kid = "id";
	private final String ktitle = "name";
	private final String klink = "link";
	private final String kprice = "price";
	private final String kdescription = "note";
	private final String kimageLink = "image";
	private final String kspec = "spec";
	/**
	 * Bundle keys used by onSaveInstanceState.
	 */
	private final String POSTLIST_KEY = "postListKey";
	private final String FEATURELIST_KEY = "featureListKey";
	
	/**
	 * The order matters. Stopping first keeps an old task from adding to dummyPostList after the
	 * clear, because the parser checks isCancelled on each event. The adapter is notified right
	 * after postList is cleared, so the grid never asks for rows that are gone.
	 */
	public void startDownloading(){
		//Stop downloading if task is running
		stopLoadingMore();

		//clean-out ArrayList to free-up memory
		postList.clear();
		// The adapter holds postList itself, so it has to be told as soon as the list shrinks.
		if(mAdapter != null){
			mAdapter.reloadData();
		}
		dummyPostList.clear();
		
		//Turn Spinner ON
		
		mCallback.setProgressBarOn();
		

		//Creating Dialogue if it's refresh
		if(isRefresh){
			// The last argument makes the dialog cancelable; onPostExecute or stopLoadingMore
			// dismisses it.
			pleaseWaitDialog = ProgressDialog.show(getActivity(), "Refreshing Content", "Please wait while we are pulling data...", true, true);
			isRefresh = false;
		}

		//Start downloading
		xmlDownloader = new XmlDownloaderTask(kRootBaseURL + rowId);

		// The flag is set before execute, so it is already true while the task runs.
		mIsLoading = true;
		xmlDownloader.execute();
	}
		
	
	/**
	 * Cancels the task with interruption if it has not finished, hides the wait dialog and the
	 * host's progress bar, and records the loading state. When nothing is running, it only hides
	 * the dialog and progress bar and records the state.
	 */
	private void stopLoadingMore() {

		
		if(xmlDownloader != null && xmlDownloader.getStatus() != AsyncTask.Status.FINISHED)
		{
			xmlDownloader.cancel(true);
		}

		if(pleaseWaitDialog != null && pleaseWaitDialog.isShowing()){
			pleaseWaitDialog.dismiss();
		}
		
		
		mCallback.setProgressBarOff();
	
		mWasLoading = mIsLoading;
		mIsLoading = false;
	}

	

	/**
	 * Fetches and parses the feed off the UI thread. The Boolean result tells whether the closing
	 * channel tag was reached, but onPostExecute goes only by the contents of dummyPostList.
	 */
	private class XmlDownloaderTask extends AsyncTask<Object, String, Boolean>  {
		private static final String DEBUG_TAG_ASYNC = "ASYNCTASK DEBUG TAG";
		private final String urlString;

		public XmlDownloaderTask(String urlString) {
			this.urlString=urlString;
		}

		@Override
		protected void onPreExecute() {
			// Hides the activity's title-bar spinner, since the host's own progress bar is used
			// instead.
			getActivity().setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
			//Stop the process dialog...
			if(pleaseWaitDialog != null && pleaseWaitDialog.isShowing()){
				pleaseWaitDialog.dismiss();
			}

			// An empty result leaves postList and the grid unchanged.
			if(dummyPostList!=null && dummyPostList.size()>0){
				if(firstLoad){

					// On a first load the items are copied into postList and a new adapter is set;
					// on later loads they are appended and the current adapter is notified.
					postList.addAll(dummyPostList);	

					mAdapter = new CustomArrayAdapterPriceList(getActivity(), postList);
					gridView.setAdapter(mAdapter);
					firstLoad = false;
					mIsLoading = false;
					dummyPostList.clear();	
				}else{
					postList.addAll(dummyPostList);
					mAdapter.reloadData();
					mIsLoading = false;
					dummyPostList.clear();
				}

			}

			mCallback.setProgressBarOff();
		}

		@Override
		protected void onCancelled(){
		}

		

		
		@Override
		protected void onProgressUpdate(String... values) {
			
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Stays false when the parser or the stream throws; both exceptions are logged here.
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

		
		/**
		 * Opens the URL and parses it as UTF-8. Exceptions from opening the stream reach
		 * doInBackground, exceptions while reading are logged and give false, and the stream is
		 * closed in finally either way.
		 */
		private boolean pullingXmlFromServer(String url) throws XmlPullParserException, IOException{
			URL xmlUrl = new URL(url);
			Log.e(DEBUG_TAG, url);
			
			XmlPullParserFactory xmlf = XmlPullParserFactory.newInstance();
			XmlPullParser xmlp = xmlf.newPullParser();
			InputStream stream = xmlUrl.openStream();
			xmlp.setInput(stream, "UTF-8");
			boolean status = false;
			try {
				status = readDataFromXmlServer(xmlp);
			} catch (Exception e){
				Log.e(DEBUG_TAG, "Failed to read xml", e);
			} finally {
				stream.close();
			}
			return status;
		}

		/**
		 * Adds one map per closing item tag. Field values are reset at each item, so an item
		 * lacking a tag has null there.
		 */
		private boolean readDataFromXmlServer(XmlPullParser parser) throws XmlPullParserException, IOException {
			
			Log.e(DEBUG_TAG, "Reading xml");
			HashMap<String, String> postMap = null;
			String title = null;
			String id = null;
			String price = null;
			String spec = null;
			String desc = null;
			String image = null;
			// Starts at -1 so that the loop is entered before the first call to next(); that first
			// pass matches no branch and only moves the parser forward.
			int eventType = -1;
			boolean validXML = false;
			
			// A cancelled task stops reading, so it adds nothing once a new load has cleared
			// dummyPostList.
			while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()){

				if(eventType ==  XmlPullParser.END_TAG)
				{
					// Each closing item tag makes one map from the field values collected since
					// the matching opening tag.
					if(parser.getName().equalsIgnoreCase(kitem))
					{
						postMap = new HashMap<String, String>();

						postMap.put(ktitle, title);
						postMap.put(kid, id);						
						postMap.put(kprice, price);
						postMap.put(kdescription, desc);	
						postMap.put(kspec, spec);
						// For example, image "img/a.jpg" becomes the base address followed by
						// "img/a.jpg".
						image = kRootAppBaseURL + image;	
						postMap.put(kimageLink, image);
						//Adding all data-> dummy list
						dummyPostList.add(postMap);

					}else if(parser.getName().equalsIgnoreCase("channel")){

						// Called with no values, and onProgressUpdate does nothing with them.
						publishProgress();
						validXML = true;
					}
				}else if(eventType == XmlPullParser.START_TAG)
				{	
					// Resets the fields at each opening item tag, so values from one item do not
					// carry into the next.
					if(parser.getName().equalsIgnoreCase(kitem))
					{				
						title = null;
						id = null;
						price = null;
						spec = null;
						desc = null;
						image = null;
					}else if(parser.getName().equalsIgnoreCase(ktitle))
					{
						// nextText reads the element's text and leaves the parser on its end tag,
						// which next() then skips, so field end tags never reach the END_TAG
						// branch.
						title = parser.nextText();

					}else if(parser.getName().equalsIgnoreCase(kid))
					{
						id = parser.nextText();

					}else if(parser.getName().equalsIgnoreCase(kimageLink))
					{
						image = parser.nextText();

					}else if(parser.getName().equalsIgnoreCase(kprice))
					{
						price = parser.nextText();
					}else if(parser.getName().equalsIgnoreCase(kdescription))
					{
						desc = parser.nextText();
					}else if(parser.getName().equalsIgnoreCase(kspec))
					{
						spec = parser.nextText();
					}

				}

				eventType = parser.next();

			}
		
			//Return true once the closing channel tag has been reached
			return validXML;
		}


	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(!mIsLoading){
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Convert string to lowercase and remove any spaces and dashes
	 */
	private String stringToLowerCase(String obj){
		// For example, "Black-Case 2" becomes "blackcase2".
		obj = obj.replace("-", "");
		obj = obj.replace(" ", "");
		return obj.toLowerCase();
	}
	
	/**
	 * Method to check the network connection
	 * @return true if a network is available and false otherwise
	 */
	public Boolean checkInternetConnection() { 
		// Counts as reachable whenever the system reports an active network.
		boolean _isReachable = false;
		//Connectivitymanager class shows interface for 
		//information about the status of the network
		ConnectivityManager _connetivityService = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		//NetworkInfo class describes status of a network
		NetworkInfo _networkInfo = _connetivityService.getActiveNetworkInfo();

		//Return true when network connection discovered
		if(_networkInfo!= null){ 
			_isReachable = true; 
		} 
		return _isReachable; 

	}
}
