/*
 * Checks FileCache, which keeps one file per key in a folder beside a slot file named from the
 * cache name and the tag's hashCode. A cache built again on the same folder restores entries from
 * those slot files, up to its capacity, keeping those with the latest modification times. The
 * tests cover lookup and reuse, least-recently-used eviction, replacement under one key, shrink
 * and clear, slots held through both, and a subclass whose doRecycleCacheValue keeps the values
 * that a discard does not force out.
 */
package com.app.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private FileCache newCache(int capacity) {
		return new FileCache("files", capacity, mFolder.getRoot());
	}

	private static FileCache.CacheKey key(String tag) {
		return new FileCache.CacheKey(tag);
	}

	/** Stores text under the tag; the slot's time is set so start-up order is fixed. */
	private static File store(FileCache cache, String tag, long time) throws Exception {
		Cache.CacheSlot<File> slot = cache.aquireNewSlot(key(tag));
		FileWriter writer = new FileWriter(slot.getValue());
		writer.write(tag);
		writer.close();
		cache.releaseSlot(slot);
		// Setting the slot file's time fixes which entries a restart with less room keeps; without
		// it the three stores could share one timestamp.
		new File(slot.getValue().getParentFile(), "files." + tag.hashCode() + ".slot").setLastModified(time);
		return slot.getValue();
	}

	/**
	 * The instance is dropped after storing, so the next cache built on the folder acts as a
	 * restart.
	 */
	private void storeThreeAndStop() throws Exception {
		FileCache cache = newCache(3);
		store(cache, "a1", 1000000);
		store(cache, "b2", 2000000);
		store(cache, "c3", 3000000);
	}

	private static String read(FileCache cache, String tag) throws Exception {
		Cache.CacheSlot<File> slot = cache.aquireCachedSlot(key(tag));
		if (slot == null)
			return null;
		String text = new String(Files.readAllBytes(slot.getValue().toPath()));
		cache.releaseSlot(slot);
		return text;
	}

	private int filesInFolder() {
		// Each live entry counts twice here: its value file and its slot file.
		return mFolder.getRoot().list().length;
	}

	@Test
	public void storesAFileAndFindsItAgain() throws Exception {
		FileCache cache = newCache(4);
		// A new slot hands out an empty file in the cache folder itself.
		Cache.CacheSlot<File> slot = cache.aquireNewSlot(key("a1"));
		File file = slot.getValue();
		assertEquals(mFolder.getRoot(), file.getParentFile());
		assertEquals(0, file.length());
		cache.releaseSlot(slot);

		slot = cache.aquireCachedSlot(key("a1"));
		assertEquals(file, slot.getValue());
		// held: no second acquire, whichever way
		assertNull(cache.aquireCachedSlot(key("a1")));
		assertNull(cache.aquireCachedOrNewSlot(key("a1"), null));
		assertNull(cache.aquireNewSlot(key("a1")));
		cache.releaseSlot(slot);

		// Once released, the mixed call returns the existing file; for a missing key it makes a
		// new one.
		slot = cache.aquireCachedOrNewSlot(key("a1"), null);
		assertEquals(file, slot.getValue());
		cache.releaseSlot(slot);
		assertNull(cache.aquireCachedSlot(key("b2")));
		slot = cache.aquireCachedOrNewSlot(key("b2"), null);
		assertTrue(slot.getValue().exists());
		cache.releaseSlot(slot);
		assertEquals(2, cache.getUsedSlotCount());
	}

	@Test
	public void entriesSurviveARestartUpToTheCapacity() throws Exception {
		storeThreeAndStop();
		FileCache restarted = newCache(3);
		assertEquals(3, restarted.getUsedSlotCount());
		assertEquals("b2", read(restarted, "b2"));

		// With room for two, the restart keeps b2 and c3, which have the latest times, and drops
		// a1.
		FileCache smaller = newCache(2);
		assertEquals(2, smaller.getUsedSlotCount());
		assertNull(read(smaller, "a1"));
		assertEquals("b2", read(smaller, "b2"));
		assertEquals("c3", read(smaller, "c3"));
	}

	@Test
	public void evictsTheLeastRecentlyUsedSlotWithItsFiles() throws Exception {
		FileCache cache = newCache(2);
		File a = store(cache, "a1", 1000000);
		File b = store(cache, "b2", 2000000);
		assertEquals("a1", read(cache, "a1"));
		// Reading a1 made b2 the least recently used, so storing c3 evicts b2 and deletes its
		// file: 2 entries × 2 files = 4.
		store(cache, "c3", 3000000);

		assertFalse(b.exists());
		assertTrue(a.exists());
		assertNull(read(cache, "b2"));
		assertEquals(2, cache.getUsedSlotCount());
		assertEquals(4, filesInFolder());
	}

	@Test
	public void discardSlotRemovesTheEntryAndItsFiles() throws Exception {
		FileCache cache = newCache(3);
		File a = store(cache, "a1", 1000000);
		store(cache, "b2", 2000000);
		cache.discardSlot(key("a1"));

		assertFalse(a.exists());
		assertFalse(cache.containsSlot(key("a1")));
		assertEquals(1, cache.getUsedSlotCount());
		assertEquals(2, filesInFolder());
		// Both files of a1 are gone, so a restart on the folder finds only b2.
		assertEquals(1, newCache(3).getUsedSlotCount());
	}

	@Test
	public void aNewSlotUnderAKeyReplacesTheOldOne() throws Exception {
		FileCache cache = newCache(3);
		File first = store(cache, "a1", 1000000);
		store(cache, "b2", 2000000);
		// Storing under a1 again drops the first file; the new one holds the two characters
		// written.
		File second = store(cache, "a1", 3000000);

		assertFalse(first.exists());
		assertEquals(2, second.length());
		assertEquals(2, cache.getUsedSlotCount());
		// shrinkSlot(1) leaves one slot and returns that count; a1 stays because it was stored
		// last.
		assertEquals(1, cache.shrinkSlot(1));
		assertEquals("a1", read(cache, "a1"));
		assertNull(read(cache, "b2"));
	}

	@Test
	public void shrinkAndClearRemoveRestoredSlotsWithTheirFiles() throws Exception {
		storeThreeAndStop();
		FileCache restarted = newCache(3);
		// Three restored entries shrink to one, leaving two files; c3, with the latest time,
		// survives.
		assertEquals(1, restarted.shrinkSlot(1));
		assertEquals(2, filesInFolder());
		assertEquals("c3", read(restarted, "c3"));

		// Clearing a freshly restored cache empties the folder, so the next restart finds nothing.
		newCache(3).clear();
		assertEquals(0, filesInFolder());
		assertEquals(0, newCache(3).getUsedSlotCount());
	}

	@Test
	public void heldSlotsOutliveShrinkAndClear() throws Exception {
		FileCache cache = newCache(3);
		store(cache, "a1", 1000000);
		store(cache, "b2", 2000000);
		Cache.CacheSlot<File> held = cache.aquireCachedSlot(key("a1"));
		store(cache, "c3", 3000000);

		// Shrinking to zero and clearing both pass over the held a1, which stays counted and keeps
		// its file until released.
		assertEquals(1, cache.shrinkSlot(0));
		cache.clear();
		assertEquals(1, cache.getUsedSlotCount());
		assertTrue(held.getValue().exists());
		cache.releaseSlot(held);
		assertEquals("a1", read(cache, "a1"));
	}

	@Test
	public void valuesThatADiscardKeptGoWithShrinkAndClear() throws Exception {
		// values survive a discard that does not force their recycling
		FileCache cache = new FileCache("files", 3, mFolder.getRoot()) {
			@Override
			protected boolean doRecycleCacheValue(File cacheValue, boolean forceRecycle) {
				return forceRecycle && super.doRecycleCacheValue(cacheValue, forceRecycle);
			}
		};
		File a = store(cache, "a1", 1000000);
		store(cache, "b2", 2000000);
		File c = store(cache, "c3", 3000000);
		cache.discardSlot(key("a1"));
		assertTrue(a.exists());
		read(cache, "b2");
		read(cache, "c3");
		assertEquals(1, cache.shrinkSlot(1));
		// The shrink deletes the file that the discard left, so a kept value does not outlive it.
		assertFalse(a.exists());

		cache.discardSlot(key("c3"));
		// clear likewise deletes c3's kept file with all the rest, leaving the folder empty.
		cache.clear();
		assertFalse(c.exists());
		assertEquals(0, filesInFolder());
	}
}
