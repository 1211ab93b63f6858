package com.quasavik.apsaramobile;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The item cell: "name", "note" and "image" in fragment_cell.
 */
public class CustomGridArrayAdapterWithDesc extends CustomGridArrayAdapter {

	public CustomGridArrayAdapterWithDesc(Activity context, ArrayList<HashMap<String, String>> data) {
		super(context, data, R.layout.fragment_cell);
	}
}
