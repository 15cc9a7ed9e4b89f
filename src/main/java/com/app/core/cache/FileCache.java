/*
 * Keeps a cache of temporary files in the slot directory, built on Cache. A new slot gets a new
 * empty temp file from the default factory. Keys wrap a tag object and take their hash and
 * equality from it. Recycling a value deletes its file, and every value counts as zero memory.
 */
package com.app.core.cache;

import java.io.File;
import java.io.Serializable;

public class FileCache extends Cache<File> {

	private static final String CACHE_FILE_SUFFIX = ".file";
	
	private final CacheValueFactory<File> mDefaultFileFactory = new CacheValueFactory<File>() {

		@Override
		public File newCacheValue(Object[] params) {
			try {
				// With a null mSlotDir, createTempFile uses the system temp directory; the .file
				// suffix keeps these files out of the .slot pattern reloaded at startup.
				return File.createTempFile(mSlotPrefix, CACHE_FILE_SUFFIX, mSlotDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public boolean reuseCacheValue(File oldValue, Object[] newParams) {
			// Returning true keeps the old file when an evicted slot is reused for another key.
			return true;
		}
	};

	public static class CacheKey extends Cache.CacheKey implements Serializable {

		private static final long serialVersionUID = 1L;
		public final Object mFileTag;

		public CacheKey(Object fileTag) {
			assert fileTag != null;
			mFileTag = fileTag;
		}

		@Override
		public int hashCode() {
			return mFileTag.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof CacheKey) {
				CacheKey another = (CacheKey) o;
				return mFileTag.equals(another.mFileTag);
			}

			return false;
		}
	}

	public FileCache(String cacheName, int capacity, File slotDir) {
		super(cacheName, capacity, slotDir);
	}

	public CacheSlot<File> aquireNewSlot(CacheKey slotKey) {
		return super.aquireNewSlot(slotKey, mDefaultFileFactory);
	}

	public CacheSlot<File> aquireNewSlot(CacheKey slotKey, File initFile) {
		return super.aquireNewSlot(slotKey, mDefaultFileFactory, initFile);
	}

	public CacheSlot<File> aquireCachedSlot(CacheKey slotKey) {
		return super.aquireCachedSlot(slotKey);
	}

	public CacheSlot<File> aquireCachedOrNewSlot(CacheKey slotKey, File initFile) 
	{
		return super.aquireCachedOrNewSlot(slotKey, mDefaultFileFactory, initFile);
	}

	@Override
	protected void doShrinkCacheSlot(CacheSlot<File> slot) {
		return;
	}

	@Override
	protected void doDiscardCacheSlot(CacheSlot<File> slot) {
		return;
	}

	@Override
	protected boolean doRecycleCacheValue(File cacheValue, boolean forceRecycle) {
		// Deletion always reports success, so even an unforced discard clears the slot's value.
		cacheValue.delete();
		return true;
	}

	@Override
	protected int memUsage(File cacheValue) {
		// Zero usage means a non-negative memory limit never forces eviction; only slot count
		// does.
		return 0;
	}
}
