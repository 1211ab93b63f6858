/*
 * Shows one electronic item's details as generated HTML in a WebView and lets the user share a
 * screenshot of the screen. onStart copies the item fields from the fragment arguments into the
 * row fields and passes them to loadHtmlData, whose page is loaded into the WebView created in
 * onCreateView. The share menu item runs sharingImageToActionIntent, which captures the window,
 * writes it as a JPEG with saveBitmapToSubLocalDisk, and resolves a content URI with
 * getImageUriFromFile. The save must happen before the URI lookup, and both rely on the same
 * "images" subdirectory under the app's files directory. The lifecycle overrides pause and resume
 * the WebView and blank it when the view is torn down.
 */
package com.quasavik.apsaramobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ElectronicListDetailFragment extends Fragment {
    public String DEBUG_TAG = "MASTER_DEBUG";

    private final String kDetailFragmentTag = "DetailFragmentTag";
    private final String kMasterFragmentTag = "MasterFragmentTag";

    /**
     * Item values filled from the arguments bundle in onStart; if no bundle is set they keep their
     * previous values, which are null on a fresh instance.
     */
    String rowId;
    String rowTitle;
    String rowPrice;
    String rowImageLink;
    String rowContent;
    String rowLink;

    private View header;
    private WebView webView;

    private AlertDialog.Builder builder;
    // Image Loader & Cache Class
    private ImageLoader imageLoader;

    private ShareActionProvider mShareActionProvider;

    private Typeface fontBold;

    ProgressDialog pleaseWaitDialog;

    private final String kRootShareBaseURL = "http://www.example-store.example/electronic/view/";

    public ElectronicListDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Argument keys; they must match the keys the caller used when building this fragment's
     * arguments bundle, or getString returns null for that field.
     */
    private final String kitem= "item";
    private final String kid = "id";
    private final String ktitle = "title";
    private final String klink = "link";
    private final String kprice = "price";
    private final String kdescription = "description";
    private final String kimageLink = "imageLink";

    private final String POSTLIST_KEY = "postListKey";
    private final String FEATURELIST_KEY = "featureListKey";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DEBUG_TAG, "onCreate rowId");

        // The bold face is loaded once per creation from the app assets; createFromAsset throws if
        // the font file is missing.
        fontBold = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Content-Bold.ttf");

        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);

        // WebView
        webView=(WebView)rootView.findViewById(R.id.webView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());

        // Keeps web links inside this WebView instead of handing them to an external browser.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // For http and https URLs the same view loads the page and returning true marks
                // the request as handled; any other scheme returns false, so the WebView carries
                // on with its default loading of that URL.
                if(url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }

                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(DEBUG_TAG, "onActivityCreated");
        if (savedInstanceState != null) {
            Log.i(DEBUG_TAG, "Bundle not null");
        }
    }

    ////////////////////////
    // LifeCycle
    ////////////////////////
    @Override
    public void onStart() {
        Log.i(DEBUG_TAG, "onStart()");
        super.onStart();

        // get Argument to display
        Bundle bundle = this.getArguments();
        // Reading arguments here rather than in onCreate means the page is rebuilt every time the
        // fragment starts, including when it returns from the back stack.
        if(bundle != null) {
            rowId = bundle.getString(kid);
            rowTitle = bundle.getString(ktitle);
            rowPrice = bundle.getString(kprice);
            rowImageLink = bundle.getString(kimageLink);
            rowContent = bundle.getString(kdescription);
        }

        // The HTML string is rendered with "app:html" as the base for relative URLs and
        // "about:blank" as the history entry; UTF-8 is declared so non-Latin text in the item
        // fields displays correctly.
        webView.loadDataWithBaseURL("app:html", loadHtmlData(rowTitle, rowImageLink,  rowPrice, rowContent), "text/html", "utf-8", "about:blank");

    }

    // inflate or show menu options
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(DEBUG_TAG, "onCreateOptionMenu");
        // Clearing first drops items added by the activity or other fragments, so only the detail
        // menu is shown.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.detail, menu);

        MenuItem mShare = menu.findItem(R.id.menu_item_share);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            // The share item is consumed by returning true; every other item falls through to the
            // default handling.
            case R.id.menu_item_share:
                sharingImageToActionIntent();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sharingImageToActionIntent(){
        // The decor view covers the whole window, so the screenshot includes the action bar as
        // well as the WebView; the drawing cache is enabled only for the duration of the capture.
        View rootView = getActivity().getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        // A fixed name means each share overwrites the previous screenshot rather than adding a
        // new file.
        String sourceFilename = "apsaramobile_electronic_screenshot.jpg";
        saveBitmapToSubLocalDisk(bitmap, sourceFilename);

        // The lookup finds the file only because it uses the same "images" directory and filename
        // the save just wrote.
        Uri bmpUri = getImageUriFromFile(getActivity().getApplicationContext(), sourceFilename);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        // The MIME type matches the JPEG format used when saving, and the chooser lets the user
        // pick the receiving app.
        shareIntent.setType("image/jpeg");
        startActivity(Intent.createChooser(shareIntent, "Sharing To..."));

    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to files/images/<name>. Any I/O error is printed
     * and swallowed, so the caller goes on to share the URI even if writing failed.
     */
    public void saveBitmapToSubLocalDisk(Bitmap bitmap, String filenameFromMember){

        try {
            File root = new File(getActivity().getApplicationContext().getFilesDir(), "images");
            File file = new File(root, filenameFromMember);
            if(!root.exists()) {
                // mkdir creates only one level; that is enough here because the app's files
                // directory already exists.
                root.mkdir();
                Log.e("ImageLoader", "Images SubDirectory created");
            }
            OutputStream out = new FileOutputStream(file);
            // The inner finally closes the stream even when compress or flush throws, before the
            // outer catch logs the error.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            Log.d("ImageLoader: ", "saving file- " + filenameFromMember + " to disk");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps a file in files/images to a content URI that other apps can read. getUriForFile throws
     * IllegalArgumentException unless the authority matches a FileProvider declared for the app
     * and that provider's path configuration covers this directory.
     */
    public Uri getImageUriFromFile(Context context, String filenameFromMember) {

        final String SHARED_IMAGES_PATH = "images";
        File root = new File(context.getFilesDir(), SHARED_IMAGES_PATH);

        return FileProvider.getUriForFile(context,"com.quasavik.apsaramobile.fileprovider", new File(root, filenameFromMember));

    }

    @Override
    public void onStop() {
        Log.i(DEBUG_TAG, "onStop()");

        super.onStop();
    }

    @Override
    public void onPause() {
        // Pausing the WebView stops its timers and media while the fragment is not in the
        // foreground; onResume undoes this.
        Log.i(DEBUG_TAG, "onPause()");
        // Stop loading web clients
        webView.onPause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onDestroyView() {
        Log.i(DEBUG_TAG, "onDestroyView()");
        // Loading a blank page before the view goes away stops the current page's content from
        // running on.
        webView.loadUrl("about:blank");
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(DEBUG_TAG, "onSaveInstanceState");

        super.onSaveInstanceState(outState);
    }


    /**
     * Returns true whenever an active network is reported, without checking whether it is actually
     * connected; the call needs the network-state permission.
     */
    public Boolean checkInternetConnection() {
        // get Connectivity Manager object to check connection
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        Boolean isConnected = activeNetwork != null;
        return isConnected;
    }

    /**
     * Builds the page from top to bottom: a box with the thumbnail floated left and the title,
     * plus a price line when there is a price; then a full-size image; a specification heading
     * only when there is content; and finally the raw content. Values are concatenated without
     * escaping, so HTML inside content is rendered as markup.
     */
    public String loadHtmlData(String title, String imageURL, String price, String content){

        // Generate Box
        String boxImg = "<img src='" + imageURL + "' class='boxImg' />";
        String boxSection;

        // An empty price string leaves out the price paragraph, so the box holds only the title.
        if(!price.isEmpty()){
            boxSection = "<section>"
                    + "<p class='boxTitle'>" + title + "</p>"
                    + "<p class='boxPrice'>តម្លៃ: " + price + "</p>"
                    + "</section>";
        }else {
            boxSection = "<section>"
                    + "<p class='boxTitle'>" + title + "</p>"
                    + "</section>";
        }

        String boxHtml = "<div class='clearfix'>" + boxImg + boxSection + "</div>";

        // Body

        String featuredImageHtml = "<div><img src='" + imageURL.replace("thum_", "") + "' class='aligncenter' /></div>";

        String titleView = "<span class='title'>" + title + "</span>";

        // With empty content the heading is omitted, so no empty specification section is shown.
        String titleSpecifications = (!content.isEmpty())
                ? "<div class='specification'>" + "\u179b\u1780\u17d2\u1781\u178e\u17c8\u179f\u1798\u17d2\u1794\u178f\u17d2\u178f\u17b7" + "</div>"
                : "";

        // HTML wrapper
        String wrapHtml = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no' /><meta charset='utf-8'><style type='text/css'>" +
                "@font-face {font-family: 'Content';src: url('file:///android_asset/fonts/Content-Regular.ttf');}" +
                "body {padding: 5px 10px 100px 10px;}" +
                "body,p {font-family: 'Content'; font-size: 16; color: #222;}" +
                "strong {color:#34495E;}" +
                "h3 {font-weight: bold; font-size: 18px; text-shadow: 0px 0.5px 0.5px #bababa; margin-bottom: -15px; margin-top: -1px; color:#C0392B;}" +
                ".title {font-weight: bold; font-size: 18px; text-shadow: 0px 0.5px 0.5px #bababa; margin-bottom: -15px; margin-top: -1px; color:#C0392B;}" +
                "h2, h4, h5 {padding-left: 5px; color: #2ECC71;}" +
                "h2, h4 {font-size: 16px;}" +
                ".date, .category {color: #95A5A6;font-size:12px;}" +
                ".date {float: left;}" +
                ".category {float: right; text-align: right;}" +
                ".note {font-size:14px; font-weight: bold; color: #C0392B;}" +
                "h5, .source {font-size:12px; font-weight: bold;}" +
                "h5, .source, .source a {color: #808080;}" +
                "  .caption {color: #C0392B;; font-weight: bold; text-decoration: underline;} iframe,object,embed {margin-left: -5px; width:100%; border: 3px solid #ffffff;-webkit-box-shadow: 0px 2px 2px #bababa;}img, img~ .aligncenter {border: 3px solid #ffffff; margin:auto auto 10px auto;width: 100%; -webkit-box-shadow: 0px 2px 2px #bababa;}.alignnone ,.alignnones, .alignright, .alignleft, .aligncenter { float: left; clear:both; display: block; width: 100%; margin: 5px 0px 10px 0px; border-bottom: 5px solid #ffffff; border-top: 5px solid #ffffff; border-left: none; border-right: none;}" +
                "a {color: #3498DB;}" +
                ".clearfix {overflow: auto;}" +
                ".boxImg { float: left; width: 120px;border: 0px solid #ffffff;-webkit-box-shadow: 0px 0px 0px #bababa;}" +
                "section {margin-left: 130px;}" +
                ".boxTitle{font-weight: bold; font-size: 18px; color:#fe5500;}" +
                ".boxPrice {font-weight: bold; font-size: 16px; color:#ffffff;background-color: #cc3300;padding: 3px;text-align: center;}" +
                ".sectionTable{padding-left: 2px;background-color: #1abc9c;color: #ffffff;font-weight: bold;font-size: 16px;border-bottom: 1px solid #1abc9c;}" +
                ".sectionName{padding-left: 2px;width: 100px; font-weight: bold;color: #2980b9;}" +
                "table {border-collapse: collapse; border-spacing: 0; width: 100%;}" +
                "tr {border: solid; border-width: 1px 0;border-color: #bababa;}" +
                "tr:first-child {border-top: none;}" +
                "tr:last-child {border-bottom: none;}" +
                ".specification{color: #1abc9c;font-weight: bold;font-size: 18px;border-bottom: 1px solid #1abc9c;}" +

                "</style>" +
                "</head><body>" + boxHtml + featuredImageHtml + titleSpecifications + content + "</body></html>";

        return wrapHtml;

    }

}
