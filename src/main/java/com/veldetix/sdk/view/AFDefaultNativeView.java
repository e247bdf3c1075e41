/*
 * A RelativeLayout that stacks a title bar above a framed ad image and lays transparent tap areas
 * over the image. doShowAd reads the ad data and bitmap from an impression request, scales the
 * image to the screen for the current orientation, then pushes sizes, colours and tap areas into
 * the two inner layouts before showing itself; doCloseAd only hides it. Every click handler asks
 * the wrapper given to setDefaultViewWrapper for its current impression request and calls its
 * clicked or close, so that wrapper must be set before any tap can arrive.
 */
package com.veldetix.sdk.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.util.AFResourceUtil;
import com.veldetix.sdk.util.converter.DpToPx;

import java.util.HashMap;

/**
 * A view that integrates the frame view and the ad view.
 * This can display a frame view and an ad view at the same time.
 * 
 */
public class AFDefaultNativeView extends RelativeLayout {
	/**
	 * Margins are in dp and are converted to pixels with DpToPx each time they are used.
	 */
	private static final float WIDTH_MARGIN = 40;
	private static final float HEIGHT_MARGIN = 10;
	private static final float FRAME_MARGIN = 5;
	
	private static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#f6f6f6");

	/**
	 * Static counter read once at class load, so the bar always gets id 100 and the frame 101; the
	 * frame's BELOW rule refers to the bar by this id.
	 */
	private static int viewIdBase = 100;

	private static final int barLayoutViewId = viewIdBase++;
	private static final int adImageFrameLayoutViewId = viewIdBase++;

	private BarLayout barLayout = null;
	private AdImageFrameLayout adImageFrameLayout = null;
	private AFDefaultViewWrapper parentView = null;

	public AFDefaultNativeView(Context context) {
		super(context);

		// The bar is added before the frame, and setFrameLayout later places the frame below the
		// bar by id.
		barLayout = new BarLayout(context);
		barLayout.setId(barLayoutViewId);
		addView(barLayout);

		adImageFrameLayout = new AdImageFrameLayout(context);
		adImageFrameLayout.setId(adImageFrameLayoutViewId);
		addView(adImageFrameLayout);
	}

	/**
	 * Set a parent view.
	 * 
	 * @param defaultViewWrapper
	 *
	 */
	public void setDefaultViewWrapper(AFDefaultViewWrapper defaultViewWrapper) {
		parentView = defaultViewWrapper;
	}

