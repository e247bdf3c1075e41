/*
 * Banner ad view that shows the ad image in an inner image view: the default image when idle, the
 * ad's image and info when shown. XML attributes supply the default image, an image size index and
 * an aspect-ratio mode. Clicks on the image are recorded through the inherited statuses. When an
 * aspect mode is set, the banner and the inner view both adjust their measured size from the
 * drawable's intrinsic width and height.
 */
package com.veldetix.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.util.AFResourceUtil;

/**
 * AFBannerView
 * AFViewを継承した、AFAdImageViewの表示ロジックのラッパー
 */
public final class AFBannerView extends AFView {
	
	
	
	/**
	 * Picks which measured side drives the other. WIDTH derives height from width, HEIGHT derives
	 * width from height, and NONE leaves measurement alone.
	 */
	public enum KeepAspectRatio {
		NONE, WIDTH, HEIGHT;
		public static KeepAspectRatio from( final int index ) {
			KeepAspectRatio v;
			// An out-of-range index such as 3 or -1 throws here and falls back to NONE.
			try { v = KeepAspectRatio.values()[index]; }
			catch ( final Exception e ) { v = DEFAULT(); }
			return v;
		}
		public static KeepAspectRatio DEFAULT() { return KeepAspectRatio.NONE; }
	};
	
	private AdImageView adImageView = null;
	private KeepAspectRatio keepAspectRatio = KeepAspectRatio.DEFAULT();
	
	
// Constructors ===========================================
	public AFBannerView( final Context context, final AttributeSet attrs, final int defStyle ) {
		// defStyle is ignored; construction is passed to the two-argument form.
		this( context, attrs );
	}
	
	public AFBannerView( final Context context, final AttributeSet attrs ) {
		super( context, attrs );
		// The typed array stays open while the image view is built and is read until the aspect
		// mode is taken.
		final TypedArray attrArray = getTypedArray( context, attrs );
		this.init();
		this.initAdImageView( context );
		this.adImageView.setDefaultAdImage( AFResourceUtil.getDefaultAdImageFromXml( context, attrArray ) );
		// The default image is shown at once, so the banner is not blank before any ad.
		this.adImageView.setAdImage( this.adImageView.getDefaultAdImage() );
		final int imageSizeIndex = AFResourceUtil.getImageSizeIndex( context, attrArray );
		// A result of -1 leaves the image size index untouched.
		if( imageSizeIndex != -1 ) {
			this.setImageSizeIndex( imageSizeIndex );
		}
		this.keepAspectRatio = AFResourceUtil.getKeepAspectRatio( context, attrArray );
		// In the layout editor the array is not recycled.
		if( !isInEditMode() ) {
			attrArray.recycle();
		}
	}

	/**
	 * A banner made in code gets no default image and keeps the NONE aspect mode.
	 */
	public AFBannerView( final Context context ) {
		super( context );
		this.init();
		this.initAdImageView( context );
	}
	
	private void init() {
		this.setBackgroundColor( Color.TRANSPARENT );
	}
	
	private void initAdImageView( final Context context ) {
		// ロジック部分
		adImageView = new AdImageView( context );
		adImageView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// This runs only after AFAdImageView has run the ad's click action.
				statuses.clicked();
			}
		} );
		addView( adImageView, new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT ) );
	}
	
	
// Override Methods ========================================
	@Override
	protected boolean showImpl( final AFImpressionRequest impressionRequest ) {
		// Image and info are set together, so a click acts on the ad now shown.
		adImageView.setAdImage( impressionRequest.getAdImage() );
		adImageView.setAdInfo( impressionRequest.getAdInfo() );
		super.bringToFront();
		bringToFront();
		return true;
	}
	
	@Override
	protected void closeImpl() {
		// Clearing the info makes later clicks do nothing until the next show.
		adImageView.setAdImage( adImageView.getDefaultAdImage() );
		adImageView.setAdInfo( null );
		this.onPostCloseImpl();
	}
	
	@Override
	protected void startShowAnimation() {
		adImageView.startAnimation( getShowAnimation() );
	}
	
	@Override
	protected void startCloseAnimation() {
		adImageView.startAnimation( getCloseAnimation() );
	}
	
	
	
	
	
