/*
 * Builds one slider page per row from fragment_single_cell and shows the row's "title" and its
 * "slider" image. The inflated page view is also the key object that ViewPager keeps for that
 * position. Each page's click listener captures its own row and passes it to the callback.
 */
package com.quasavik.apsaramobile;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The slider's pages: one page per item, with its "slider" image and its "title". A tap on a page
 * hands that page's item to the callback.
 */
public class CustomPagerAdapter extends PagerAdapter {

	public interface AdapterCallBack {
		void onSliderSelected(HashMap<String, String> item);
	}

	private final Activity context;
	private ArrayList<HashMap<String, String>> data;
	private final AdapterCallBack callBack;
	public ImageLoader imageLoader;

	public CustomPagerAdapter(Activity context, ArrayList<HashMap<String, String>> data, AdapterCallBack callBack) {
		this.context = context;
		this.data = data;
		this.callBack = callBack;
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	public void reloadData() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so an identity check is enough.
		return view == object;
	}

	// Every page is made again when the data changes.
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final HashMap<String, String> item = data.get(position);
		// attachToRoot is false so that inflate returns the page rather than the container; the
		// page is added by hand below.
		View page = context.getLayoutInflater().inflate(R.layout.fragment_single_cell, container, false);
		((TextView) page.findViewById(R.id.cellTextView)).setText(item.get("title"));
		imageLoader.DisplayImage(item.get("slider"), (ImageView) page.findViewById(R.id.cellImageView));
		page.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The row was captured when the page was built, so a tap reports that row even
				// after the list has changed.
				callBack.onSliderSelected(item);
			}
		});
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object here is the page view that instantiateItem returned.
		container.removeView((View) object);
	}
}
