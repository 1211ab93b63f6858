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

public class AccessoryListDetailFragment extends Fragment {

    public String DEBUG_TAG = "MASTER_DEBUG";
    // fragment tag
    private final String kDetailFragmentTag = "DetailFragmentTag";
    private final String kMasterFragmentTag = "MasterFragmentTag";
    // webview
    private WebView webView;
    // alert dialog
    private AlertDialog.Builder builder;
    // a progress dialog
    ProgressDialog pleaseWaitDialog;
    // setup imageloader
    private ImageLoader imageLoader;
    // custom font
    private Typeface fontBold;
    private View header;
    // media sharing
    private ShareActionProvider mShareActionProvider;

    // data for to load content into detail screen
    String rowId; // post id
    String rowTitle; // post title
    String rowLink; // post abbr
    String rowContent; // post content, detail information
    String rowImageLink; // thumbnail image
    String rowPrice; // product price

    // base url for sharing content
    private final String kRootShareBaseURL = "http://www.store.example/accessory/view/";

    // data keys
    private final String kitem = "item";
    private final String kid = "id";
    private final String ktitle = "title";
    private final String klink = "link";
    private final String kprice = "price";
    private final String kdescription = "description";
    private final String kimageLink = "imageLink";
    private final String POSTLIST_KEY = "postListKey";
    private final String FEATURELIST_KEY = "featureListKey";

    /**
     * a overriden method, called when fragment is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tag info
        Log.i(DEBUG_TAG, "onCreate rowId");
        // retrieve custom fonts
        fontBold = Typeface.createFromAsset(getActivity()
                .getApplicationContext().getAssets(),
                "fonts/Content-Bold.ttf");

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        this.setHasOptionsMenu(true);
    }

    /**
     * an overriden method, called to create views
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // inflate the view, corresponse with this java file
        View v = inflater.inflate(R.layout.fragment_detail, container, false);

        webView = (WebView) v.findViewById(R.id.webView);
        // Hide vertical scroll bar
        webView.setVerticalScrollBarEnabled(false);

        webView.setWebChromeClient(new WebChromeClient());
        // Make links work
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links are loaded into this same WebView and reported as handled.
                // Returning false for other schemes lets the WebView load them itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                } else {
                    return false;
                }
            }
        });

        return v;
    }

    /**
     * an overriden method, trigger when activity is created and ready
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i(DEBUG_TAG, "onActivityCreated");

        if (savedInstanceState != null) {
            Log.i(DEBUG_TAG, "Bundle not null");

        }
    }

    /**
     * an overriden method, trigger when activity is ready
     */
    @Override
    public void onStart() {

        Log.i(DEBUG_TAG, "onStart()");
        super.onStart();

        // get argument data passed to this fragment
        Bundle args = getArguments();
        // Without arguments the row fields keep their earlier values, which are null on a first
        // start.
        if (args != null) {
            rowId = args.getString(kid);
            rowTitle = args.getString(ktitle);
            rowPrice = args.getString(kprice);
            rowImageLink = args.getString(kimageLink);
            rowContent = args.getString(kdescription);
        }

        // to display description content into webview
        webView.loadDataWithBaseURL("app:html", loadHtmlData(rowTitle, rowImageLink, rowPrice, rowContent),
               "text/html", "utf-8", "about:blank");

    }

