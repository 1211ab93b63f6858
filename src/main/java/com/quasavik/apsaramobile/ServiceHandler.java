package com.quasavik.apsaramobile;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a url for JsonChecker. The only method it is called with is 1, a GET.
 */
public class ServiceHandler {

	public ServiceHandler() {
	}

	// Returns the body of a GET of url, or null when nothing could be read.
	public String makeServiceCall(String url, int method) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			Log.e("ServiceHandler", "Couldn't read " + url, e);
			return null;
		}
	}
}
