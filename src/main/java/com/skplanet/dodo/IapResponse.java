/*
 * A response body handed to RequestCallback.onResponse, readable as bytes, a stream or text.
 */
package com.skplanet.dodo;

import java.io.IOException;
import java.io.InputStream;

public interface IapResponse {
	long getContentLength();

	InputStream getContent() throws IOException;

	String getContentToString();

	String getContentEncoding();
}
