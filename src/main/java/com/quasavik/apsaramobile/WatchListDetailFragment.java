/*
 * Shows one item's details as a locally built HTML page in a WebView and lets the user share a
 * screenshot of the screen. onCreateView finds the WebView. onStart then reads the item fields
 * from the fragment arguments, builds the page with loadHtmlData and loads it, so the page is
 * rebuilt each time the fragment starts. Choosing the share menu item copies the window's root
 * view into a JPEG under the app's internal files/images directory and hands it to other apps
 * through a FileProvider content URI. The other capture helpers write JPEG data to fixed paths in
 * external storage and return file URIs.
 */
package com.quasavik.apsaramobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A fragment showing the description of an item.
 *
 */
public class WatchListDetailFragment extends Fragment {

    /**
     * Tag shared by every lifecycle log call in this fragment.
     */
    public String DEBUG_TAG = "PHONEDETAIL_DEBUG";
    private final String kDetailFragmentTag = "DetailFragmentTag";
    private final String kMasterFragmentTag = "MasterFragmentTag";
    private final String kRootShareBaseURL = "http://www.examplestore.example";
    private Typeface fontBold;
    private int pageLoad = 1;
    private boolean isRefresh = false;
    private ImageLoader imageLoader;
    private boolean mIsLoading = false;

    private AlertDialog.Builder builder;
    private View header;
    private View detailFragmentView;
    private ShareActionProvider mShareActionProvider;
    private Handler mHandler;
    private boolean firstLoad;

    private WebView webView;

    /**
     * Bundle keys for the fragment arguments; onStart reads only the id, title, price, imageLink
     * and spec keys, and the spec value is used as ready-made HTML for the page body.
     */
    private final String kitem = "item";
    private final String kid = "id";
    private final String ktitle = "title";
    private final String klink = "link";
    private final String kprice = "price";
    private final String kdescription = "note";
    private final String kimageLink = "imageLink";
    private final String kspec = "spec";

    /**
     * Item fields filled from the arguments in onStart and then passed to loadHtmlData; when the
     * arguments are null they keep whatever values they held before.
     */
    String rowId;
    String rowTitle;
    String rowLink;
    String rowPrice;
    String rowContent;
    String rowImageLink;
    String rowBody;

    ProgressDialog pleaseWaitDialog;

    private Uri uriToImage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(DEBUG_TAG, "onCreate rowId");

        // getActivity() is usable here because onCreate runs only after the fragment is attached
        // to its activity.
        this.fontBold = Typeface.createFromAsset(this.getActivity().getApplicationContext().getAssets(), "fonts/Content-Bold.ttf");

