/*
 * Runs JsonChecker and XmlParseHelper against the served data. Per the assertions, JsonChecker
 * clears the stored credential flag when the user is missing or the password differs, and leaves
 * it set when the request gets no answer. XmlParseHelper starts its brand-list download on
 * construction.
 */
package com.quasavik.apsaramobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.junit.Test;

public class PublicCallsTest extends AppTestBase {

	@Test
	public void jsonCheckerClearsTheCredentialUnlessThePasswordMatches() throws Exception {
		// Each case sets the flag to true first, so a false value shows the checker wrote it.
		SharedPreferences settings = activity.getSharedPreferences("MDPreferenceFile", 0);
		settings.edit().putBoolean("credential", true).commit();
		check("dara", "secret");
		assertTrue(settings.getBoolean("credential", false));
		check("dara", "wrong");
		assertFalse(settings.getBoolean("credential", true));

		settings.edit().putBoolean("credential", true).commit();
		check("nobody", "secret");
		assertFalse(settings.getBoolean("credential", true));

		// No answer is no rejection.
		settings.edit().putBoolean("credential", true).commit();
		// The server answers only known paths, so this URL gets a 404.
		checker("http://news.shop.example/apps/offline.php", "dara", "wrong");
		assertTrue(settings.getBoolean("credential", false));
	}

	@Test
	public void xmlParseHelperDownloadsTheBrandList() throws Exception {
		XmlParseHelper helper = new XmlParseHelper();
		waitFor(() -> helper.postList.size() == 5);
		assertEquals("Orion", helper.postList.get(0).get("name"));
		assertEquals("1", helper.postList.get(0).get("id"));
		assertEquals("http://www.shop-one.example/images/blue.png", helper.postList.get(0).get("image"));
	}

	private void check(String user, String password) throws Exception {
		checker("http://news.shop.example/apps/login.php", user, password);
	}

	/**
	 * The poll waits for FINISHED so that the preference is read only after the task has written
	 * it.
	 */
	private void checker(String url, String user, String password) throws Exception {
		JsonChecker checker = new JsonChecker(activity, url, user, password);
		checker.execute();
		waitFor(() -> checker.getStatus() == AsyncTask.Status.FINISHED);
	}
}
