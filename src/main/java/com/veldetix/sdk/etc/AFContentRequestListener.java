/*
 * Callback that receives a finished request together with its ad information.
 */
package com.veldetix.sdk.etc;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.request.AFRequest;

public interface AFContentRequestListener {
	public void onLoadContent(AFRequest request, AdInfo adInfo);
}
