/*
 * Shows the ads of one AFImpressionRequest one view index at a time, in a full-screen dimmed
 * overlay that holds a native child view and a web child view. When an ad is closed, close and
 * closeImpl either end the overlay or hide the current child and wait for the next usable ad.
 * While waiting, a spinner shows and two timers run. The global content-load listener and both
 * timers all lead to showImpl(impRequest, adInfo) or forceToClose, and they post that work to the
 * UI thread through the current activity. The enabled flag guards against a second close, and the
 * inherited phase records the closing, closed and shown states.
 */
package com.veldetix.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.veldetix.ads.AdInfo;
import com.veldetix.ads.AdInfo.CONTET_STATUS;
import com.veldetix.ads.AdInfo.REWARD_TYPE;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFContentRequestListener;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.request.AFActiveRequest;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFTimer;

import java.util.TimerTask;

class AFDefaultViewWrapper extends AFView {
    private AFDefaultNativeView nativeView  = null;
    private AFDefaultWebView    webView     = null;
    private DeviceIdView        deviceIdView= null;
    private ProgressBar         progressBar = null;
    /**
     * contentTimer limits how long the overlay waits for the next ad
     * (AFConfig.getContentTimeoutInterval); contentDeloayTimer fires after
     * AFConfig.getDelayAnimationDuration and shows the next ad if it is already loaded.
     */
    private AFTimer             contentTimer        = new AFTimer();
    private AFTimer             contentDeloayTimer  = new AFTimer();
    /**
     * Both animations are created once and reused; getShowAnimation and getCloseAnimation set a
     * new duration and listener on them each time they are called.
     */
    private Animation           showAnimation       = null;
    private Animation           closeAnimation      = null;
    
