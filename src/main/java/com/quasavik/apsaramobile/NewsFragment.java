package com.quasavik.apsaramobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewsFragment extends Fragment implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener,CustomPagerAdapter.AdapterCallBack{
	
	/**
	 * Implemented by the host activity. The fragment reports article and brand selections and
	 * progress bar changes through it rather than reaching other fragments.
	 */
	public interface OnCellSelectedListener{
		public void onCellSelected(int index, String title, String pubDate, String category, String postUrl, String html,
				String imageLink);
		public void setProgressBarOn();
		public void setProgressBarOff();
		public void onBrandListCellSelected(int index, String brandName, String brandIndex);
	}
	//Debug
	public String DEBUG_TAG = "MASTER_DEBUG";
	
	private final String kDetailFragmentTag = "DetailFragmentTag";
	private final String kMasterFragmentTag = "MasterFragmentTag";
	private final String kFeatureBaseURL = "http://news.portal.example/category/slider/feed/";
	private final String kRootBaseURL = "http://news.portal.example/category/all/feed/";
	private final String kRootAppBaseURL = "http://www.portal.example/";
	//A Variable that hold the page no for each scroll
	private int pageLoad = 1;
	private boolean isRefresh = false;
	//ArrayList to hold the post and url string
	ArrayList< HashMap<String, String> > postList;
	ArrayList< HashMap<String, String> > dummyPostList;
	ArrayList< HashMap<String, String> > brandPostList;
	ArrayList< HashMap<String, String> > brandDummyPostList;
	ArrayList< HashMap<String, String> > featureList;
	//check scroll for call for AsyncTask
	private final int AUTOLOAD_THRESHOLD = 1;//Distance from the last item at which the next page is loaded
	private boolean					mIsLoading = false;
    private boolean					mMoreDataAvailable = true;
    private boolean 				mWasLoading = false;
    private Handler 				mHandler;
    private boolean 				firstLoad = true;
    private boolean 				fIsLoading = false;
	
	//XML GLOBAL VARIABLE
    private final String kitem = "item";
    private final String ktitle="title";
    private final String klink="link";
    private final String kpubDate="pubDate";
    private final String kcategory = "category";
    private final String kdescription = "description";
    private final String kcontentEncoded= "content:encoded";
    private final String kguid ="guid";
    private final String kenclosure ="enclosure";
    private final String kimageLink ="imageLink";
    private final String kpubDateAndCategory ="pubDateAndCategory";
    private final String kmetalink ="metaLink";
    private final String kmetaslider ="slider";
    private final String POSTLIST_KEY = "postListKey";
    private final String FEATURELIST_KEY = "featureListKey";
    
    //Brand list variables
    private final String kBrandRootBaseURL = "http://news.portal.example/apps/index.php?listbrands";
    private final String kBrandRootAppBaseURL = "http://www.portal.example/";
    private final String bid ="id";
    private final String btitle ="name";
    private final String bimageLink ="image";
    private final String BRAND_POSTLIST_KEY = "brandPostListKey";
    
	//gridview reference
	GridViewWithHeaderAndFooter gridView;
	//custom array adapter reference
	CustomArrayAdapter mAdapter;
	CustomPagerAdapter pagerAdapter;
	
	private Typeface fontBold;
	
	private View header;
	private LinearLayout brandListView;
	private ImageLoader imageLoader;
	private XmlDownloaderTask xmlDownloader;
	private BrandXmlDownloaderTask brandXmlDownloader;
	
	//font
	Typeface khmerFontNormal;
	Typeface khmerFontBold;
	
	/**
	 * ViewPager View
	 */
	 AutoScrollViewPager viewPager;
	//Create a call back to interact with Main Activity
	private OnCellSelectedListener mCallback;
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			// The host activity must implement OnCellSelectedListener; otherwise attaching fails
			// with a ClassCastException naming the activity.
			mCallback = (OnCellSelectedListener) activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString()+"Main Activity not implement OnCellSelectedListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		Log.i(DEBUG_TAG, "onCreate");
		//Initial custom font
		fontBold = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Content-Bold.ttf");
		
		setHasOptionsMenu(true);
		//Initial Font
		khmerFontNormal = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Content-Regular.ttf");
		khmerFontBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Content-Bold.ttf");
		
		//This handler is used to add delay time
		mHandler = new Handler();
		
		//check if save instance state in not null
		if(savedInstance!=null){
			Log.i(DEBUG_TAG, "SaveInstanceState Exist...");
			if(savedInstance.containsKey(POSTLIST_KEY)){
				Log.i(DEBUG_TAG, "PostList Exist!");
				postList = (ArrayList< HashMap< String, String > >) savedInstance.getSerializable(POSTLIST_KEY) ;
				featureList = (ArrayList< HashMap< String, String > >) savedInstance.getSerializable(FEATURELIST_KEY) ;
				brandPostList = (ArrayList< HashMap< String, String > >) savedInstance.getSerializable(BRAND_POSTLIST_KEY) ;
			}
			dummyPostList = new ArrayList< HashMap<String, String> >();
			brandDummyPostList = new ArrayList< HashMap<String, String> >();
			if(postList!=null){
				Log.i(DEBUG_TAG, "Load exisiting data...");
				// The grid does not exist yet; onActivityCreated shows the adapter.
				mAdapter = new CustomArrayAdapter(getActivity(), postList);
			}
		}else{
			postList = new ArrayList< HashMap<String, String> >();
			featureList = new ArrayList<HashMap<String, String>>();
			dummyPostList = new ArrayList< HashMap<String, String> >();
			fIsLoading = true;
			//Download the slider feed first, the news feed follows when it is done
			startDownloadingFeature();
			
			brandPostList = new ArrayList< HashMap<String, String> >();
			brandDummyPostList = new ArrayList< HashMap<String, String> >();
			
			// The brand list downloads alongside the feeds, into its own staging list.
			StartBrandDowloading();
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Log.i(DEBUG_TAG, "on Create View");
		View rootView = inflater.inflate(R.layout.fragment_master, container, false);
		
		//Inflat header
		header = inflater.inflate(R.layout.fragment_header, null);
		brandListView = (LinearLayout) header.findViewById(R.id.brandlistView);
		viewPager = (AutoScrollViewPager) header.findViewById(R.id.viewPager);
		// The slider advances every 6000 ms, wraps from the last page to the first, and pauses
		// while touched.
		viewPager.setInterval(6000);
		viewPager.setCycle(true);
		viewPager.setStopScrollWhenTouch(true);
		viewPager.startAutoScroll();
		
		gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gridview);
		//Attach header to gridView
		gridView.addHeaderView(header);
		return rootView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		Log.i(DEBUG_TAG, "onActivityCreated");
		//Set scroll Listerner
		gridView.setOnScrollListener(this);
		//Set Listerner for Gridview
		gridView.setOnItemClickListener(this);
		if(savedInstanceState!=null){
			Log.i(DEBUG_TAG, "Bundle not null");
			// Shows the restored news, slider and brands in the new view.
			gridView.setAdapter(mAdapter);
			pagerAdapter = new CustomPagerAdapter(getActivity(), featureList, this);
			viewPager.setAdapter(pagerAdapter);
			layoutBrandList();
		}
	}
	


	
	public void onStart(){
		Log.i(DEBUG_TAG, "onStart()");
		super.onStart();
		if(mWasLoading){
			mWasLoading = false;
			// mIsLoading is set before the delayed retry, so onScroll does not post a second one
			// in the meantime.
			mIsLoading = true;
			mHandler.postDelayed(mAddItemsRunnable, 1000);
		}
		//This gridview inherit from ListView, so we can use this method, 
		//highlight the item when user tabs the item
		gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater ibnflater){
		Log.i(DEBUG_TAG, "onCreateOptionMenu");
		//Inflate the menu holding the refresh button
		getActivity().getMenuInflater().inflate(R.menu.master, menu);
	}
	
	@Override
	public 	boolean onOptionsItemSelected(MenuItem item){
		//Checking where the menu is clicked
		switch(item.getItemId()){
		case R.id.action_refresh:
			// Refresh is handled here, yet the superclass result is still returned for every item.
			reFresh();
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onStop(){
		Log.i(DEBUG_TAG, "onStop()");
	    //Cancel the AsyncTask For Loading
	    stopLoadingMore();
		super.onStop();
	}
	
	public void onPause(){
		Log.i(DEBUG_TAG, "onPause()");
	    stopLoadingMore();
		super.onPause();
	}
	
	@Override
	public void onDestroyView(){
		Log.i(DEBUG_TAG, "onDestroyView()");
		stopLoadingMore();
		// The brand list is laid out into this view, so its download ends with the view.
		if(brandXmlDownloader != null){
			brandXmlDownloader.cancel(true);
		}
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		Log.i(DEBUG_TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		//Save instance state before onDestroyView() so we can load back this previous list
		outState.putSerializable(POSTLIST_KEY, postList);
		outState.putSerializable(FEATURELIST_KEY, featureList);
		outState.putSerializable(BRAND_POSTLIST_KEY, brandPostList);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		HashMap<String, String> tempAHashMap = postList.get(position);
		if(tempAHashMap!=null){
			//The master fragment does not know about the detail fragment,
			//the activity handles the selection
			stopLoadingMore();
			mCallback.onCellSelected(position, tempAHashMap.get("title"), tempAHashMap.get("pubDate")
					, tempAHashMap.get("category"), tempAHashMap.get("guid")
					, tempAHashMap.get("content:encoded"), tempAHashMap.get("imageLink"));
		}
		//In two pane and landscape orientation, hightlight the selected article from the list
		gridView.setItemChecked(position, true);
	}
	
	@Override
	public void onSliderSelected(HashMap<String, String> tempAHashMap){
		// Slider selections always report index 0.
		mCallback.onCellSelected(0, tempAHashMap.get("title"), tempAHashMap.get("pubDate")
				, tempAHashMap.get("category"), tempAHashMap.get("guid")
				, tempAHashMap.get("content:encoded"), tempAHashMap.get("imageLink"));
	}
	
	public void onBrandSelected(int position, String brandName, String brandIndex){
		//Detect at Main Activtity
		mCallback.onBrandListCellSelected(position, brandName, brandIndex);
	}
	
	//================================================================
	
	public void startDownloadingFeature(){
		if(checkInternetConnection()){
			mCallback.setProgressBarOn();
			Toast toast = new Toast(getActivity().getApplicationContext());
			toast.setDuration(Toast.LENGTH_SHORT);
			LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().	       
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View toastRoot = inflater.inflate(R.layout.custom_toast, null);
			TextView textToast = (TextView) toastRoot.findViewById(R.id.toast_text);
			textToast.setTypeface(khmerFontBold);
			textToast.setText("\u1780\u17c6\u1796\u17bb\u1784\u1791\u17b6\u1789\u1799\u1780\u1791\u17b7\u1793\u17d2\u1793\u1793\u17d0\u1799...");
			toast.setView(toastRoot);
			toast.show();		
			
			// Cleared so that a repeated slider download does not append to the old items.
			featureList.clear();
			
			xmlDownloader = new XmlDownloaderTask(kFeatureBaseURL);
			// mIsLoading stays true while the slider and first news downloads run, so scrolling
			// requests no page until the first page is in.
			mIsLoading = true;
			xmlDownloader.execute();
		}else{
			Toast toast = new Toast(getActivity().getApplicationContext());
			toast.setDuration(Toast.LENGTH_SHORT);
			LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().	       
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View toastRoot = inflater.inflate(R.layout.custom_toast, null);
			TextView textToast = (TextView) toastRoot.findViewById(R.id.toast_text);
			textToast.setTypeface(khmerFontBold);
			textToast.setText("\u1794\u1789\u17d2\u17a0\u17b6\u178f\u17c6\u178e\u1797\u17d2\u1787\u17b6\u1794\u17cb... \u179f\u17bc\u1798\u1786\u17c2\u1780\u1798\u17be\u179b\u17a2\u17ca\u17b8\u1793\u1792\u17be\u178e\u17c2\u178f\u179a\u1794\u179f\u17cb\u17a2\u17d2\u1793\u1780...");
			toast.setView(toastRoot);
			toast.show();
		}
	}
	
	/**
	 * Shows the slider items, then starts the first news page, so the news feed always follows a
	 * slider download that staged items.
	 */
	private void finishParshingFeature(){
		Log.e(DEBUG_TAG, "Finsih Reloading Feature");
		pagerAdapter = new CustomPagerAdapter(getActivity(), featureList, this);
		viewPager.setAdapter(pagerAdapter);
		
		startDownloading();
	}
	//================================================================
	//Make Layout Flexible for different screen size
	// 1 - Fixed number of icon per row
	// 2 - Adjust the icon size accordingly
	
	public void layoutBrandList(){
		//Get boolean from resource
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		//Icon per row for tablet is 5, otherwise 4 for smaller screen
		int numberIconPerRow;
		if(isTablet){
			numberIconPerRow = 5;
		}else{
			numberIconPerRow = 4;
		}
		
		//Create layout param
		int NUMBER_OF_ICON;
		int NUMBER_OF_ROW;
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		NUMBER_OF_ICON = brandPostList.size();
		// Rows round up: 10 brands at 4 per row give ceil(2.5) = 3 rows. An empty list gives 0
		// rows and adds nothing.
		NUMBER_OF_ROW = (int) Math.ceil(NUMBER_OF_ICON*1.0f/numberIconPerRow);//Round up
		//Loop for creating 2D Picture
		ImageButton[] rowImageButton;
		for(int i = 0; i <  NUMBER_OF_ROW; i++){
			int ROW_SIZE;
			if(i == NUMBER_OF_ROW-1){//the last row
				// The last row holds what remains, e.g. 10 - 2*4 = 2 icons.
				ROW_SIZE = (NUMBER_OF_ICON - i*numberIconPerRow);//the remaining
			}else{
				ROW_SIZE = numberIconPerRow;
			}
			//Initial ImageButton for each row
			rowImageButton = new ImageButton[ROW_SIZE];
			//Create LinearLayout for each row
			//(1. order from left to right)
			//(2. weightSum: Total of Weight must equals to 1)
			//(3. orientation: Horizontal)
			LinearLayout parentLayout = new LinearLayout(getActivity().getApplicationContext());
			parentLayout.setLayoutParams(rowParams);
			parentLayout.setWeightSum(1.0f);
			parentLayout.setOrientation(LinearLayout.HORIZONTAL);
			//Create LinearLayout parameter for each ICON
			//(1. width: 0
			//(2. height: wrapcontent)
			float layoutImageWeight = 1.0f/numberIconPerRow;
			LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,layoutImageWeight);
			// The name row uses the same weight so that each name sits under its icon.
			LinearLayout.LayoutParams rowTextWeightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,layoutImageWeight);
			LinearLayout.LayoutParams rowParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			//Loop for creating ImageButton for each row
			for(int j = 0; j < rowImageButton.length; j++){
				//-=set Margin after creating param
				weightParams.setMargins(15, 0, 15, 0);
				//Initial ImageButton
				rowImageButton[j] = new ImageButton(getActivity());
				rowImageButton[j].setLayoutParams(weightParams);
				//-=Scale type for ImageButton follow the size of the frame
				rowImageButton[j].setScaleType(ImageView.ScaleType.FIT_CENTER);
				rowImageButton[j].setAdjustViewBounds(true);
				rowImageButton[j].setPadding(10, 10, 10, 10);
				//Load Background Drawable
				rowImageButton[j].setBackgroundResource(R.drawable.buttonroundcorner);
				//==load bigger image but resize back to size using image loader
				imageLoader = new ImageLoader(getActivity().getApplicationContext());
				// Row i, column j maps to brand j + i*numberIconPerRow; e.g. row 2, column 1 at 4
				// per row is brand 9.
				HashMap<String, String> singlePostHashMap = brandPostList.get(j+(i*numberIconPerRow));
				//Load final variable for imageButton to be sable in anonymous innerclass
				final String title = singlePostHashMap.get("name");
				final String id = singlePostHashMap.get("id");
				final int index = j+(i*numberIconPerRow);
				//-=Listner can be set after load the drawable
				rowImageButton[j].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onBrandSelected(index, title, id);
					}
				});

				String imageURL =singlePostHashMap.get("image");
				imageLoader.DisplayImage(imageURL, rowImageButton[j]);
				parentLayout.addView(rowImageButton[j]);
			}
			//Add a row of brand names below the row of image buttons
			TextView[] brandNameText;
			LinearLayout parentNameTextLayout;
			brandNameText = new TextView[ROW_SIZE];
			parentNameTextLayout = new LinearLayout(getActivity().getApplicationContext());
			rowParams2.setMargins(0, 0, 0, 0);
			parentNameTextLayout.setLayoutParams(rowParams2);
			parentNameTextLayout.setWeightSum(1.0f);
			parentNameTextLayout.setOrientation(LinearLayout.HORIZONTAL);
			for(int k = 0; k < brandNameText.length; k++){
				brandNameText[k] = new TextView(getActivity().getApplicationContext());
				//-=set params
				brandNameText[k].setLayoutParams(rowTextWeightParams);
				//-=Set font
				brandNameText[k].setTypeface(fontBold);
				//-=Move the text 10 pixels upward
				brandNameText[k].setPadding(0, -10, 0, 0);
				//Resize the font on tablets
				if(isTablet){
					brandNameText[k].setTextSize(16);
				}else{
					brandNameText[k].setTextSize(14);
				}
				//-=set maxlines
				brandNameText[k].setMaxLines(1);
				//-=set text from list
				HashMap<String, String> singlePostHashMap = brandPostList.get( (k+(i*numberIconPerRow)) );
				//-=get text from postlist
				brandNameText[k].setText(singlePostHashMap.get("name"));
				//-=Set Background of Textview
				brandNameText[k].setBackgroundColor(Color.TRANSPARENT);
				brandNameText[k].setTextColor(Color.BLACK);
				//-=set gravity and token with overflow "..."
				brandNameText[k].setGravity(Gravity.CENTER_HORIZONTAL);
				brandNameText[k].setEllipsize(TextUtils.TruncateAt.END);
				parentNameTextLayout.addView(brandNameText[k]);
			}
			
			//-=Add Layout to the Brand ListView
			brandListView.addView(parentLayout);
			brandListView.addView(parentNameTextLayout);
		}
		
	}
	//================================================================
	
	public void layoutMenu(){}


	
	//===Added For slider Loading
	//Without initial layout
	public void layoutHeader(){

		//Get boolean from resource
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		LinearLayout.LayoutParams rowAllLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, 4.0f);
		//-=get featureList size as the number of slider image, at most 5
		int NUMBER_OF_ITEM = featureList.size();
		if(NUMBER_OF_ITEM>5){
			NUMBER_OF_ITEM = 5;
		}
		ImageButton[] rowImageButton;
			rowImageButton = new ImageButton[NUMBER_OF_ITEM];
			TextView[] slideTitle = new TextView[NUMBER_OF_ITEM];
			
			for(int j = 0; j < rowImageButton.length; j++){
				rowImageButton[j] = new ImageButton(getActivity());
				rowImageButton[j].setLayoutParams(rowAllLayoutParams);
				rowImageButton[j].setScaleType(ImageView.ScaleType.CENTER_CROP);
				rowImageButton[j].setPadding(0, 0, 0,0);
				rowImageButton[j].setBackgroundColor(Color.TRANSPARENT);
				rowImageButton[j].setTag(j);
				rowImageButton[j].setId(j);
				//==load bigger image but resize back to size using image loader
				imageLoader = new ImageLoader(getActivity().getApplicationContext());
				//Load final variable for imageButton to be usable in anonymous innerclass
				final HashMap<String, String> finalItem = featureList.get(j);
				rowImageButton[j].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onSliderSelected(finalItem);
					}
				});
				
				String sliderImageURL =finalItem.get(kmetaslider);
				imageLoader.DisplayImage(sliderImageURL, rowImageButton[j]);
				
				//Create a linear layout
				final LinearLayout onOffLayout = new LinearLayout(getActivity().getApplicationContext());
				onOffLayout.setLayoutParams(rowAllLayoutParams);
				onOffLayout.setOrientation(LinearLayout.VERTICAL);
				onOffLayout.addView(rowImageButton[j]);
				
				slideTitle[j] = new TextView(getActivity().getApplicationContext());
				LinearLayout.LayoutParams sliderTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, 1.0f);					
				slideTitle[j].setLayoutParams(sliderTextLayoutParams);
				//-=Set font
				slideTitle[j].setTypeface(fontBold);
				//Resize the font on tablets
				if(isTablet){
					slideTitle[j].setTextSize(18); //For Slider
				}
				//-=set maxlines
				slideTitle[j].setMaxLines(1);
				
				slideTitle[j].setText(finalItem.get("title"));
				//-=Set Background of Textview
				slideTitle[j].setBackgroundColor(Color.parseColor("#000000"));
				slideTitle[j].setTextColor(Color.parseColor("#ffffff"));
				//-=set gravity and token with overflow "..."
				slideTitle[j].setGravity(Gravity.CENTER);
				slideTitle[j].setEllipsize(TextUtils.TruncateAt.END);

				onOffLayout.addView(slideTitle[j]);
			}

	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}//Do nothing

	/**
     * Used for loading more entries when scrolling, calculates whether the user has scrolled
     * to the bottom of the list and if so schedules the next page to be loaded.
     */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        // Loads the next page once the last visible position reaches the threshold. With 20 items
        // and a threshold of 1, it fires when firstVisibleItem + visibleItemCount is 19 or more.
        // mIsLoading is set before posting, so the many onScroll calls that follow do not queue
        // more runnables.
        if (!mIsLoading&& totalItemCount-AUTOLOAD_THRESHOLD <= (firstVisibleItem + visibleItemCount)) {
            //Execute Runable
        	mCallback.setProgressBarOn();
        	mIsLoading = true;
        	mHandler.postDelayed(mAddItemsRunnable, 1000);
        }
	}
	
	//Logic for Reload when user clicks the button
	public void reFresh(){
		if(checkInternetConnection()){
			if(!isRefresh){
				Log.i(DEBUG_TAG, "action refresh");
				// isRefresh blocks further refreshes until the brand download finishes with at
				// least one brand, since only that task clears it.
				isRefresh = true;
				// firstLoad and pageLoad are reset so the next news result rebuilds the adapter
				// and scrolling starts again from page 2.
				firstLoad = true;
				pageLoad = 1;
				// Stops a page load in progress before the lists are cleared.
				stopLoadingMore();
				//if there is a previous loading data, Clear it 
				if(featureList != null & featureList.size()>0){
					featureList.clear();
					postList.clear();
					
					// The first news page may not have come in yet.
					if(mAdapter != null){
						mAdapter.reloadData();
					}
					pagerAdapter.reloadData();
					
				}
				Toast toast = new Toast(getActivity().getApplicationContext());
				toast.setDuration(Toast.LENGTH_SHORT);
				LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View toastRoot = inflater.inflate(R.layout.custom_toast, null);
				TextView textToast = (TextView) toastRoot.findViewById(R.id.toast_text);
				textToast.setTypeface(khmerFontBold);
				textToast.setText("\u1780\u17c6\u1796\u17bb\u1784\u1792\u17d2\u179c\u17be\u1794\u1785\u17d2\u1785\u17bb\u1794\u17d2\u1794\u1793\u17d2\u1793\u1797\u17b6\u1796\u1791\u17b7\u1793\u17d2\u1793\u1793\u17d0\u1799...");
				toast.setView(toastRoot);
				toast.show();					
				
				// Tells onPostExecute that the next result belongs to the slider feed.
				fIsLoading = true;
				startDownloadingFeature();
				
				brandListView.removeAllViews();
				StartBrandDowloading();
			}
		}else{
			Toast toast = new Toast(getActivity().getApplicationContext());
			toast.setDuration(Toast.LENGTH_SHORT);
			LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View toastRoot = inflater.inflate(R.layout.custom_toast, null);
			TextView textToast = (TextView) toastRoot.findViewById(R.id.toast_text);
			textToast.setTypeface(khmerFontBold);
			textToast.setText("\u17a2\u17ca\u17b8\u1793\u1792\u17be\u178e\u17c2\u178f\u179a\u1794\u179f\u17cb\u17a2\u17d2\u1793\u1780 \u1798\u17b7\u1793\u178a\u17c6\u178e\u17be\u179a\u1780\u17b6\u179a...");
			toast.setView(toastRoot);
			toast.show();
		}
	}
	
	//Start downloading the first page of the news feed
	public void startDownloading(){
		// The first page has no paged parameter, and pageLoad 1 makes the next scroll load ask for
		// page 2.
		pageLoad = 1;
		mCallback.setProgressBarOn();
		xmlDownloader = new XmlDownloaderTask(kRootBaseURL);
		mIsLoading = true;
		//Execute for root url
		xmlDownloader.execute();
	}
	
	//call runnable which add new item and increae pageload
	private Runnable mAddItemsRunnable = new Runnable() {
	      public void run() {
	      	showToast("\u1780\u17c6\u1796\u17bb\u1784\u1791\u17b6\u1789\u1799\u1780\u1791\u17b7\u1793\u17d2\u1793\u1793\u17d0\u1799...");
	      	// pageLoad is raised before the URL is built. The first page comes from
	      	// startDownloading without a query, so the first scroll load asks for ?paged=2.
	      	pageLoad++;
	      	//start AsyncTask
	      	String xmlUrlString = kRootBaseURL+"?paged="+pageLoad;
	      	xmlDownloader = new XmlDownloaderTask(xmlUrlString);
	      	xmlDownloader.execute();
	      }
	};
	  

	  
	/**
	 * Cancels the running page download, drops a queued one and hides the progress bar. Called on
	 * pause, stop, view destruction, item click and refresh.
	 */
	private void stopLoadingMore(){
		//To prevent Asynctask from running in background when user flip the pannel menu
		
		if( xmlDownloader!= null){
			// A task that has already finished is not cancelled.
			if(xmlDownloader.getStatus()!= AsyncTask.Status.FINISHED){
				xmlDownloader.cancel(true);
			}
		}
	    mCallback.setProgressBarOff();
	    // Dropping the queued runnable keeps a delayed page load from starting after the fragment
	    // has stopped.
	    mHandler.removeCallbacks(mAddItemsRunnable);
	    // mWasLoading must be read from mIsLoading before mIsLoading is cleared, since onStart
	    // uses it to retry the page load.
	    mWasLoading = mIsLoading;
	    mIsLoading = false;		
	}
	
	//-=//Download Asynctask
	private class XmlDownloaderTask extends AsyncTask<Object, String, Boolean>{
		private static final String DEBUG_TAG_ASYNC="ASYNCTASK DEBUG TAG";
		private final String urlString;
		
		public XmlDownloaderTask(String xmlUrlString){
			urlString = xmlUrlString;
		}
		
		protected void onPreExecute(){
	        getActivity().setProgressBarIndeterminateVisibility(false);
		}
		
		@Override
		protected void onProgressUpdate(String... values){
		}
		
		@Override
		protected Boolean doInBackground(Object... params){		
			boolean finishedExectutingTask = false;
			try{			 
				finishedExectutingTask = pullingXmlFromServer(urlString);
				return finishedExectutingTask;
			}catch(XmlPullParserException e){
				Log.e(DEBUG_TAG, "XmlPullParserException", e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(DEBUG_TAG, "XmlPullParserException", e);
			}
			return finishedExectutingTask;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			// Staged items are moved to the shown lists here on the main thread, and the staging
			// list is then cleared for the next download. When a news download staged nothing, the
			// lists and loading flags stay as they are, and only the progress bar is turned off. A
			// slider download that staged nothing still starts the news feed.
			if(dummyPostList != null && (dummyPostList.size()>0 || fIsLoading)){
				// fIsLoading marks the slider download. Its items go to featureList, and
				// finishParshingFeature then starts the first news page. The flag is cleared after
				// that call, and the news task's onPostExecute runs later on the main thread, so
				// the news result takes the else branch.
				if(fIsLoading){
					featureList.addAll(dummyPostList);
					mIsLoading = false;
					dummyPostList.clear();
					finishParshingFeature();
					fIsLoading = false;
				}else{//if it is not feature then load differently
					// The first news page creates the adapter. Later pages append to postList and
					// only notify it.
					if(firstLoad){
						postList.addAll(dummyPostList);
						mAdapter = new CustomArrayAdapter(getActivity(), postList);
						gridView.setAdapter(mAdapter);
						firstLoad = false;
						mIsLoading = false;
						dummyPostList.clear();
					}else{
						postList.addAll(dummyPostList);
						//Update data using callback
						mAdapter.reloadData();
						mIsLoading = false;
						dummyPostList.clear();
					}
				}
			}
			mCallback.setProgressBarOff();
		}
		
		@Override
		protected void onCancelled(){
			
		}
		
		//Method	
		private boolean pullingXmlFromServer(String urlString) throws XmlPullParserException, IOException{
			//Create a new XmlPullParser using factory method and then use it
			// to pull the content of the feed
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			URL url = new URL(urlString);
			Log.e(DEBUG_TAG,urlString);
			boolean finishedParsing= false;
			InputStream stream = url.openStream();
			parser.setInput(stream, "UTF-8");
			//Call Method to read the real parser
			try{
				// Any exception while reading is logged and reported as false. Items already
				// staged by then stay in dummyPostList and are still handed over by onPostExecute.
				finishedParsing = readDataFromXmlServer(parser);
			}catch(Exception e1){
				Log.e(DEBUG_TAG,"Failed to read xml",e1);
			}finally{
				stream.close();
			}
			return finishedParsing;
		}				
	
		private boolean readDataFromXmlServer(XmlPullParser parser) throws XmlPullParserException, IOException{
			//XPath: /rss/channel/item
			Log.e(DEBUG_TAG, "Reading xml");
			
			int eventCode=-1;
			String title = null, pubDate = null, category = null, guid = null, content=null, imageUrl = null, meteLinkUrl = null, sliderUrl = null;
			//name of the tag
			String tag=null;
			boolean verifyXmlContent = false;//Check if the file load is correct xml file
			//Content format: title - pupdate- category- description
			
				// A cancelled task stops reading, so it stages nothing once a new download has
				// cleared dummyPostList.
				while(eventCode != XmlPullParser.END_DOCUMENT && !isCancelled()){
					// eventCode starts at -1, so the first pass skips the switch and only advances
					// the parser.
					switch(eventCode){
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						// Tag names are matched ignoring case. Namespace processing is off by
						// default in XmlPullParserFactory, so prefixed names such as
						// content:encoded are reported as written.
						if(tag.equalsIgnoreCase(kitem)){
							//do not need to set variable
						}else if(tag.equalsIgnoreCase(ktitle)){
							title = parser.nextText();
						}else if(tag.equalsIgnoreCase(kpubDate)){
							String temppubDate = parser.nextText();
							pubDate = convertPubDate(temppubDate);
						}else if(tag.equalsIgnoreCase(kcategory)){
							// When an item has several category elements, the last one wins.
							category = parser.nextText();
						}else if(tag.equalsIgnoreCase(klink)){
							// The link element is stored under the guid key, which onItemClick and
							// onSliderSelected pass on as postUrl.
							guid = parser.nextText();
						}else if(tag.equalsIgnoreCase(kcontentEncoded)){
							content = parser.nextText();
						}else if(tag.equalsIgnoreCase(kenclosure)){
							//The image link is held in the url attribute
							imageUrl = parser.getAttributeValue(null, "url");
						}else if(tag.equalsIgnoreCase(kmetalink)){
							meteLinkUrl = parser.nextText();
						}else if(tag.equalsIgnoreCase(kmetaslider)){
							sliderUrl = parser.nextText();
						}
						
						break;
					case XmlPullParser.END_TAG:
						tag = parser.getName();
						if(tag.equalsIgnoreCase(kitem)){
							//Create Hashmap tied with the post
							
							HashMap<String, String> tempPostHashMap = new HashMap<String, String>();
					        tempPostHashMap.put(ktitle, title);
					        tempPostHashMap.put(kpubDate, pubDate);
					        tempPostHashMap.put(kcategory, category);
					        tempPostHashMap.put(kguid, guid);
					        tempPostHashMap.put(kcontentEncoded, content);
					        tempPostHashMap.put(kimageLink, imageUrl);
					        // Combined caption built from the shortened pubDate and the category
					        // of this item.
					        tempPostHashMap.put(kpubDateAndCategory, "\u1790\u17d2\u1784\u17c3\u1791\u17b8:"+pubDate+" | \u1795\u17d2\u179f\u17b6\u1799\u1780\u17d2\u1793\u17bb\u1784: "+category);
					        tempPostHashMap.put(kmetaslider, sliderUrl);
					        tempPostHashMap.put(kmetalink, meteLinkUrl);
					        dummyPostList.add(tempPostHashMap);
						}else if(tag.equalsIgnoreCase("channel")){
							// Only a closing channel element makes the result true. A feed cut off
							// earlier returns false even when it has staged items.
							verifyXmlContent = true;
							publishProgress();
						}
						break;
					}
					
					//read the next tag
					eventCode = parser.next();
				}
				return verifyXmlContent;
		}
	}
	
	//Keep the date part of the pubDate, empty when the string is too short
	private String convertPubDate(String originalpubDate){
		String tempPubtoDate = "";
		
		try{
				// Keeps characters 4 to 16 of a pubDate shaped like "ddd, dd MMM yyyy HH:mm:ss
				// zzz". These 13 characters run from the space after the comma to the space after
				// the year, so the day, month and year come with a leading and a trailing space. A
				// string shorter than 17 characters yields "".
				tempPubtoDate = originalpubDate.substring(4, 17);
			}
		catch (StringIndexOutOfBoundsException e) {
			//Return empty string
		}
		
		return tempPubtoDate;
	}
	
	
	//==========================================================================================
	//Load Brand List from XML
	public void StartBrandDowloading(){
		//put code set empty here
		// A brand download still running is cancelled first, so its brands are not added twice.
		if(brandXmlDownloader != null){
			brandXmlDownloader.cancel(true);
		}
		brandPostList.clear();
		brandDummyPostList.clear();
		brandXmlDownloader = new BrandXmlDownloaderTask(kBrandRootBaseURL);
		brandXmlDownloader.execute();
	}
	//-=//Download Asynctask
	private class BrandXmlDownloaderTask extends AsyncTask<Object, String, Boolean>{
		private static final String DEBUG_TAG_ASYNC="ASYNCTASK DEBUG TAG";
		private final String urlString;
		
		public BrandXmlDownloaderTask(String xmlUrlString){
			urlString = xmlUrlString;
		}
		
		@Override
		protected void onPreExecute(){
	        getActivity().setProgressBarIndeterminateVisibility(false);
		}
		
		@Override
		protected Boolean doInBackground(Object... params){		
			boolean finishedExectutingTask = false;
			try{			 
				finishedExectutingTask = pullingXmlFromServer(urlString);
				return finishedExectutingTask;
			}catch(XmlPullParserException e){
				Log.e(DEBUG_TAG, "XmlPullParserException", e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(DEBUG_TAG, "XmlPullParserException", e);
			}
			return finishedExectutingTask;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			
			if( brandDummyPostList != null && brandDummyPostList.size()>0){
				brandPostList.addAll(brandDummyPostList);
				//Clear temp values
				brandDummyPostList.clear();
				//=== Start Layout Brand List
				layoutBrandList();
				if(isRefresh){
					isRefresh = false;
				}
			}
		}
		
		@Override
		protected void onCancelled(){
			
		}
		
		//Method	
		private boolean pullingXmlFromServer(String urlString) throws XmlPullParserException, IOException{
			//Create a new XmlPullParser using factory method and then use it
			// to pull the content of the brand list
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			URL url = new URL(urlString);
			Log.e(DEBUG_TAG,urlString);
			boolean finishedParsing= false;
			InputStream stream = url.openStream();
			parser.setInput(stream, "UTF-8");
			//Call Method to read the real parser
			try{
				finishedParsing = readBrandDataFromXmlServer(parser);
			}catch(Exception e1){
				Log.e(DEBUG_TAG,"Failed to read xml",e1);
			}finally{
				stream.close();
			}
			return finishedParsing;
		}				
	
		private boolean readBrandDataFromXmlServer(XmlPullParser parser) throws XmlPullParserException, IOException{
			String title = null, id = null, imageLink = null;
			Log.e(DEBUG_TAG, "Reading xml");
			int eventCode=-1;
			//name of the tag
			String tag=null;
			boolean verifyXmlContent = false;//Check if the file load is correct xml file
			
				while(eventCode != XmlPullParser.END_DOCUMENT && !isCancelled()){
					switch(eventCode){
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						if(tag.equalsIgnoreCase(kitem)){
							
						}else if(tag.equalsIgnoreCase(bid)){
							id = parser.nextText();
						}else if(tag.equalsIgnoreCase(btitle)){
							title = parser.nextText();
						}else if(tag.equalsIgnoreCase(bimageLink)){
							imageLink = parser.nextText();
						}
						
						break;
					case XmlPullParser.END_TAG:
						tag = parser.getName();
						if(tag.equalsIgnoreCase(kitem)){
							//Create Hashmap tied with the brand
							HashMap<String, String> tempPostHashMap = new HashMap<String, String>();
							tempPostHashMap.put(btitle, title);
							tempPostHashMap.put(bid, id);
							// The image element holds a path that is joined to kRootAppBaseURL, so
							// the stored value is the full URL.
							tempPostHashMap.put(bimageLink, kRootAppBaseURL+imageLink);
							brandDummyPostList.add(tempPostHashMap);
						}else if(tag.equalsIgnoreCase("channel")){
							verifyXmlContent = true;
							publishProgress();
						}
						break;
					}
					
					//read the next tag
					eventCode = parser.next();
				}
				return verifyXmlContent;
		}
	}
	
	//===
	//Check Internet connection is up or not
		 public Boolean checkInternetConnection(){ 
		     ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); 
		     // Only checks that an active network exists; it does not test whether the feeds can
		     // be reached.
		     return connectivity.getActiveNetworkInfo() != null; 
		     } 
		 
		 private void showToast(String str){
			 Toast toast = new Toast(getActivity().getApplicationContext());
     			toast.setDuration(Toast.LENGTH_SHORT);
     			LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     			View toastRoot = inflater.inflate(R.layout.custom_toast, null);
     			TextView textToast = (TextView) toastRoot.findViewById(R.id.toast_text);
     			textToast.setTypeface(khmerFontBold);
     			textToast.setText(str);
     			toast.setView(toastRoot);
     			toast.show();		
		 }
}
