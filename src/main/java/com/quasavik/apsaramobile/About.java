/*
 * Inflates the about screen, sets a bold asset font on the main text and a regular asset font on
 * four contact views, and turns the main text a fixed blue when it is tapped.
 */
package com.quasavik.apsaramobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class About extends Fragment {
	boolean toggle;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		// Both fonts are read from the app's assets each time the view is built, so the fragment
		// must already be attached to an activity.
		Typeface futura = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Content-Bold.ttf");
		Typeface comfortaa = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Content-Regular.ttf");
		// Declared final so the click listener below can capture it.
		final TextView aboutText = (TextView)view.findViewById(R.id.aboutText);
		aboutText.setTypeface(futura);
		((TextView)view.findViewById(R.id.aboutWebSite)).setTypeface(comfortaa);
		((TextView)view.findViewById(R.id.aboutEmail)).setTypeface(comfortaa);
		((TextView)view.findViewById(R.id.aboutFacebook)).setTypeface(comfortaa) ;
		((TextView)view.findViewById(R.id.aboutMobile)).setTypeface(comfortaa);
		

		aboutText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The colour is set, not flipped, so later taps leave the text blue.
				aboutText.setTextColor(Color.parseColor("#2e3192"));
			}
		});
		return view;
	}
}
