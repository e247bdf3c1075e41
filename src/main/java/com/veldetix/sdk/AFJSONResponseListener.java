/*
 * Callback that receives a server response body as a JSON string.
 */
package com.veldetix.sdk;

public interface AFJSONResponseListener {

	void onJSONResponse(String jsonString);
}
