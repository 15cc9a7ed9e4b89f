package com.app.core.app;

import android.app.Application;

/**
 * The library's Application; keeps the running instance so code that has no Context at hand
 * (BitmapCache decoding a file) can reach one.
 */
public class ManagedApp extends Application {
	private static ManagedApp mInstance;

	/**
	 * Null until onCreate has run, so nothing earlier in start-up can reach the instance through
	 * here.
	 */
	public static ManagedApp get() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}
}
