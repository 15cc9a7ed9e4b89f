package com.app.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCacheTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private static Bitmap filled(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void bitmapSpillsToFileCacheAndComesBack() throws Exception {
		FileCache fileCache = new FileCache("files", 4, mFolder.getRoot());
		BitmapCache bitmapCache = new BitmapCache("bitmaps", 4, fileCache);
		bitmapCache.setMemLimit(20 * 10 * 4);

		BitmapCache.CacheKey first = new BitmapCache.CacheKey("first");
		Cache.CacheSlot<Bitmap> slot = bitmapCache.aquireNewSlot(first, filled(20, 10, Color.RED));
		bitmapCache.releaseSlot(slot);
		slot = bitmapCache.aquireNewSlot(new BitmapCache.CacheKey("second"), filled(20, 10, Color.BLUE));
		bitmapCache.releaseSlot(slot);

		assertEquals(1, fileCache.getUsedSlotCount());
		slot = bitmapCache.aquireCachedSlot(first);
		assertNotNull(slot);
		Bitmap back = slot.getValue();
		assertEquals(20, back.getWidth());
		assertEquals(10, back.getHeight());
		assertEquals(Color.RED, back.getPixel(5, 5));
		bitmapCache.releaseSlot(slot);
	}
}
