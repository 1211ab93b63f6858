/*
 * Downloads a brand list as XML as soon as it is constructed and keeps each item's id, name and
 * full image address in postList. The constructor creates the lists and calls startDownloading,
 * which cancels any earlier task, clears both lists and runs a new XmlDownloaderTask. The task
 * parses into dummyPostList on a worker thread, and onPostExecute appends those entries to
 * postList on the main thread. Since the constructor creates a Handler, it has to run on a thread
 * with a Looper.
 */
package com.quasavik.apsaramobile;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParseHelper {

    public String DEBUG_TAG = "DEBUG";
    /**
     * Task of the latest load; stopLoadingMore cancels it while it is not finished.
     */
    private XmlDownloaderTask xmlDownloader;

    private Handler mHandler;

    /**
     * dummyPostList gathers entries while parsing and is emptied into postList when the load ends.
     */
    ArrayList<HashMap<String, String>> dummyPostList, postList, featureList;
    CustomGridArrayAdapter mAdapter;

    // root app base url
    private final String kRootBaseURL = "http://news.shop-one.example/apps/index.php?listbrands";
    private final String kRootAppBaseURL = "http://www.shop-one.example/";


    private int pageLoad = 1;
    private boolean isRefresh = false;

    // num of elements before reaching the end if when it should start get more
    private final int AUTOLOAD_THRESHOLD = 1;
    /**
     * Set when a load starts; cleared by stopLoadingMore or by a load that returns items.
     */
    private boolean mIsLoading = false;
    private boolean mMoreDataAvailable = true;
    private boolean mWasLoading = false;
    /**
     * Both branches in onPostExecute append the same way; the first non-empty load only clears
     * this flag.
     */
    private boolean firstLoad = true;
    private boolean fIsLoading = false;

    /**
     * Element names matched ignoring case, and keys in each item map.
     */
    private final String kitem = "item";
    private final String kid = "id";
    private final String ktitle = "name";
    private final String klink = "link";
    private final String kprice = "price";
    private final String kdescription = "note";
    private final String kimageLink = "image";

    private final String POSTLIST_KEY = "postListKey";
    private final String FEATURELIST_KEY = "featureListKey";

    public XmlParseHelper() {

        // new Handler() binds to the calling thread's Looper and throws when that thread has none.
        mHandler = new Handler();
        postList = new ArrayList<HashMap<String, String>>();
        dummyPostList = new ArrayList<HashMap<String, String>>();
        // The load starts here, so postList fills some time after the constructor returns.
        startDownloading();
    }


    public void startDownloading() {

        stopLoadingMore();
        postList.clear();
        dummyPostList.clear();

        // A new task every time, since an AsyncTask executes only once; this address needs no
        // brand id.
        xmlDownloader = new XmlDownloaderTask(kRootBaseURL);
        mIsLoading = true;
        xmlDownloader.execute();
    }

    private void stopLoadingMore() {
        if (xmlDownloader != null && xmlDownloader.getStatus() != AsyncTask.Status.FINISHED) {
            xmlDownloader.cancel(true);
        }
        // mWasLoading keeps whether a load was running at the time of the stop.
        mWasLoading = mIsLoading;
        mIsLoading = false;
    }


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
                // Errors from opening or parsing are logged and leave the result false.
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
        }

        /** * The system calls this to perform work in the UI thread and delivers
         * * the result from doInBackground() */
        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            // The Boolean result is not consulted; entries parsed before an error are still
            // appended, and an empty result leaves mIsLoading true.
            if (dummyPostList!= null && dummyPostList.size() > 0) {

                if (firstLoad) {
                    postList.addAll(dummyPostList);
                    firstLoad = false;
                    mIsLoading = false;
                    dummyPostList.clear();
                } else {
                    postList.addAll(dummyPostList);
                    mIsLoading = false;
                    dummyPostList.clear();
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onCancelled() {
        }


        /**
         * The stream is closed in finally. Read failures are logged and give false, while a
         * failure to open propagates to doInBackground.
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
         * Only id, name and image are read. Their values are reset at each item, so a missing tag
         * gives null.
         */
        private boolean readDataFromXmlServer(XmlPullParser parser) throws XmlPullParserException, IOException {
            Log.e(DEBUG_TAG, "Reading xml");

            String title = null, id = null, image = null;

            boolean isItem = false;

            int event = -1; //bogus event set to prime the while oop

            // The loop does not test isCancelled; it ends only at END_DOCUMENT or when the parser
            // throws.
            while (event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // Each new item clears the three fields so nothing carries over.
                        if (name.equalsIgnoreCase(kitem)) {
                            title = id = image = null;
                            continue;
                        }
                        // nextText stops on the element's end tag, so that tag skips the END_TAG
                        // case; other tags are ignored.
                        if (name.equalsIgnoreCase(kid)) id = parser.nextText();
                        if (name.equalsIgnoreCase(ktitle)) title = parser.nextText();
                        if (name.equalsIgnoreCase(kimageLink)) image = parser.nextText();

                        break;
                    case  XmlPullParser.END_TAG:
                        String endTag = parser.getName();
                        // Each closing item tag adds a map; a missing image gives the root prefix
                        // followed by the text null.
                        if (endTag.equalsIgnoreCase(kitem)) {
                            //adding entry once enter the end tag
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put(ktitle, title);
                            map.put(kid, id);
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
    /**
     * Literal slashes, hyphens and spaces are removed before lowercasing, so A/B-C d becomes abcd.
     */
    private String stringToLowerCase(String entity) {
        // removing all unwanted characters
        String regexToReplace00 = "/";
        String regexToReplace01 = "-";
        String regexToReplace02 = " ";

        entity = entity.replace(regexToReplace00, "");
        entity = entity.replace(regexToReplace01, "").replace(regexToReplace02,"").toLowerCase(); // replace with empty string
        return entity;
    }
}
