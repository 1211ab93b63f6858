/*
 * Shows a grid of watch items for one brand, downloaded as XML, and passes a tapped item's details
 * to the host activity. onStart reads the brand id from the arguments and calls startDownloading,
 * which cancels any running task, empties both lists and runs a new XmlDownloaderTask. That task
 * parses on a worker thread into dummyPostList. onPostExecute then appends the entries to postList
 * on the UI thread and either builds the adapter over postList or reloads it. The host activity
 * must implement OnCellSelectedListener, because the load, stop and click paths all call it.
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

public class WatchListFragment extends Fragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener{
    public String DEBUG_TAG = "PHONELIST_DEBUG";
    private AlertDialog.Builder builder;

    private Typeface fontBold;
    private final String kDetailFragmentTag = "DetailFragmentTag";
    private final String kMasterFragmentTag = "MasterFragmentTag";
    /**
     * Task of the latest load; each load makes a new one, since an AsyncTask executes only once.
     */
    private XmlDownloaderTask xmlDownloader;

    private Handler mHandler;
    /**
     * Shown only for a refresh; stopLoadingMore and onPostExecute each dismiss it if it is still
     * showing.
     */
    ProgressDialog pleaseWaitDialog;

    /**
     * dummyPostList is filled on the worker thread and drained into postList, which the adapter
     * shows and onItemClick indexes by position; both lists are created once in onCreate and only
     * cleared afterwards, so the adapter's reference stays valid.
     */
    ArrayList<HashMap<String, String>> dummyPostList, postList, featureList;
    CustomGridArrayAdapterWithDesc mAdapter;
    private GridView gridView;
    /**
     * Set from the arguments in onStart; rowId completes the request address.
     */
    String rowTitle, rowId, rowDescription;

    // root app base url
    private final String kRootBaseURL = "http://news.shop-one.example/apps/watch.php?brand_id=";
    /**
     * Prefix joined to each parsed image value to make the address handed over on click.
     */
    private final String kRootAppBaseURL = "http://www.shop-one.example/";


    private int pageLoad = 1;
    private boolean isRefresh = false;

    // num of elements before reaching the end if when it should start get more
    private final int AUTOLOAD_THRESHOLD = 1;
    /**
     * True from startDownloading until a load returns items or stopLoadingMore runs; a load
     * yielding no items leaves it true.
     */
    private boolean mIsLoading = false;
    private boolean mMoreDataAvailable = true;
    /**
     * After onPause then onStop this ends false, since the first stop already cleared mIsLoading.
     */
    private boolean mWasLoading = false;
    /**
     * When true the next non-empty result builds a new adapter; onActivityCreated and reFresh set
     * it.
     */
    private boolean firstLoad = true;
    private boolean fIsLoading = false;

    /**
     * Used both as XML element names, matched ignoring case, and as keys in each item map.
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


    private ImageLoader imageLoader;
    private Pager horizontalScrollView;
    private View header;

    /**
     * Contract for the host activity: it receives a tapped cell's fields and switches its progress
     * bar on and off around loads.
     */
    public interface OnCellSelectedListener {
        public void onWatchListCellSelected(int position, String rowTitle, String cellId, String content, String imgeUrl, String spec);
        public void setProgressBarOn();
        public void setProgressBarOff();
    }
    /**
     * Set in onAttach; startDownloading, stopLoadingMore, onPostExecute and onItemClick all call
     * it, so none of them may run before attachment.
     */
    private OnCellSelectedListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity without the interface fails here, and the rethrown exception ends
            // attachment at once.
            mCallback = (OnCellSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "Main Activity not implement OnCellSelectedListener");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DEBUG_TAG, "onCreate rowId");
        fontBold = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Content-Bold.ttf");

        // Without this the options-menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);


        mHandler = new Handler();
        postList = new ArrayList<HashMap<String, String>>();
        dummyPostList = new ArrayList<HashMap<String, String>>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DEBUG_TAG, "on Create View");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_symbol, container, false);
        gridView = (GridView)view.findViewById(R.id.gridview);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(DEBUG_TAG, "onActivityCreated");

        gridView.setOnScrollListener(this);
        gridView.setOnItemClickListener(this);
        // A new view gets a new adapter from the next load.
        firstLoad = true;

        // The saved lists are not read back; onStart reloads everything from the server.
        if (savedInstanceState != null) {
            Log.i(DEBUG_TAG, "Bundle not null");
        }
    }

    @Override
    public void onStart() {
        Log.i(DEBUG_TAG, "onStart()");
        super.onStart();
        Bundle args = getArguments();
        if (args != null) {
            // Read on every start; without arguments rowId keeps its previous value, null at
            // first, and the request address then ends with the text null.
            rowId = args.getString("id");
            rowTitle = args.getString("name");
        }
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        // Every start reloads from scratch, discarding what the grid showed before.
        startDownloading();
    }


    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(DEBUG_TAG, "onCreateOptionMenu");
        // Clearing drops items placed by the activity or other fragments, so only the secondary
        // menu shows.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.secondary, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action buttons
        switch(item.getItemId()) {
            case R.id.action_reload:
                Log.i(DEBUG_TAG, "action reload");
                reFresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStop() {
        Log.i(DEBUG_TAG, "onStop()");

        // onPause, onStop and onDestroyView each call this, so it runs more than once when the
        // fragment leaves the screen; each step checks state before acting.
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
        // ArrayList and HashMap are Serializable, so the lists fit the bundle; featureList is
        // stored even when null.
        outState.putSerializable(POSTLIST_KEY, postList );
        outState.putSerializable(FEATURELIST_KEY, featureList );
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getitem
        HashMap<String, String> item = postList.get(position);
        if (item != null) {
            stopLoadingMore();
            String price = item.get(kprice);
            // a missing note counts as empty
            String note = item.get(kdescription) != null ? item.get(kdescription) : "";

            // Example: price 120 with note Steel gives $120<br>Steel, and price alone gives $120.
            // Without a price the note stays as it is, or is empty if missing.
            if (price != null && !price.isEmpty()) {
                if (!note.isEmpty()) {
                    note = "$" + price + "<br>" + note;
                } else {
                    note = "$" + price;
                }
            } else if (note.isEmpty()) {
                note = "";
            }
            mCallback.onWatchListCellSelected(position, item.get(ktitle), item.get(kid), note , item.get(kimageLink), item.get(kspec));
        }
        // Runs even when the item is null, so the tapped cell is highlighted either way.
        gridView.setItemChecked(position, true);
    }

    /**
     * Offline, the dialog cannot be cancelled: Dismiss ends the whole process through System.exit,
     * and Retry calls reFresh again, which repeats the check.
     */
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
                                public void onClick(DialogInterface dialog, int id) {
                                    System.exit(0);
                                }
                            })
                    .setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    reFresh();
                                }
                            });
            builder.show();
        }
    }

    /**
     * The old task is cancelled before dummyPostList is cleared, so its loop stops adding entries.
     * postList is cleared before reloadData, so the grid empties at once.
     */
    public void startDownloading() {

        stopLoadingMore();
        postList.clear();
        if (mAdapter != null) {
            mAdapter.reloadData();
        }
        dummyPostList.clear();
        mCallback.setProgressBarOn();

        if (isRefresh) {
            // The dialog is indeterminate and the user may cancel it; reFresh is the only path
            // that requests it.
            pleaseWaitDialog = ProgressDialog.show(this.getActivity(), "Refreshing Content", "Please wait while we are pulling data...", true, true);
            isRefresh = false;
        }

        xmlDownloader = new XmlDownloaderTask(kRootBaseURL + rowId);
        mIsLoading = true;
        xmlDownloader.execute();
    }

    private void stopLoadingMore() {
        if (xmlDownloader != null && xmlDownloader.getStatus() != AsyncTask.Status.FINISHED) {
            xmlDownloader.cancel(true);
        }

        if (pleaseWaitDialog != null) {
            if (pleaseWaitDialog.isShowing()) {
                pleaseWaitDialog.dismiss();
            }
        }
        mCallback.setProgressBarOff();
        mWasLoading = mIsLoading;
        mIsLoading = false;
    }

    /**
     * True when the system reports any active network; whether the server answers is not tested.
     */
    public Boolean checkInternetConnection(){
        // get Connectivity Manager object to check connection
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Check for network connections
        if (cm.getActiveNetworkInfo() == null) {
            return false;
        } else{
            return true;
        }
    }

    /**
     * Inner task sharing the fragment's fields; its result is true only when a closing channel
     * element was reached.
     */
    private class XmlDownloaderTask extends AsyncTask<Object, String, Boolean> {
        private static final String DEBUG_TAG_ASYNC = "ASYNCTASK DEBUG TAG";
        private final String urlString;

        public XmlDownloaderTask(String urlString) {
            this.urlString = urlString;
        }
        /** * The system calls this to perform work in a worker thread and
         * * delivers it the parameters given to AsyncTask.execute() */
        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean done = false;

            try {
                done = pullingXmlFromServer(urlString);
            } catch (XmlPullParserException e) {
                Log.e(DEBUG_TAG, "XmlPullParserException", e);
            }catch (IOException e) {
                e.printStackTrace();
                Log.e(DEBUG_TAG, "XmlPullParserException", e);
            }
            return done;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the work and hides the activity's indeterminate
            // title-bar indicator.
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        /** * The system calls this to perform work in the UI thread and delivers
         * * the result from doInBackground() */
        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            if (pleaseWaitDialog != null) {
                if (pleaseWaitDialog.isShowing()) {
                    pleaseWaitDialog.dismiss();
                }
            }
            // The Boolean result is not consulted: items parsed before an error are still shown,
            // and an empty result changes nothing.
            if (dummyPostList!= null && dummyPostList.size() > 0) {

                if (firstLoad) {
                    postList.addAll(dummyPostList);
                    mAdapter = new CustomGridArrayAdapterWithDesc(getActivity(),  postList);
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
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onCancelled() {
        }


        /**
         * The stream is closed in finally. Failures while reading are logged and give false, while
         * a failure to open the address propagates to doInBackground.
         */
        private boolean pullingXmlFromServer(String address) throws XmlPullParserException, IOException {
            URL url = new URL(address);
            Log.e(DEBUG_TAG, address);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            InputStream stream = url.openStream();
            parser.setInput(stream, "UTF-8"); //setting the inputStream and UTF_8 is the character set encoding
            boolean res = false;
            try {
                res = readDataFromXmlServer(parser);
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "Failed to read xml", e);
            } finally {
                stream.close();
            }
            return res;
        }

        /**
         * The field values are reset at each item. An item missing a tag has null for it.
         */
        private boolean readDataFromXmlServer(XmlPullParser parser) throws XmlPullParserException, IOException {
            Log.e(DEBUG_TAG, "Reading xml");

            String title = null, id = null, spec = null;
            String price = null;
            String note = null;
            String image = null;
            boolean isItem = false;

            int event = -1; //bogus event set to prime the while oop

            // A cancelled task stops reading, so it adds nothing once a new load has cleared
            // dummyPostList.
            while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                event = parser.next();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // A new item resets all fields so nothing carries over; continue goes to
                        // the next loop pass just as break would.
                        if (name.equalsIgnoreCase(kitem)) {
                            title = id = spec = price = note = image = null;
                            continue;
                        }
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // which therefore never reaches the END_TAG case; it throws if the element
                        // has child elements.
                        if (name.equalsIgnoreCase(kid)) id = parser.nextText();
                        if (name.equalsIgnoreCase(ktitle)) title = parser.nextText();
                        if (name.equalsIgnoreCase(kimageLink)) image = parser.nextText();
                        if (name.equalsIgnoreCase(kprice)) price = parser.nextText();
                        if (name.equalsIgnoreCase(kdescription)) note = parser.nextText();
                        if (name.equalsIgnoreCase(kspec)) spec = parser.nextText();
                        break;
                    case  XmlPullParser.END_TAG:
                        String endTag = parser.getName();
                        if (endTag.equalsIgnoreCase(kitem)) {
                            //adding entry once enter the end tag
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put(ktitle, title);
                            map.put(kid, id);
                            map.put(kprice, price);
                            map.put(kdescription, note);
                            map.put(kspec, spec);

                            // An item without an image gets the prefix followed by the text null;
                            // other missing fields are stored as null.
                            map.put(kimageLink, kRootAppBaseURL + image);
                            dummyPostList.add(map);
                        } else if (endTag.equalsIgnoreCase("channel")) {
                            publishProgress();
                            isItem = true;
                        }
                        break;
                }
            }
            return isItem;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        if (mIsLoading) {
            return;
        }
    }
    /**
     * replace works on literal text: hyphens and spaces go, then the rest is lowercased, so
     * Dive-Watch Pro becomes divewatchpro.
     */
    private String stringToLowerCase(String entity) {
        // removing all unwanted characters
        String regexToReplace01 = "-";
        String regexToReplace02 = " ";
        entity = entity.replace(regexToReplace01, "").replace(regexToReplace02,"").toLowerCase(); // replace with empty string
        return entity;
    }
}
