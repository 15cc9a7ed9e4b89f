package com.app.core.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class Public {

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		return Bitmap.createBitmap(width, height, config);
	}

	/**
	 * Decodes with the context's resources, so the bitmap gets the display's density.
	 */
	public static Bitmap decodeStream(Context context, InputStream stream) {
		// No TypedValue and no options are passed, and no nine-patch padding is reported back.
		return BitmapFactory.decodeResourceStream(context.getResources(), null, stream, null, null);
	}
}
