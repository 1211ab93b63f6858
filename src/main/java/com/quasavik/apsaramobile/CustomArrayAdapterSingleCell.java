/*
 * A list adapter that shows only a title and an image for each map in the list it is given. It
 * reads the "title" and "imageLink" keys. It holds the caller's list by reference, so changes to
 * that list appear once reloadData is called. Each row view stores a ViewHolder in its tag, so
 * recycled rows skip inflation and view lookups.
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
public class CustomArrayAdapterSingleCell extends BaseAdapter {

	private final Activity context;

	// The caller's list, not a copy, so getCount follows it.
	private ArrayList<HashMap<String, String>> data;
	public ImageLoader imageLoader;
	private final String kitem = "item";
	private final String ktitle = "title";
	private final String klink = "link";
	private final String kpubDate = "pubDate";
	private final String kcategory = "category";
	private final String kdescription = "description";
	private final String kguid = "guid";
	private final String kenclosure = "enclosure";
	private final String kimageLink = "imageLink";
	private final String kpubDateAndCategory = "pubDateAndCategory";




	public CustomArrayAdapterSingleCell(Activity context, ArrayList<HashMap<String, String>> data) {
		super();

		this.context = context;
		this.data = data;
		// Given the application context, so the image loader does not keep a reference to the
		// activity.
		imageLoader=new ImageLoader(context.getApplicationContext());

	}

	public void reloadData(){
		// Makes the list view ask again for the count and the rows after the shared list changes.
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

		// Inflation, font loading and view lookups happen only when no recycled view is offered.
		if (v == null) {

			LayoutInflater layoutInflater = context.getLayoutInflater();
			// Inflated with no parent, so the row is not attached here; the list view adds it
			// itself.
			v = layoutInflater.inflate(R.layout.fragment_single_cell, null, true);

			vh = new ViewHolder();
			//Initial typeface variable
			Typeface fntBold = Typeface.createFromAsset(context.getAssets(), "fonts/Content-Bold.ttf");
			// Only the bold font is applied to this layout's title.
			Typeface fnt = Typeface.createFromAsset(context.getAssets(), "fonts/Content-Regular.ttf");

			vh.txtTitle = (TextView)v.findViewById(R.id.cellTextView);
			vh.txtTitle.setTypeface(fntBold);
			vh.imageView = (ImageView)v.findViewById(R.id.cellImageView);	
			v.setTag(vh);
		}
		else {
			vh = (ViewHolder)v.getTag();
		}

		//Context of downloading data -> ArrayList<HasMap.String,String>
		HashMap<String, String> downloadingXmlData = data.get(position);
		
		vh.txtTitle.setText(downloadingXmlData.get(ktitle));

		// Called on every bind, so a recycled row always receives the current item's image URL.
		imageLoader.DisplayImage(downloadingXmlData.get(kimageLink), vh.imageView);	

		return v;
	}


	static class ViewHolder {
		TextView txtTitle;
		ImageView imageView;
		int position;
	}

}
