/*
 * Checks BitmapCache running over a FileCache in a temporary folder, with Robolectric's native
 * graphics so pixels are real. A bitmap pushed past the memory limit must land in the file cache
 * under its key's tag and come back on lookup with its size, pixels and the key's format and
 * config. Eviction must pick the least recently used bitmap, and a discard must delete the file
 * copy too.
 */
package com.app.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCacheTest {
	/**
	 * One 20x10 ARGB_8888 bitmap as put() makes it: 20 × 10 pixels × 4 bytes = 800, so a limit of
	 * this size holds exactly one.
	 */
	private static final int BITMAP_BYTES = 20 * 4 * 10;

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private FileCache mFileCache;
	private BitmapCache mBitmapCache;

	@Before
	public void setUp() {
		mFileCache = new FileCache("files", 4, mFolder.getRoot());
		mBitmapCache = new BitmapCache("bitmaps", 4, mFileCache);
	}

	private void put(BitmapCache.CacheKey key, int color) {
		Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// The slot is released as soon as it is made, so no bitmap stays held between steps.
		mBitmapCache.releaseSlot(mBitmapCache.aquireNewSlot(key, bitmap));
	}

	private Bitmap get(BitmapCache.CacheKey key) {
		Cache.CacheSlot<Bitmap> slot = mBitmapCache.aquireCachedSlot(key);
		if (slot == null)
			return null;
		mBitmapCache.releaseSlot(slot);
		return slot.getValue();
	}

	private File storedFile(String tag) {
		// Looks up the file copy by the bare tag the bitmap key was built with.
		Cache.CacheSlot<File> slot = mFileCache.aquireCachedSlot(new FileCache.CacheKey(tag));
		if (slot == null)
			return null;
		mFileCache.releaseSlot(slot);
		return slot.getValue();
	}

	@Test
	public void bitmapSpillsToFileCacheAndComesBack() {
		mBitmapCache.setMemLimit(BITMAP_BYTES);
		BitmapCache.CacheKey first = new BitmapCache.CacheKey("first");
		put(first, Color.RED);
		// With room for one bitmap, this put leaves the first only in the file cache.
		put(new BitmapCache.CacheKey("second"), Color.BLUE);

		assertEquals(1, mFileCache.getUsedSlotCount());
		assertFalse(mBitmapCache.containsSlotInMemory(first));
		// The lookup decodes the file copy and brings it back into memory, as the last check
		// shows.
		Bitmap back = get(first);
		assertEquals(20, back.getWidth());
		assertEquals(10, back.getHeight());
		assertEquals(Color.RED, back.getPixel(5, 5));
		assertTrue(mBitmapCache.containsSlotInMemory(first));
	}

	@Test
	public void memoryLimitHoldsWhatFitsAndEvictsTheLeastRecentlyUsed() {
		mBitmapCache.setMemLimit(2 * BITMAP_BYTES);
		BitmapCache.CacheKey a = new BitmapCache.CacheKey("a1");
		BitmapCache.CacheKey b = new BitmapCache.CacheKey("b2");
		put(a, Color.RED);
		put(b, Color.GREEN);
		assertEquals(2 * BITMAP_BYTES, mBitmapCache.getMemUsage());
		assertTrue(mBitmapCache.containsSlotInMemory(a));

		get(a);
		// a was just read, so b is the least recently used and the third bitmap pushes it out to
		// file; usage stays at 1600.
		put(new BitmapCache.CacheKey("c3"), Color.BLUE);
		assertTrue(mBitmapCache.containsSlotInMemory(a));
		assertFalse(mBitmapCache.containsSlotInMemory(b));
		assertNotNull(storedFile("b2"));
		assertEquals(2 * BITMAP_BYTES, mBitmapCache.getMemUsage());
	}

	@Test
	public void spilledBitmapKeepsTheKeysFormatAndConfig() throws Exception {
		mBitmapCache.setMemLimit(BITMAP_BYTES);
		BitmapCache.CacheKey jpeg = new BitmapCache.CacheKey("jpeg", Bitmap.CompressFormat.JPEG, 90,
				Bitmap.Config.ARGB_8888);
		put(jpeg, Color.RED);
		put(new BitmapCache.CacheKey("png"), Color.BLUE);
		FileInputStream stream = new FileInputStream(storedFile("jpeg"));
		// JPEG data opens with the bytes FF D8, which shows the key's format was used for the
		// file.
		assertEquals(0xFF, stream.read());
		assertEquals(0xD8, stream.read());
		stream.close();

		// Same tag, other config: the png entry is still found, and the bitmap must come back as
		// RGB_565.
		BitmapCache.CacheKey converted = new BitmapCache.CacheKey("png", Bitmap.Config.RGB_565);
		converted.setPaint(new Paint());
		// This put pushes the png bitmap out of memory, so the lookup below decodes it from its
		// file.
		put(new BitmapCache.CacheKey("third"), Color.GREEN);
		Bitmap back = get(converted);
		assertEquals(Bitmap.Config.RGB_565, back.getConfig());
		assertEquals(Color.BLUE, back.getPixel(1, 1));
		assertEquals(Bitmap.Config.ARGB_8888, get(new BitmapCache.CacheKey("jpeg")).getConfig());
	}

	@Test
	public void discardSlotAlsoRemovesTheFileCopy() {
		mBitmapCache.setMemLimit(BITMAP_BYTES);
		BitmapCache.CacheKey first = new BitmapCache.CacheKey("first");
		put(first, Color.RED);
		put(new BitmapCache.CacheKey("second"), Color.BLUE);
		File file = storedFile("first");

		// The first bitmap is only on file here; the discard must delete that file too.
		mBitmapCache.discardSlot(first);
		assertFalse(file.exists());
		assertNull(get(first));
	}
}
