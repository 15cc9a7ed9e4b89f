package com.app.core.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

/**
 * cache can be backup in external directory, so it can survive application
 * reboot.<br>
 * <br>
 * attention:<br>
 * <ul>
 * <li>cache should be cleared before it be abandoned, i.e., called
 * {@link #clear()} method, otherwise the slot files stay in the slot
 * directory.</li>
 * </ul>
 * 
 * **/
public abstract class Cache<T> {
	/**
	 * Keys are stored in the slot map by hashCode() alone, so hashCode() also names the slot file
	 * on disk and must be stable across restarts for a persisted slot to be found again.
	 */
	protected abstract static class CacheKey {
		/**
		 * 
		 * @return an integer uniquely identify the key.
		 * **/
		@Override
		public abstract int hashCode();

		@Override
		public abstract boolean equals(Object o);

		/**
		 * note: should not modify the value of this object.
		 * 
		 * @param o
		 *            is a {@link CacheKey} object.
		 * @return is the key can be used to represent o.
		 * **/
		public boolean isSuitable(Object o) {
			// findCacheSlot() calls this on the stored key to tell apart two keys that share a
			// hashCode; overriding it lets one stored key stand for several requested keys.
			return equals(o);
		}
	}

	/**
	 * used to fetch the slot
	 * 
	 * **/
	public static class CacheSlot<T> {
		protected CacheKey mKey;
		protected T mValue;

		public CacheKey getKey() {
			return mKey;
		}

		public T getValue() {
			return mValue;
		}

		/**
		 * marked as true when the key or value is not valid. the key/value may
		 * be properly dispose by the cache.<br>
		 * <br>
		 * this member can be modified in {@link Cache#discardSlot(CacheKey)}
		 * __AND__ newly acquired in
		 * {@link Cache#aquireNewSlot(CacheKey, CacheValueFactory, Object...)}.
		 * 
		 * 
		 * **/
		protected boolean mIsDiscarded = false;

		/**
		 * marked true when the slot is used by the external. only used for
		 * synchronization perpose.<br>
		 * <br>
		 * this member can be modified in
		 * {@link Cache#aquireNewSlot(CacheKey, CacheValueFactory, Object...)},
		 * {@link Cache#aquireCachedSlot(CacheKey)},
		 * {@link Cache#aquireCachedOrNewSlot(CacheKey, CacheValueFactory, Object...)}
		 * and {@link Cache#releaseSlot(CacheSlot)}.
		 * 
		 * **/
		protected boolean mIsAcquired = false;

		/**
		 * Slots rebuilt from slot files at start-up are created with a null key and value and
		 * filled lazily by deserializeCacheSlot().
		 */
		protected CacheSlot(CacheKey slotKey, T slotValue) {
			mKey = slotKey;
			mValue = slotValue;
		}
	}

	/**
	 * convert parameters to cache value.
	 * 
	 * **/
	public interface CacheValueFactory<T> {

		/**
		 * 
		 * @param params
		 *            is used to perpare a new cache value.
		 * @return a new cache value according to params. null while
		 *         exception occurs.
		 * **/
		public T newCacheValue(Object[] params);

		/**
		 * the new parameters should have a different value requirement.
		 * 
		 * @param oldValue
		 *            should be reused to represent to new parameters.
		 * @param recycleParams
		 *            is used to update oldValue. oldValue should be discarded
		 *            if recycleParams cannot be used to modified oldValue.
		 * 
		 * @return reused the old cache value to meet new params. otherwise, the
		 *         old cache value should be recycled, and new cache value
		 *         should be created.
		 * **/
		public boolean reuseCacheValue(T oldValue, Object[] recycleParams);
	}

	private static final String CACHE_SLOT_SUFFIX = ".slot";

	protected final String mCacheName;
	protected final int mCapacity;
	protected final File mSlotDir;
	protected final String mSlotPrefix;

