/*
 * Downloads an XML list on a background task, turns each item element into a map of name, id and
 * image link, and shows the maps in a grid whose taps go to the host activity. startDownloading
 * clears the lists and starts the task. The task fills dummyPostList off the main thread, and
 * onPostExecute moves that batch into postList, creating the adapter on a first load and reloading
 * it otherwise. stopLoadingMore runs on pause, stop, view destruction and item taps; it cancels
 * the task and records in mWasLoading that a load was cut short, so onStart starts it again.
 * postList is kept in the saved state, so a recreated fragment shows it without downloading.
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

public class WatchFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    public String DEBUG_TAG = "PHONE_DEBUG";
    
    private final String kDetailFragmentTag = "DetailFragmentTag";
    private final String kMasterFragmentTag = "MasterFragmentTag";

    /**
     * The address fetched by every download, refresh included.
     */
    private final String kRootBaseURL = "http://news.shop.example/apps/watch.php?listbrands";
    /**
     * Prefix joined to each item's image path; for an image text "a.png" the stored link is this
     * value followed by "a.png".
     */
    private final String kRootAppBaseURL = "http://www.shop.example/";

    
    private int pageLoad = 1;
    private boolean isRefresh = false;
    
    private final int AUTOLOAD_THRESHOLD = 1;
        
    /**
     * Set by startDownloading and cleared by stopLoadingMore; onPostExecute clears it only when
     * the batch it received is non-empty.
     */
    private boolean mIsLoading = false;
    private boolean mMoreDataAvailable = true;
    /**
     * Stays true from a cancelled load until the next startDownloading resets it, and onStart
     * reads it to restart.
     */
    private boolean mWasLoading = false;
    /**
     * Chooses in onPostExecute between building a new adapter (true) and reloading the current one
     * (false); reFresh sets it back to true.
     */
    private boolean firstLoad = true;
	
    private boolean fIsLoading = false;
	
	private GridView gridView;
    private Pager horizontalScrollView;
    private View header;
    
    private Typeface fontBold;
	
    /**
     * Shown only for loads started by reFresh, and dismissed by onPostExecute or stopLoadingMore.
     */
    ProgressDialog pleaseWaitDialog;
	
    private AlertDialog.Builder builder;
	
    
    private final String kitem = "item";
    
    private final String kid = "id";
    /**
     * Keys of each item map; onItemClick reads "name" and "id" as literals, so these values must
     * stay in step with it.
     */
    private final String ktitle = "name";
    private final String klink = "link";
    private final String kprice = "price";
    private final String kdescription = "note";
    private final String kimageLink = "image";
    
    /**
     * Bundle key; ArrayList and HashMap are Serializable, so postList can be stored whole.
     */
    private final String POSTLIST_KEY = "postListKey";
    private final String FEATURELIST_KEY = "featureListKey";
    
    /**
     * postList backs the adapter and is filled only on the main thread; dummyPostList is the
     * staging list the background task writes to.
     */
    ArrayList<HashMap<String, String>> postList;
    ArrayList<HashMap<String, String>> dummyPostList;
    ArrayList<HashMap<String, String>> featureList;
    
    private Handler mHandler;
    private XmlDownloaderTask xmlDownloader;
    private ImageLoader imageLoader;
    
    CustomGridArrayAdapter mAdapter;
    
    /**
     * setProgressBarOn and setProgressBarOff bracket each load; onWatchCellSelected receives a
     * tapped cell's position, name and id.
     */
    public interface OnCellSelectedListener{
    	public void onWatchCellSelected(int position, String title, String id);
    	public void setProgressBarOn();
    	public void setProgressBarOff();
    }
    
    private OnCellSelectedListener mCallback;
    @Override
    public void onAttach(Activity activity) {
    	// The host activity must implement OnCellSelectedListener; otherwise attaching fails with
    	// a ClassCastException naming the activity.
    	super.onAttach(activity);
        try {
        	mCallback = (OnCellSelectedListener) activity;
        } catch(ClassCastException e){
        	throw new ClassCastException(activity.toString() + "Main Activity not implement OnCellSelectedListener");
        }
        
        
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	Log.i(DEBUG_TAG, "onCreate");
        
    	fontBold = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Content-Bold.ttf");
    	
    	// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
    	setHasOptionsMenu(true);
    	
        mHandler = new Handler();

        // On restore, the saved list comes back, onActivityCreated shows it and no download is
        // started.
        if (savedInstanceState != null){
        	postList = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable(POSTLIST_KEY);
            dummyPostList = new ArrayList<HashMap<String, String>>();
        	return;
        } else {
        	postList = new ArrayList<HashMap<String,String>>();
            dummyPostList = new ArrayList<HashMap<String, String>>();
            
            startDownloading();
        }
                
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	
    	 Log.i(DEBUG_TAG, "on Create View");
         View view = inflater.inflate(R.layout.fragment_symbol, container, false);
         // gridView must exist before onActivityCreated and the task's onPostExecute use it.
         gridView = (GridView) view.findViewById(R.id.gridview);
         
         
         return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	Log.i(DEBUG_TAG, "onActivityCreated");
    	
    	gridView.setOnScrollListener(this);
        gridView.setOnItemClickListener(this);
    	
    	
    	// On a fresh start no adapter is set here; the first onPostExecute creates it.
    	if (savedInstanceState != null){
    		Log.i(DEBUG_TAG, "Bundle not null");
    		mAdapter = new CustomGridArrayAdapter(getActivity(), postList);
    		gridView.setAdapter(mAdapter);
    	}
    }
    
    @Override
    public void onStart() {
    	Log.i(DEBUG_TAG,"onStart()");
    	super.onStart();
    	gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
    	// A load that a pause or stop cancelled starts again.
    	if (mWasLoading){
    		startDownloading();
    	}
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	Log.i(DEBUG_TAG, "onCreateOptionMenu");
        // Clearing first leaves only the master menu's items rather than adding them to those
        // already present.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.master, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh){
        	Log.i(DEBUG_TAG, "action refresh");
            reFresh();
        } 
        // The refresh item is handled here but still passes to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
    
	
	@Override
	public void onStop() {
		Log.i(DEBUG_TAG,"onStop()");
		stopLoadingMore();
		super.onStop();
	}
	
	@Override
	public void onPause() {
		Log.i(DEBUG_TAG,"onPause()");
		stopLoadingMore();
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		Log.i(DEBUG_TAG,"onDestroyView()");
		stopLoadingMore();
		super.onDestroyView();
	}
	
    
    
    @Override
   	public void onSaveInstanceState(Bundle outState){
    	Log.i(DEBUG_TAG, "onSaveInstanceState");
   		super.onSaveInstanceState(outState);
   		outState.putSerializable(POSTLIST_KEY, postList);
   		outState.putSerializable(FEATURELIST_KEY, featureList);
   	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// position indexes postList directly, because the adapter shows that same list.
		HashMap<String, String> map = postList.get(position);
    	if (map != null){
    		// Stops any load before the host handles the tap; a load cut off this way sets
    		// mWasLoading, so onStart starts it again.
    		stopLoadingMore();
    		
    		mCallback.onWatchCellSelected(position, map.get("name"), map.get("id"));
    	}
    	// Highlights the tapped cell, using the single choice mode set in onStart.
    	gridView.setItemChecked(position, true);
	}
    
    /**
     * With a network, firstLoad and isRefresh make the load show a blocking dialog and build a
     * fresh adapter. Without one, a non-cancelable dialog offers Retry, which runs the check
     * again, or Dismiss, which ends the whole process with System.exit(0).
     */
    public void reFresh(){
    	if (checkInternetConnection()){
        	//Internet Available		
    		firstLoad = true;
    		isRefresh = true;
        	startDownloading();
        } else {
        	//No Internet
        	builder = new AlertDialog.Builder(getActivity());
        	
        	builder.setTitle("CONNECTION ISSUE")
        	.setMessage("Cannot connect to internet")
        	.setCancelable(false)
        	.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				System.exit(0);
    			}
    		})
    		.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				reFresh();
    			}
    		});
    		
    		builder.show();
        }
    }
    
    
    /**
     * Stopping first keeps an old task from adding items after the lists are cleared; clearing
     * postList and reloading the adapter empties the grid before the new data arrives.
     */
    public void startDownloading(){
    	stopLoadingMore();
    	// stopLoadingMore may have just set this from an active load; clearing it keeps onStart
    	// from starting the same load again.
    	mWasLoading = false;
		postList.clear();
		if (mAdapter != null){
			mAdapter.reloadData();
		}
    	dummyPostList.clear();
    	
    	mCallback.setProgressBarOn();
    	
    	if (isRefresh){
    		// Indeterminate and cancelable; isRefresh is reset so later loads run without the
    		// dialog.
    		pleaseWaitDialog = ProgressDialog.show(getActivity(), "Refreshing Content", "Please wait while we are pulling data...", true, true);
    		isRefresh = false;
    	}
    	
    	// An AsyncTask instance can be executed only once, so each load builds a new task.
    	xmlDownloader = new XmlDownloaderTask(kRootBaseURL);
        mIsLoading = true;
        xmlDownloader.execute();
    }
    
    private void stopLoadingMore(){
    	if (xmlDownloader != null && xmlDownloader.getStatus() != AsyncTask.Status.FINISHED){
    		// cancel(true) may interrupt the thread, and readDataFromXmlServer also checks
    		// isCancelled to stop reading.
    		xmlDownloader.cancel(true);
    	}
    	
    	if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()){
        	pleaseWaitDialog.dismiss();
        }
    	
    	mCallback.setProgressBarOff();
    	
    	// Records whether a download was in flight when loading was stopped, also through the
    	// second call of a pause and stop.
    	mWasLoading = mWasLoading || mIsLoading;
		mIsLoading = false;
    }
    
    /**
     * Returns true whenever an active network is reported, whatever its state, and false when
     * there is none.
     */
    public Boolean checkInternetConnection(){
    	ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null){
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
	}
	
	/**
	 * Strips "/", "-" and spaces, then lowercases; "Ab-Cd / Ef" becomes "AbCd  Ef", then "AbCdEf",
	 * then "abcdef".
	 */
	private String stringToLowerCase(String oldPhrase)
    {
        String newPhrase = oldPhrase;
        newPhrase = newPhrase.replace("/", "");
        newPhrase = newPhrase.replace("-", "");
        newPhrase= newPhrase.replace(" ", "");
        newPhrase = newPhrase.toLowerCase();
        return newPhrase;
    }
    
    /**
     * Runs the fetch and parse on a background thread and writes into the fragment's
     * dummyPostList, which onPostExecute then reads on the main thread.
     */
    private class XmlDownloaderTask extends AsyncTask<Object, String, Boolean>{

        private static final String DEBUG_TAG_ASYNC = "ASYNCTASK DEBUG TAG";
        
        private final String urlString;
        
        public XmlDownloaderTask(String urlString){
        	this.urlString = urlString;
        }
        
        @Override
        protected void onPreExecute() {
            // Keeps the activity's own indeterminate indicator hidden; progress is shown through
            // mCallback instead.
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	super.onPostExecute(result);
            
            if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()){
            	pleaseWaitDialog.dismiss();
            }
    		
    		// An empty batch leaves the grid and mIsLoading unchanged, though the dialog and
    		// progress bar are still turned off.
    		if (dummyPostList != null && dummyPostList.size() > 0){
    			if (firstLoad == true){
    				postList.addAll(dummyPostList);
    				
    				// First load: a new adapter over postList; later loads append to postList and
    				// call reloadData on the existing adapter.
    				mAdapter = new CustomGridArrayAdapter(getActivity(), postList);
    				gridView.setAdapter(mAdapter);
    				
    				firstLoad = false;
    				mIsLoading = false;
    				
    				// Emptying the staging list makes each batch be appended exactly once.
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
        protected void onProgressUpdate(String... values){
        }
        
        @Override
        protected Boolean doInBackground(Object ... params){
        	
    		boolean success = false;
            try {
                success = pullingXmlFromServer(urlString);
            } catch (XmlPullParserException e) {
                Log.e(DEBUG_TAG, "XmlPullParserException", e);
            } catch (IOException e) {
            	e.printStackTrace();
                Log.e(DEBUG_TAG, "XmlPullParserException", e);
            }
    		
            return success;
        }
        
        /**
         * Errors in building the URL or opening the stream go to doInBackground; errors while
         * reading are caught here and give false.
         */
        private boolean pullingXmlFromServer(String address) throws XmlPullParserException, IOException{
            boolean finishedParsing;
            
            URL url = new URL(address);
            Log.e(DEBUG_TAG, address);
            
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            
            InputStream stream = url.openStream();
            parser.setInput(stream, "UTF-8");
            
            try {
                finishedParsing = readDataFromXmlServer(parser);
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "Failed to read xml", e);
                finishedParsing = false;
            } finally {
                // Runs whether reading succeeds or throws, so the stream is closed in both cases.
                stream.close();
            }
            
            return finishedParsing;
        }
        
        /**
         * Returns true only when a closing channel tag is reached. For channel > item > id 7, name
         * A, image a.png, one map is added with name "A", id "7" and the image link built from
         * kRootAppBaseURL plus "a.png".
         */
        private boolean readDataFromXmlServer(XmlPullParser parser) throws XmlPullParserException, IOException{
            
            Log.e(DEBUG_TAG, "Reading xml");
            
            String title = null, imageUrl = null;
            boolean finishedParsing = false;
            String id = null;
            //use to check what attribute currently is on this event type;
            int eventType = -1;
            // eventType starts at -1, which matches no case, so the first pass only calls
            // parser.next() to reach the first real event. A cancelled task stops reading, so it
            // adds nothing once a new load has cleared dummyPostList.
            while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()){
                
                switch (eventType) {
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        // An item's start tag clears the values; its fields come from its child tags.
                        if (tagName.equalsIgnoreCase("item")){
                        	title = null;
                        	id = null;
                        	imageUrl = null;
                        } else if (tagName.equalsIgnoreCase("id")) {
                        	// nextText leaves the parser on the matching end tag, and the
                        	// parser.next() below moves past it, so that end tag never reaches the
                        	// END_TAG case.
                        	id = parser.nextText();
                        } else if (tagName.equalsIgnoreCase("name")){
                        	title = parser.nextText();
                        } else if (tagName.equalsIgnoreCase("image")){
                        	imageUrl = parser.nextText();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        String tagNameEnd = parser.getName();
                        // An item is built on its closing tag from the last id, name and image
                        // read. These values are reset at each item, so an item missing a child
                        // tag has null there, and the image link then ends in the text "null".
                        if (tagNameEnd.equalsIgnoreCase("item")){
                        	HashMap<String, String> data = new HashMap<String, String>();
							 
                        	data.put(ktitle, title);
							data.put(kid, id);
							
							String iUrl = kRootAppBaseURL + imageUrl;
							
							Log.i(DEBUG_TAG, iUrl);
							
                            data.put(kimageLink, iUrl);
							dummyPostList.add(data);
                        } else if (tagNameEnd.equalsIgnoreCase("channel")){
                            // Called without values, and onProgressUpdate is empty.
                            publishProgress();
                            finishedParsing = true;
                        } 
                        break;
                }
                eventType = parser.next();
            }
            
            return finishedParsing;
        }
    }
    
}
