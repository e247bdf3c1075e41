/*
 * Image view for an ad that keeps a default image and the ad's info. It routes its own clicks to
 * the ad's click action before any outside listener.
 */
package com.veldetix.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.veldetix.ads.AdInfo;

public class AFAdImageView extends ImageView implements View.OnClickListener {
	private Drawable defaultImage = null;
	private View.OnClickListener onClickListener = null;
	private AdInfo adInfo = null;
	
	
	
	public AFAdImageView( Context context ) {
		super( context );
		// This goes through super because the overridden setOnClickListener only stores an outside
		// listener and never registers it.
		super.setOnClickListener( this );
	}

	
// Public Methods =========================================
	/**
	 * デフォルト広告画像を保持する(表示はしない)
	 * @param image
	 */
	public void setDefaultAdImage( final Drawable image ) {
		defaultImage = image;
	}
	
	public Drawable getDefaultAdImage() {
		return defaultImage;
	}
	
	/**
	 * デフォルト広告画像を設定
	 */
	public void setDefaultAdImage() {
		setImageDrawable( defaultImage );
	}
	
	/**
	 * 引数の広告画像にする
	 */
	public void setAdImage( final Drawable image ) {
		setImageDrawable( image );
	}
	
	public void setAdImage( final Bitmap image ) {
		setImageBitmap( image );
	}
	
	/**
	 * 広告情報のセッター
	 */
	public void setAdInfo( AdInfo adInfo ) {
		this.adInfo = adInfo;
	}
	
	
// Override ===============================================
	@Override
	public void setOnClickListener( View.OnClickListener l ) {
		// The listener is stored, not registered, so it runs only from onClick, after the ad's
		// action.
		onClickListener = l;
	}
	
	@Override
	public void onClick( View view ) {
		// A click does nothing when there is no ad info or the ad has an action button. In those
		// cases the outside listener is not called either.
		if( adInfo != null && !adInfo.hasAcitonButton() ) {
			adInfo.implClickAction();
			if( onClickListener != null ) onClickListener.onClick( view );
		}
	}
}
