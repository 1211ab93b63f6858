/*
 * Binds a list of string-keyed rows to grid cells inflated from a chosen layout. Each new cell is
 * looked up once into a ViewHolder stored as its tag, and its fonts are set then. Each bind, new
 * or recycled, fills the title, the description when the layout has one, and the image through
 * ImageLoader.
 */
package com.quasavik.apsaramobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

//****This is the custom grid array adapter***///
///This class implements reusable ViewHolder
@SuppressLint("InflateParams")
public class CustomGridArrayAdapter extends BaseAdapter {

	// The brand cell binds "name" and "image" into fragment_single_cell. A layout with a
	// cellDescriptionView (CustomGridArrayAdapterWithDesc) also shows "note".
	private final Activity context;
	private final int layout;

	private ArrayList<HashMap<String, String>> data;
	public ImageLoader imageLoader;
	private final String ktitle = "name";
	private final String kdescription = "note";
	private final String kimageLink = "image";

	public CustomGridArrayAdapter(Activity context, ArrayList<HashMap<String, String>> data) {
		this(context, data, R.layout.fragment_single_cell);
	}

	CustomGridArrayAdapter(Activity context, ArrayList<HashMap<String, String>> data, int layout) {
		super();

		this.context = context;
		this.data = data;
		this.layout = layout;
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	/**
	 * The list is held by reference, so callers change it in place and then call this to redraw.
	 */
	public void reloadData() {
		notifyDataSetChanged();
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return null;
	}

	/**
	 * The id is just the position, so it changes when rows are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		View v = convertView;

		// A null convertView means a new cell: its views are looked up and its fonts are set only
		// here, and recycled cells keep both.
		if (v == null) {
			v = context.getLayoutInflater().inflate(layout, null, true);

			vh = new ViewHolder();
			vh.txtTitle = (TextView) v.findViewById(R.id.cellTextView);
			// This is null in a layout without that view, such as fragment_single_cell, which is
			// why every use checks it.
			vh.txtDesc = (TextView) v.findViewById(R.id.cellDescriptionView);
			vh.txtTitle.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Content-Bold.ttf"));
			if (vh.txtDesc != null) {
				vh.txtDesc.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Content-Regular.ttf"));
			}
			vh.imageView = (ImageView) v.findViewById(R.id.cellImageView);
			v.setTag(vh);
		} else {
			// A recycled view always carries a holder, because every inflated cell got one through
			// setTag above.
			vh = (ViewHolder) v.getTag();
		}

		HashMap<String, String> row = data.get(position);
		vh.txtTitle.setText(row.get(ktitle));
		if (vh.txtDesc != null) {
			vh.txtDesc.setText(row.get(kdescription));
		}
		// ImageLoader remembers the last url bound to this view, so a recycled cell never takes
		// the image of the row it showed before.
		imageLoader.DisplayImage(row.get(kimageLink), vh.imageView);

		return v;
	}

	static class ViewHolder {
		TextView txtTitle;
		TextView txtDesc;
		ImageView imageView;
	}
}
