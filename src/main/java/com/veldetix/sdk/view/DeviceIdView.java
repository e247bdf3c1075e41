/*
 * Black, centered text view with white 18sp text; setDeviceId replaces its whole text with a fixed
 * heading, a line break and the ID.
 */
package com.veldetix.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

class DeviceIdView extends TextView {


	public DeviceIdView(Context context) {
		super(context);

		this.setBackgroundColor(Color.BLACK);
		this.setTextColor(Color.WHITE);
		this.setTextSize(18);
		this.setGravity(Gravity.CENTER);
	}
	
	public void setDeviceId(String deviceId)
	{
		this.setText("Your Test Device ID is\n" + deviceId);
	}
}