	/**
	 * Display an advertisement.
	 * 
	 * @param impressionRequest
	 * 
	 */
	public void doShowAd( AFImpressionRequest impressionRequest ){

		// The request must carry both ad data and a bitmap, since the bitmap's size drives all the
		// layout below.
		AdInfo adinfo				= impressionRequest.getAdInfo();
		Bitmap adImage				= impressionRequest.getAdImage();
		AFActivityManager manager	= AFActivityManager.getInstance();
		Context context				= manager.getActivity().getApplicationContext();

// Set ad-image size
		float imageWidth			= adImage.getWidth();
		float imageHeight			= adImage.getHeight();
		DeviceInfo device			= DeviceInfo.sharedDevcie();

		// In portrait, if less than two margins of width would remain beside the image, it is
		// shrunk to screen width minus one margin, with height scaled by the same ratio. Example:
		// screen 1080 px, margin 120 px, image 1000x500 leaves 80 < 240, so width 960 and height
		// 500*0.96 = 480.
		if ( Configuration.ORIENTATION_PORTRAIT == device.orientation ) {
			if ( device.screenwidth - imageWidth < DpToPx.convert(WIDTH_MARGIN, context).intValue() * 2 ) {
				float display_width	= device.screenwidth - DpToPx.convert(WIDTH_MARGIN, context).intValue();

				imageHeight		= imageHeight * ( display_width / imageWidth );
				imageWidth		= display_width;
			}
		} else if ( Configuration.ORIENTATION_LANDSCAPE == device.orientation ) {
			// In landscape the test uses two margins but the target height subtracts six. Example:
			// screen height 720, margin 20 px, image 600x700 leaves 20 < 40, so height 600 and
			// width 600*600/700 ≈ 514. Other orientations keep the bitmap's own size.
			if ( device.screenHeight - imageHeight < DpToPx.convert(HEIGHT_MARGIN, context).intValue() * 2 ) {
				float display_height	= device.screenHeight - DpToPx.convert(HEIGHT_MARGIN, context).intValue() * 6;

				imageWidth		= imageWidth * ( display_height / imageHeight );
				imageHeight		= display_height;
			}
		}

		// The frame adds one margin on each side but only one in height; the image is aligned to
		// the frame's top, so that margin sits below it. Example: 960x480 with a 15 px margin
		// gives a 990x495 frame.
		int frameWidth	= (int)( imageWidth + ( DpToPx.convert(FRAME_MARGIN, context).intValue() * 2 ) );
		int frameHeight	= (int)( imageHeight + DpToPx.convert(FRAME_MARGIN, context).intValue() );
		// The bar matches the frame's width, and the close button is a square as tall as the bar.
		barLayout.setBarLayout(frameWidth, adinfo.frame.bar.height);
		barLayout.setTextImageVisible( adinfo.frame.bar.title.visible );
		barLayout.setCloseButtonSize( adinfo.frame.bar.height );
		adImageFrameLayout.setFrameLayout(frameWidth, frameHeight);
		adImageFrameLayout.setFrameColor( adinfo.frame.frameColor );
		adImageFrameLayout.setAdImage( impressionRequest.getAdImage() );
		adImageFrameLayout.setAdInfo( impressionRequest.getAdInfo() );
		// The casts truncate, so a scaled 514.3 becomes 514 px.
		adImageFrameLayout.setAdImageSize( (int)imageWidth, (int)imageHeight );

// Set action button
		boolean isActionVisible	= adinfo.viewData.clickableArea.containsKey("action");

		// When the key is absent the action view is hidden and keeps whatever layout it had
		// before.
		adImageFrameLayout.setActionVisible( isActionVisible );
		if ( isActionVisible == true ) {
			// The inner map must hold all four of x, y, w and h, since each value is unboxed to an
			// int.
			HashMap<String, Integer> actionMap	= adinfo.viewData.clickableArea.get("action");
			int x								= actionMap.get("x");
			int y								= actionMap.get("y");
			int w								= actionMap.get("w");
			int h								= actionMap.get("h");

			adImageFrameLayout.setActionArea( x, y, w, h );
		}

// Set close button
		boolean isCloseVisible	= adinfo.viewData.clickableArea.containsKey("close");

		adImageFrameLayout.setCloseVisible( isCloseVisible );
		if ( isCloseVisible == true ) {
			HashMap<String, Integer> closeMap	= adinfo.viewData.clickableArea.get("close");
			int x								= closeMap.get("x");
			int y								= closeMap.get("y");
			int w								= closeMap.get("w");
			int h								= closeMap.get("h");

			adImageFrameLayout.setCloseArea( x, y, w, h );
		}

		// Shows the view and raises it above its siblings in the parent.
		setVisibility( View.VISIBLE );
		super.bringToFront();
		this.bringToFront();

	}

	/**
	 * Close of an ad.
	 *
	 */
	public void doCloseAd(){
		// GONE frees the layout space; the children keep their settings until the next doShowAd.
		setVisibility( View.GONE );
	}

	/**
	 * Holds the ad image plus two ImageViews with no bitmap that act as invisible tap areas,
	 * placed by margins from the image's left edge and the frame's top.
	 */
	private class AdImageFrameLayout extends RelativeLayout {
		private AFAdImageView adImageView = null;
		private ImageView actionView = null;
		private ImageView closeView = null;

