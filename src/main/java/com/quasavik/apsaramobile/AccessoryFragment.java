/*
 * Shows a grid of accessory brands read from an XML list at a fixed URL. startDownloading clears
 * the lists, turns on the host's progress bar and runs an XmlDownloaderTask, which parses items on
 * a background thread into dummyPostList. onPostExecute then moves them into postList and either
 * builds the grid adapter (first load) or reloads it. stopLoadingMore cancels the task and is
 * called on pause, stop, view destruction, item clicks and before every new download; mWasLoading
 * lets onStart restart a load that was cut off. The host activity must implement
 * OnCellSelectedListener, and postList is carried across recreation in the saved-state bundle.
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

/**
 * The fragment is itself the grid's click and scroll listener; both are registered in
 * onActivityCreated.
 */
public class AccessoryFragment extends Fragment implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener {
    public String DEBUG_TAG = "MASTER_DEBUG";
    private final String kDetailFragmentTag = "DetailFragmentTag";
    private final String kMasterFragmentTag = "MasterFragmentTag";
    /**
     * Endpoint that returns the brand list as XML.
     */
    private final String kRootBaseURL = "http://news.store.example/apps/accessory.php?listbrands";
    /**
     * Prefix for the icon URLs built in readDataFromXmlServer.
     */
    private final String kRootAppBaseURL = "http://news.store.example/apps/";
    private int pageLoad = 1;
    private boolean isRefresh = false;
    private final int AUTOLOAD_THRESHOLD = 1;
    private ImageLoader imageLoader;
    private OnCellSelectedListener mCallback;
    /**
     * The host activity gets clicks and progress-bar requests through this; onItemClick passes the
     * position, the item's "name" value and its "id" value.
     */
    public interface OnCellSelectedListener{
        public void onAccessoryCellSelected(int index, String title, String detailItemUrl);
        public void setProgressBarOn();
        public void setProgressBarOff();
    }
    private Typeface fontBold;
    private GridView gridView;
    private Pager horizontalScrollView;
    private View header;
    /**
     * True from the moment a task is started until its results are merged or it is stopped.
     */
    private boolean mIsLoading = false;
    private boolean mMoreDataAvailable = true;
    /**
     * Set when a load was still running when it was stopped, so onStart can start it again.
     */
    private boolean mWasLoading = false;
    /**
     * Decides whether onPostExecute builds a new adapter (true) or reloads the existing one
     * (false).
     */
    private boolean firstLoad = true;


    private boolean fIsLoading = false;
    private AlertDialog.Builder builder;
    /**
     * The list the grid adapter shows; it is only changed on the UI thread.
     */
    ArrayList<HashMap<String, String>> postList;
    ArrayList<HashMap<String, String>> featureList;

    /**
     * Staging list filled by the background task and emptied into postList in onPostExecute.
     */
    ArrayList<HashMap<String, String>> dummyPostList;
    private XmlDownloaderTask xmlDownloader;

    /**
     * XML tag names; the maps built from them use the literal keys "name", "id" and "image".
     */
    private final String kitem = "item";
    private final String kid = "id";
    private final String ktitle = "name";
    private final String klink = "link";
    private final String kprice = "price";
    private final String kdescription = "note";
    private final String kimageLink = "image";

    ProgressDialog pleaseWaitDialog;

    private final String POSTLIST_KEY = "postListKey";
    private final String FEATURELIST_KEY = "featureListKey";

