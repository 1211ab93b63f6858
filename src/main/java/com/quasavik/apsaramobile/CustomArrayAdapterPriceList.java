/*
 * A grid adapter for the accessory maps built by AccessoryListFragment; it shows each item's name,
 * raw price and image. It reads the "name", "price" and "image" keys, the same strings the
 * fragment uses when parsing. It holds the caller's list by reference, so the fragment appends to
 * that list and calls reloadData. Rows are recycled through a ViewHolder stored in each row view's
 * tag.
 */
package com.quasavik.apsaramobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

//****This is the custom array adapter***///
///This class implements reusable ViewHolder
@SuppressLint({ "InflateParams", "DefaultLocale" })
public class CustomArrayAdapterPriceList extends BaseAdapter {

	private final Activity context;

	// The fragment's postList itself, so getCount follows whatever the fragment adds or clears.
	private ArrayList<HashMap<String, String>> data;
	public ImageLoader imageLoader;
	private final String kitem = "item";
	private final String kid = "id";
	private final String ktitle = "name";
	private final String kprice = "price";
	private final String kdescription = "note";
	// Holds an absolute URL, because the parser puts the base address in front of each image path.
	private final String kimageLink = "image";
	private final String kspec = "spec";


	public CustomArrayAdapterPriceList(Activity context, ArrayList<HashMap<String, String>> data) {
		super();

		this.context = context;
		this.data = data;
		// Given the application context, so the loader does not keep a reference to the activity.
		imageLoader=new ImageLoader(context.getApplicationContext());

	}

	public void reloadData(){
		notifyDataSetChanged();
	}



	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {

		return null;
	}

	public long getItemId(int position) {
		// The position is used as the id, so ids change when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		View v = convertView;

		// Inflation, font loading and view lookups happen only for a new row; a recycled row
		// reuses its holder.
		if (v == null) {

			LayoutInflater layoutInflater = context.getLayoutInflater();
			// Inflated with no parent, so the row is not attached here; the grid adds it itself.
			v = layoutInflater.inflate(R.layout.fragment_cell_pricelist, null, true);

			vh = new ViewHolder();
			//Initial typeface variable
			Typeface fntBold = Typeface.createFromAsset(context.getAssets(), "fonts/Content-Bold.ttf");
			Typeface fnt = Typeface.createFromAsset(context.getAssets(), "fonts/Content-Regular.ttf");

			vh.txtTitle = (TextView)v.findViewById(R.id.cellTextView);
			vh.txtDesc = (TextView)v.findViewById(R.id.cellDescriptionView);
			vh.txtPrice = (TextView)v.findViewById(R.id.cellPriceView);
			vh.txtTitle.setTypeface(fntBold);
			vh.txtDesc.setTypeface(fnt);
			vh.txtPrice.setTypeface(fntBold);
			vh.imageView = (ImageView)v.findViewById(R.id.cellImageView);	
			v.setTag(vh);
		}
		else {
			vh = (ViewHolder)v.getTag();
		}

		//Context of downloading data -> ArrayList<HasMap.String,String>
		HashMap<String, String> downloadingXmlData = data.get(position);
		
		vh.txtTitle.setText(downloadingXmlData.get(ktitle));
		// Shows the price string exactly as parsed, with no "$" added in front.
		vh.txtPrice.setText(downloadingXmlData.get(kprice));

		// Called on every bind, so a recycled cell receives the current item's image URL.
		imageLoader.DisplayImage(downloadingXmlData.get(kimageLink), vh.imageView);	

		return v;
	}


	static class ViewHolder {
		TextView txtTitle;
		TextView txtDesc;
		TextView txtPrice;
		ImageView imageView;
		int position;
	}

}
