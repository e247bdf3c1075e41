package com.veldetix.sdk;

import com.veldetix.sdk.view.AFView;

/**
 * Register this listener in order to notify when the AFView has closed or just finishes campaigns of session. You can register this
 * listener when you need to know.
 */
public interface AFShowListener {

  /**
   * Occurs when AFView has closed by user or has finished session.
   * 
   * @param status
   *          results of session status defined in AFGlobal.SESSION_STATUS.
   * @param view
   *          is which the showed AFView.
   */
	void onFinish(int status, AFView view);
}
