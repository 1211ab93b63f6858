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
 * Shows the brand list in a grid, downloads it as XML in the background and reports taps to the
 * host activity.
 */
public class PhoneFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	
	// Log Tag
	
	public String DEBUG_TAG = "PHONE_DEBUG";
	/* instant variables */
	
	// Tag for master and detail Fragment
	private final String kDetailFragmentTag = "DetailFragmentTag";
	private final String kMasterFragmentTag = "MasterFragmentTag";

	
	private final String kRootBaseURL = "http://news.mobileshop.example/apps/index.php?listbrands";	
	private final String kRootAppBaseURL = "http://www.mobileshop.example/";
	
	// Handle paging
	private int pageLoad = 1;
	
	// is use to refresh data // false mean not refresh
	private boolean isRefresh = false;

	private final int AUTOLOAD_THRESHOLD = 1;
	
	// Is using to determine whether feed is loading or not loading
	private boolean mIsLoading = false;
	
	// whether or not there is more data avaiable to load
	private boolean mMoreDataAvailable = true;
		
	// Whether a load was running when loading was last stopped
	private boolean mWasLoading = false;
	
	// if firstLoad = true it mean that this is the first time that need to load
	private boolean firstLoad = true;
	
	// firstLoadgin  = true it mean that it is firstTime loading of featureList else it will not loading
	private boolean fIsLoading = false;
	
	/* Post variables */
	
	// XML tag keys
	private final String kitem = "item";		   // Item of the array
	private final String kid = "id";			   //
	private final String ktitle = "name";          // title of the item
	private final String klink = "link";           // link of the item
	private final String kprice = "price";		   // Price of the item
	private final String kdescription = "note";	   // descrition of the item
	private final String kimageLink = "image";	   // link to image of item
	
	/* Declare instant variable */
	
	// Ansynctask class intant to pull data
	private XmlDownloaderTask xmlDownloader;
	private Handler mHandler;
	private GridView gridView;
	private ImageLoader imageLoader;
	
	private AlertDialog.Builder builder;
	
	ProgressDialog pleaseWaitDialog;	
	
	// An array list that another AdapterView (specifically, GridView) will display
	// each item from the collection in the array list, one at a time
	ArrayList<HashMap<String, String>> postList;
	ArrayList<HashMap<String, String>> dummyPostList;
	ArrayList<HashMap<String, String>> featureList;
	
	/* Font */
	private Typeface fontBold;

	// Create the custom grid array adapter
	CustomGridArrayAdapter mAdapter;
	
	private final String POSTLIST_KEY = "postListKey";
	private final String FEATURELIST_KEY = "featureListKey";
    
    /**
    * The Activity which hosts this Fragment should implement this interface in
    * order for it to be notified when a table cell is selected
    *
    */
   public interface OnCellSelectedListener {
      public void onBrandListCellSelected(int position, String brandName, String brandID);
      public void setProgressBarOn();
      public void setProgressBarOff();
   }
	
	private OnCellSelectedListener mCallback;
	private View header;
	
	
	/**
	* Override the Fragment.onAttach() method to instantiate the OnCellSelectedListener
	* @param activity an activity instance
	*/
	
	/* Override Fragment.onAttach() method for OnCellSectedListener */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			
			// The host activity must implement OnCellSelectedListener. Otherwise the cast fails
			// and is rethrown with the activity's name in the message.
			mCallback = (OnCellSelectedListener) activity;
			
		} catch (ClassCastException e) {
			
			throw new ClassCastException(activity.toString() + "Main Activity not implement OnCellSelectedListener");
			
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.i(DEBUG_TAG, "onCreate");
		
		// load fontBold to use
		fontBold = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Content-Bold.ttf");
		
		// Indicates that this fragment would like to influence the set of actions in the action bar
		setHasOptionsMenu(true);
		
		// instant handler
		mHandler = new Handler();			
		
		
		// the saved list comes back if the savedInstanceState Bundle not equal to null, and
		// onActivityCreated shows it
		if (savedInstanceState != null) {
				
			postList = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable(POSTLIST_KEY);
			dummyPostList = new ArrayList<HashMap<String, String>>();
			return;
		
		} else {
			
			// annoymous instance for postList
			postList = new ArrayList<HashMap<String, String>>();
			
			// annoymous instance for dummyPostList
			dummyPostList = new ArrayList<HashMap<String, String>>();	
			
			startDownloading();
						
		}
		
	}	

	/**
	* Create the view to display to the user.
	* Android refer to this as "inflating the View"
	* the argument to onCreateView() are passed from Android
	* the inflater object 'inflate the view'.
	* the container object is the view the new Fragment's view
	* will be added to as a child.
	* 
	* The savedInstanceState Bundle let Android inform this
	* Fragment's view of states information it saved (if any)
	* after the Fragment was destroyed, such as when Android
	* destroyed the Fragment to free up memory.
	*/
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(DEBUG_TAG, "on Create View");
		// The view we're going to return
		View thisView = inflater.inflate(R.layout.fragment_symbol, container, false);
		/*
		 *  the third parameter is a boolean. should usually be false.
		 * If true, Android inflate the view immediately which is usually
		 * not desired (in general we want the view to be added to the
		 * container)
		 */
		
		// Obtain the gridView object
		gridView = (GridView) thisView.findViewById(R.id.gridview);		
		
		return thisView;
	}	

	/**
	* Called once the host activity has been created; hooks up the grid listeners.
	*/

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(DEBUG_TAG, "onActivityCreated");
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(this);
		if(savedInstanceState != null){
			Log.i(DEBUG_TAG, "Bundle not null");
			mAdapter = new CustomGridArrayAdapter(getActivity(), postList);
			gridView.setAdapter(mAdapter);
		}
	}
	
	@Override
	public void onStart(){
		Log.i(DEBUG_TAG, "onStart()");
		super.onStart();
		gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		// A load that a pause or stop cancelled starts again.
		if (mWasLoading) {
			startDownloading();
		}
	}
	
	// Method called once by the framework to create the options menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		Log.i(DEBUG_TAG, "onCreateOptionMenu");
		// Inflate the options menu
		
		menu.clear();
		// Clears the existing items so that only the entries from R.menu.master are left.
		getActivity().getMenuInflater().inflate(R.menu.master, menu);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// if action_refresh is selected
		if (item.getItemId() == R.id.action_refresh){
			Log.i(DEBUG_TAG, "action refresh");
			reFresh();
		}
		
		return super.onOptionsItemSelected(item);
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
		// ArrayList and HashMap are serializable, so both lists can go into the Bundle as they
		// are.
		outState.putSerializable(POSTLIST_KEY, postList);
		outState.putSerializable(FEATURELIST_KEY, featureList);
		
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The grid position indexes postList directly, since the adapter was built over that same
		// list.
		HashMap<String, String> listData = postList.get(position);		
		
		if(listData != null) {
			
			// Loading is stopped before the host is told, so no download finishes while the host
			// switches views.
			stopLoadingMore();
			mCallback.onBrandListCellSelected(position, listData.get("name"), listData.get("id"));
		}
		
		// With CHOICE_MODE_SINGLE set in onStart, this keeps one highlighted cell.
		gridView.setItemChecked(position, true);
	}
	
	
	/* Method to get Intenet connection and download xml file from URL .*/
	public void reFresh(){
		
		if(checkInternetConnection()){
			
			firstLoad = true;
			isRefresh = true;
			
			startDownloading();
			
		} else {
			
			builder = new AlertDialog.Builder(getActivity());
			
			builder.setTitle("CONNECTION ISSUE")
				   .setMessage("Cannot connect to internet")
				   .setCancelable(false)
				   .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
										
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   // Dismiss ends the whole process, not just the dialog.
						   System.exit(0);
					   }
				   })
				   .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
										
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
							   
						   // Retry calls reFresh again, so the dialog comes back while there is
						   // still no network.
						   reFresh();
					   }
				   });
			
			builder.show();
			
		}			
	}
					
	public void startDownloading(){
		
		stopLoadingMore();
		mWasLoading = false;
		
		// Both lists are emptied before each download, so results replace the old list and are not
		// appended to it.
		postList.clear();
		if (mAdapter != null) {
			mAdapter.reloadData();
		}
		dummyPostList.clear();
		
		mCallback.setProgressBarOn();
		// The wait dialog is shown only for a user refresh. The flag is cleared at once so later
		// downloads stay silent.
		if (isRefresh) {
			
			pleaseWaitDialog = ProgressDialog.show(getActivity(), "Refreshing Content", "Please wait while we are pulling data...", true, true);
			isRefresh = false;
			
		}
		// An AsyncTask can run only once, so every download needs a new task.
		xmlDownloader = new XmlDownloaderTask(kRootBaseURL);
		
		// we are about to start loading data
		mIsLoading = true;
			
		xmlDownloader.execute();
		
	}
	
	// Get the control back to user
	private void stopLoadingMore(){
		if(xmlDownloader != null && xmlDownloader.getStatus() != AsyncTask.Status.FINISHED){
			// A cancelled task does not reach onPostExecute, which is why mIsLoading and the
			// progress bar are reset here and not left to the task.
			xmlDownloader.cancel(true);
		}
		if(pleaseWaitDialog != null && pleaseWaitDialog.isShowing()){
			pleaseWaitDialog.dismiss();
		}
		
		mCallback.setProgressBarOff();
		
		// Make a note that we're not loading any more, kept through the second call of a pause
		// and stop
		mWasLoading = mWasLoading || mIsLoading;
		
		mIsLoading = false;
	}
	
	/**
	 * This is true whenever any active network exists. It does not test whether the server can be
	 * reached.
	 */
	public Boolean checkInternetConnection(){
		
		ConnectivityManager conMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    	
        if (conMgr.getActiveNetworkInfo() == null) {
        	
            return false;  
            
        } else {
        	
        	return true;
        	
        }
		
	}
	
	
	// Called while the grid scrolls
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// if we're loading, don't fire any more events.
		if (mIsLoading) {
			// No scroll event starts further work while a download is running.
			return;
		}
		
		
	}

	// Called when the scroll state changes
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	private String stringToLowerCase(String str){
		// This strips slashes, dashes and spaces, then lowercases. For example, "E-machine / X"
		// becomes "emachinex".
		String newStr = str.replace("/", "");
		newStr = newStr.replace("-", "");
		newStr = newStr.replace(" ","");
		newStr = newStr.toLowerCase();
		return newStr;
	}
	
	
					/*//////////////////////////////////////////////////////////////////////////////////////*/
				   /* * * * * ////////////////////   Asynctask Class  //////////////////// * * * * * * * *   */
				  /*//////////////////////////////////////////////////////////////////////////////////*/
	
	// This class pull data in xml file from server
	// then parse with key XmlPullParser
	// then that save into HashMap(key->post) 
	private class XmlDownloaderTask extends AsyncTask<Object, String, Boolean> {
				
		private static final String DEBUG_TAG_ASYNC = "ASYNCTASK DEBUG TAG";
		private final String urlString;
		
		public XmlDownloaderTask(String urlString) { 
		    /* Accept a file url string to download as passed when creating the task */
			this.urlString = urlString;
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
			
			
			// The Boolean result is not checked here. Whatever items were parsed are shown, and an
			// empty parse leaves the grid as it was.
			if(dummyPostList != null && dummyPostList.size() > 0){
				
				// A first load or a refresh builds a new adapter over postList. Later loads reuse
				// mAdapter, so it must already exist when firstLoad is false.
				if(firstLoad){					
						
					postList.addAll(dummyPostList);
					
					mAdapter = new CustomGridArrayAdapter(getActivity(), postList);
					
					gridView.setAdapter(mAdapter);
					
					// No longer load firstTime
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
		protected void onPreExecute() {
			
	 		getActivity().setProgressBarIndeterminateVisibility(false);
		}
		
		@Override
		protected void onCancelled() {
			
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
						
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
		 * Opens the URL, parses it as UTF-8 and returns true only if the whole channel was read.
		 */
		private boolean pullingXmlFromServer(String urlString) throws XmlPullParserException, IOException {
			
	 		boolean readXmlResult = false;
		    // The URL of the XML file we are downloading
	 		
	    	URL urlPost = new URL(urlString);
	    	
	    	Log.e(DEBUG_TAG, urlString);
	    		    	
	    	// XmlPullParser is an interface that defines parsing functionlity provided in xmlpull v1 API
	    	// or argument for acquiring a New Pull Parser
	    	XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
	    	
	    	// The reason of use pull parse here just because ti will handling everything by itself
	    	// for example when parsing text it will not do this immediately rather it will
	    	// wait until you calling function in Pull parser that will cause the text to be read 
	    	XmlPullParser parser = parserFactory.newPullParser();
	    	    		    	
	    	// Feed the downloaded stream to the parser
	    	InputStream stream = urlPost.openStream();
	    	parser.setInput(stream, "UTF-8");
	    	
	    	try {
	    		readXmlResult = readDataFromXmlServer(parser);
	    		
	    	} catch (Exception e) {
	    		
	    		Log.e(DEBUG_TAG, "Failed to read xml", e);
	    		
	    	} finally {
	    		stream.close();
	    	}		    
	    	
	    	// Any exception while reading is logged and reported as false. Errors from opening the
	    	// stream or setting the input go back to doInBackground.
	    	return readXmlResult;
		}
		
		/**
		 * Walks the pull events, adding one map per closing item tag to dummyPostList.
		 */
		private boolean readDataFromXmlServer(XmlPullParser parser) throws XmlPullParserException, IOException {
			/**
			 * Example of xml file
			 * <channel>
			 *   <item>
			 *     <id>2</id>
			 *     <name>E-machine</name>
			 *     <image>...</image>
			 *   </item>
			 * </channel>
			 */
			
			Log.e(DEBUG_TAG, "Reading xml");
			
    		boolean result = false;
    		
    		// Starting at -1 lets the loop run once before any event is read. No case matches -1,
    		// so the first pass only calls parser.next() and the switch then sees START_DOCUMENT.
    		int event = -1;
    		
    		String postName = null;
    		String postID = null;
    		String imageLink = null;
		    	
	    	// A cancelled task stops reading, so it adds nothing once a new load has cleared
	    	// dummyPostList.
	    	while ((event != XmlPullParser.END_DOCUMENT) && !isCancelled()) {
	    				    		
	    		switch(event){
		    	
	    		case XmlPullParser.START_DOCUMENT:					      					            					    			
    				break;
	    			    		
    			case XmlPullParser.START_TAG:						
    								    				
    				String tag = parser.getName();	 
					
					// Tag name if equalt to "item" mean that it is root of all node
    				
					if(tag.equalsIgnoreCase("item")){						
						
						// each item starts with no values
						postName = null;
						postID = null;
						imageLink = null;
					} else if(tag.equalsIgnoreCase("id")){
						
						// nextText() moves the parser on to the matching END_TAG, so the closing
						// id, name and image tags never reach the END_TAG case below.
						postID = parser.nextText();
											
					} else if(tag.equalsIgnoreCase("name")){
						
						// title for product that will display in gridview 
						postName = parser.nextText();
					
					} else if(tag.equalsIgnoreCase("image")){						
						
						// Image name
						imageLink = parser.nextText();											
						
					}
					
					
					break;
				
    			// Add everything to hashmap
				case XmlPullParser.END_TAG:				
					
										
					String endTagName = parser.getName();
					// Only in case of item that will add to array
					
					// checking whether the current event is ending tag
					// if it is ending <item> tag we know that not item by this time
					// has been added to ArrayList post
					if(endTagName.equalsIgnoreCase("item")){
						
						// postName, postID and imageLink are reset at each item, so each map holds
						// only this item's values.
						HashMap<String, String> dict = new HashMap<String, String>();
						
						dict.put(ktitle, postName);						
						dict.put(kid, postID);
						dict.put(kimageLink, kRootAppBaseURL + imageLink);						
						dummyPostList.add(dict);	
						
					} else if(endTagName.equalsIgnoreCase("channel")){
						
						// stop loading						
						publishProgress();							
						// Only a closing channel tag makes the result true. A stream that ends
						// without it returns false, but the items parsed so far stay in
						// dummyPostList.
						result = true;	
																		
					}
					
					
					break;
	    		}
	    		
	    		event = parser.next();
	    		
	    	}
			
			return result;
		}
		
	}
}
