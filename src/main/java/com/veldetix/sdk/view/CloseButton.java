package com.veldetix.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The close control of AFFloatingView and of AFDefaultNativeView's bar.
 * Without an image it shows a plain placeholder: a red circle with the word "Close".
 */
public class CloseButton extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CloseButton(Context context) {
		super(context);
		this.setScaleType(ScaleType.FIT_CENTER);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setImage(Drawable image) {
		this.setImageDrawable(image);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The placeholder is drawn only when no image has been set. Once setImage gives a
		// drawable, the red circle and the text are skipped.
		if (getDrawable() == null) {
			float size = Math.min(getWidth(), getHeight());
			paint.setColor(Color.rgb(0xC6, 0x28, 0x28));
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(size / 4f);
			// The ascent is negative, so this centres the text vertically. For example, a 40×40
			// button gets text size 10 and a circle of radius 20.
			canvas.drawText("Close", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
		}
	}
}
