/*
 * Checks HttpCache keyed by a request: a lookup matches only the same request line with the same
 * headers, in any order. With a FileCache behind it, a response pushed out of memory is written to
 * file and read back with its status line, headers and body. A response dropped with no file cache
 * has its entity consumed.
 */
package com.app.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpCacheTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private static HttpCache.CacheKey key(String uri, String... headers) {
		BasicHttpRequest request = new BasicHttpRequest("GET", uri);
		// Headers come in name, value pairs.
		for (int n = 0; n < headers.length; n += 2)
			request.addHeader(headers[n], headers[n + 1]);
		return new HttpCache.CacheKey(request);
	}

	private static HttpResponse response(String body) throws Exception {
		// Status 203 with the reason "Cached" is not the usual 200 OK, so the read-back checks
		// show that the status line is stored and not rebuilt.
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 203, "Cached");
		response.addHeader("Content-Type", "text/plain");
		response.setEntity(new StringEntity(body));
		return response;
	}

	private static void put(HttpCache cache, HttpCache.CacheKey key, HttpResponse response) {
		cache.releaseSlot(cache.aquireNewSlot(key, response));
	}

	private static HttpResponse get(HttpCache cache, HttpCache.CacheKey key) {
		Cache.CacheSlot<HttpResponse> slot = cache.aquireCachedSlot(key);
		if (slot == null)
			return null;
		cache.releaseSlot(slot);
		return slot.getValue();
	}

	@Test
	public void matchesTheRequestLineAndAllHeadersInAnyOrder() throws Exception {
		HttpCache cache = new HttpCache("http", 4);
		HttpResponse response = response("body");
		put(cache, key("/a", "Accept", "text/plain", "X-Id", "7"), response);

		// The same headers in another order match; a missing header, another value or another URI
		// each miss.
		assertEquals(response, get(cache, key("/a", "X-Id", "7", "Accept", "text/plain")));
		assertNull(get(cache, key("/a", "Accept", "text/plain")));
		assertNull(get(cache, key("/a", "Accept", "text/plain", "X-Id", "8")));
		assertNull(get(cache, key("/b", "Accept", "text/plain", "X-Id", "7")));
	}

	@Test
	public void evictedResponseIsReadBackFromTheFileCache() throws Exception {
		FileCache fileCache = new FileCache("files", 4, mFolder.getRoot());
		// The memory side holds one response, so the second put spills the first to the file
		// cache.
		HttpCache cache = new HttpCache("http", 1, fileCache);
		HttpCache.CacheKey first = key("/first", "Accept", "text/plain");
		put(cache, first, response("first body"));
		put(cache, key("/second"), response("second body"));
		assertEquals(1, fileCache.getUsedSlotCount());

		HttpResponse back = get(cache, first);
		assertEquals(HttpVersion.HTTP_1_1, back.getStatusLine().getProtocolVersion());
		assertEquals(203, back.getStatusLine().getStatusCode());
		assertEquals("Cached", back.getStatusLine().getReasonPhrase());
		assertEquals("text/plain", back.getFirstHeader("Content-Type").getValue());
		// The body survives the round trip through the file.
		assertEquals("first body", EntityUtils.toString(back.getEntity()));

		cache.discardSlot(first);
		assertNull(get(cache, first));
		// After the discard the file cache still reports one slot, and the folder holds that
		// entry's two files.
		assertEquals(1, fileCache.getUsedSlotCount());
		assertEquals(2, mFolder.getRoot().list().length);
	}

	@Test
	public void droppedResponseHasItsEntityConsumed() throws Exception {
		HttpCache cache = new HttpCache("http", 1);
		// A one-element array lets the anonymous stream record its close.
		final boolean[] closed = new boolean[1];
		HttpResponse streamed = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		streamed.setEntity(new InputStreamEntity(new ByteArrayInputStream(new byte[]{1, 2}) {
			@Override
			public void close() {
				closed[0] = true;
			}
		}, 2));
		put(cache, key("/streamed"), streamed);
		// A response still in the cache keeps its stream open.
		assertFalse(closed[0]);

		put(cache, key("/other"), response("other"));
		// With room for one, the second put drops the streamed response and closes its stream, as
		// consuming its entity does.
		assertTrue(closed[0]);
		assertNull(get(cache, key("/streamed")));
	}
}