    private Handler mHandler;
    CustomGridArrayAdapter mAdapter;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, with the activity's name in
            // the message.
            mCallback = (OnCellSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "Main Activity not implement OnCellSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DEBUG_TAG, "onCreate");
        fontBold = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Content-Bold.ttf");
        setHasOptionsMenu(true);
        // The handler and the first download are set up only on a fresh creation. When recreated
        // from saved state, the saved list comes back and onActivityCreated shows it.
        if (savedInstanceState != null){
            // Restores the list saved in onSaveInstanceState; no download is started in this case.
            postList = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable(POSTLIST_KEY);
            dummyPostList = new ArrayList<HashMap<String, String>>();
            return;
        }
        mHandler = new Handler();
        postList = new ArrayList<HashMap<String, String>>();
        dummyPostList = new ArrayList<HashMap<String, String>>();


        // xml downloader
        startDownloading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DEBUG_TAG, "on Create View");
        // The layout must contain a GridView with the id gridview.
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
            Log.i(DEBUG_TAG,"Bundle not null");
            // After recreation the restored list is shown straight away; on a fresh start the
            // adapter is created later, in onPostExecute.
            mAdapter = new CustomGridArrayAdapter(getActivity(), postList);
            gridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onStart() {
        Log.i(DEBUG_TAG, "onStart()");
        super.onStart();
        // Single choice lets setItemChecked in onItemClick keep just one cell highlighted.
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        // A load that a pause or stop cancelled starts again.
        if (mWasLoading){
            startDownloading();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(DEBUG_TAG, "onCreateOptionMenu");
        // Clearing first means only the items from R.menu.master are shown.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.master, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() ==R.id.action_refresh){
            Log.i(DEBUG_TAG, "action refresh");
            reFresh();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        Log.i(DEBUG_TAG, "onStop()");
        // Pause and stop both run stopLoadingMore; the second call keeps mWasLoading as the first
        // one set it.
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
        // Both lists hold HashMaps in ArrayLists, which are serializable, so they can go in the
        // bundle.
        outState.putSerializable(POSTLIST_KEY, postList);
        outState.putSerializable(FEATURELIST_KEY, featureList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes postList directly, since the adapter is built over that same list.
        HashMap<String,String> item = postList.get(position);
        if (item != null)
        {
            // Any running load is cancelled before the host is told about the selection.
            stopLoadingMore();
            mCallback.onAccessoryCellSelected(position,item.get(ktitle),item.get(kid));
        }
        gridView.setItemChecked(position, true);
    }

    public void reFresh(){
        // Only checks that some network is active, not that the server can be reached.
        if (checkInternetConnection()){
            // firstLoad makes the next result build a fresh adapter, and isRefresh makes
            // startDownloading show a wait dialog.
            firstLoad = true;
            isRefresh = true;
            startDownloading();
        }
        else {
            // The dialog cannot be cancelled: Dismiss ends the process with System.exit(0), and
            // Retry calls reFresh again, which may show the dialog once more.
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("CONNECTION ISSUE")
                    .setMessage("Cannot connect to internet")
                    .setCancelable(false)
                    .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            System.exit(0);
                        }
                    })
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reFresh();
                        }
                    });
            builder.show();
        }
    }

    public void startDownloading(){
        // Stopping first keeps a running task from merging its data into lists that are about to
        // be cleared.
        stopLoadingMore();
        // Cleared so that onStart does not start this same load a second time.
        mWasLoading = false;
        postList.clear();
        if (mAdapter != null){
            // Reloading after the clear empties the grid until new data arrives.
            mAdapter.reloadData();
        }
        dummyPostList.clear();
        mCallback.setProgressBarOn();
        if (isRefresh){
            // The dialog is indeterminate and can be cancelled; isRefresh is reset so loads
            // restarted from onStart do not show it.
            pleaseWaitDialog = ProgressDialog.show(getActivity(), "Refreshing Content", "Please wait while we are pulling data...", true, true);
            isRefresh = false;
        }

        xmlDownloader = new XmlDownloaderTask(kRootBaseURL);
        mIsLoading = true;
        xmlDownloader.execute();
    }

    private void stopLoadingMore()
    {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so its items are never
        // merged.
        if (xmlDownloader != null && xmlDownloader.getStatus() != AsyncTask.Status.FINISHED) {
            xmlDownloader.cancel(true);
        }
        if ((pleaseWaitDialog != null) && pleaseWaitDialog.isShowing()){
            pleaseWaitDialog.dismiss();
        }
        // The progress bar is turned off even when nothing was loading.
        mCallback.setProgressBarOff();
        // mWasLoading records whether a load was still running when it was stopped; the second
        // call of a pause and stop keeps it.
        mWasLoading = mWasLoading || mIsLoading;
        mIsLoading = false;
    }

    /**
     * Returns true whenever any active network info exists.
     */
    public Boolean checkInternetConnection(){
        ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();
        if (net == null){
            return false;
        }
        return true;
    }


    /**
     * Takes no parameters; its Boolean result is true only when the closing channel tag is
     * reached.
     */
    private class XmlDownloaderTask extends AsyncTask<Object, String, Boolean>
    {
        private static final String DEBUG_TAG_ASYNC = "ASYNCTASK DEBUG TAG";
        private final String urlString;
        public XmlDownloaderTask(String urlString)
        {
            this.urlString = urlString;
        }


        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPreExecute() {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Stays false when parsing or reading throws.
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
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if ((pleaseWaitDialog != null) && pleaseWaitDialog.isShowing()){
                pleaseWaitDialog.dismiss();
            }
            // The result flag is not checked; whatever items were parsed are merged. Example: a
            // read that fails after three items still shows those three, and an empty list leaves
            // the grid as startDownloading cleared it.
            if ((dummyPostList != null) && dummyPostList.size() > 0){
                if (firstLoad){
                    // On the first load the adapter is created over postList after the items are
                    // added.
                    postList.addAll(dummyPostList);
                    mAdapter = new CustomGridArrayAdapter(getActivity(),postList);
                    gridView.setAdapter(mAdapter);
                    firstLoad = false;
                    mIsLoading = false;
                    dummyPostList.clear();
                }
                else {
                    // Later loads reuse the adapter and only ask it to reload.
                    postList.addAll(dummyPostList);
                    mAdapter.reloadData();
                    mIsLoading = false;
                    dummyPostList.clear();

                }
            }
            mCallback.setProgressBarOff();
        }

        private boolean pullingXmlFromServer(String url) throws XmlPullParserException, IOException{
            XmlPullParser xmlPullParser;
            URL targetUrl = new URL(url);
            Log.e(DEBUG_TAG, url);

            xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            // Failures opening the stream propagate to doInBackground, which logs them and returns
            // false.
            InputStream stream = targetUrl.openStream();
            xmlPullParser.setInput(stream, "UTF-8");
            boolean isParseSuccess;
            try {
                isParseSuccess = readDataFromXmlServer(xmlPullParser);
            }
            catch (Exception ex){
                Log.e(DEBUG_TAG, "Failed to read xml", ex);
                isParseSuccess = false;
            }
            finally {
                stream.close();
            }
            return isParseSuccess;
        }


        private boolean readDataFromXmlServer(XmlPullParser xmlPullParser)throws XmlPullParserException, IOException{
            Log.e(DEBUG_TAG,"Reading xml");
            boolean isReadSuccess = false;
            int event = xmlPullParser.getEventType();
            String tag;
            // title and appId carry over between items, so an item missing a tag takes the
            // previous item's value.
            String title = null;
            String appId = null;

            // A cancelled task stops reading, so it adds nothing to dummyPostList once a new load
            // has cleared it.
            while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        tag = xmlPullParser.getName();
                        if (tag.equalsIgnoreCase(kitem)){
                            // an item's fields follow as child tags
                        }
                        else if (tag.equalsIgnoreCase(kid)){
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the following next() goes past that end tag.
                            appId = xmlPullParser.nextText();
                        }else if (tag.equalsIgnoreCase(ktitle)){
                            title = xmlPullParser.nextText();
                        }
                        else if(tag.equalsIgnoreCase(kimageLink)){

                            // The image text is skipped; the icon URL is built from the name
                            // instead.
                            xmlPullParser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = xmlPullParser.getName();
                        if (tag.equalsIgnoreCase(kitem)){
                            HashMap<String,String> symbolDictionary = new HashMap<String, String>();
                            symbolDictionary.put("name", title);
                            symbolDictionary.put("id", appId);
                            // Example: a name of "Car Audio" gives the base URL followed by
                            // "icons/caraudio.jpg".
                            symbolDictionary.put("image", kRootAppBaseURL + "icons/" + stringToLowerCase(title)+".jpg");
                            dummyPostList.add(symbolDictionary);
                        }
                        else if (tag.equalsIgnoreCase("channel")){
                            publishProgress();
                            isReadSuccess = true;
                        }
                        break;
                }
                event = xmlPullParser.next();
            }
            return isReadSuccess;
        }
    }


    /**
     * Scroll events are received but nothing is done with them.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Removes slashes and spaces and lowercases the rest, for example "Car/Audio Kit" becomes
     * "caraudiokit".
     */
    private String stringToLowerCase(String original){
        String changed;
        original.replace("-","");
        changed = original.replace("/","").replace(" ","").toLowerCase();
        return changed;
    }
}
