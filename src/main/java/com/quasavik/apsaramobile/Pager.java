package com.quasavik.apsaramobile;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Horizontal Scroll Bar View: the fragments keep a field of this type and nothing else calls it.
 */
public class Pager extends HorizontalScrollView {

	public Pager(Context context) {
		super(context);
	}
}
