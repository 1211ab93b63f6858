/*
 * Turns the arguments that MainActivity.onCellSelected packed into one html page and loads it into
 * the WebView found in onCreateView. The title, date, category and image url are escaped before
 * they go in, and the article html goes in as it is.
 */
package com.quasavik.apsaramobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the article handed over by onCellSelected: its title, date, category, image and html.
 */
public class NewsDetailFragment extends Fragment {

	public String DEBUG_TAG = "NEWSDETAIL_DEBUG";
	private WebView webView;

	private final String ktitle = "title";
	private final String kpubDate = "pubDate";
	private final String kcategory = "category";
	private final String kcontentEncoded = "content:encoded";
	private final String kimageLink = "imageLink";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_detail, container, false);
		webView = (WebView) view.findViewById(R.id.webView);
		return view;
	}

	@Override
	public void onStart() {
		Log.i(DEBUG_TAG, "onStart()");
		// The page is built and loaded again each time the fragment starts, which needs the
		// webView from onCreateView and arguments set before the fragment is shown.
		super.onStart();
		Bundle args = getArguments();
		webView.loadDataWithBaseURL("app:html", loadHtmlData(args.getString(ktitle), args.getString(kpubDate),
				args.getString(kcategory), args.getString(kimageLink), args.getString(kcontentEncoded)),
				"text/html", "utf-8", "about:blank");
	}

	private static String escapeHtml(String text) {
		// String.valueOf turns a missing argument into the text "null", so a null pubDate shows as
		// the word null instead of throwing.
		return TextUtils.htmlEncode(String.valueOf(text));
	}

	public String loadHtmlData(String title, String pubDate, String category, String imageLink, String html) {
		// The style's font-face points at the same asset font that the grid cells use for plain
		// text.
		return "<html><head><meta charset='utf-8'><style type='text/css'>"
				+ "@font-face {font-family: 'Content';src: url('file:///android_asset/fonts/Content-Regular.ttf');}"
				+ "body,p {font-family: 'Content'; font-size: 16; color: #222;}"
				+ ".title {font-weight: bold; font-size: 18px; color:#C0392B;}"
				+ ".date, .category {color: #95A5A6;font-size:12px;}"
				+ "img {width: 100%;}"
				+ "</style></head><body>"
				+ "<p class='title'>" + escapeHtml(title) + "</p>"
				+ "<p><span class='date'>" + escapeHtml(pubDate) + "</span> | <span class='category'>"
				+ escapeHtml(category) + "</span></p>"
				+ "<img src='" + escapeHtml(imageLink) + "' />"
				+ html
				+ "</body></html>";
	}
}
