/*
 * Caches HTTP responses in memory, keyed by request line and headers, and can back them with an
 * optional FileCache on disk. When the base cache shrinks a slot, the response is serialized to a
 * file; a later lookup that misses in memory reads that file back and adds a fresh slot.
 * Discarding a slot also removes its file entry. Responses rebuilt from disk are typed
 * FileCacheResponse, so shrinking them does not write them out again. The file layout is fixed by
 * the write order in dumpResponseToFileCache, and findResponseFromFileCache must read the fields
 * back in that same order.
 */
package com.app.core.cache;

import com.app.core.network.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class HttpCache extends Cache<HttpResponse> {

	/**
	 * Two keys are equal when their request lines match, they hold the same number of headers, and
	 * each header of this key appears in the other with the same name and value, in any order.
	 */
	public static class CacheKey extends Cache.CacheKey implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String mRequestLine;
		private final String[][] mRequestHeaders;

		public CacheKey(HttpRequest httpRequest) {
			super();
			assert httpRequest != null;

			// Stored as a string such as "GET /a HTTP/1.1", so the key keeps no reference to the
			// request and can be serialized.
			mRequestLine = httpRequest.getRequestLine().toString();
			Header[] httpHeaders = httpRequest.getAllHeaders();
			// Each row is a {name, value} pair. A request with no headers yields an empty array,
			// which equals only another empty array.
			mRequestHeaders = new String[httpHeaders.length][2];
			for (int n = 0; n < httpHeaders.length; n++) {
				mRequestHeaders[n][0] = httpHeaders[n].getName();
				mRequestHeaders[n][1] = httpHeaders[n].getValue();
			}
		}

		@Override
		public int hashCode() {
			// Only the request line is hashed. This stays consistent with equals, because equal
			// keys always have equal request lines; keys that differ only in headers share a hash
			// and are told apart by equals.
			return mRequestLine.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof CacheKey) {
				CacheKey other = (CacheKey) obj;
				if (!mRequestLine.equals(other.mRequestLine)) {
					return false;
				}
				if (mRequestHeaders.length != other.mRequestHeaders.length) {
					return false;
				}
				for (int n = 0; n < mRequestHeaders.length; n++) {
					if (!containsSameHeader(other.mRequestHeaders,
							mRequestHeaders[n])) {
						return false;
					}
				}
				return true;
			}
			return false;
		}

	}

	/**
	 * The file-side key passes the request line to FileCache.CacheKey and keeps the same header
	 * array reference as the source key. Its equals uses the same rules as CacheKey.
	 */
	private static class FileCacheKey extends FileCache.CacheKey {

		private static final long serialVersionUID = 1L;

		private final String mRequestLine;
		private final String[][] mRequestHeaders;

		public FileCacheKey(CacheKey cacheKey) {
			super(cacheKey.mRequestLine);
			mRequestLine = cacheKey.mRequestLine;
			mRequestHeaders = cacheKey.mRequestHeaders;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof FileCacheKey) {
				FileCacheKey other = (FileCacheKey) obj;
				if (!mRequestLine.equals(other.mRequestLine)) {
					return false;
				}
				if (mRequestHeaders.length != other.mRequestHeaders.length) {
					return false;
				}
				for (int n = 0; n < mRequestHeaders.length; n++) {
					if (!containsSameHeader(other.mRequestHeaders,
							mRequestHeaders[n])) {
						return false;
					}
				}
				return true;
			}
			return false;
		}

	}

	// Marks responses restored from the file cache so they are not dumped again.
	private static class FileCacheResponse extends BasicHttpResponse {

		public FileCacheResponse(StatusLine statusline) {
			super(statusline);
		}

	}

	/**
	 * The value stored in a slot is the HttpResponse passed as the first extra parameter, so every
	 * caller of the slot methods must supply one with a status line. reuseCacheValue returns false
	 * for every existing value.
	 */
	private final CacheValueFactory<HttpResponse> mDefaultResponseFactory = new CacheValueFactory<HttpResponse>() {

		@Override
		public HttpResponse newCacheValue(Object[] newParams) {
			assert (newParams.length > 0);
			HttpResponse httpResponse = (HttpResponse) newParams[0];
			assert httpResponse != null;
			assert httpResponse.getStatusLine() != null;
			return httpResponse;
		}

		@Override
		public boolean reuseCacheValue(HttpResponse oldCacheValue,
				Object[] newParams) {
			return false;
		}

	};

	/**
	 * May be null. In that case every file read, write and discard below returns early and the
	 * cache works in memory only.
	 */
	private final FileCache mFileCache;

	public HttpCache(String cacheName, int memCapacity) {
		this(cacheName, memCapacity, null);
	}

	public HttpCache(String cacheName, int memCapacity, FileCache fileCache) {
		super(cacheName, memCapacity, null);
		mFileCache = fileCache;
	}

	/**
	 * newParams[0] must be the HttpResponse to store, as the default factory requires.
	 */
	public CacheSlot<HttpResponse> aquireNewSlot(CacheKey cacheKey,
			Object... newParams) {
		return super.aquireNewSlot(cacheKey, mDefaultResponseFactory,
				newParams);
	}

	public CacheSlot<HttpResponse> aquireCachedSlot(CacheKey cacheKey) {
		return super.aquireCachedSlot(cacheKey);
	}

	public CacheSlot<HttpResponse> aquireCachedOrNewSlot(CacheKey cacheKey,
			Object... newParams) {
		return super.aquireCachedOrNewSlot(cacheKey, mDefaultResponseFactory,
				newParams);
	}

	@Override
	protected CacheSlot<HttpResponse> findCacheSlot(Cache.CacheKey cacheKey,
			boolean includesDiscarded) {
		CacheKey httpCacheKey = (CacheKey) cacheKey;

		// Asks the base lookup to include discarded slots. A discarded slot found in memory is
		// returned only when includesDiscarded is set, and the file cache is then never consulted.
		CacheSlot<HttpResponse> cacheSlot = super
				.findCacheSlot(cacheKey, true);
		if (cacheSlot != null) {
			if (!includesDiscarded && cacheSlot.mIsDiscarded) {
				return null;
			}
			return cacheSlot;
		}

		// On a memory miss the file cache is checked. If a response is restored, it is added as a
		// new slot through the default factory, which takes the response as its single parameter.
		if (cacheSlot == null) {
			FileCacheKey fileCacheKey = new FileCacheKey(httpCacheKey);
			HttpResponse httpResponse = findResponseFromFileCache(fileCacheKey);
			if (httpResponse != null) {
				cacheSlot = addCacheSlot(cacheKey, mDefaultResponseFactory,
						httpResponse);
			}
		}

		return cacheSlot;
	}

	/**
	 * Runs before the in-memory copy is dropped, so the response survives on disk. A
	 * FileCacheResponse is skipped because its content was loaded from a file that already exists.
	 */
	@Override
	protected void doShrinkCacheSlot(CacheSlot<HttpResponse> cacheSlot) {
		CacheKey httpCacheKey = (CacheKey) cacheSlot.mKey;
		HttpResponse httpResponse = cacheSlot.mValue;
		if (!(httpResponse instanceof FileCacheResponse)) {
			FileCacheKey fileCacheKey = new FileCacheKey(httpCacheKey);
			dumpResponseToFileCache(fileCacheKey, httpResponse);
		}
	}

	/**
	 * Removing the file entry as well ensures findCacheSlot cannot bring a discarded response back
	 * from disk.
	 */
	@Override
	protected void doDiscardCacheSlot(CacheSlot<HttpResponse> cacheSlot) {
		CacheKey httpCacheKey = (CacheKey) cacheSlot.mKey;
		FileCacheKey fileCacheKey = new FileCacheKey(httpCacheKey);
		discardResponseFromFileCache(fileCacheKey);
	}

	/**
	 * The response entity is consumed before the value is let go, and the method reports success
	 * whatever the force flag says.
	 */
	@Override
	protected boolean doRecycleCacheValue(HttpResponse httpResponse,
			boolean force) {
		HttpHelper.consumeResponse(httpResponse);
		return true;
	}

	@Override
	protected int memUsage(HttpResponse httpResponse) {
		return 0;
	}

	/**
	 * Any I/O, class or cast failure while reading is logged and returned as null, so callers
	 * treat it as a plain miss.
	 */
	private HttpResponse findResponseFromFileCache(FileCacheKey fileCacheKey) {
		assert fileCacheKey != null;

		if (mFileCache == null) {
			return null;
		}
		CacheSlot<File> cacheSlot = mFileCache
				.aquireCachedSlot(fileCacheKey);
		if (cacheSlot == null) {
			return null;
		}
		ObjectInputStream inputStream = null;
		FileInputStream fileInputStream = null;
		StatusLine statusLine = null;
		Header[] headers = null;
		ByteArrayEntity entity = null;
		try {
			fileInputStream = new FileInputStream(cacheSlot.mValue);
			inputStream = new ObjectInputStream(fileInputStream);
			// Fields are read in the order they were written: protocol version, status code as an
			// int, reason phrase, header pairs, entity bytes.
			ProtocolVersion protocolVersion = (ProtocolVersion) inputStream
					.readObject();
			int statusCode = inputStream.readInt();
			String reasonPhrase = (String) inputStream.readObject();
			String[][] headerNameVals = (String[][]) inputStream.readObject();
			byte[] entityBytes = (byte[]) inputStream.readObject();
			statusLine = new BasicStatusLine(protocolVersion, statusCode,
					reasonPhrase);
			headers = new Header[headerNameVals.length];
			for (int n = 0; n < headers.length; n++) {
				headers[n] = new BasicHeader(headerNameVals[n][0],
						headerNameVals[n][1]);
			}
			// A zero-length array marks a response written without an entity. A response whose
			// real body was empty is therefore also restored without an entity.
			if (entityBytes.length > 0) {
				entity = new ByteArrayEntity(entityBytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {

			}
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {

			}
			// The file slot is released on every path, including after a read failure.
			mFileCache.releaseSlot(cacheSlot);
		}

		// The marker subclass stops doShrinkCacheSlot from writing this response to disk again.
		HttpResponse httpResponse = new FileCacheResponse(statusLine);
		httpResponse.setHeaders(headers);
		if (entity != null) {
			httpResponse.setEntity(entity);
		}

		return httpResponse;
	}

	/**
	 * Returns false when there is no file cache, no slot could be acquired, or reading the entity
	 * or writing the file fails. Returns true only after all five fields are written.
	 */
	private boolean dumpResponseToFileCache(FileCacheKey fileCacheKey,
			HttpResponse httpResponse) {
		assert fileCacheKey != null;
		assert httpResponse != null;

		if (mFileCache == null) {
			return false;
		}
		CacheSlot<File> cacheSlot = mFileCache
				.aquireNewSlot(fileCacheKey);
		if (cacheSlot == null) {
			return false;
		}
		try {
			StatusLine statusLine = httpResponse.getStatusLine();
			Header[] headers = httpResponse.getAllHeaders();
			HttpEntity entity = httpResponse.getEntity();
			// Headers are flattened to string pairs because the Header objects themselves are not
			// written to the stream.
			String[][] headerNameVals = new String[headers.length][2];
			for (int n = 0; n < headerNameVals.length; n++) {
				headerNameVals[n][0] = headers[n].getName();
				headerNameVals[n][1] = headers[n].getValue();
			}

			// An empty array stands in for a null entity, so the file always holds five fields.
			byte[] entityBytes = new byte[0];
			if (entity != null) {
				ByteArrayOutputStream byteArrayOutputStream = null;
				try {
					// The whole body is buffered in memory before writing. 1024 is only the
					// starting capacity, and the buffer grows as needed.
					byteArrayOutputStream = new ByteArrayOutputStream(1024);
					entity.writeTo(byteArrayOutputStream);
					entityBytes = byteArrayOutputStream.toByteArray();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				} finally {
					try {
						if (byteArrayOutputStream != null) {
							byteArrayOutputStream.close();
						}
					} catch (Exception e) {

					}
				}
			}

			FileOutputStream fileOutputStream = null;
			ObjectOutputStream outputStream = null;
			try {
				fileOutputStream = new FileOutputStream(cacheSlot.mValue);
				outputStream = new ObjectOutputStream(fileOutputStream);
				// This order must match the reads in findResponseFromFileCache; changing either
				// side alone breaks restoring from disk.
				outputStream.writeObject(statusLine.getProtocolVersion());
				outputStream.writeInt(statusLine.getStatusCode());
				outputStream.writeObject(statusLine.getReasonPhrase());
				outputStream.writeObject(headerNameVals);
				outputStream.writeObject(entityBytes);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception e) {

				}
				try {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (Exception e) {

				}
			}

			return true;
		} finally {
			// The outer finally releases the slot on every exit, including the early returns
			// inside the inner blocks.
			mFileCache.releaseSlot(cacheSlot);
		}
	}

	private void discardResponseFromFileCache(FileCacheKey fileCacheKey) {
		assert fileCacheKey != null;

		if (mFileCache == null) {
			return;
		}
		mFileCache.discardSlot(fileCacheKey);
	}

	private static boolean containsSameHeader(String[][] headerNameVals,
			String[] headerNameVal) {
		for (int n = 0; n < headerNameVals.length; n++) {
			if (headerNameVals[n][0].equals(headerNameVal[0])
					&& headerNameVals[n][1].equals(headerNameVal[1])) {
				return true;
			}
		}
		return false;
	}

}
