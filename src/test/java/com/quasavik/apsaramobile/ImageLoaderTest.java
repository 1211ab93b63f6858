/*
 * Checks that ImageLoader leaves a reused ImageView showing the image of its last URL, even when
 * the download for an earlier URL finishes afterwards.
 */
package com.quasavik.apsaramobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;

public class ImageLoaderTest extends AppTestBase {

	@Test
	public void aRecycledViewKeepsTheImageOfItsLastUrl() throws Exception {
		ImageLoader loader = new ImageLoader(activity);
		String red = "http://www.shop.example/images/red.png";
		String blue = "http://www.shop.example/images/blue.png";
		ImageView other = new ImageView(activity);
		// Loading blue first caches it and keeps its bitmap for an identity check.
		loader.DisplayImage(blue, other);
		waitFor(() -> other.getDrawable() != null);
		Bitmap blueImage = ((BitmapDrawable) other.getDrawable()).getBitmap();

		// The cell is bound to red, then recycled for blue, which the cache has, while red is
		// still on its way.
		ImageView cell = new ImageView(activity);
		loader.DisplayImage(red, cell);
		loader.DisplayImage(blue, cell);
		ImageView later = new ImageView(activity);
		// Waiting for red on another view signals that red's download is done; the sleep and idle
		// let any late delivery to the cell run.
		loader.DisplayImage(red, later);
		waitFor(() -> later.getDrawable() != null);
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
		assertSame(blueImage, ((BitmapDrawable) cell.getDrawable()).getBitmap());
	}
}
