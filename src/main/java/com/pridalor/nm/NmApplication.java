package com.pridalor.nm;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

public class NmApplication extends MultiDexApplication {

	private static LruCache picassoCache;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any Picasso use, because setSingletonInstance throws once a singleton
		// exists. That failure is only printed.
		setCacheObjectForPicasso();
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Holds only what callers report through activityResumed and activityPaused, and starts false.
	 */
	private static boolean activityVisible; // Variable that will check the current activity state

	public static boolean isActivityVisible() {
		return activityVisible; // return true or false
	}

	public static void activityResumed() {
		activityVisible = true; // this will set true when activity resumed

	}

	public static void activityPaused() {
		activityVisible = false; // this will set false when activity paused

	}

	private void setCacheObjectForPicasso() {
		try {
			Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
			picassoCache = new LruCache(getApplicationContext());
			builder.memoryCache(picassoCache);
			Picasso built = builder.build();
			Picasso.setSingletonInstance(built);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static LruCache getPicassoCache() {
		// Null if setup failed before the cache was created.
		return picassoCache;
	}
}