	/**
	 * One permit per slot up to the capacity; every successful acquire keeps a permit until
	 * releaseSlot(), and every null-returning acquire path gives its permit back.
	 */
	private final Semaphore mSlotAcquireable;
	// from slot hash code to slot
	private final LinkedHashMap<Integer, CacheSlot<T>> mSlotMap;
	private int mUsedSlotCount;
	private int mMemUsage;
	private int mMemLimit;
	private volatile boolean mCacheInitialized;

	public Cache(String cacheName, int capacity, File slotDir) {
		// Access order is true, so iteration runs from least to most recently used; shrinkSlot()
		// and addCacheSlot() evict from the head of this map.
		mSlotMap = new LinkedHashMap<Integer, CacheSlot<T>>(0, 0.75f, true);
		mUsedSlotCount = 0;
		mMemUsage = 0;
		mMemLimit = Integer.MAX_VALUE;
		mCacheInitialized = false;

		assert capacity > 0;
		mCacheName = cacheName;
		mCapacity = capacity;
		mSlotDir = slotDir;
		mSlotPrefix = mCacheName + ".";
		mSlotAcquireable = new Semaphore(mCapacity);
	}

	/**
	 * Double-checked start-up; the flag is volatile so the unsynchronized first check sees the
	 * write made under the lock.
	 */
	private void ensureCacheInitialized() {
		if (mCacheInitialized)
			return;

		synchronized (this) {
			if (mCacheInitialized)
				return;

			// The flag is set before the directory scan, so a scan that throws does not trigger
			// another scan later.
			mCacheInitialized = true;
			if (mSlotDir != null && (mSlotDir.exists() == false))
				mSlotDir.mkdirs();

			if (mSlotDir != null)
				try {
					// Only files named like "<cacheName>.<anything>.slot" belong to this cache;
					// other caches may share the directory.
					File[] slotFiles = mSlotDir
							.listFiles(new FilenameFilter() {
								private final Pattern mSlotPattern;

								{
									mSlotPattern = Pattern
											.compile(mCacheName + "\\..*\\"
													+ CACHE_SLOT_SUFFIX);
								}

								@Override
								public boolean accept(File dir, String filename) {
									return mSlotPattern.matcher(filename).matches();
								}
							});

					if (slotFiles == null)
						slotFiles = new File[0];

					// lastModified() is read once per file, so the sort compares fixed values even
					// if a file changes while sorting.
					final HashMap<File, Long> lastModifiedMap = new HashMap<File, Long>();
					for (File slotFile : slotFiles)
						lastModifiedMap.put(slotFile, slotFile.lastModified());

					// Ascending order puts the oldest files first.
					Arrays.sort(slotFiles, new Comparator<File>() {

						@Override
						public int compare(File lhs, File rhs) {
							final long lTime = lastModifiedMap.get(lhs);
							final long rTime = lastModifiedMap.get(rhs);

							if (lTime == rTime)
								return 0;
							else if (lTime > rTime)
								return 1;
							else
								return -1;
						}
					});

					for (int i = 0; i < slotFiles.length; i += 1) {
						File slotFile = slotFiles[i];

						// Keeps only the newest mCapacity files; with 7 files and capacity 5, the
						// first 2 (the oldest) are deleted and get no slot.
						if (i < slotFiles.length - mCapacity) {
							slotFile.delete();
							continue;
						}

						try {
							String fileName = slotFile.getName();
							// Strips the prefix and suffix, e.g. "img.-42.slot" with prefix "img."
							// gives "-42".
							String keyHash = fileName.substring(
									mSlotPrefix.length(), fileName.length()
											- CACHE_SLOT_SUFFIX.length());
							// A name that is not an integer throws here and is skipped by the
							// inner catch, so one bad file does not stop the scan.
							int keyHashCode = Integer.valueOf(keyHash);
							// A placeholder slot; its key and value are read from the file only
							// when the slot is first looked up or reused.
							mSlotMap.put(keyHashCode, new CacheSlot<T>(null,
									null));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			mUsedSlotCount = mSlotMap.size();
		}
	}

	public synchronized int getUsedSlotCount() {
		ensureCacheInitialized();
		return mUsedSlotCount;
	}

	public synchronized int getMemUsage() {
		return mMemUsage;
	}

	public synchronized int getMemLimit() {
		return mMemLimit;
	}

	public synchronized void setMemLimit(int memLimit) {
		mMemLimit = memLimit;
	}

	/**
	 * wait until acquireable cache slot is available.
	 * 
	 * @param slotKey
	 *            is used to declare the cache slot.
	 * @param newParams
	 *            is used to perpare a new cache value.
	 * @return possibliy null signalling cache not available.
	 * **/
	public CacheSlot<T> aquireNewSlot(CacheKey slotKey,
			CacheValueFactory<T> valFactory, Object... newParams) {
		ensureCacheInitialized();
		// Blocks until fewer than mCapacity slots are held by callers.
		mSlotAcquireable.acquireUninterruptibly();

		synchronized (this) {
			// Discarding first means an unacquired slot with this key is replaced by a fresh
			// value; a slot still found after this is one held by another caller.
			discardSlot(slotKey);

			CacheSlot<T> slot = findCacheSlot(slotKey, false);
			if (slot != null) {
				assert slot.mIsDiscarded == false;
				assert slot.mIsAcquired == true;

				// cache slot exists which is acquired by others
				mSlotAcquireable.release();
				return null;
			}

			// A null result means no slot could be freed or the factory failed; the permit is
			// returned in both cases.
			CacheSlot<T> newSlot = addCacheSlot(slotKey, valFactory, newParams);
			if (newSlot == null) {
				// cache slot cannot be created
				mSlotAcquireable.release();
				return null;
			}

			assert newSlot.mIsAcquired == false;
			assert newSlot.mIsDiscarded == false;

			newSlot.mIsAcquired = true;
			return newSlot;
		}
	}

	/**
	 * 
	 * @param slotKey
	 *            is used to acquire the corresponding slot.
	 * @return null if slot not found or cannot be acquired.
	 * **/
	public CacheSlot<T> aquireCachedSlot(CacheKey slotKey) {
		ensureCacheInitialized();
		// Permit is taken before the lookup and returned on every path that gives back null.
		mSlotAcquireable.acquireUninterruptibly();

		synchronized (this) {
			CacheSlot<T> slot = findCacheSlot(slotKey, false);

			if (slot == null) {
				mSlotAcquireable.release();
				return null;
			}

			assert slot.mIsDiscarded == false;
			if (slot.mIsAcquired == false) {
				slot.mIsAcquired = true;
				return slot;
			} else {
				mSlotAcquireable.release();
				return null;
			}
		}
	}

	/**
	 * wait until acquireable cache slot is available.
	 * 
	 * @param slotKey
	 *            is used to declare the cache slot.
	 * @param newParams
	 *            is used to perpare a new cache value if value not cached.
	 * @return possibliy null signalling cache not available.
	 * **/
	public CacheSlot<T> aquireCachedOrNewSlot(CacheKey slotKey,
			CacheValueFactory<T> valFactory, Object... newParams) {
		ensureCacheInitialized();
		mSlotAcquireable.acquireUninterruptibly();

		synchronized (this) {
			CacheSlot<T> slot = findCacheSlot(slotKey, false);
			if (slot == null) {
				CacheSlot<T> newSlot = addCacheSlot(slotKey, valFactory,
						newParams);
				if (newSlot == null) {
					// cache slot cannot be created
					mSlotAcquireable.release();
					return null;
				}

				assert newSlot.mIsAcquired == false;
				assert newSlot.mIsDiscarded == false;

				newSlot.mIsAcquired = true;
				return newSlot;

			} else {
				assert slot.mIsDiscarded == false;

				if (slot.mIsAcquired == false) {
					slot.mIsAcquired = true;
					return slot;
				} else {
					mSlotAcquireable.release();
					return null;
				}
			}
		}

	}

	/**
	 * only discard the slot with the associated key.
	 * 
	 * **/
	public synchronized void discardSlot(CacheKey slotKey) {
		ensureCacheInitialized();
		CacheSlot<T> slot = findCacheSlot(slotKey, false);
		// A slot held by a caller is never discarded here; the call then does nothing.
		if (slot != null && !slot.mIsAcquired) {
			assert slot.mIsDiscarded == false;

			discardCacheSlot(slot, false);
			mUsedSlotCount -= 1;
			assert mUsedSlotCount >= 0 && mUsedSlotCount < mCapacity;
		}
	}

	/**
	 * @param cacheSlot
	 *            should be a valid value return by
	 *            {@link #aquireNewSlot(CacheKey, CacheValueFactory, Object...)}
	 *            or {@link #aquireCachedSlot(CacheKey)}.
	 * **/
	public synchronized void releaseSlot(CacheSlot<T> cacheSlot) {
		// The slot must be one returned by an acquire method and not released yet, since each
		// release returns one semaphore permit.
		assert cacheSlot != null;
		assert cacheSlot.mIsAcquired == true;
		ensureCacheInitialized();

		cacheSlot.mIsAcquired = false;
		mSlotAcquireable.release();
	}

	/**
	 * try shrink the capacity of the cache
	 * 
	 * @param maxUsedSlots
	 *            is the size to reach.
	 * @return the size, after shrinking.
	 * **/
	public synchronized int shrinkSlot(int maxUsedSlots) {
		ensureCacheInitialized();
		return shrinkSlot(maxUsedSlots, mMemLimit);
	}

	public synchronized int shrinkSlot(int maxUsedSlots, int maxMemUsage) {
		ensureCacheInitialized();

		// Evicts least recently used slots until both the count and the memory limits hold, or no
		// slot is left to evict.
		Iterator<Map.Entry<Integer, CacheSlot<T>>> entryIter = mSlotMap
				.entrySet().iterator();
		while ((mUsedSlotCount > maxUsedSlots || mMemUsage > maxMemUsage)
				&& entryIter.hasNext()) {
			Map.Entry<Integer, CacheSlot<T>> toEvict = entryIter.next();
			int keyHashCode = toEvict.getKey();
			CacheSlot<T> slot = toEvict.getValue();
			assert slot != null;

			// Slots held by callers are skipped and stay in the map.
			if (!slot.mIsAcquired) {
				// Placeholders are loaded first, so they are shrunk like any other slot; already
				// discarded slots are not counted, and a value their discard kept is recycled with
				// force.
				deserializeCacheSlot(slot, keyHashCode);
				if (!slot.mIsDiscarded)
					mUsedSlotCount -= 1;
				if (slot.mKey != null && !slot.mIsDiscarded)
					shrinkCacheSlot(slot);
				else if (slot.mIsDiscarded && slot.mValue != null)
					recycleCacheValue(slot.mValue, true);

				entryIter.remove();
				assert mUsedSlotCount >= 0 && mUsedSlotCount < mCapacity;
			}
		}

		return mUsedSlotCount;
	}

	public synchronized boolean containsSlot(CacheKey slotKey) {
		ensureCacheInitialized();

		CacheSlot<T> slot = findCacheSlot(slotKey, false);
		if (slot != null)
			return true;

		return false;
	}

	public synchronized void clear() {
		ensureCacheInitialized();

		// Unlike shrinkSlot(), slots are discarded rather than shrunk. Their values, and any value
		// that an earlier discard kept, are recycled with force, and slot files are removed so they
		// do not reload on the next start.
		// Held slots stay; placeholders are loaded first so their files go too.
		Iterator<Map.Entry<Integer, CacheSlot<T>>> entryIter = mSlotMap
				.entrySet().iterator();
		while (entryIter.hasNext()) {
			Map.Entry<Integer, CacheSlot<T>> toEvict = entryIter.next();
			int keyHashCode = toEvict.getKey();
			CacheSlot<T> slot = toEvict.getValue();
			assert slot != null;

			if (!slot.mIsAcquired) {
				deserializeCacheSlot(slot, keyHashCode);
				if (!slot.mIsDiscarded)
					mUsedSlotCount -= 1;
				if (slot.mKey != null && !slot.mIsDiscarded)
					discardCacheSlot(slot, true);
				else if (slot.mIsDiscarded && slot.mValue != null)
					recycleCacheValue(slot.mValue, true);

				entryIter.remove();
				assert mUsedSlotCount >= 0 && mUsedSlotCount < mCapacity;
			}
		}
	}

	/**
	 * find an available cache slot and fill the key (newly creating the cache
	 * value according to the rule).<br>
	 * <br>
	 * __notice__: if the newKey already exists, the corresponding slot should
	 * be re-used.
	 * 
	 * @param newKey
	 *            is the key of the new slot
	 * @param newParams
	 *            are parameters for creating new cache value.
	 * @return the newly created new slot with valid mKey and mValue. null while
	 *         exception occurs.
	 * **/
	protected CacheSlot<T> addCacheSlot(CacheKey newKey,
			CacheValueFactory<T> valFactory, Object... newParams) {
		// Called only under the cache lock; the steps below look for a slot in order: same hash,
		// free room, a discarded slot, then the least recently used unacquired slot.
		assert Thread.holdsLock(this);
		assert newKey != null;
		ensureCacheInitialized();

		final int newKeyHashCode = newKey.hashCode();
		CacheSlot<T> addedSlot = mSlotMap.get(newKeyHashCode);
		if (addedSlot != null)
			if (addedSlot.mIsAcquired) {
				return null;
			} else {
				// The old value under this hash is loaded from disk if needed so it can be
				// recycled before the slot is reused. A discarded slot was uncounted already.
				if (!addedSlot.mIsDiscarded)
					mUsedSlotCount -= 1;
				deserializeCacheSlot(addedSlot, newKeyHashCode);
				if (addedSlot.mValue != null)
					discardCacheSlot(addedSlot, false);

				mSlotMap.remove(newKeyHashCode);
			}

		// create a fresh slot while there is room
		if (addedSlot == null && mSlotMap.size() < mCapacity) {
			addedSlot = new CacheSlot<T>(null, null);
		}

		if (addedSlot == null) // find a discarded one
		{
			Iterator<Map.Entry<Integer, CacheSlot<T>>> entryIter = mSlotMap
					.entrySet().iterator();

			while (entryIter.hasNext()) {
				Map.Entry<Integer, CacheSlot<T>> entry = entryIter.next();
				CacheSlot<T> slot = entry.getValue();
				assert slot != null;

				if (slot.mIsDiscarded) {
					addedSlot = slot;
					// remove the old hash-slot mapping; discardSlot() uncounted it already.
					entryIter.remove();
					break;
				}
			}
		}

		if (addedSlot == null) // evict a slot that is not acquired
		{
			Iterator<Map.Entry<Integer, CacheSlot<T>>> entryIter = mSlotMap
					.entrySet().iterator();

			while (entryIter.hasNext()) {
				Map.Entry<Integer, CacheSlot<T>> entry = entryIter.next();
				int keyHashCode = entry.getKey();
				CacheSlot<T> slot = entry.getValue();
				assert slot != null;

				if (!slot.mIsAcquired) {
					addedSlot = slot;
					assert addedSlot.mIsDiscarded == false;

					// The slot is loaded so its value can be shrunk and its file removed before
					// the slot is reused for the new key.
					deserializeCacheSlot(slot, keyHashCode);
					if (addedSlot.mValue != null)
						shrinkCacheSlot(addedSlot);
					entryIter.remove();
					mUsedSlotCount -= 1;
					break;
				}
			}
		}

		if (addedSlot == null) {
			// no slot can be acquired
			return null;
		}

		assert addedSlot.mIsAcquired == false;

		if (addedSlot.mValue == null) {
			addedSlot.mKey = newKey;
			addedSlot.mValue = newCacheValue(valFactory, newParams);
		} else {
			addedSlot.mKey = newKey;

			// When the factory cannot adapt the old value, the old one is recycled with force and
			// a new one is created.
			if (!reuseCacheValue(valFactory, addedSlot.mValue, newParams)) {
				recycleCacheValue(addedSlot.mValue, true);
				addedSlot.mValue = newCacheValue(valFactory, newParams);
			}
		}

		addedSlot.mIsDiscarded = false;
		if (addedSlot.mValue != null) {
			// Makes room for the new value before it is added; mMemUsage already counts it, so with
			// a limit of 100 and a new value of 30, others are shrunk until they use at most 70.
			// Runs before put(), so the new slot cannot be chosen for eviction by this shrink.
			shrinkSlot(mCapacity, mMemLimit);
			mSlotMap.put(newKeyHashCode, addedSlot);
			mUsedSlotCount += 1;
			assert mUsedSlotCount >= 0 && mUsedSlotCount <= mCapacity;

			// Written after put() so the file matches the in-memory entry; key and value must both
			// be Serializable.
			serializeCacheSlot(addedSlot);
			return addedSlot;
		}

		return null;
	}

	/**
	 * serialize slot to hard drive.<br>
	 * <br>
	 * notice: do not update the lru fields.
	 * 
	 * **/
	private void serializeCacheSlot(CacheSlot<T> cacheSlot) {
		assert cacheSlot != null;
		if (mSlotDir == null) {
			return;
		}

		assert cacheSlot.mKey instanceof Serializable;
		assert cacheSlot.mValue instanceof Serializable;

		FileOutputStream fileStream = null;
		ObjectOutputStream objStream = null;
		try {
			fileStream = new FileOutputStream(
					getCacheSlotFile(cacheSlot.mKey.hashCode()));
			objStream = new ObjectOutputStream(fileStream);

			objStream.writeObject(cacheSlot.mKey);
			objStream.writeObject(cacheSlot.mValue);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (objStream != null)
					objStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (fileStream != null)
					fileStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 
	 * 
	 * @param cacheSlot
	 *            is the hash-matched object. which should be deserialized from
	 *            the hard drive.
	 * @param slotHash
	 *            is the slot hash. should match slot key.
	 * @return whether deserialization successful
	 * **/
	private boolean deserializeCacheSlot(CacheSlot<T> cacheSlot, int slotHash) {
		// A slot that already has a key is in memory; the file is read only for placeholders.
		if (cacheSlot.mKey != null) {
			return true;
		}

		if (mSlotDir == null) {
			return false;
		}

		FileInputStream fileStream = null;
		ObjectInputStream objStream = null;
		try {
			fileStream = new FileInputStream(getCacheSlotFile(slotHash));
			objStream = new ObjectInputStream(fileStream);

			// Key is read before value, the same order serializeCacheSlot() writes them.
			CacheKey loadedKey = (CacheKey) objStream.readObject();
			T loadedValue = (T) objStream.readObject();
			cacheSlot.mKey = loadedKey;
			cacheSlot.mValue = loadedValue;

			return true;
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (objStream != null)
					objStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (fileStream != null)
					fileStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	private void removeCacheSlotFile(CacheSlot<T> slot) {
		if (mSlotDir == null)
			return;

		try {
			File slotFile = getCacheSlotFile(slot.mKey.hashCode());
			slotFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private File getCacheSlotFile(int slotHash) {
		return new File(mSlotDir, mSlotPrefix + slotHash + CACHE_SLOT_SUFFIX);
	}

	/**
	 * @param slotKey
	 *            is used to find the slot.
	 * @param includesDiscarded
	 *            if includes discarded one.
	 * @return [in] a cache slot found use slotKey according to
	 *         {@link CacheKey#isSuitable(Object)}, and [out] null if no
	 *         matching one can be found.
	 * **/
	protected CacheSlot<T> findCacheSlot(CacheKey slotKey,
			boolean includesDiscarded) {
		assert slotKey != null;
		assert Thread.holdsLock(this);
		ensureCacheInitialized();

		// Also loads the slot from disk if needed; a slot whose file cannot be read is treated as
		// absent.
		CacheSlot<T> slot = mSlotMap.get(slotKey.hashCode());
		if (slot != null) {
			if (!deserializeCacheSlot(slot, slotKey.hashCode()))
				return null;

			if (slot.mKey.isSuitable(slotKey))
				if (includesDiscarded || !slot.mIsDiscarded)
					return slot;
		}

		return null;
	}

	protected void shrinkCacheSlot(CacheSlot<T> slot) {
		ensureCacheInitialized();
		doShrinkCacheSlot(slot);

		// The slot file is removed and the value recycled with force, so the slot holds no value
		// afterwards.
		removeCacheSlotFile(slot);
		recycleCacheValue(slot.mValue, true);
		slot.mValue = null;
	}

	protected void discardCacheSlot(CacheSlot<T> slot, boolean forceRecycle) {
		ensureCacheInitialized();
		doDiscardCacheSlot(slot);

		removeCacheSlotFile(slot);
		// Without force the value may stay in place; the slot is still marked discarded, so the
		// next reuse, shrinkSlot() or clear() recycles it.
		if (recycleCacheValue(slot.mValue, forceRecycle))
			slot.mValue = null;

		slot.mIsDiscarded = true;
	}

	protected T newCacheValue(CacheValueFactory<T> valFactory, Object[] params) {
		ensureCacheInitialized();
		T cacheValue = valFactory.newCacheValue(params);

		// Memory usage grows only for values the factory created; a null value counts nothing.
		if (cacheValue != null)
			mMemUsage += memUsage(cacheValue);
		return cacheValue;
	}

	protected boolean reuseCacheValue(CacheValueFactory<T> valFactory,
			T oldValue, Object[] params) {
		ensureCacheInitialized();

		return valFactory.reuseCacheValue(oldValue, params);
	}

	/**
	 * 
	 * @param cacheValue
	 *            is the value to dispose.
	 * @param force
	 *            is force recycle, even if the cache value to be recycled is
	 *            not able to dispose.
	 * @return true if cacheValue disposed. false may occur if !force and
	 *         cacheValue can not be dispose. in this situation, memory usage
	 *         can be reduced, nest time, you should call this method with force
	 *         = true,
	 *         {@link Cache#shrinkCacheSlot(Cache.CacheSlot)}.
	 * **/
	protected boolean recycleCacheValue(T cacheValue, boolean force) {
		ensureCacheInitialized();

		// Size is taken before recycling, since the value may no longer report its size
		// afterwards.
		int memUsage = memUsage(cacheValue);
		boolean recycled = doRecycleCacheValue(cacheValue, force);

		if (recycled) {
			mMemUsage -= memUsage;
			assert mMemUsage >= 0;
		}

		return recycled;
	}

	/**
	 * routine to shrink the slot.. like clearing cache data, or resize the
	 * bitmap size.
	 * 
	 * **/
	protected abstract void doShrinkCacheSlot(CacheSlot<T> slot);

	protected abstract void doDiscardCacheSlot(CacheSlot<T> slot);

	protected abstract boolean doRecycleCacheValue(T cacheValue, boolean force);

	protected abstract int memUsage(T cacheValue);
}
