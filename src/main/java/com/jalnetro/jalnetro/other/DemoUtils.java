/*
 * Static helpers for the demonstration build: a build-type check, a screenshot saver, a delayed
 * callback and a one-time language switch. State lives in static fields shared by all callers:
 * SCREENSHOT_INDEX numbers the saved images, and mLangStatus with LANGUAGE_CHANGED record whether
 * the locale has already been switched. takeScreenshot copies the window's drawing cache, overlays
 * top and bottom panel images and writes the result as a PNG under external storage. wait
 * schedules a listener call after a given number of seconds on a Timer thread. changeLanguage
 * switches from English to Danish on its first call and refuses any later call.
 */
package com.jalnetro.jalnetro.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.jalnetro.jalnetro.BuildConfig;
import com.jalnetro.jalnetro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DemoUtils {

	public static String LANGUAGE_DANSK = "da";
	public static String LANGUAGE_ENGLISH = "en";
	private static int mLangStatus = 0;
	private static int mLangStatusEn = 0;
	private static int mLangStatusDa = 1;
	//SCREENSHOT
	private static int SCREENSHOT_INDEX = 0;
	private static boolean LANGUAGE_CHANGED = false;
	public static int SELECTED_DISHES_NUMBER = 0;
	public static int SELECTED_DISHES_MAX_NUMBER = 3;
	
	
	public interface OnWaitListener {
		public void onTimer();
	}
	
	/*
	 * True only when the build type is "restaurantBuilder", the build used
	 * for demonstration. These utils functions must not be used otherwise.
	 */
	public static boolean isDemo() {
		// BUILD_TYPE is "release", so this always returns false.
		return BuildConfig.BUILD_TYPE.equals("restaurantBuilder");
	}

	/*
	 * Take screen shot every time when it was requested from any fragment.
	 */
	public static void takeScreenshot(Activity activity) {

		try {
			String appName = "DemoRestaurant0000";
			String mDirPath = Environment.getExternalStorageDirectory().toString() + "/iwaiter_screenshots/" + appName;
			// The post-increment names the first file 0.png, the next 1.png and so on; the counter
			// restarts at 0 with each process, so earlier files get overwritten.
			String mPath 	= mDirPath + "/" + SCREENSHOT_INDEX++ + ".png";
			
			View screenView = activity.getWindow().getDecorView();
			// The drawing cache has to be enabled before getDrawingCache returns a bitmap;
			// createBitmap copies it, so the cache can be turned off afterwards.
			screenView.setDrawingCacheEnabled(true);
			// create a bitmap
			Bitmap rawScreenshot = Bitmap.createBitmap(screenView.getDrawingCache());
			
			Bitmap topPanelBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.screenshot_top_part);
			Bitmap bottomPanelBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.screenshot_bottom_part);
	 
			// The output keeps the screen's size and pixel config, so the panels are drawn inside
			// the screenshot rather than extending it.
			Bitmap screenshotWithTopAndBottom = Bitmap.createBitmap(rawScreenshot.getWidth(), rawScreenshot.getHeight(),rawScreenshot.getConfig());		
			Canvas canvas = new Canvas(screenshotWithTopAndBottom);
		        
			// Drawing order matters: the screen goes down first, then the top panel at the origin
			// covers its top edge.
			canvas.drawBitmap(rawScreenshot, new Matrix(), null);
			canvas.drawBitmap(topPanelBitmap, new Matrix(), null);
			// The bottom panel is aligned to the lower edge: a 1920-pixel-high screen with a
			// 200-pixel panel puts it at y = 1720.
			canvas.drawBitmap(bottomPanelBitmap, 0f, screenshotWithTopAndBottom.getHeight() - bottomPanelBitmap.getHeight(), null);
			 
			// destroy 
			screenView.setDrawingCacheEnabled(false);

			// figure out where we should be saving this file
			File dir = new File(mDirPath);
			File file = new File(mPath);
						
			// The directories must exist before FileOutputStream opens the file, or it throws.
			dir.mkdirs();

			FileOutputStream os = new FileOutputStream(file);
			// PNG is lossless, so the quality value has no effect on the output.
			int quality = 100;// set [0-100]. 0 highly compressed - poor quality, 100 highly qualitative
			screenshotWithTopAndBottom.compress(Bitmap.CompressFormat.PNG, quality, os);
			os.flush();
			os.close();
			
			Log.d(DemoUtils.class.toString(), "file = " + mPath);
		} catch (Throwable e) {
			// several error may come out with file handling
			e.printStackTrace();
		}
	}
	
	/**
	 * The delay is sec * 1000 milliseconds, so 5 gives 5000; with a null listener nothing is
	 * scheduled.
	 */
	public static void wait(int sec, final OnWaitListener listener) {
		if (listener != null) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				// This runs on the Timer's background thread, so the listener must not touch views
				// directly.
				public void run() {
					Log.d(getClass().toString(), "timer 5 sec executed");
					listener.onTimer();
				}
			}, sec * 1000);
		}
	}
	
	private static void openScreenshot(File imageFile, Activity activity) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(imageFile);
		intent.setDataAndType(uri, "image/*");
		activity.startActivity(intent);
	}
	
	/**
	 * The first call, with mLangStatus at the English value, switches to "da", sets
	 * LANGUAGE_CHANGED and returns true; every later call changes nothing and returns false.
	 */
	public static boolean changeLanguage(Context context) {
		boolean result = true;
		if (!LANGUAGE_CHANGED) {
			String language = LANGUAGE_ENGLISH;
			if (mLangStatus == mLangStatusEn) {
				mLangStatus = mLangStatusDa;
				language = LANGUAGE_DANSK;
				LANGUAGE_CHANGED = true;
			} 	
			Locale locale = new Locale(language); 
			// Locale.setDefault changes the process-wide default, while updateConfiguration below
			// applies the locale only to this context's resources.
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());	
		} else {
			result = false;
		}
		return result;
	}  	
	
}
