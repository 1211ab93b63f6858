package com.quasavik.apsaramobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonChecker extends AsyncTask<Object, String, Boolean> {

	private static final String DEBUG_TAG = "ASYNCTASK DEBUG TAG";
	private final String urlString;
	private String usrpass;
	private String usrtxt;
	private String respond;
	private static final String PREFS_NAME = "MDPreferenceFile";

	private String kUser = "username";
	private String kPass = "password";
	private String kCredential = "credential";

	private Activity activity;

	// Construction
	public JsonChecker(Activity activity, String url, String usrtxt, String usrpass) {
		urlString = url;
		this.usrtxt = usrtxt;
		this.usrpass = usrpass;
		this.activity = activity;

	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Log.e("respond: " + respond, DEBUG_TAG);

		if (respond == "valid") {
			Log.e(DEBUG_TAG, "QUIETLY CHECK CREDENTIAL: valide... ");
		} else if (result) {
			// The server answered without this user's password: mark the stored credential as
			// invalid. When no answer came, the credential stays as it was.
			SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(kCredential, false);
			editor.commit();
			Log.e(DEBUG_TAG, "QUIETLY CHECK CREDENTIAL: invalide... ");
		}

	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(String... values) {
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected Boolean doInBackground(Object... objects) {

		Boolean successful = false;

		// Pulling JSON data from server
		try {
			Log.e(DEBUG_TAG, "JSON Parsing Start!");
			successful = pullingJSONData(urlString);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(DEBUG_TAG, "XmlPullParserException", e);
		}

		return successful;
	}

	private boolean pullingJSONData(String url) throws JSONException {
		ServiceHandler sh = new ServiceHandler();
		// Making a request to url and getting response
		String jsonStr = sh.makeServiceCall(url, 1);
		Boolean checker = false;
		if (jsonStr != null) {
			try {
				JSONObject jsonResponse = new JSONObject(jsonStr);
				// Throws when the user name is missing from the response
				jsonResponse.getString(usrtxt);

				if (jsonResponse.has(usrtxt)) {
					if (jsonResponse.getString(usrtxt).equals(usrpass)) {
						checker = true;
						respond = "valid";
					} else {
						checker = true;
						respond = "wrong password";

					}
				} else {
					checker = true;
					respond = "wrong username";

				}

			} catch (JSONException e) {
				e.printStackTrace();
				// The server answered, but without an entry for the user
				checker = true;
			}

		} else {
			Log.e("ServiceHandler", "Couldn't get any data from the url");
			checker = false;
		}
		return checker;
	}
}