		public AdImageFrameLayout(Context context) {
			super(context);

			// ad image view
			adImageView = new AFAdImageView(context);
			// A tap on the image counts only when the ad defines no clickable area; it then
			// reports a click and closes unless the ad overrides the close mode.
			adImageView.setOnClickListener( new OnClickListener(){
				@Override
				public void onClick( View view ) {

					// The whole image is clickable only when no clickable area is defined.
					AFImpressionRequest impressionRequest	= parentView.getImpressionRequest();

					if ( impressionRequest != null ) {
						AdInfo adInfo	= impressionRequest.getAdInfo();

						if ( !adInfo.hasClickableArea() ) {
							parentView.clicked();

							if ( !adInfo.viewData.isOverridingCloseMode ) {
								parentView.close();
							}
						}
					}
				}
			} );
			this.addView( adImageView );
			// Fixed id used by the ALIGN_LEFT rules in setActionArea and setCloseArea.
			adImageView.setId( 990 );

			// action view
			actionView				= new ImageView(context);
			actionView.setOnClickListener( new OnClickListener(){
				// Guards against re-entry while the action runs; it is reset on every exit path so
				// later taps work again.
				private boolean isActionRun = false;

				@Override
				public void onClick(View v) {
					if ( ! isActionRun ) {
						isActionRun = true;

						// Disable action if the view is closed or will be closed.
						if ( parentView.phase.isClosed() || parentView.phase.isClosing() ) {
							isActionRun	= false;

							return;
						}

						AFImpressionRequest impressionRequest	= parentView.getImpressionRequest();

						if ( impressionRequest == null ) {
							isActionRun	= false;

							return;
						}

						AdInfo adInfo	= impressionRequest.getAdInfo();

						// implClickAction runs before the sign-in check, so when sign-in is
						// required and the user is not signed in, the action still runs, but no
						// click is reported and the ad stays open.
						if ( adInfo.hasAcitonButton() ) {
							adInfo.implClickAction();

							// Disable action if sign in operation is necessary to run.
							if ( adInfo.isSignInRequired() 
									&& ! AFUserProfile.getInstance().isSignedIn() )
							{
								isActionRun	= false;

								return;
							}

							parentView.clicked();

							// Close the ad unless the close mode is overridden.
							if ( ! adInfo.viewData.isOverridingCloseMode ) {
								parentView.close();
							}
						}

						isActionRun = false;
					}
				}

			} );
			// Both tap areas stay hidden until doShowAd finds them in the ad data.
			setActionVisible( false );


			this.addView(actionView);

			// close view
			closeView				= new ImageView(context);
			closeView.setOnClickListener( new OnClickListener(){

				@Override
				public void onClick( View v ) {
					AFImpressionRequest impressionRequest	= parentView.getImpressionRequest();

					if ( impressionRequest != null ) {
						AdInfo adInfo	= impressionRequest.getAdInfo();

						// The close area closes the ad only when the ad reports that it has a
						// close button.
						if ( adInfo.hasCloseButton() ) {
							parentView.close();
						}
					}
				}
			} );
			setCloseVisible( false );

			this.addView(closeView);
		}

		/**
		 * Centred in this view and placed below the bar, using the bar's id.
		 */
		public void setFrameLayout(int width, int height){
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			layoutParams.addRule( RelativeLayout.CENTER_IN_PARENT );
			layoutParams.addRule( RelativeLayout.BELOW, barLayout.getId() );
			this.setLayoutParams(layoutParams);
		}

		public void setFrameColor( String colorText ){
			// Any exception from parsing, such as malformed text, leaves the default light grey.
			int frameColor	= DEFAULT_BACKGROUND_COLOR;

			try {
				frameColor	= Color.parseColor( colorText );
			} catch( Exception exc ) {
				// Keep the default color if the color can't be parsed
			}

			this.setBackgroundColor( frameColor );
		}

		public void setAdImage( Bitmap image ){
			adImageView.setAdImage( image );
		}

		public void setAdInfo( AdInfo adinfo ){
			adImageView.setAdInfo( adinfo );
		}

		public void setAdImageSize(int width, int height){
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			// Top-centred, so with a frame two margins wider than the image, the image sits one
			// margin in from each side.
			layoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
			layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
			adImageView.setLayoutParams( layoutParams );
		}

		public void setActionVisible( boolean visible ){
			if ( visible == true ) {
				actionView.setVisibility( View.VISIBLE );
			} else {
				actionView.setVisibility( View.GONE );
			}
		}

		public void setCloseVisible( boolean visible ){
			if ( visible == true ) {
				closeView.setVisibility( View.VISIBLE );
			} else {
				closeView.setVisibility( View.GONE );
			}
		}

		/**
		 * x and y are pixel offsets from the image's left edge and from the frame's top, which is
		 * also the image's top.
		 */
		public void setActionArea( int x, int y, int w, int h ){
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( w, h );
			layoutParams.addRule( RelativeLayout.ALIGN_LEFT, adImageView.getId() );
			layoutParams.leftMargin	= x;
			layoutParams.topMargin	= y;
			actionView.setLayoutParams( layoutParams );
		}