    /**
     * RelativeLayout draws later children on top, so the order here puts the progress bar above
     * the web view, the native view and the device-id strip.
     */
    public AFDefaultViewWrapper(Context context) {
        super(context);
        
        //
        // 1. nativeView
        //
        nativeView  = new AFDefaultNativeView(context);
        nativeView.setDefaultViewWrapper(this);
        
        RelativeLayout.LayoutParams lp  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(nativeView, lp);
        
        //
        // 2. webView
        //
        webView     = new AFDefaultWebView(context);
        webView.setDefaultViewWrapper(this);
        
        lp  = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(webView, lp);
        
        //
        // 3. deviceIDView
        //
        deviceIdView    = new DeviceIdView(context);
        // Hidden until setDeviceIdVisible(true) is called.
        deviceIdView.setVisibility(View.GONE);
        lp  = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(deviceIdView, lp);
        
        //
        // others
        //
        showAnimation   = new AlphaAnimation(0.0f, 1.0f);
        closeAnimation  = new AlphaAnimation(1.0f, 0.0f);
        
        //
        // 4. progressBar
        //
        progressBar = new ProgressBar(context);
        lp  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(progressBar, lp);
        progressBar.setVisibility(View.GONE);
        
        // 5. setup Listeners
        configureAFContentRequestListener();
        
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Alpha 100 of 255 gives black at about 39% opacity, which dims the screen behind the ad.
        int backgroundColor = Color.argb(100, 0, 0, 0);
        setBackgroundColor(backgroundColor);
        // A tap on the dimmed background closes the overlay only when the current ad sets
        // canCloseWhenClickedBg; with no impression request the tap does nothing.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AFImpressionRequest impReq = getImpressionRequest();
                
                // close when clicked
                if (impReq != null) {
                    AdInfo adInfo   = impReq.getAdInfo();
                    if (adInfo.viewData.canCloseWhenClickedBg) {
                        close();
                    }
                }
            }
        });
    }
    
    @Override
    public boolean isDefaultView() {
        return true;
    }
    
    /**
     * Scans the impressions after the current view index and returns the first one whose content
     * is not ERROR or CANCELED, even if it is still loading. Example: current 1, size 4, index 2
     * ERROR, index 3 any other status, gives 3. It returns -1 when there is no request or no such
     * index.
     */
    private int findNextViewIndex() {
        AFImpressionRequest currentImpReq   = getImpressionRequest();
        
        if (currentImpReq == null) {
            return -1;
        }
        
        // When the current index is already the last one (index 3 of 4), the scan is skipped and
        // the method returns -1.
        if (currentImpReq.getCurrentViewIndex() < currentImpReq.getImpressions().size() - 1) {
            for (int i = currentImpReq.getCurrentViewIndex() + 1; i < currentImpReq.getImpressions().size(); ++i) {
                AdInfo nextAdInfo   = currentImpReq.getImpressions().get(i);
                
                // skip contents that failed or were canceled
                if ((nextAdInfo.content.status == CONTET_STATUS.ERROR) ||
                    (nextAdInfo.content.status == CONTET_STATUS.CANCELED)) {
                } else {
                    return i;
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Returns true when there is no impression request or no usable next ad. A missing AdInfo is
     * reported as UNKNOWN_ERROR and also counts as the end, so callers then treat the close as
     * final.
     */
    private boolean isEnd() {
        boolean isEnd       = true;
        AFImpressionRequest currentImpReq   = getImpressionRequest();
        
        if (currentImpReq == null) {
        } else {
            AdInfo adInfo   = currentImpReq.getAdInfo();
            
            if (adInfo == null) {
                AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.UNKNOWN_ERROR));
            } else {
                int nextIndex   = findNextViewIndex();
                if (nextIndex >= 0) {
                    isEnd   = false;
                }
            }
        }
        
        return isEnd;
    }
    
    private void configureAFContentRequestListener() {
        // This callback runs when content for one ad finishes loading. It may run off the UI
        // thread, which is why view changes are posted with runOnUiThread.
        AFGlobal.setContentRequestListener(new AFContentRequestListener() {
            @Override
            public void onLoadContent(AFRequest request, AdInfo adInfo) {
                AFImpressionRequest impRequest  = null;
                
                // Only the exact class AFActiveRequest is unwrapped to its impression request; any
                // other request is cast to AFImpressionRequest directly.
                boolean isActiveRequest = request.getClass().equals(AFActiveRequest.class);
                
                if (isActiveRequest) {
                    impRequest  = ((AFActiveRequest)request).getImpressionRequest();
                } else {
                    impRequest  = (AFImpressionRequest)request;
                }
                
                // Loads for cached requests are ignored here.
                if (impRequest.isCache()) {
                    // do nothing
                } else {
                    AFLogger.d("requestContents DONE! index = " + adInfo.content.viewIndex + ", id = " + adInfo.impression.adImpressionId);
                    
                    // Content at index 0 finishes the request. Later indexes matter only when they
                    // belong to the request that this overlay is currently showing.
                    if (adInfo.content.viewIndex == 0) {
                        request.finish();
                    } else if (adInfo.content.viewIndex > 0 && impRequest == getImpressionRequest()) {
                        // The overlay acts only while it is waiting between ads (spinner visible)
                        // and before the content timer has given up. A timeout sets
                        // isContentTimedout, so late loads after that are only logged.
                        if (!isLoadingUIShowing() || impRequest.isContentTimedout()) {
                            AFLogger.d("didLoadContent! but loading at index = " + adInfo.content.viewIndex);
                        } else {
                            int nextIndex = findNextViewIndex();
                            
                            // No usable ad remains after the current one, so the overlay closes
                            // for good on the UI thread.
                            if (nextIndex < 0) {
                                AFLogger.d("didLoadContent! closeImpl at index = " + adInfo.content.viewIndex);
                                if (AFActivityManager.getInstance().getActivity() != null) {
                                    AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            closeImpl();
                                        }
                                    });
                                }
                            } else if (nextIndex == adInfo.content.viewIndex && adInfo.content.status == CONTET_STATUS.DONE) {
                                // The overlay shows the ad only when it is exactly the next one
                                // due and its status is DONE. Example: while it waits on index 2,
                                // a load finishing for index 3 is ignored, and the timers or a
                                // later callback for index 2 move things on.
                                AFLogger.d("didLoadContent! showImpl at index = " + adInfo.content.viewIndex);
                                if (AFActivityManager.getInstance().getActivity() != null) {
                                    // This final copy lets the Runnable capture the request.
                                    final AFImpressionRequest currentRequest	= impRequest;
                                    
                                    AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showImpl(currentRequest, adInfo);
                                        }
                                    });
                                }
	                        } else {
	                            AFLogger.d("didLoadContent! ignored at index = " + adInfo.content.viewIndex);
                            }
                        }
	                } else {
	                    AFLogger.d("didLoadContent! ignored at index = " + adInfo.content.viewIndex);
                    }
                }
            }
        });
    }
    
    //
    // implements from AFView
    //
    @Override
    protected boolean showImpl(AFImpressionRequest impRequest) {
        // Returns true only when an ad view was actually brought up. Timers are stopped first so
        // that a pending timeout or delay cannot close or re-show the ad while this show runs.
        boolean rtn = false;
        AdInfo adInfo   = impRequest.getAdInfo();
        
        AFLogger.d("showImpl() at index = " + adInfo.content.viewIndex + " / " + (impRequest.getImpressions().size() - 1));
        stopContentTimmer();
        stopContentDelayTimmer();
        
        if (adInfo.isExpired()) {
            forceToClose();
        } else {
            // For an incentivized reward whose install package is already present on the device,
            // the overlay closes instead of showing the ad.
            if (adInfo.hasReward() && (adInfo.reward.type == REWARD_TYPE.INCENTIVIZED)) {
                AFActivityManager   manager = AFActivityManager.getInstance();
                Context context     = manager.getApplicationContext();
                
                boolean isInstalled = AFRewardManager.checkPackage(context, adInfo.impression.installIdentifier);
                if (isInstalled) {
                    forceToClose();
                    return rtn;
                }
            }
            
            if (!adInfo.isValied()) {
                forceToClose();
            } else {
                // Removes the spinner left over from the wait between ads.
                if (isLoadingUIShowing()) {
                    hideLoadingUI();
                }
                
                // Only one child is active at a time: the other child is closed before this one
                // shows. NO_MESSAGE closes and returns false. An unknown type reports
                // UNKNOWN_VIEW_TYPE and continues to the steps below.
                switch(adInfo.viewData.viewType) {
                    case NATIVE:
                        webView.doCloseAd();
                        nativeView.doShowAd(impRequest);
                        break;
                    case WEB:
                        nativeView.doCloseAd();
                        webView.doShowAd(impRequest);
                        break;
                    case NO_MESSAGE:
                        AFLogger.d("showImpl with NO_MESSAGE");
                        forceToClose();
                        return rtn;
                    default:
                        AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.UNKNOWN_VIEW_TYPE));
                        break;
                }
                
                DeviceInfo deviceInfo   = DeviceInfo.sharedDevcie();
                deviceIdView.setDeviceId(deviceInfo.uniqueId);
                
                setVisibility(View.VISIBLE);
                
                bringToFront();
                
                // In test mode no display request is sent to AFRequestManager.
                if (!adInfo.isTestModeEnabled()) {
                    AFRequestManager    manager = AFRequestManager.getInstance();
                    manager.requestDisplay(impRequest);
                }
                
                rtn = true;
            }
        }
        
        return rtn;
    }
    
    /**
     * Entry point used by the load listener and both timers. It moves the current view index to
     * this ad first, so later findNextViewIndex calls scan from here on. The fade-in runs only
     * when the show succeeded.
     */
    public void showImpl(AFImpressionRequest impRequest, AdInfo adInfo) {
        AFLogger.d("showImpl(impressionRequest, adInfo)");
        
        impRequest.setCurrentViewIndex(adInfo.content.viewIndex);
        boolean isOk = showImpl(impRequest);
        
        if (isOk) {
            startShowAnimation();
        }
    }
    
    @Override
    protected void close() {
        close(useAnimation());
    }
    
    /**
     * Re-enables the view first because close(animated) does nothing while the view is disabled,
     * which is the case after an earlier close that is waiting on the next ad. It also hides the
     * spinner.
     */
    private void forceToClose() {
        setEnabled(true);
        hideLoadingUI();
        close(useAnimation());
    }
    
    @Override
    protected void close(boolean animated) {
        // The enabled flag makes closing one-shot: the first call disables the view, and later
        // calls are ignored until the show animation ends or forceToClose re-enables it.
        if (isEnabled()) {
            setEnabled(false);
            
            AFLogger.d("view.close()");
            if (!phase.isClosing()) {
                setUseAnimation(animated);
                autoCloseTimer.stop();
                
                if (useAnimation()) {
                    // The phase moves to closing or closed only when this is the last ad;
                    // otherwise the close only moves on to the next ad through closeImpl.
                    if (isEnd()) {
                        phase.closing();
                    }
                    startCloseAnimation();
                } else {
                    if (isEnd()) {
                        phase.closed();
                    }
                    closeImpl();
                }
            }
        }
    }
    
    //
    // implements from AFView
    //
    @Override
    protected void closeImpl() {
        // Stops both timers before deciding, so the restarts below leave a single pending task of
        // each kind.
        stopContentTimmer();
        stopContentDelayTimmer();
        
        AFImpressionRequest impRequest  = getImpressionRequest();
        if (impRequest == null) {
            AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.UNKNOWN_ERROR));
        } else {
            AdInfo currentAdInfo    = impRequest.getAdInfo();
            if (currentAdInfo == null) {
                AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.UNKNOWN_ERROR));
            } else {
                int nextViewIndex   = findNextViewIndex();
                boolean isEnd       = false;
                if (nextViewIndex < 0) {
                    isEnd   = true;
                }
                AFLogger.d("closeImpl() at index = " + currentAdInfo.content.viewIndex + " / " + (impRequest.getImpressions().size() - 1) + ", isEnd = " + isEnd);
                
                // Last ad: the active child is closed, the whole overlay is hidden and
                // onPostCloseImpl runs.
                if (isEnd) {
                    switch (currentAdInfo.viewData.viewType) {
                        case NATIVE :
                            nativeView.doCloseAd();
                            break;
                        case WEB :
                            webView.doCloseAd();
                            break;
                        default :
                            AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.UNKNOWN_VIEW_TYPE));
                            break;
                    }
                    setVisibility(View.GONE);
                    onPostCloseImpl();
                } else {
                    // More ads remain: only the current child is hidden. The spinner and both
                    // timers start, and the next show comes from the load listener, the delay
                    // timer or the content timer.
                    switch (currentAdInfo.viewData.viewType) {
                        case NATIVE :
                            nativeView.setVisibility(View.GONE);
                            break;
                        case WEB :
                            webView.setVisibility(View.GONE);
                            break;
                        default :
                            AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.UNKNOWN_VIEW_TYPE));
                            break;
                    }
                    startContentTimmer();
                    startContentDeloayTimmer();
                    showLoadingUI();
                }
            }
        }
    }
    
    //
    // implements from AFView
    //
    @Override
    protected Animation getShowAnimation() {
        // When the fade-in ends, the phase becomes shown, autoClose is started and the view is
        // re-enabled so that a later close is accepted.
        showAnimation.setDuration(AFConfig.getShowAnimationDuration());
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                phase.shown();
                autoClose();                
                setEnabled(true);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        return showAnimation;
    }
    
    //
    // implements from AFView
    //
    @Override
    protected Animation getCloseAnimation() {
        closeAnimation.setDuration(AFConfig.getCloseAnimationDuration());
        // When the fade-out ends, the phase is marked closed only for the last ad; closeImpl then
        // either finishes or starts waiting for the next ad.
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (isEnd()) {
                    phase.closed();
                }
                closeImpl();
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        return closeAnimation;
    }
    
    //
    // implements from AFView
    //
    @Override
    protected void startShowAnimation() {
        AFLogger.d("startShowAnimation()");
        startAnimation(getShowAnimation());
    }
    
    //
    // implements from AFView
    //
    @Override
    protected void startCloseAnimation() {
        AFLogger.d("startCloseAnimation()");
        startAnimation(getCloseAnimation());
    }
    
    public void setDeviceIdVisible(boolean visible) {
        // Shows or hides the device-id strip along the bottom edge.
        int visibility  = visible ? View.VISIBLE : View.GONE;
        deviceIdView.setVisibility(visibility);
    }
    
    public void clicked() {
        // Records a click on the statuses object inherited from AFView.
        super.statuses.clicked();
    }
    
    //
    // Additional Methods for Content Timer, Delay Timers
    //
    private void showLoadingUI() {
        AFLogger.d("showLoadingUI()");
        progressBar.setVisibility(View.VISIBLE);
    }
    private void hideLoadingUI() {
        AFLogger.d("hideLoadingUI()");
        // The null check lets this run safely while the progress bar field is unset.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
    private boolean isLoadingUIShowing() {
        // The spinner being visible is what marks the wait between ads; the load listener checks
        // this.
        return (progressBar != null) && (progressBar.getVisibility() == View.VISIBLE);
    }
    
    /**
     * Stopping before starting keeps a single timeout pending. On timeout, which runs on the timer
     * thread: with no next ad the request is marked timed out and closed. A next ad that is DONE
     * is shown. Otherwise the request is marked timed out, its remaining contents are cancelled
     * and the overlay closes.
     */
    private void startContentTimmer() {
        contentTimer.stop();
        contentTimer.start(AFConfig.getContentTimeoutInterval(), new TimerTask() {
            @Override
            public void run() {
                int nextIndex   = findNextViewIndex();
                boolean isEnd   = false;
                if (nextIndex < 0) {
                    isEnd   = true;
                }
                AFLogger.d("didContentTimeout - nextIndex = " + nextIndex);
                
                if (isEnd) {
                    getImpressionRequest().setContentTimedout(true);
                    AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            forceToClose();
                        }
                    });
                } else {
                    final AdInfo adInfo = getImpressionRequest().getAdInfoAtIndex(nextIndex);
                    if (adInfo.content.status == CONTET_STATUS.DONE) {
                        AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showImpl(getImpressionRequest(), adInfo);
                            }
                        });
                    } else {
                        getImpressionRequest().setContentTimedout(true);
                        getImpressionRequest().cancelContents();
                        AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                forceToClose();
                            }
                        });
                    }
                }
            }
        });
    }
    private void stopContentTimmer() {
        contentTimer.stop();
    }
    
    /**
     * Fires after the delay duration. With no next ad it closes. A next ad that is already DONE is
     * shown. Otherwise it does nothing, and the load listener or the content timer decides later.
     */
    private void startContentDeloayTimmer() {
        contentDeloayTimer.stop();
        contentDeloayTimer.start(AFConfig.getDelayAnimationDuration(), new TimerTask() {
            @Override
            public void run() {
                int nextIndex   = findNextViewIndex();
                boolean isEnd   = false;
                if (nextIndex < 0) {
                    isEnd   = true;
                }
                AFLogger.d("Delay Done - nextIndex =" + nextIndex + ", getDelayAnimationDuration() = " + AFConfig.getDelayAnimationDuration());

                if (isEnd) {
                    AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            forceToClose();
                        }
                    });
                } else {
                    final AdInfo adInfo = getImpressionRequest().getAdInfoAtIndex(nextIndex);
                    // Example: at the delay index 2 is still loading, so nothing happens; when its
                    // load arrives with the spinner still showing, the listener shows it.
                    if (adInfo.content.status == CONTET_STATUS.DONE) {
                        AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showImpl(getImpressionRequest(), adInfo);
                            }
                        });
                    }
                }
            }
        });
    }
    
    private void stopContentDelayTimmer() {
        contentDeloayTimer.stop();
    }
}