        /** Inform the system that this fragment has menu items to contribute */
        setHasOptionsMenu(true);
    }

    /** Called when the fragment is ready to create the layout */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /*get fragment_detail.xml in to fragmentView*/
        View fragmentView = inflater.inflate(R.layout.fragment_detail, container, false);

        // Detail View fragment_detail.xml
        this.detailFragmentView = fragmentView;

        // WebView from fragment_detail.xml
        this.webView = (WebView) this.detailFragmentView.findViewById(R.id.webView);
        // Only the vertical scroll bar is hidden, so the page can still be scrolled.
        this.webView.setVerticalScrollBarEnabled(false);

        // Return the fragment view/layout
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(DEBUG_TAG, "onActivityCreated");

        // Nothing is restored from saved state; each onStart rebuilds the page from the arguments
        // instead.
        if (savedInstanceState != null) {
            Log.i(DEBUG_TAG, "Bundle not null");
        }
    }

    @Override
    public void onStart() {
        Log.i(DEBUG_TAG, "onStart()");
        super.onStart();

        // Reading the arguments in onStart, not in onCreate, means the page is rebuilt whenever
        // the fragment becomes visible again, for example after the share chooser closes.
        Bundle args = getArguments();
        if (args != null) {
            /**read row values from the arguments*/
            rowId = args.getString(kid);
            rowTitle = args.getString(ktitle);
            rowPrice = args.getString(kprice);
            rowImageLink = args.getString(kimageLink);
            rowBody = args.getString(kspec);
        }

        this.webView.loadDataWithBaseURL("app:html", loadHtmlData(this.rowTitle, this.rowImageLink, this.rowPrice, this.rowBody) , "text/html", "utf-8", "about:blank");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(DEBUG_TAG, "onCreateOptionMenu");

        // Clearing first drops items that the activity or other fragments added, so the action bar
        // shows only the items from the detail menu resource.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.detail, menu);
        MenuItem shareMediaItem = menu.findItem(R.id.menu_item_share);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returning true consumes the tap, so the activity's own handler is not also called
            // for the share item.
            case R.id.menu_item_share:
                sharingImageToActionIntent();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The save and URI steps must use the same file name and the same "images" directory, because
     * the URI is built from the path alone and does not check that the file was written. The copy
     * made by Bitmap.createBitmap is needed because turning the drawing cache off can release the
     * cached bitmap.
     */
    private void sharingImageToActionIntent(){
        // Grab the view's root view
        View v1 = getActivity().getWindow().getDecorView().getRootView();
        // Enable cache for that view
        v1.setDrawingCacheEnabled(true);
        // Grab the cache bitmap from the view
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        // Disable the cache for next time
        v1.setDrawingCacheEnabled(false);
        // Save the bitmap to the internal images directory
        this.saveBitmapToSubLocalDisk(bitmap,"examplestore_watch_screenshot.jpg");

        // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside the
        // paths configured for this provider authority.
        Uri bmpUri = getImageUriFromFile(this.getActivity().getApplicationContext(),"examplestore_watch_screenshot.jpg");

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The stream extra carries a content URI. The MIME type matches the JPEG format used when
        // the bitmap was saved.
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        shareIntent.setType("image/jpeg");
        // Wrapping the intent in a chooser shows the app picker on every share instead of reusing
        // a default app.
        startActivity(Intent.createChooser(shareIntent, "Sharing To..."));
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to filesDir/images/fileName and overwrites any file
     * with the same name. Failures are only printed, so the caller is not told and goes on with
     * whatever file exists at that path.
     */
    public void saveBitmapToSubLocalDisk(Bitmap bitmap, String fileName) {
        String imageDirectoryName = "images";
        try {
            File dir = new File(this.getActivity().getApplicationContext().getFilesDir(), imageDirectoryName);
            File f1 = new File(dir, fileName);

            // mkdir creates just this one level; the parent from getFilesDir already exists, so a
            // single level is enough.
            if(!dir.exists()) {
                dir.mkdir();
                Log.e("ImageLoader", "Images SubDirectory created");
            }

            OutputStream fOut = new FileOutputStream(f1);
            // The finally block closes the stream even if compress or flush throws; an IOException
            // from close itself then reaches the outer catch.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
            Log.d("ImageLoader: ", "saving file- " + fileName + " to disk");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Method to convert your File to URI
    public Uri getImageUriFromFile(Context context, String fileName) {
        // Rebuilds the same filesDir/images path that saveBitmapToSubLocalDisk writes to, so the
        // two directory names must stay equal.
        File imagePath = new File(context.getFilesDir(), "images");
        File file = new File(imagePath, fileName);
        Uri contentUri = FileProvider.getUriForFile(context, "com.quasavik.apsaramobile.fileprovider", file);
        return contentUri;
    }

    // Set Share Intent for ShareActionProvider
    private void setShareIntent() {
        // Runs only when a ShareActionProvider is set. It captures the WebView to external storage
        // and shares the text extra together with a file URI to that image.
        if (mShareActionProvider != null) {
            Uri webScreenshot = captureTheScreen();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, this.kRootShareBaseURL);
            shareIntent.putExtra(Intent.EXTRA_STREAM, webScreenshot);
            shareIntent.setType("image/jpeg");
            mShareActionProvider.setShareIntent(shareIntent);

        }
    }

    @Override
    public void onStop() {
        Log.i(DEBUG_TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.i(DEBUG_TAG, "onPause()");
        // Pausing the WebView before the superclass call stops its page activity while the
        // fragment is not in the foreground; onResume restarts it in the opposite order.
        this.webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.onResume();
    }

    @Override
    public void onDestroyView() {
        Log.i(DEBUG_TAG, "onDestroyView()");

        // Loading a blank page replaces the item page before the view hierarchy is torn down.
        this.webView.loadUrl("about:blank");

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle bundleState) {
        Log.i(DEBUG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(bundleState);

    }

    /**
     * String.valueOf turns null into the text "null" before encoding. htmlEncode escapes <, >, &,
     * double and single quotes, so a title such as A&B's becomes A&amp;B&#39;s and cannot close
     * the single-quoted src attribute.
     */
    private static String escapeHtml(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * Builds a full HTML page: a viewport meta tag, inline CSS, a box with the image floated left
     * and the title and optional price beside it, then an optional specification heading followed
     * by the body markup. Title and image link are escaped, and body is appended unchanged because
     * it is HTML.
     */
    public String loadHtmlData(String title, String photoLink, String price, String body) {
        /** Tag Img with Image Link Url **/
        String imageTag = "<img src='"+escapeHtml(photoLink)+"' class='boxImg' />";
        /** HTML box for title + image + price tag **/
        String htmlBoxStart = "<div class='clearfix'>";
        String htmlBoxEnd = "</div>";
        String htmlBoxPriceTag = "";
        // An empty price drops the price paragraph. For example, price "120$" gives a title
        // paragraph plus a price paragraph with the fixed label, while "" gives the title
        // paragraph only.
        if (!price.isEmpty()) {
            htmlBoxPriceTag = "<section><p class='boxTitle'>"+escapeHtml(title)+"</p>"+"<p class='boxPrice'>តម្លៃ: "+price+"</p></section>";
        }else {
            htmlBoxPriceTag = "<section><p class='boxTitle'>" + escapeHtml(title) + "</p></section>";
        }
        /** Full html box **/
        String htmlBox = htmlBoxStart+imageTag+htmlBoxPriceTag+htmlBoxEnd;


        /** title **/
        String titleTag = "<span class='title'>"+escapeHtml(title)+"</span>";

        /*add data into  html*/
        StringBuilder html = new StringBuilder();

        html.append("<html>");
        html.append("<head>");
        // Scale is pinned at 1.0 and user scaling is turned off, so the page cannot be zoomed.
        html.append("<meta name='viewport' content='width=device-width, initial-scale=1.0, " +
                "minimum-scale=1.0, maximum-scale=1.0, user-scalable=no' />");
        html.append("<meta charset='utf-8'>");
        html.append("<style type='text/css'>");
        /** font **/
        html.append("@font-face {font-family: 'Content';src: url('file:///android_asset/fonts/Content-Regular.ttf');}");
        /** body **/
        html.append("body {padding: 0px;}");
        html.append("body,p {font-family: 'Content'; font-size: 16; color: #222;}");
        /** strong **/
        html.append("strong {color:#34495E;}");
        /** title **/
        html.append("h3 {font-weight: bold; font-size: 18px; text-shadow: 0px 0.5px 0.5px #bababa; margin-bottom: -15px; margin-top: -1px; color:#C0392B;}");
        html.append(".title {font-weight: bold; font-size: 18px; text-shadow: 0px 0.5px 0.5px #bababa; margin-bottom: -15px; margin-top: -1px; color:#C0392B;}");

        /** h2, h4, h5  **/
        html.append("h2, h4, h5 {padding-left: 5px; color: #2ECC71;}");
        /** h2, h4  **/
        html.append("h2, h4 {font-size: 16px;}");
        /** h5, .source  **/
        html.append("h5, .source {font-size:12px; font-weight: bold;}");
        /** .source, .source a and anchors  **/
        html.append("h5, .source, .source a {color: #808080;}  a {color: #3498DB;}");

        // overflow:auto makes the box's div enclose the floated image, so the specification
        // heading starts below the image instead of wrapping beside it.
        html.append(".clearfix {overflow: auto;}");
        // The 120px image width and the 130px left margin on section leave a 10px gap between the
        // image and the title text.
        html.append(".boxImg { float: left; width: 120px;border: 0px solid #ffffff;-webkit-box-shadow: 0px 0px 0px #bababa;}");
        html.append("section {margin-left: 130px;}");
        html.append(".boxTitle{font-weight: bold; font-size: 18px; color:#fe5500;}");
        html.append(".boxPrice {font-weight: bold; font-size: 16px; color:#ffffff;background-color: #cc3300;padding: 3px;text-align: center;}");
        html.append(".sectionTable{padding-left: 2px;background-color: #1abc9c;color: #ffffff;font-weight: bold;font-size: 16px;border-bottom: 1px solid #1abc9c;}");
        html.append(".sectionName{padding-left: 2px;width: 100px; font-weight: bold;color: #2980b9;}");
        /**Table**/
        html.append("table {border-collapse: collapse; border-spacing: 0; width: 100%;}");
        html.append("tr {border: solid; border-width: 1px 0;border-color: #bababa;}");
        html.append("tr:first-child {border-top: none;}");
        html.append("tr:last-child {border-bottom: none;}");
        html.append(".specification{color: #1abc9c;font-weight: bold;font-size: 18px;border-bottom: 1px solid #1abc9c;}");
        /**End Table**/

        html.append("</style>");
        html.append("</head>");

        html.append("<body>");

        html.append(htmlBox);

        // More information
        if (!body.isEmpty() ) {
            // The heading and body are added only when body is non-empty, so an item without specs
            // shows just the box.
            html.append("<div class='specification'>លក្ខណៈសម្បត្តិ</div>");
            html.append(body);
        }

        html.append("</body>");
        html.append("</html>");

        return html.toString();
    }

    /**
     * Builds the same title, image and price box as loadHtmlData but with no specification
     * section. It uses wider body padding of 5px, 10px, 100px and 10px, and adds rules for dates,
     * categories, notes, captions, embeds and article images.
     */
    public String loadHtmlDataWithoutContent(String title, String photoLink, String price) {
        /** Tag Img with Image Link Url **/
        String imageTag = "<img src='"+escapeHtml(photoLink)+"' class='boxImg' />";
        /** HTML box for title + image + price tag **/
        String htmlBoxStart = "<div class='clearfix'>";
        String htmlBoxEnd = "</div>";
        String htmlBoxPriceTag = "";
        if (!price.isEmpty()) {
            htmlBoxPriceTag = "<section><p class='boxTitle'>"+escapeHtml(title)+"</p>"+"<p class='boxPrice'>តម្លៃ: "+price+"</p></section>";
        }else {
            htmlBoxPriceTag = "<section><p class='boxTitle'>" + escapeHtml(title) + "</p></section>";
        }
        /** Full html box **/
        String htmlBox = htmlBoxStart+imageTag+htmlBoxPriceTag+htmlBoxEnd;


        /** title **/
        String titleTag = "<span class='title'>"+escapeHtml(title)+"</span>";

        /*add data into  html*/
        StringBuilder html = new StringBuilder();

        html.append("<html>");
        html.append("<head>");
        html.append("<meta name='viewport' content='width=device-width, initial-scale=1.0, " +
                "minimum-scale=1.0, maximum-scale=1.0, user-scalable=no' />");
        html.append("<meta charset='utf-8'>");
        html.append("<style type='text/css'>");
        /** font **/
        html.append("@font-face {font-family: 'Content';src: url('file:///android_asset/fonts/Content-Regular.ttf');}");
        /** body **/
        html.append("body {padding: 5px 10px 100px 10px;}");
        html.append("body,p {font-family: 'Content'; font-size: 16; color: #222;}");
        /** strong **/
        html.append("strong {color:#34495E;}");
        /** title **/
        html.append("h3 {font-weight: bold; font-size: 18px; text-shadow: 0px 0.5px 0.5px #bababa; margin-bottom: -15px; margin-top: -1px; color:#C0392B;}");
        html.append(".title {font-weight: bold; font-size: 18px; text-shadow: 0px 0.5px 0.5px #bababa; margin-bottom: -15px; margin-top: -1px; color:#C0392B;}");

        /** h2, h4, h5  **/
        html.append("h2, h4, h5 {padding-left: 5px; color: #2ECC71;}");
        /** h2, h4  **/
        html.append("h2, h4 {font-size: 16px;}");
        /** date & category **/
        html.append(".date, .category {color: #95A5A6;font-size:12px;}");
        // Date floats left and category floats right, so both can sit on one line.
        html.append(".date {float: left;}");
        html.append(".category {float: right; text-align: right;}");
        /** note  **/
        html.append(".note {font-size:14px; font-weight: bold; color: #C0392B;}");
        /** h5, .source  **/
        html.append("h5, .source {font-size:12px; font-weight: bold;}");
        /** .source and .source a, .caption  **/
        html.append("h5, .source, .source a {color: #808080;}  .caption {color: #C0392B;; font-weight: bold; text-decoration: underline;} ");


        /** iframe, object, embed **/
        html.append("iframe,object,embed {margin-left: -5px; width:100%; border: 3px solid #ffffff;-webkit-box-shadow: 0px 2px 2px #bababa;}");
        /** any image **/
        html.append("img, img~ .aligncenter {border: 3px solid #ffffff; margin:auto auto 10px auto;width: 100%; -webkit-box-shadow: 0px 2px 2px #bababa;}");
        /** update style on image attributes **/
        html.append(".alignnone ,.alignnones, .alignright, .alignleft, .aligncenter { float: left; clear:both; display: block; width: 100%; margin: 5px 0px 10px 0px;" +
                " border-bottom: 5px solid #ffffff; border-top: 5px solid #ffffff; border-left: none; border-right: none;}");
        /** anchor **/
        html.append("a {color: #3498DB;}");
        html.append(".clearfix {overflow: auto;}");

        // .boxImg is more specific than the bare img rule, so its 120px width and 0px border
        // override that rule's 100% width and 3px border for the box image.
        html.append(".boxImg { float: left; width: 120px;border: 0px solid #ffffff;-webkit-box-shadow: 0px 0px 0px #bababa;}");
        html.append("section {margin-left: 130px;}");
        html.append(".boxTitle{font-weight: bold; font-size: 18px; color:#fe5500;}");
        html.append(".boxPrice {font-weight: bold; font-size: 16px; color:#ffffff;background-color: #cc3300;padding: 3px;text-align: center;}");
        html.append(".sectionTable{padding-left: 2px;background-color: #1abc9c;color: #ffffff;font-weight: bold;font-size: 16px;border-bottom: 1px solid #1abc9c;}");
        html.append(".sectionName{padding-left: 2px;width: 100px; font-weight: bold;color: #2980b9;}");
        /**Table**/
        html.append("table {border-collapse: collapse; border-spacing: 0; width: 100%;}");
        html.append("tr {border: solid; border-width: 1px 0;border-color: #bababa;}");
        html.append("tr:first-child {border-top: none;}");
        html.append("tr:last-child {border-bottom: none;}");
        html.append(".specification{color: #1abc9c;font-weight: bold;font-size: 18px;border-bottom: 1px solid #1abc9c;}");
        /**End Table**/
        html.append("</style>");
        html.append("</head>");

        html.append("<body>");

        html.append(htmlBox);

        html.append("</body>");
        html.append("</html>");

        return html.toString();
    }

    /**
     * The bitmap takes the WebView's current on-screen size, so the WebView must already be laid
     * out; Bitmap.createBitmap throws IllegalArgumentException for a width or height of zero. The
     * returned file URI is built from the path whether or not the write succeeded.
     */
    private Uri captureTheScreen(){
         String mypath = Environment.getExternalStorageDirectory().toString() + "/examplestore_screenshot.png";
        // draw the web view into a bitmap
        Bitmap b = Bitmap.createBitmap(this.webView.getWidth(), this.webView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        this.webView.draw(c);

        File imageFile = new File(mypath);

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(imageFile);

            b.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            // JPEG quality 90 is used here, against 100 for the internal share file.
            outputStream.close();



        } catch (FileNotFoundException io) {
            io.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Uri.fromFile(new File(mypath));
    }

    /**
     * Lays the WebView out at the full display size and draws it into a bitmap of that size. For a
     * 1080×1920 display, an ARGB_8888 bitmap takes 1080 × 1920 × 4 = 8,294,400 bytes, about 8 MB.
     */
    private Uri webScreenShot() {
        String mypath = Environment.getExternalStorageDirectory().toString() + "/examplestorewatch_ss.png";

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Lay the web view out over the whole screen
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // This call sets the WebView's bounds directly, and they stay at the display size until
        // the next layout pass changes them.
        this.webView.layout(0, 0, width, height);
        this.webView.setDrawingCacheEnabled(true);
        this.webView.buildDrawingCache();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        this.webView.draw(c);

        File imageFile = new File(mypath);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(imageFile);
            b.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException io) {
            io.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Uri.fromFile(new File(mypath));
    }


    /**
     * Prints to standard output instead of going through android.util.Log.
     */
    void log(String message) {
        System.out.println(message);
    }

    /**
     * Captures the whole window's root view, not just the WebView. It writes to the same external
     * path as captureTheScreen, so each call overwrites the other's image.
     */
    private Uri screenShot() {
        String mypath = Environment.getExternalStorageDirectory().toString() + "/examplestore_screenshot.png";
        // create bitmap screen capture

        // Grab the view's root view
        View v1 = getActivity().getWindow().getDecorView().getRootView();
        // Enable cache for that view
        v1.setDrawingCacheEnabled(true);
        // Grab the cache bitmap from the view
        Bitmap b = Bitmap.createBitmap(v1.getDrawingCache());
        // Disable the cache for next time
        v1.setDrawingCacheEnabled(false);

        File imageFile = new File(mypath);

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(imageFile);

            b.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();



        } catch (FileNotFoundException io) {
            io.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Uri.fromFile(new File(mypath));
    }

}
