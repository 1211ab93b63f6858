/*
 * Shows a single-choice list of priced rows for one id taken from the fragment arguments, fetched
 * as XML over HTTP and parsed off the UI thread. Each start, and each reload from the menu, goes
 * through startDownloading, which cancels any running download, empties both lists and launches an
 * XmlDownloaderTask for the base URL plus that id. The task's background step fills dummyPostList
 * with one map per item element. Its UI-thread step moves those maps into postList, which backs
 * the adapter, and then clears the staging list. A tapped row's fields go to the host activity
 * through OnCellSelectedListener, which also drives the progress indicator, so the host must
 * implement it before any load starts.
 */
package com.quasavik.apsaramobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Registers itself as its list's scroll listener in onActivityCreated, but both scroll callbacks
 * are empty, so scrolling never triggers loading.
 */
public class PhoneListRowFragment extends ListFragment
        implements AbsListView.OnScrollListener {
    private final String kDetailFragmentTag = "DetailFragmentTag";
    private final String kMasterFragmentTag = "MasterFragmentTag";
    /**
     * The row id is appended as is, so for id 7 the request ends in brand_id=7.
     */
    private final String kRootBaseURL = "http://news.apsaramobile.com.kh/apps/index.php?brand_id=";
    /**
     * Prefix put in front of each item's image path when its row map is built.
     */
    private final String kRootAppBaseURL = "http://www.apsaramobile.com.kh/";
    public String DEBUG_TAG = "PHONELIST_DEBUG";

    /**
     * rowTitle and rowId are set in onStart from the argument keys name and id.
     */
    String rowTitle;
    String rowId;
    String rowDescription;

    private int pageLoad = 1;
    private boolean isRefresh = false;
    private final int AUTOLOAD_THRESHOLD = 1;
    private XmlDownloaderTask xmlDownloader;

    //Defining custom interface for list row selection
    public interface OnCellSelectedListener{
        /**
         * Receives the row position, its name and id, the price-and-note text built in
         * onListItemClick, the full image URL and the spec text.
         */
        public void onPhoneListCellSelected(int position, String title,
                                            String id, String price,
                                            String phoneImage, String spec);
        /**
         * Called as each download starts; setProgressBarOff is called when a download ends and
         * whenever stopLoadingMore runs.
         */
        public void setProgressBarOn();
        public void setProgressBarOff();
    }

    private PhoneListRowFragment.OnCellSelectedListener mCallback;
    private View header;

    CustomArrayAdapterPriceList mAdapter;

    private ImageLoader imageLoader;

    /**
     * True from launch until onPostExecute adds rows or stopLoadingMore runs; stopLoadingMore
     * copies its value into mWasLoading just before clearing it.
     */
    private boolean mIsLoading = false;
    private boolean mMoreDataAvailable = true;
    private boolean mWasLoading = false;
    /**
     * While true, the next non-empty result builds a new adapter instead of reloading the current
     * one; reFresh sets it back to true.
     */
    private boolean firstLoad = true;
    private boolean fIsLoading = false;
    private Handler mHandler;

    private Typeface khmerFontBold;

    /**
     * These names serve as XML tag names matched without regard to case, as keys of each row map,
     * and, for id and name, as argument keys.
     */
    private final String kitem = "item";
    private final String kid = "id";
    private final String ktitle = "name";
    private final String kprice = "price";
    private final String kdescription = "note";
    private final String kimageLink = "image";
    private final String kspec = "spec";

    /**
     * Staging list written by the background parser; only onPostExecute, on the UI thread, copies
     * it into postList.
     */
    ArrayList<HashMap<String, String>> dummyPostList;
    /**
     * Rows shown by mAdapter; onListItemClick indexes it by list position, so it must hold exactly
     * what the adapter displays.
     */
    ArrayList<HashMap<String, String>> postList;
    ArrayList<HashMap<String, String>> featureList;

    @Override
    public void onAttach(Activity activity){ 
        super.onAttach(activity);
        // The container Activity must implement this interface so the frag can deliver messages
        try {
            // The cast fails unless the host implements the interface, and the rethrown exception
            // adds the activity's text to the message. Every load and stop path calls mCallback,
            // so this must succeed before onStart.
            mCallback = (PhoneListRowFragment.OnCellSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity does not implement the listener
            throw new ClassCastException(activity.toString() + "Main Activity not implement OnCellSelectedListener");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DEBUG_TAG, "onCreate rowId");
        // Used only for the custom toast text; createFromAsset throws if the font asset cannot be
        // loaded.
        khmerFontBold = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Content-Bold.ttf");
        // Without this the fragment's onCreateOptionsMenu and its reload item would not be used.
        setHasOptionsMenu(true);

        // Create Handler to call View updates on the main UI thread.
        mHandler = new Handler();
        postList = new ArrayList<>();
        dummyPostList = new ArrayList<>();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(DEBUG_TAG, "on Create View");
        return inflater.inflate(R.layout.fragment_pricelist, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(DEBUG_TAG, "onActivityCreated");
        // getListView needs the inflated layout to hold a ListView with the standard list id,
        // which onCreateView has supplied by now.
        getListView().setOnScrollListener(this);
        if (savedInstanceState != null) {
            Log.i(DEBUG_TAG, "Bundle not null");
        }
    }
    
    @Override
    public void onStart() {

        Log.i(DEBUG_TAG, "onStart()");
        // During startup, check if there are arguments passed to the fragment.
        // onStart is a good place to do this because the layout has already been
        // applied to the fragment.
        super.onStart();
        Bundle args = getArguments();
        // Without arguments, rowId and rowTitle keep whatever values they already had.
        if (args != null) {
            // Set brand based on argument passed in
            rowId = args.getString(kid);
            rowTitle = args.getString(ktitle);

        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        showToast("\u1780\u17c6\u1796\u17bb\u1784\u1791\u17b6\u1789\u1799\u1780\u1791\u17b7\u1793\u17d2\u1793\u1793\u17d0\u1799...");
        // Runs on every start, so returning to the fragment downloads the whole list again after
        // onStop cancelled the earlier task.
        startDownloading();
    }

    // In fragment not activity. must override these items.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(DEBUG_TAG, "onCreateOptionMenu");
        // Clearing first leaves only the secondary menu, replacing whatever the activity had
        // added.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.secondary, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_reload:
                Log.i(DEBUG_TAG, "action reload");
                // Reloads the list from the server after a network check.
                reFresh();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public void onStop() {

        Log.i(DEBUG_TAG, "onStop()");
        // Cancelling here keeps a running task from delivering rows into a stopped fragment.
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
        // Save the loaded post list
        outState.putSerializable(POSTLIST_KEY, postList);

    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        HashMap<String, String> tempPost = postList.get(position);
        if (tempPost != null){
            stopLoadingMore();
            // A parsed price always starts with $, so price $12 with note Black gives
            // $12<br>Black, and with an empty note just $12. The note-only branch is taken only
            // for a null or empty price.
            String tmpPrice = tempPost.get(kprice);
            // a missing note counts as empty
            String tmpNote = tempPost.get(kdescription) != null ? tempPost.get(kdescription) : "";
            
            String description = "";
            if(tmpPrice != null && ! tmpPrice.isEmpty()){
                description += tmpPrice;
                if(!tmpNote.isEmpty()){
                    description += "<br>" + tmpNote;
                }
            }else{
                if(!tmpNote.isEmpty()){
                    description += tmpNote;
                }
            }
            // send position data
            mCallback.onPhoneListCellSelected(position, tempPost.get(ktitle), tempPost.get(kid),
                    description, tempPost.get(kimageLink), tempPost.get(kspec));
        }
        // With single choice mode set in onStart, this highlights the tapped row and clears the
        // previous one.
        getListView().setItemChecked(position, true);
    }

    private final String POSTLIST_KEY = "postListKey";

    public void reFresh(){
        if(checkInternetConnection()) {
            // Skipped while isRefresh is true; onPostExecute sets it false after a non-empty
            // result.
            if(!isRefresh) {
                showToast("\u1780\u17c6\u1796\u17bb\u1784\u1792\u17d2\u179c\u17be\u1794\u1785\u17d2\u1785\u17bb\u1794\u17d2\u1794\u1793\u17d2\u1793\u1797\u17b6\u1796\u1791\u17b7\u1793\u17d2\u1793\u1793\u17d0\u1799...");
                // Resetting firstLoad makes the next result build a fresh adapter rather than
                // reload the old one.
                firstLoad = true;
                postList.clear();
                dummyPostList.clear();
                startDownloading();
            }
        }else{
            showToast("\u17a2\u17ca\u17b8\u1793\u1792\u17be\u178e\u17c2\u178f\u179a\u1794\u179f\u17cb\u17a2\u17d2\u1793\u1780 \u1798\u17b7\u1793\u178a\u17c6\u178e\u17be\u179a\u1780\u17b6\u179a...");
        }
    }

    public void startDownloading(){
        // Cancels any earlier task first so two tasks never fill dummyPostList at once; the
        // cleared lists and reloaded adapter show an empty list until results arrive.
        stopLoadingMore();
        postList.clear();
        if (mAdapter != null) {
            mAdapter.reloadData();
        }
        dummyPostList.clear();
        mCallback.setProgressBarOn();
        // A new task object each time, because an AsyncTask instance can be executed only once.
        xmlDownloader = new XmlDownloaderTask(kRootBaseURL + rowId);
        mIsLoading = true;
        xmlDownloader.execute();

    }

    // Stops the background XML download.
    private void stopLoadingMore() {
        if (xmlDownloader != null && xmlDownloader.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) may interrupt the network thread; a cancelled task gets onCancelled
            // instead of onPostExecute, so its rows never reach postList.
            xmlDownloader.cancel(true);
        }
        mCallback.setProgressBarOff();
        mWasLoading = mIsLoading;
        mIsLoading = false;
    }

    /**
     * Check internet connection
     * */
    public Boolean checkInternetConnection(){
        // get Connectivity Manager object to check connection
        ConnectivityManager connec =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns true for any active network, without checking that it is actually connected.
        NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
        // Check for network connections
        if (activeNetwork == null) {
            return false;
        } else
            return true;
    }

    /**
     * Downloads and parses the price list XML off the main UI thread.
     */
    private class XmlDownloaderTask extends AsyncTask<Object,String,Boolean> {
        private final String urlString;
        private static final String DEBUG_TAG_ASYNC = "ASYNCTASK DEBUG TAG";
        public XmlDownloaderTask(String url) {
            urlString = url;
        }

        @Override
        protected void onPreExecute() {
            // Hides the activity's indeterminate indicator, since progress is shown through the
            // listener instead.
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            // Parse and network errors are logged and leave false; onPostExecute decides from
            // dummyPostList, not from this value.
            boolean isOk = false;
            
            try {
                isOk = pullingXmlFromServer(urlString);
            } catch (XmlPullParserException e) {
                Log.e(DEBUG_TAG, "XmlPullParserException", e);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(DEBUG_TAG, "XmlPullParserException", e);
            }

            return isOk;
        }

        private boolean pullingXmlFromServer(String url) throws XmlPullParserException, IOException {
            // Load XML from url.
            URL urlPath = new URL(url);
            boolean isDownload = false;
            
            Log.e(DEBUG_TAG, url);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlReader = factory.newPullParser();
            // openStream opens the HTTP connection, and the parser reads the body as UTF-8.
            InputStream stream = urlPath.openStream();
            xmlReader.setInput(stream, "UTF-8");
            // Errors while reading are logged and reported as false; the finally block closes the
            // stream on both paths.
            try {                    
                isDownload = readDataFromXmlServer(xmlReader);
            }catch (Exception e) {
                Log.e(DEBUG_TAG, "Failed to read xml", e);
            }finally {
                stream.close();
            }
            return isDownload;
        }
        
        private boolean readDataFromXmlServer(XmlPullParser pullParser) throws XmlPullParserException, IOException {
            // Collects the tags of each <item> and adds a row map when the item closes.
            Log.e(DEBUG_TAG, "Reading xml");
            boolean channelStatus = false;
            String title = null;
            String id = null;
            String imageLink = null;
            String price = null;
            String note = null;
            String spec = null;
            
            // -1 matches no case, so the first pass only advances the parser to its first event.
            int eventType = -1;
            
            // A cancelled task stops reading, so it adds nothing once a new load has cleared
            // dummyPostList.
            while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                if (eventType != XmlPullParser.START_DOCUMENT) {
                    switch(eventType) {
                        case XmlPullParser.START_TAG:
                            String tagName = pullParser.getName();
                            // An item start resets all six values so one item's tags cannot carry
                            // over into the next.
                            if (tagName.equalsIgnoreCase(kitem)) {
                                // each item starts with no values
                                title = id = imageLink = price = note = spec = null;
                            }else if (tagName.equalsIgnoreCase(kid) ) {
                                // nextText returns the element's text and leaves the parser on its
                                // end tag, which the following next() call passes over.
                                id = pullParser.nextText();
                            }else if (tagName.equalsIgnoreCase(ktitle)) {
                                title = pullParser.nextText();
                            }else if (tagName.equalsIgnoreCase(kimageLink)) {
                                imageLink = pullParser.nextText();
                            }else if (tagName.equalsIgnoreCase(kprice)) {
                                price = pullParser.nextText();
                            }else if (tagName.equalsIgnoreCase(kdescription)) {
                                note = pullParser.nextText();
                            }else if (tagName.equalsIgnoreCase(kspec)) {
                                spec = pullParser.nextText();
                            }
                        break;
                        case XmlPullParser.END_TAG:
                            String endTagName = pullParser.getName();
                            if (endTagName.equalsIgnoreCase(kitem)) {
                                HashMap<String, String> map = new HashMap<>();
                                
                                map.put(ktitle, title);
                                map.put(kid, id);
                                // Examples: 12.00 gives $12, 0.00 or a missing price gives just $,
                                // and 12.50 stays $12.50.
                                String newPriceString = "$";
                                if(price != null && !price.equals("0.00")){
                                    newPriceString+= stringToRemoveDotDoubleZero(price);
                                }
                                map.put(kprice, newPriceString);
                                map.put(kdescription, note);
                                map.put(kspec, spec);
                                map.put(kimageLink, kRootAppBaseURL+imageLink);
                                dummyPostList.add(map);
                            }else if (endTagName.equalsIgnoreCase("channel")) {
                                publishProgress();
                                channelStatus = true;
                            }
                        break;
                    }
                }
                // get the next element in the xml block.
                eventType = pullParser.next();
            }
            return channelStatus;
        }
        
        /**
         * Updating parsed XML data into ListView
         * 
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // An empty result changes nothing but the progress bar, and firstLoad stays true.
            if(dummyPostList != null && dummyPostList.size() > 0)   {
                if (firstLoad) {
                    postList.addAll(dummyPostList);
                    // The adapter wraps postList itself, so later loads add to that same list and
                    // reloadData refreshes the display.
                    mAdapter = new CustomArrayAdapterPriceList(getActivity(), postList);
                    setListAdapter(mAdapter);
                    firstLoad = false;
                    mIsLoading = false;
                    dummyPostList.clear();
                } else {
                    postList.addAll(dummyPostList);
                    mAdapter.reloadData();
                    mIsLoading = false;
                    dummyPostList.clear();
                }
                if(isRefresh) isRefresh = false;
            }
            mCallback.setProgressBarOff();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }
    }

    @Override    
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {        
        // Loading more on scroll is not implemented.
    }

    /**
     * Removes every .00 in the text, so 15.00 becomes 15.
     */
    private String stringToRemoveDotDoubleZero(String s){
        return s.replace(".00", "");
    }

    /**
     * Drops hyphens and spaces, then lowercases, so Galaxy S-5 becomes galaxys5.
     */
    private String stringToLowerCase(String s){
        String afterLowerCase = s.replace("-","");
        afterLowerCase = afterLowerCase.replace(" ","");
        afterLowerCase = afterLowerCase.toLowerCase();

        return afterLowerCase;
    }

    private void showToast(String msg){
        // Uses the application context and a layout inflated without a parent, so the toast view
        // stands alone; the bold font from onCreate is applied to its text.
        Toast toast = new Toast(getActivity().getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);

        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layoutToast = inflater.inflate(R.layout.custom_toast, null);

        TextView text = (TextView) layoutToast.findViewById(R.id.toast_text);
        text.setTypeface(khmerFontBold);
        text.setText(msg);
        toast.setView(layoutToast); //setting the view of custom toast layout
        toast.show();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
