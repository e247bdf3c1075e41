/*
 * Shows a floating ad image with a close button in its top-right corner, on a transparent
 * background. A tap on the image records a click and closes the view unless the ad sets
 * isOverridingCloseMode, while the close button always closes. showImpl puts the request's image
 * and AdInfo into the image view. closeImpl restores the default image and clears the AdInfo
 * before onPostCloseImpl. The XML constructor also applies the close-button image and image size
 * index from the attributes.
 */
package com.veldetix.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.util.AFResourceUtil;

/**
 * <p>
 * Floating view
 * <p>
 * Floating shows an advertising image with a close button.
 *
 */
public final class AFFloatingView extends AFView
{
	private AFAdImageView	adImageView		= null;
	private CloseButton		closeButton		= null;
	
	/**
	 * Construct Floating view with context
	 * @param context - Context
	 */
	public AFFloatingView(Context context)
	{
		super(context);
		
		init();
		initAdImageView(context);
		initCloseButton(context);
	}
	
	/**
	 * Construct Floating view with context and attribute set
	 * @param context - Context
	 * @param attrs - Attribute Set
	 */
	public AFFloatingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// The typed array is read before the children exist and is used only after they are built,
		// since setCloseButtonImage needs closeButton.
		TypedArray	typedArray      = getTypedArray(context, attrs);
		init();
		initAdImageView(context);
		initCloseButton(context);
		
		Drawable closeButtonImg	= AFResourceUtil.getCloseButtonImageFromXml(context, typedArray);
		setCloseButtonImage(closeButtonImg);
		
		int imageSizeIndex = AFResourceUtil.getImageSizeIndex(context, typedArray);
		// An index of -1 means the attribute is absent, so the default image size stays.
		if( imageSizeIndex != -1 )
		{
			setImageSizeIndex(imageSizeIndex);
		}
    		
		// The typed array is recycled only outside the layout editor.
		if( false == this.isInEditMode() )
		{
			typedArray.recycle();
		}
	}
	
	/**
	 * Construct Floating view with context, attribute set and style id
	 * @param context - Context
	 * @param attrs - Attribute Set
	 * @param defStyle - Style Id
	 */
	public AFFloatingView(Context context, AttributeSet attrs, int defStyle)
	{
		// The style id is not used; this behaves like the two-argument constructor.
		this(context, attrs);
	}
	
	private void init()
	{
		// transparent background
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	private void initAdImageView(Context context)
	{
		adImageView	= new AFAdImageView(context);
		adImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AFImpressionRequest impReq  = getImpressionRequest();
				
				if (impReq != null) {
					AdInfo adInfo   = impReq.getAdInfo();
					AFFloatingView.this.statuses.clicked();
					// The click is always recorded, but the close is skipped when the ad sets
					// isOverridingCloseMode.
					if (!adInfo.viewData.isOverridingCloseMode) {
						AFFloatingView.this.close();
					}
				}
			}
		});
		
		LayoutParams params	= new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		AFFloatingView.this.addView(adImageView, params);
	}
	
	private void initCloseButton(Context context)
	{
		closeButton	= new CloseButton(context);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AFFloatingView.this.close();
			}
		});
		// Added after the image, so the close button draws above the image and sits at the
		// top-right corner.
		LayoutParams params
				= new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		AFFloatingView.this.addView(closeButton, params);
	}
	
	//
	// implements from AFView
	//
	@Override
	protected boolean showImpl(AFImpressionRequest impreq)
	{
        // Always returns true; no validity or expiry checks are made here.
        setVisibility(View.VISIBLE);
        adImageView.setAdImage(impreq.getAdImage());
        adImageView.setAdInfo(impreq.getAdInfo());
        
		AFFloatingView.super.bringToFront();
		AFFloatingView.this.bringToFront();
		
		return true;
	}
	
	@Override
	protected void closeImpl()
	{
		setVisibility(View.GONE);
        adImageView.setAdImage(adImageView.getDefaultAdImage());
        adImageView.setAdInfo(null);
        onPostCloseImpl();
	}
	
	@Override
	protected void startShowAnimation()
	{
		startAnimation(getShowAnimation());
	}
	
	@Override
	protected void startCloseAnimation()
	{
		startAnimation(getCloseAnimation());
	}
	
	public void setCloseButtonImage(Drawable image) {
		closeButton.setImage(image);
	}
}
