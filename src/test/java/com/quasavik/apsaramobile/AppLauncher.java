package com.quasavik.apsaramobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.ShopServer;

/**
 * The start, not a test: `mvn test -Dtest=AppLauncher` starts the stand-in of the shop's servers,
 * launches MainActivity under Robolectric, waits for the home screen's downloads, prints what the
 * home screen shows and writes a screenshot of the window to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		ShopServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		NewsFragment home = (NewsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The images come in after the lists, so the wait goes on a while once the lists are in.
		for (int wait = 0; wait < 400 && (home.mAdapter == null || home.brandPostList.isEmpty()); wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		for (int wait = 0; wait < 40; wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		for (HashMap<String, String> slide : home.featureList) {
			System.out.println("slider: " + slide.get("title"));
		}
		for (HashMap<String, String> brand : home.brandPostList) {
			System.out.println("brand:  " + brand.get("name"));
		}
		for (HashMap<String, String> post : home.postList) {
			System.out.println("news:   " + post.get("title") + " (" + post.get("pubDateAndCategory") + ")");
		}
		View window = activity.getWindow().getDecorView();
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		File png = new File("target/home.png");
		FileOutputStream out = new FileOutputStream(png);
		screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
