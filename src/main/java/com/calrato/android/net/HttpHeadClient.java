/*
 * Sends an HTTP HEAD request to a URI and returns the response headers as a name-to-value map,
 * logging each header; request failures are logged rather than thrown.
 */
package com.calrato.android.net;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

/**
 * Simple class for doing  HTTP HEAD requests.
 */
public class HttpHeadClient {
	/**
	 * @param requestUrl the URL of the request to make.
	 * @return a HashMap of response headers.
	 */
	public HashMap<String, String> getHeaders(URI requestUrl) {
		HttpClient httpClient = AbstractControllableOp.getThreadSafeClient();
		HttpHead headRequest = new HttpHead(requestUrl);
		headRequest.setURI(requestUrl);
		HashMap<String, String> ret = new HashMap<String, String>();
		
		Header [] headers = null;
		try {
			HttpResponse response = httpClient.execute(headRequest);
			// A non-200 status is only logged; the headers of that response are still collected
			// and returned.
			if (response.getStatusLine().getStatusCode() != 200) {
				ANLog.err("Head request failed: " + response.getStatusLine().getReasonPhrase());
			}
			headers = response.getAllHeaders();
		} catch (IOException e) {
			ANLog.err("IOException in HTTP head request: " + e.getMessage());
		}
		
		// headers stays null when execute threw, so an IOException yields an empty map.
		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				Header header = headers[i];
				// A header name that appears more than once keeps only its last value, since put
				// replaces the earlier entry.
				ret.put(header.getName(), header.getValue());
				ANLog.info(header.getName() + ": " + header.getValue());
			}
		}
		
		return ret;
	}
}