    /**
     * an overriden method, trigger by menu options
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i(DEBUG_TAG, "onCreateOptionMenu");
        // Clearing first drops items added by the activity or other fragments, so only the detail
        // menu is shown.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.detail, menu);
        menu.findItem(R.id.menu_item_share);
    }

    /**
     * A method to handle menu options selected event
     * @param item the options menu item that was selected
     * @return true if the selection was handled here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {

            case R.id.menu_item_share: {

                // Returning true marks the share item as handled here, so it is not passed on to
                // other handlers.
                sharingImageToActionIntent();

                return true;
            }
        }

        // Any item other than share is left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates and executes sharing intent
     */
    private void sharingImageToActionIntent(){

        // Get access to the URI for the bitmap
        View rootView = getActivity().getWindow().getDecorView().getRootView();
        // The drawing cache must be enabled before getDrawingCache and copied before it is
        // disabled, because disabling it releases the cached bitmap.
        rootView.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        // saving sub-local bitmap file to internal disk
        saveBitmapToSubLocalDisk(bmp,"apsaramobile_accessory_screenshot.jpg");
        // retrieve image uri from file object
        Uri shareScreenshot = getImageUriFromFile(getActivity().getApplicationContext(), "apsaramobile_accessory_screenshot.jpg");

        // Construct share intent based on bitmap
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, shareScreenshot);
        intent.setType("image/jpeg");
        startActivity(Intent.createChooser(intent, "Sharing To..."));

    }

    /**
     * a method to save bitmap image to local disk
     * @param bmp the bitmap to save
     * @param imageFileLink file name inside the images sub-directory
     */
    public void saveBitmapToSubLocalDisk(Bitmap bmp, String imageFileLink) {
        try {
            Context context = getActivity().getApplicationContext();

            // setup sub-directory
            File imageSubFile = new File(context.getFilesDir(), "images");
            File file = new File(imageSubFile, imageFileLink);

            // create a sub-directory
            if (!imageSubFile.exists()) {
                // mkdir creates only this one level, which is enough because getFilesDir already
                // exists.
                imageSubFile.mkdir();
                Log.e("ImageLoader", "Images SubDirectory created");
            }
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting, chosen over a smaller file.
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            Log.d("ImageLoader: ", "saving file- " + imageFileLink + " to disk");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * a method to retrieve saved sub-directory image from file
     * @param context of the caller process
     * @param imageName to be retrieved from a given sub-directory
     * @return Uri object path of the image file from imageName given
     */
    public Uri getImageUriFromFile(Context context, String imageName) {

        File file = new File(context.getFilesDir(), "images");
        File imageFile = new File(file, imageName);

        // The authority must match a FileProvider declared for this app, whose paths cover the
        // "images" folder under getFilesDir.
        Uri uri = FileProvider.getUriForFile(context, "com.quasavik.apsaramobile.fileprovider", imageFile);

        return uri;
    }


    @Override
    public void onStop() {
        Log.i(DEBUG_TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.i(DEBUG_TAG, "onPause()");
        // Pausing the WebView together with the fragment suspends its page activity while the
        // fragment is not visible; onResume resumes it.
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
        // Loading a blank page stops the description content before the view is torn down.
        webView.loadUrl("about:blank");
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(DEBUG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    /**
     * check device network connection
     *
     * @return true if there is an active network
     */
    public Boolean checkInternetConnection() {
        // ConnectivityManager object gives info about network connectivity
        ConnectivityManager conMgr = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // NetworkInfo object knows the status of an active internet connection
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        // Check Internet connection
        if (networkInfo == null) {
            // Only a missing active network counts as offline. An active network that is not yet
            // connected still returns true.
            return false;
        } else
            return true;
    }

    /**
     * This method is use to contruct dynamic html data from the given values
     * params
     *
     * @return data that representing the html content
     */

    public String loadHtmlData(String headerTitle, String imageLinkSrc, String productPrice, String featureDescription) {

        String headerContent = "<img src='" + imageLinkSrc + "' class='boxImg' />";

        // An empty price leaves out the price paragraph, so only the title sits beside the
        // thumbnail.
        if(!productPrice.isEmpty()){
            productPrice = "<section><p class='boxTitle'>" + headerTitle
                    + "</p><p class='boxPrice'>តម្លៃ: " + productPrice + "</p></section>";
        }else{
            productPrice = "<section><p class='boxTitle'>" + headerTitle
                    + "</p></section>";
        }
        headerContent += productPrice;
        // The clearfix wrapper encloses the floated thumbnail, so the large image below starts
        // under it. The section's 130px left margin is the 120px thumbnail width plus a 10px gap.
        headerContent = "<div class='clearfix'>" + headerContent + "</div>";

        // full-size image instead of the thumbnail
        imageLinkSrc = imageLinkSrc.replace("thum_", "");
        // By setting the width to %100 the images will scale down to fit the
        // phone that is being used
        imageLinkSrc = "<div><img src='" + imageLinkSrc + "' class='aligncenter' /></div>";

        headerTitle = "<span class='title'>" + headerTitle + "</span>";

        String htmlSource = "<html><head>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no' />"
                + "<meta charset='utf-8'>"
                + "<style type='text/css'>"
                + "@font-face {"
                + "font-family: 'Content';"
                + "src: url('file:///android_asset/fonts/Content-Regular.ttf');"
                + "}"
                + "body {"
                + "padding: 5px 10px 100px 10px;"
                + "}"
                + "body,p {"
                + "font-family: 'Content'; font-size: 16; color: #222;"
                + "}"
                + "strong {"
                + "color:#34495E;"
                + "}"
                + "h3 {"
                + "font-weight: bold; font-size: 18px; text-shadow: 0px 0.5px 0.5px #bababa; margin-bottom: -15px; margin-top: -1px; color:#C0392B;"
                + "}"
                + ".title {"
                + "font-weight: bold; font-size: 18px; text-shadow: 0px 0.5px 0.5px #bababa; margin-bottom: -15px; margin-top: -1px; color:#C0392B;"
                + "}"
                + "h2, h4, h5 {"
                + "padding-left: 5px; color: #2ECC71;"
                + "}"
                + "h2, h4 {"
                + "font-size: 16px;"
                + "}"
                + ".date, .category {"
                + "color: #95A5A6;"
                + "font-size:12px;"
                + "}"
                + ".date {"
                + "float: left;"
                + "}"
                + ".category {"
                + "float: right; text-align: right;"
                + "}"
                + ".note {"
                + "font-size:14px; font-weight: bold; color: #C0392B;"
                + "}"
                + "h5, .source {"
                + "font-size:12px; font-weight: bold;"
                + "}"
                + "h5, .source, .source a {"
                + "color: #808080;"
                + "}"
                + "  .caption {"
                + "color: #C0392B;; font-weight: bold; text-decoration: underline;"
                + "} "
                + "iframe,object,embed {"
                + "margin-left: -5px; width:100%; border: 3px solid #ffffff;-webkit-box-shadow: 0px 2px 2px #bababa;"
                + "}"
                + "img, img~ .aligncenter {"
                + "border: 3px solid #ffffff; margin:auto auto 10px auto;width: 100%; -webkit-box-shadow: 0px 2px 2px #bababa;"
                + "}"
                + ".alignnone ,.alignnones, .alignright, .alignleft, .aligncenter "
                + "{ float: left; clear:both; display: block; width: 100%; margin: 5px 0px 10px 0px; border-bottom: 5px solid #ffffff; border-top: 5px solid #ffffff; "
                + "border-left: none; border-right: none;"
                + "}"
                + "a {"
                + "color: #3498DB;"
                + "}"
                + ".clearfix {overflow: auto;}"
                + ".boxImg { float: left; width: 120px;border: 0px solid #ffffff;-webkit-box-shadow: 0px 0px 0px #bababa;}"
                + "section {margin-left: 130px;}"
                + ".boxTitle{font-weight: bold; font-size: 18px; color:#fe5500;}"
                + ".boxPrice {font-weight: bold; font-size: 16px; color:#ffffff;"
                + "background-color: #cc3300;padding: 3px;text-align: center;}"
                + ".sectionTable{padding-left: 2px;background-color: #1abc9c;color: #ffffff;font-weight: bold;font-size: 16px;border-bottom: 1px solid #1abc9c;}"
                + ".sectionName{padding-left: 2px;width: 100px; font-weight: bold;color: #2980b9;}"
                + "table {border-collapse: collapse; border-spacing: 0; width: 100%;}"
                + "tr {border: solid; border-width: 1px 0;border-color: #bababa;}"
                + "tr:first-child {border-top: none;}"
                + "tr:last-child {border-bottom: none;}"
                + ".specification{color: #1abc9c;font-weight: bold;font-size: 18px;border-bottom: 1px solid #1abc9c;}"
                + "</style></head><body>"
                + headerContent
                + imageLinkSrc
                +  (!featureDescription.isEmpty() ? "<div class='specification'>លក្ខណៈសម្បត្តិ</div>" + featureDescription : "")
                + "</body></html>";

        return htmlSource;

    }


}
