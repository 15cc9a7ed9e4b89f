package com.app.core.network;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class HttpHelper {

	/**
	 * Consumes the response's entity, if any, so its content stream is released.
	 */
	public static void consumeResponse(HttpResponse response) {
		try {
			// EntityUtils.consume returns at once for a null entity.
			EntityUtils.consume(response.getEntity());
		} catch (IOException e) {
			// The IOException is only printed; callers never learn that the stream failed to
			// close.
			e.printStackTrace();
		}
	}
}