		public void setCloseArea( int x, int y, int w, int h ){
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( w, h );
			layoutParams.addRule( RelativeLayout.ALIGN_LEFT, adImageView.getId() );
			layoutParams.leftMargin	= x;
			layoutParams.topMargin	= y;
			closeView.setLayoutParams( layoutParams );
		}

	}

	/**
	 * Top bar with a stretched background, a logo on the left and a close button on the right;
	 * taps on the background or the button close the ad when allowed.
	 */
	private class BarLayout extends RelativeLayout {
		private ImageView backgroundImageView = null;
		private ImageView textImageView = null;
		private CloseButton closeButton = null;

		public BarLayout(Context context){
			super(context);

			backgroundImageView	= new ImageView(context);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.addView(backgroundImageView, layoutParams);
			// FIT_XY stretches the background to the full bar size.
			backgroundImageView.setImageBitmap( AFResourceUtil.getBitmapFromAsset(context, "fresca_top.png") );
			backgroundImageView.setScaleType( ImageView.ScaleType.FIT_XY );
			backgroundImageView.setOnClickListener( new OnClickListener(){

				@Override
				public void onClick( View v ){
					if ( canCloseView() ) {
					    parentView.close();
					}
				}
			} );

			textImageView	= new ImageView(context);
			layoutParams	= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule( RelativeLayout.CENTER_VERTICAL );
			layoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
			textImageView.setAdjustViewBounds( true );
			textImageView.setScaleType( ImageView.ScaleType.FIT_XY );
			textImageView.setImageBitmap( AFResourceUtil.getBitmapFromAsset(context, "fresca_logo.png") );
			this.addView(textImageView, layoutParams);

			closeButton	= new CloseButton(context);
			this.addView(closeButton);
			closeButton.setOnClickListener( new OnClickListener(){

				@Override
				public void onClick(View v) {
					if ( canCloseView() ) {
					    parentView.close();
					}
				}
			} );
		}

		public void setBarLayout( int width, int height ){
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( width, height );
			layoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
			this.setLayoutParams( layoutParams );
			// Decided when the bar is laid out, from the wrapper's current request; INVISIBLE
			// hides the button but keeps its space.
			if ( canCloseView() ) {
			    closeButton.setVisibility( View.VISIBLE );
			} else {
			    closeButton.setVisibility( View.INVISIBLE );
			}

			// Scales the logo to the bar height and keeps its aspect ratio. Example: a 200x50 logo
			// in a 40 px bar gives scale 0.8 and width 160. The cast requires the bitmap drawable
			// set in the constructor.
			RelativeLayout.LayoutParams textLayoutParams	= (RelativeLayout.LayoutParams)textImageView.getLayoutParams();
			BitmapDrawable drawable							= (BitmapDrawable)textImageView.getDrawable();
			Bitmap bitmap									= drawable.getBitmap();
			float imageHeight								= bitmap.getHeight();
			float imageWidth								= bitmap.getWidth();
			float scale										= ( height / imageHeight );
			imageWidth										= imageWidth * scale;
			textLayoutParams.height							= height;
			textLayoutParams.width							= (int)imageWidth;

			textImageView.setLayoutParams( textLayoutParams );
		}

		public void setTextImageLeft( int left ){
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)textImageView.getLayoutParams();
				layoutParams.leftMargin	= left;
				textImageView.setLayoutParams( layoutParams );
		}

		public void setTextImageVisible( boolean visible ){
			int visibleMode	= View.GONE;
			if ( visible ) {
				visibleMode	= View.VISIBLE;
			}
			textImageView.setVisibility( visibleMode );
		}

		public void setCloseButtonSize( int size ){
			// Square button pinned to the bar's top-right corner.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( size, size );
			layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
			closeButton.setLayoutParams( layoutParams );
		}

		/**
		 * With no current request the bar may close; otherwise the ad's displayCloseButton flag
		 * decides.
		 */
		private boolean canCloseView() {
		    boolean result	= true;
		    AFImpressionRequest request	= parentView.getImpressionRequest();

		    if ( request == null ) {
		        return	result;
		    }

		    AdInfo adInfo	= request.getAdInfo();

		    result	= adInfo.viewData.displayCloseButton;

		    return result;
		}
	}
}