// Original Public Methods ================================
	/**
	 * デフォルト広告画像を保持する(表示はしない)
	 * @param drawable
	 */
	public void setDefaultAdImage( final Drawable drawable ) {
		adImageView.setDefaultAdImage( drawable );
	}
	
	/**
	 * デフォルト広告画像を設定
	 */
	public void setDefaultAdImage() {
		adImageView.setDefaultAdImage();
	}
	
	public Drawable getDefaultAdImage() {
		return adImageView.getDefaultAdImage();
	}
	
	/** 
	 * setKeepAspectRatio
	 * アスペクト比を維持する方向を設定する(nullは無視)
	 */
	public void setKeepAspectRatio( final KeepAspectRatio keepAspectRatio ) {
		if( keepAspectRatio != null ) this.keepAspectRatio = keepAspectRatio;
	}
	
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		// NONE keeps the size that the normal measurement gave.
		if( keepAspectRatio == KeepAspectRatio.NONE ) {
			return;
		}
		
		// 広告画像の縦横比に合わせて自身のサイズを調整する
		Drawable drarwable = adImageView.getDrawable();
		// With no image there is no ratio to keep.
		if( drarwable == null ) return;
		
		final int widthMode = MeasureSpec.getMode( widthMeasureSpec );
		final int heightMode = MeasureSpec.getMode( heightMeasureSpec );
		int widthSize = MeasureSpec.getSize( widthMeasureSpec );
		int heightSize = MeasureSpec.getSize( heightMeasureSpec );
		switch( keepAspectRatio ) {
		case WIDTH:
			// An exact height is kept. Otherwise height is ceil(width × intrinsicHeight /
			// intrinsicWidth): width 320 with a 640×100 image gives 50, capped by the limit under
			// AT_MOST.
			if( heightMode != MeasureSpec.EXACTLY ) {
				int height = (int) Math.ceil( ( (float) widthSize * drarwable.getIntrinsicHeight() ) / drarwable.getIntrinsicWidth() );
				if( heightMode == MeasureSpec.AT_MOST ) {
					heightSize = Math.min( heightSize, height );
				} else {
					heightSize = height;
				}
			}
			break;
		case HEIGHT:
			if( widthMode != MeasureSpec.EXACTLY ) {
				// Mirror case: height 50 with a 640×100 image gives width 320, capped under
				// AT_MOST.
				int width = (int) Math.ceil( ( (float) heightSize * drarwable.getIntrinsicWidth() ) / drarwable.getIntrinsicHeight() );
				if( widthMode == MeasureSpec.AT_MOST ) {
					widthSize = Math.min( widthSize, width );
				} else {
					widthSize = width;
				}
			}
			break;
		default:
			break;
		}
		// The side not derived is the spec's raw size, not the width or height measured by super.
		setMeasuredDimension( widthSize, heightSize );
	}
	
	
// Inner Class ============================================
	/**
	 * AdImageViewクラス
	 * 広告画像を表示する
	 * AFAdImageViewを継承
	 */
	private class AdImageView extends AFAdImageView {
		public AdImageView( final Context context ) {
			super( context );
		}
		
		@Override
		protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
			// This repeats the banner's aspect logic on the image view's own specs.
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			if( keepAspectRatio == KeepAspectRatio.NONE ) {
				return;
			}
			
			// The outer adImageView field is this same view, so this reads its own drawable.
			Drawable drarwable = AFBannerView.this.adImageView.getDrawable();
			if( drarwable == null ) return;
			
			final int widthMode = MeasureSpec.getMode( widthMeasureSpec );
			final int heightMode = MeasureSpec.getMode( heightMeasureSpec );
			int widthSize = MeasureSpec.getSize( widthMeasureSpec );
			int heightSize = MeasureSpec.getSize( heightMeasureSpec );
			switch( keepAspectRatio ) {
			case WIDTH:
				if( heightMode != MeasureSpec.EXACTLY ) {
					int height = (int) Math.ceil( ( (float) widthSize * drarwable.getIntrinsicHeight() ) / drarwable.getIntrinsicWidth() );
					if( heightMode == MeasureSpec.AT_MOST ) {
						heightSize = Math.min( heightSize, height );
					} else {
						heightSize = height;
					}
				}
				break;
			case HEIGHT:
				if( widthMode != MeasureSpec.EXACTLY ) {
					int width = (int) Math.ceil( ( (float) heightSize * drarwable.getIntrinsicWidth() ) / drarwable.getIntrinsicHeight() );
					if( widthMode == MeasureSpec.AT_MOST ) {
						widthSize = Math.min( widthSize, width );
					} else {
						widthSize = width;
					}
				}
				break;
			default:
				break;
			}
			setMeasuredDimension( widthSize, heightSize );
		}
	}
}
