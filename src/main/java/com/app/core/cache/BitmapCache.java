/*
 * Keeps bitmaps in a memory cache and, when a FileCache is given, moves them to and from files. A
 * lookup that misses memory reads the file for the key's tag, decodes it, may redraw it into the
 * key's config, and adds it back as a memory slot. When the base cache shrinks a slot, the bitmap
 * is compressed into the file cache, and discarding a slot also discards its file. Keys match on
 * their tag only, so format, quality, config and paint only steer how a bitmap is stored or
 * decoded.
 */
package com.app.core.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.app.core.app.ManagedApp;
import com.app.core.common.Public;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class BitmapCache extends Cache<Bitmap> {
    
    /**
     * Null when built with the two-argument constructor; every file step then returns early,
     * leaving a memory-only cache.
     */
    private final FileCache mFileCache;
    
	/**
	 * Only mBitmapTag identifies a slot; the other fields travel with the key to pick the file
	 * format and quality on shrink, and the target config and paint on reload.
	 */
	public static class CacheKey extends Cache.CacheKey {
		public final Object mBitmapTag;
		private final Bitmap.CompressFormat mCompressFormat;
	    private final int mCompressQuality;
	    private final Bitmap.Config mBitmapConfig;
	    /**
	     * Not final and not part of equality; it is read only when a bitmap loaded from file must
	     * be redrawn into mBitmapConfig.
	     */
	    private Paint mPaint;
	    
	    public CacheKey(Object bitmapTag) {
	    	this(bitmapTag, Bitmap.Config.ARGB_8888);
	    }
	    
	    public CacheKey(Object bitmapTag, Bitmap.Config bitmapConfig) {
	    	// Defaults to PNG at quality 100, so a tag-only key ends up as lossless PNG with
	    	// ARGB_8888.
	    	this(bitmapTag, Bitmap.CompressFormat.PNG, 100, bitmapConfig);
	    }
	    
	    public CacheKey(Object bitmapTag, Bitmap.CompressFormat compressFormat, int compressQuality, Bitmap.Config bitmapConfig) {
	    	mBitmapTag = bitmapTag;
			mCompressFormat = compressFormat;
	    	mCompressQuality = compressQuality;
	    	mBitmapConfig = bitmapConfig;
	    }
	    
	    @Override
	    public int hashCode() {
	    	// Hashes only the tag, matching equals, so keys with one tag but different configs
	    	// land on the same slot.
	    	return mBitmapTag.hashCode();
	    }
	    
	    @Override
	    public boolean equals(Object o) {
	    	if (o instanceof CacheKey) {
	    		CacheKey another = (CacheKey)o;
	    		return mBitmapTag.equals(another.mBitmapTag);
	    	}
	    	
	    	return false;
	    }
	    
	    public void setPaint(Paint paint) {
	    	mPaint = paint;
	    }
	};
	
	/**
	 * Shared by every acquire method here, since the constructor hands the base class a null
	 * factory.
	 */
	private final Cache.CacheValueFactory<Bitmap> mDefaultBitmapFactory = 
			new Cache.CacheValueFactory<Bitmap>() {
				@Override
				public Bitmap newCacheValue(Object[] params) {
					final Bitmap newBitmap = newBitmapFromParams(params);
					
			    	// A params shape that newBitmapFromParams does not handle yields null and
			    	// trips this assertion when assertions are on.
			    	assert(newBitmap != null);
			        return newBitmap;
				}
				
				@Override
				public boolean reuseCacheValue(Bitmap oldValue, Object[] params) {
					// Returning false means an existing bitmap is never reused for new params.
					return false;
				}
	};
	
	public BitmapCache(String cacheName, int maxSize) {
		this(cacheName, maxSize, null);
	}
	
    public BitmapCache(String cacheName, int maxSize, FileCache fileCache) {
    	super(cacheName, maxSize, null);
    	mFileCache = fileCache;
    }
	
    /**
     * Looks up without discarded slots through the base lookup, which never reads the file cache,
     * so only a bitmap held in memory counts.
     */
    public synchronized boolean containsSlotInMemory(CacheKey slotKey) {
    	// Calls the base lookup directly, bypassing the override below that falls back to the file
    	// cache.
    	CacheSlot<Bitmap> bitmapSlot = super.findCacheSlot(slotKey, false);
    	if (bitmapSlot != null) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public CacheSlot<Bitmap> aquireNewSlot(CacheKey slotKey, Bitmap initBitmap) {
    	return super.aquireNewSlot(slotKey, mDefaultBitmapFactory, initBitmap);
    }
    
    public CacheSlot<Bitmap> aquireCachedSlot(CacheKey slotKey) {
    	return super.aquireCachedSlot(slotKey);
    }
    
    public CacheSlot<Bitmap> aquireCachedOrNewSlot(CacheKey slotKey, Bitmap initBitmap) {
    	return super.aquireCachedOrNewSlot(slotKey, mDefaultBitmapFactory, initBitmap);
    }
    
    @Override
    protected CacheSlot<Bitmap> findCacheSlot(Cache.CacheKey slotKey, boolean includesDiscarded) {
    	final CacheKey bitmapKey = (CacheKey)slotKey;
    	
    	// Includes discarded slots so that one still in memory is filtered by the caller's flag
    	// here instead of being reloaded from file.
    	CacheSlot<Bitmap> bitmapSlot = super.findCacheSlot(slotKey, true);
    	if (bitmapSlot != null) {
    		//fast-return discarded bitmap-slot if 'includeDiscarded' is 'false'
    		if (!includesDiscarded && bitmapSlot.mIsDiscarded) {
    			return null;
    		} else {
    			return bitmapSlot;
    		}
    	}
    	
    	if (bitmapSlot == null) {
	    	// The tag-only file key starts as PNG/100; findBitmapFromFileCache overwrites both
	    	// fields with what the file was stored with.
	    	FileCacheKey fileCacheKey = new FileCacheKey(bitmapKey.mBitmapTag);
	    	Bitmap bitmap = findBitmapFromFileCache(fileCacheKey, bitmapKey.mPaint, bitmapKey.mBitmapConfig);
	    	if (bitmap != null) {
	    		// The new memory key takes the stored format and quality, so a later shrink writes
	    		// the bitmap back the same way.
	    		bitmapSlot = addCacheSlot(new CacheKey(bitmapKey.mBitmapTag, fileCacheKey.mCompressFormat, fileCacheKey.mCompressQuality, bitmapKey.mBitmapConfig), mDefaultBitmapFactory, bitmap);
	    	}
    	}
    	
    	return bitmapSlot;
    }

	@Override
	protected void doShrinkCacheSlot(CacheSlot<Bitmap> slot) {
		final CacheKey bitmapKey = (CacheKey)slot.mKey;
		// Shrinking writes the bitmap to file before memory drops it, which is what lets
		// findCacheSlot reload it later.
		dumpBitmapToFileCache(new FileCacheKey(bitmapKey.mBitmapTag, bitmapKey.mCompressFormat, bitmapKey.mCompressQuality), slot.mValue);
	}

	@Override
	protected void doDiscardCacheSlot(CacheSlot<Bitmap> slot) {
		final CacheKey bitmapKey = (CacheKey)slot.mKey;
		// Discarding drops the file copy too, so a discarded tag is not reloaded from disk.
		discardBitmapFromFileCache(new FileCacheKey(bitmapKey.mBitmapTag));
	}

	@Override
	protected boolean doRecycleCacheValue(Bitmap cacheValue, boolean force) {
		return true;
	}

	@Override
	protected int memUsage(Bitmap cacheValue) {
		assert(cacheValue != null);
		// For example, a 100x50 ARGB_8888 bitmap has 400 row bytes, giving 400 * 50 = 20000.
		return cacheValue.getRowBytes() * cacheValue.getHeight();
	}
	
	private Bitmap newBitmapFromParams(Object[] newParams) {
		if (newParams == null) {
    		return null;
    	}
    	
    	Bitmap newBitmap = null;
		// Accepted forms are one Bitmap used as is, one String parsed as a Uri whose path is
		// decoded, or width, height and config; any other length gives null.
		if (newParams.length == 1) {
	    	if (newParams[0] instanceof Bitmap) {
	    		newBitmap = (Bitmap)newParams[0];
	    	} else if (newParams[0] instanceof String) {
	    		//TODO use resolver to resolve Uri
				Uri bitmapUri = Uri.parse((String)newParams[0]);
				newBitmap = BitmapFactory.decodeFile(bitmapUri.getPath());
	    	}
		} else if (newParams.length == 3) {
			int bitmapWidth = (Integer)newParams[0];
			int bitmapHeight = (Integer)newParams[1];
			Bitmap.Config bitmapConfig = (Bitmap.Config)newParams[2];
			
			newBitmap = Public.createBitmap(bitmapWidth, bitmapHeight, bitmapConfig);
		}
		
		return newBitmap;
	}
	
    private Bitmap findBitmapFromFileCache(FileCacheKey fileCacheKey, Paint paint, Bitmap.Config bitmapConfig) {
    	//fileCacheKey will be changed, so cannot share between threads
    	if (mFileCache == null) {
    		return null;
    	}
    	
    	// A null slot means no file is held for the tag; once a slot is acquired, the finally
    	// block releases it on every path.
    	CacheSlot<File> fileSlot = mFileCache.aquireCachedSlot(fileCacheKey);
    	if (fileSlot == null) {
    		return null;
    	}
    	
    	FileInputStream fileStream = null;
    	BufferedInputStream bufferedStream = null;
    	try {
    		fileStream = new FileInputStream(fileSlot.mValue);
    		bufferedStream = new BufferedInputStream(fileStream);
    		
    		Bitmap bitmap = Public.decodeStream(ManagedApp.get(), fileStream);
	    	Bitmap.Config existingConfig = bitmap.getConfig();
	    	// Redraws only when both paint and target config are given and differ from the decoded
	    	// config; otherwise the decoded bitmap is returned in its own config.
	    	if (paint != null && bitmapConfig != null && existingConfig != bitmapConfig) {
	    		//create bitmap with target-config
	    		Bitmap convertedBitmap = Public.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmapConfig);
	    		//draw bitmap with target-config
	    		Canvas canvas = new Canvas(convertedBitmap);
	    		Rect rect = new Rect(0,0, bitmap.getWidth(), bitmap.getHeight());
	    		canvas.drawBitmap(bitmap, rect, rect, paint);
	    		
	    		//recycle the original bitmap
	    		bitmap.recycle();
	    		
	    		//reassign to converted bitmap
	    		bitmap = convertedBitmap;
	    	}
    		
    		// Must run before returning, since findCacheSlot reads these fields right after this
    		// call to build the memory key.
    		fileCacheKey.mCompressQuality = ((FileCacheKey)fileSlot.mKey).mCompressQuality;
    		fileCacheKey.mCompressFormat = ((FileCacheKey)fileSlot.mKey).mCompressFormat;
    		
    		return bitmap;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	} finally {
	    	try {
	    		if (bufferedStream != null) {
	        		bufferedStream.close();
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	try {
    			if (fileStream != null) {
    	    		fileStream.close();
    			}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	mFileCache.releaseSlot(fileSlot);
    	}
    }
    
    private void dumpBitmapToFileCache(FileCacheKey fileCacheKey, Bitmap bitmap) {
    	assert(fileCacheKey != null);
    	assert(bitmap != null);
    	
    	if (mFileCache == null) {
    		return;
    	}
    	
    	// A file already held for the tag is kept and not rewritten, even if this key asks for
    	// another format or quality.
    	if (mFileCache.containsSlot(fileCacheKey)) {
    		return;
    	}
    	
        // A null slot means the file cache gave none, so nothing is written.
        CacheSlot<File> fileSlot = mFileCache.aquireNewSlot(fileCacheKey);
        if (fileSlot == null) {
        	return;
        }
        
        FileOutputStream fileStream = null;
    	BufferedOutputStream bufferedStream = null;
    	// Stays false unless compress reports success, so an exception before or during compress
    	// leads to the discard below.
    	boolean written = false;
        try {
	    	fileStream = new FileOutputStream(fileSlot.mValue);
	    	bufferedStream = new BufferedOutputStream(fileStream);
	    	//store bitmap to file-cache
	    	written = bitmap.compress(fileCacheKey.mCompressFormat, fileCacheKey.mCompressQuality, bufferedStream);  
        } catch (Exception e) {
        	e.printStackTrace();
        	// The finally block still runs after this return, releasing the slot and discarding it
        	// because written is false.
        	return;
        } finally {
	    	try {
	    		if (bufferedStream != null) {
	        		bufferedStream.close();
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		// the last buffered bytes did not reach the file
	    		written = false;
	    	}
        	
	    	try {
    			if (fileStream != null) {
    	    		fileStream.close();
    			}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
        	// Released even when compress throws, so the slot is never held; a file that was not
        	// written whole is then discarded, so no partial file is read back.
        	mFileCache.releaseSlot(fileSlot);
        	if (!written) {
        		mFileCache.discardSlot(fileCacheKey);
        	}
        }
    }
    
    private void discardBitmapFromFileCache(FileCacheKey fileCacheKey) {
    	if (mFileCache == null) {
    		return;
    	}
    	
    	// Safe to call when no file is held for the tag; the outcome then depends only on
    	// FileCache.discardSlot.
    	mFileCache.discardSlot(fileCacheKey);
    }
    
    private static class FileCacheKey extends FileCache.CacheKey {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Left mutable so findBitmapFromFileCache can fill them from the stored key; the defaults
		 * match CacheKey's.
		 */
		public Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
		public int mCompressQuality = 100;
    	
    	/**
    	 * Used for lookups and discards, where format and quality come from the stored key or are
    	 * not needed.
    	 */
    	public FileCacheKey(Object tag) {
    		super(tag);
    	}
    	
    	public FileCacheKey(Object tag, Bitmap.CompressFormat compressFormat, int compressQuality) {
    		super(tag);
    		mCompressFormat = compressFormat;
    		mCompressQuality = compressQuality;
    	}
    }
}
