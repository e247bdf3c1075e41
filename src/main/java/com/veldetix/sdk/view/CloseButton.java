package com.veldetix.sdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The close control of AFFloatingView and of AFDefaultNativeView's bar.
 */
public class CloseButton extends ImageView {

	public CloseButton(Context context) {
		super(context);
		this.setScaleType(ScaleType.FIT_CENTER);
	}

	public void setImage(Drawable image) {
		this.setImageDrawable(image);
	}
}
