/*
 * Runs an impression request and then loads the content of each returned impression. start builds
 * an impression packet, attaches ImpressionPacketHandler and queues it on the shared packet
 * processor. When the response arrives, onFinish takes one of two paths. On error it may queue a
 * retry, then finishes. On success it copies the logic and cache flags, registers reward-campaign
 * impressions, and runs requestContents on the processor's executor. requestContents fills each
 * AdInfo by its view type and reports it through the global content request listener. Most getters
 * read the impressionPacket field, and cancelContents marks its impressions CANCELED so later
 * loads skip their status changes and callbacks.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFImageCacheTable;
import com.veldetix.sdk.packet.AFImageDownloadPacket;
import com.veldetix.sdk.packet.AFImpressionPacket;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * AFImpressionRequest
 * 
 * Issue impression request and load the content of its impressions through network.
 */
public class AFImpressionRequest extends AFRequest {

    /**
     * Created by start or doPostProcessOnly and null before either runs; while null,
     * getImpressions returns an empty list and getImpressionRequestTime returns 0.
     */
    private AFImpressionPacket impressionPacket = null;
    /**
     * Index into the impression list read by getAdInfo, and through it by getAdImage,
     * getWebViewTransport and getImageSizeIndex.
     */
    private int currentViewIndex;
    private boolean contentTimedout;
    /**
     * Passed into each AFImpressionPacket, and into the retry queue when a connection error
     * occurs.
     */
    private int eventIndex = -1; // Event Index
    /**
     * When true, requestContents finishes the request itself after its loop, and reward
     * registration in onFinish is skipped.
     */
    private boolean isCache = false;
    private boolean isLogicUsed = false;
    /**
     * Overwritten from the response in onFinish, together with isLogicUsed.
     */
    private boolean disableCache = false;
    private String userId;

    /**
     * Constructor
     * 
     * @param eventIndex
     * @param isCache
     */
    public AFImpressionRequest( int eventIndex, boolean isCache ) {
        this.eventIndex = eventIndex;
        this.isCache = isCache;
    }

    /**
     * Set or unset cache
     * 
     * @param isCache
     */
    public void setCache( boolean isCache ) {
        // Passes the flag to the packet only once one exists; before start only the field changes,
        // and start then hands it to the new packet's constructor.
        this.isCache = isCache;

        if ( impressionPacket != null ) {
            impressionPacket.setCache( isCache );
        }
    }

    /**
     * Set user ID
     * 
     * @param userId
     */
    public void setUserId( String userId ) {
        this.userId = userId;
    }

    /**
     * Get user ID
     * 
     * @return
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Get request type
     */
    @Override
    public AFRequestType getRequestType() {
        return AFRequestType.IMPRESSION;
    }

    /**
     * Get AFImpressionPacket object
     * 
     * @return
     */
    public AFImpressionPacket getImpressionPacket() {
        return impressionPacket;
    }

    /**
     * Get AdInfoList
     * 
     * @return
     */
    public ArrayList<AdInfo> getImpressions() {
        // Returns a fresh empty list instead of null when no packet exists yet, so callers such as
        // isCacheValid and getAdInfo can run before start.
        return impressionPacket == null ? new ArrayList<AdInfo>() : impressionPacket.getImpressions();
    }

    /**
     * Get is logic used
     * 
     * @return is logic used
     */
    public boolean isLogicUsed() {
        return isLogicUsed;
    }

    /**
     * Set logic used
     * 
     * @param isLogicUsed
     */
    public void setLogicUsed( boolean isLogicUsed ) {
        this.isLogicUsed = isLogicUsed;
    }

    /**
     * Get cache disabled
     * 
     * @return
     */
    public boolean isDisableCache() {
        return disableCache;
    }

    /**
     * Set cache disabled
     * 
     * @param disableCache
     */
    public void setDisableCache( boolean disableCache ) {
        this.disableCache = disableCache;
    }

    /**
     * Get current view index
     * 
     * @return
     */
    public int getCurrentViewIndex() {
        return currentViewIndex;
    }

    /**
     * Set current view index
     * 
     * @param currentViewIndex
     */
    public void setCurrentViewIndex( int currentViewIndex ) {
        this.currentViewIndex = currentViewIndex;
    }

    /**
     * Get content timeout
     * 
     * @return is timeout
     */
    public boolean isContentTimedout() {
        return contentTimedout;
    }

    /**
     * Set content timeout
     * 
     * @param contentTimedout
     */
    public void setContentTimedout( boolean contentTimedout ) {
        this.contentTimedout = contentTimedout;
    }

    /**
     * Load the content of each impression
     * 
     * @param request
     * @param impressions
     * @param isCache
     */
    @SuppressLint( "SetJavaScriptEnabled" )
    public static void requestContents( final AFRequest request, final List<AdInfo> impressions, final boolean isCache ) {

        // Runs on the calling thread; onFinish calls it on the processor's executor. The NATIVE
        // download below is processed inline and its bitmap is read right after, so each image
        // blocks that thread in turn.
        for ( final AdInfo adInfo : impressions ) {
            switch ( adInfo.viewData.viewType ) {
            case NATIVE:
                // Load image
                AFImageCacheTable cacheTable = AFImageCacheTable.getInstance();

                // The image cache is keyed by the image path, so a hit skips the download
                // entirely.
                Bitmap bitmap = cacheTable.getCache( adInfo.impression.adImagePath );

                if ( bitmap == null ) {
                    AFImageDownloadPacket imageDownloadPacket = new AFImageDownloadPacket( adInfo.impression.adImagePath, isCache );
                    // The download uses the configured content timeout, not this request's own
                    // timeout.
                    imageDownloadPacket.setTimeout( AFConfig.getContentTimeoutInterval() );

                    AFHttpPacketProcessor packetProcessor = AFHttpPacketProcessor.getInstance();
                    packetProcessor.processPacket( imageDownloadPacket );

                    // A failed download leaves adImage null, and only a non-null bitmap is stored
                    // in the cache, so a failed image is fetched again next time.
                    bitmap = imageDownloadPacket.getBitmap();
                    adInfo.impression.adImage = bitmap;

                    if ( adInfo.impression.adImage != null ) {
                        cacheTable.setCache( adInfo.impression.adImagePath, adInfo.impression.adImage );
                    }
                } else {
                    adInfo.impression.adImage = bitmap;
                }

                // Set Content Status
                if ( adInfo.content.status != AdInfo.CONTET_STATUS.CANCELED ) {
                    // A canceled impression keeps its status and gets no listener call. Otherwise
                    // the status depends only on whether a bitmap was obtained: a null bitmap
                    // gives ERROR and a non-null one gives DONE.
                    if ( adInfo.impression.adImage != null ) {
                        adInfo.content.status = AdInfo.CONTET_STATUS.DONE;
                    } else {
                        adInfo.content.status = AdInfo.CONTET_STATUS.ERROR;
                    }

                    // Request content done
                    AFGlobal.getContentRequestListener().onLoadContent( request, adInfo );
                }

                break;

            case WEB:
                // A WebView must be created and loaded on the UI thread, so this case only
                // schedules the work and moves on. Its listener call comes later from the
                // WebViewClient, which can be after the loop ends and after finish for cached
                // requests.
                Activity activity = AFActivityManager.getInstance().getActivity();
                activity.runOnUiThread( new Runnable() {
                    @Override
                    @SuppressLint( "NewApi" )
                    public void run() {
                        adInfo.content.webView = new WebView( AFActivityManager.getInstance().getApplicationContext() );

                        WebView webView = adInfo.content.webView;
                        // Color 0 is fully transparent, so whatever hosts the ad shows behind the
                        // page.
                        webView.setBackgroundColor( 0 );

                        WebSettings webSettings = webView.getSettings();
                        webSettings.setSupportZoom( true );
                        webSettings.setBlockNetworkImage( false );
                        webSettings.setBlockNetworkLoads( false );
                        webSettings.setJavaScriptCanOpenWindowsAutomatically( true );
                        webSettings.setJavaScriptEnabled( true );
                        webSettings.setDefaultTextEncodingName( "UTF-8" );

                        // Each setting is applied only from the API level that provides it, so
                        // older devices skip calls they do not support.
                        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.CUPCAKE )
                            webSettings.setAllowFileAccess( false );
                        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR )
                            webSettings.setDatabaseEnabled( true );
                        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1 )
                            webSettings.setAppCacheEnabled( true );
                        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO )
                            webSettings.setPluginState( WebSettings.PluginState.ON );
                        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
                            webSettings.setAllowContentAccess( true );
                        }

                        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ) {
                            webSettings.setAllowFileAccessFromFileURLs( false );
                            webSettings.setAllowUniversalAccessFromFileURLs( false );
                        }

                        // Both callbacks act only while the status is neither DONE nor CANCELED. A
                        // second onPageFinished or an error after a finished page is ignored, but
                        // an ERROR status does not stop a later onPageFinished from setting DONE
                        // and calling the listener again.
                        WebViewClient webViewClient = new WebViewClient() {
                            @Override
                            public void onPageFinished( WebView view, String url ) {

                                // Set Content Status
                                if ( adInfo.content.status != AdInfo.CONTET_STATUS.DONE && adInfo.content.status != AdInfo.CONTET_STATUS.CANCELED ) {
                                    adInfo.content.status = AdInfo.CONTET_STATUS.DONE;

                                    // Request content done
                                    AFGlobal.getContentRequestListener().onLoadContent( request, adInfo );
                                }
                            }

                            @Override
                            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
                                // Set Content Status
                                if ( adInfo.content.status != AdInfo.CONTET_STATUS.DONE && adInfo.content.status != AdInfo.CONTET_STATUS.CANCELED ) {
                                    adInfo.content.status = AdInfo.CONTET_STATUS.ERROR;

                                    // Request content done
                                    AFGlobal.getContentRequestListener().onLoadContent( request, adInfo );
                                }
                            }
                        };

                        webView.setWebViewClient( webViewClient );
                        // The HTML comes from the impression itself rather than from a URL; the
                        // fixed base URL is what relative links in that markup resolve against.
                        webView.loadDataWithBaseURL( "http://veldetix", adInfo.impression.htmlCode, "text/html", "UTF-8", null );
                    }
                } );
                break;

            case DEEP_LINK:
                // Deep-link impressions have nothing to fetch, so they are marked DONE at once
                // unless already canceled.
                if ( adInfo.content.status != AdInfo.CONTET_STATUS.CANCELED ) {
                    adInfo.content.status = AdInfo.CONTET_STATUS.DONE;
                    AFGlobal.getContentRequestListener().onLoadContent( request, adInfo );
                }
                break;

            case NO_MESSAGE:
                // No-message impressions are handled the same way as deep links: DONE at once
                // unless canceled.
                if ( adInfo.content.status != AdInfo.CONTET_STATUS.CANCELED ) {
                    adInfo.content.status = AdInfo.CONTET_STATUS.DONE;
                    AFGlobal.getContentRequestListener().onLoadContent( request, adInfo );
                }
                break;

            default:
                // Any other view type gets no status change and no listener call.
                break;
            }

        }

        // Only cached requests are finished here; for a non-cached request this method never calls
        // finish.
        if ( isCache ) {
            request.finish();
        }
    }

    /**
     * Start impression request
     */
    @Override
    public void start() {
        // The packet is added to the processor instead of processed inline, so start returns
        // before the response is available. The result is delivered later through
        // ImpressionPacketHandler.onFinish.
        super.start();

        // Generate impression packet
        impressionPacket = new AFImpressionPacket( getEventIndex(), isCache() );

        // Set impression packet response handler
        impressionPacket.setHttpPacketHandler( new ImpressionPacketHandler() );

        // Set timeout
        impressionPacket.setTimeout( getTimeout() );

        // Add request to packet processor
        AFHttpPacketProcessor packetProcessor = AFHttpPacketProcessor.getInstance();
        packetProcessor.addPacket( impressionPacket );
    }

    /**
     * Do post process only
     * 
     * @param adInfo
     */
    public void doPostProcessOnly( AdInfo adInfo ) {

        // Generate impression packet
        impressionPacket = new AFImpressionPacket( getEventIndex(), isCache() );

        // Builds a packet around an AdInfo the caller already holds instead of requesting one. A
        // non-push ad gets the same handler and timeout as start, is added to the packet's list,
        // and then the packet is finished. The ad is added before finish so it is in the list when
        // the packet completes. A push message gets no handler; the request itself finishes with
        // the ad in the list and no content loading.
        if ( !adInfo.isPushMessage() ) {
            // Set impression packet response handler
            impressionPacket.setHttpPacketHandler( new ImpressionPacketHandler() );

            // Set timeout
            impressionPacket.setTimeout( getTimeout() );

            // Start request
            super.start();

            // Add impression AdInfo and finish impression packet
            impressionPacket.getImpressions().add( adInfo );
            impressionPacket.finish();
        } else {
            // Add impression AdInfo and finish request
            impressionPacket.getImpressions().add( adInfo );
            finish();
        }
    }

    @Override
    public void cancel() {
        super.cancel();

        // If the packet does not exist or was never initiated, only the base cancel runs and
        // impression statuses are left untouched.
        if ( impressionPacket != null && impressionPacket.isInitiated() ) {
            impressionPacket.cancel();

            cancelContents();
        }
    }

    /**
     * Cancel contents
     */
    public void cancelContents() {
        if ( impressionPacket != null ) {
            for ( AdInfo adInfo : impressionPacket.getImpressions() ) {
                // CANCELED stops requestContents and the WebView callbacks from changing these
                // statuses or calling the listener.
                adInfo.content.status = AdInfo.CONTET_STATUS.CANCELED;
            }
        }
    }

    /**
     * Impression packet response handler
     */
    @SuppressLint( "HandlerLeak" )
    class ImpressionPacketHandler extends AFHttpPacketHandler<AFImpressionPacket> {

        @SuppressLint( { "NewApi", "SetJavaScriptEnabled" } )
        @Override
        public void onFinish( final AFImpressionPacket packet ) {
            if ( packet.isError() ) {
                // Only connection errors on non-cached requests are queued for retry, with the
                // event index, the packet's query string and the user ID. Cached requests and
                // other errors simply finish with the error flag set.
                if ( packet.isConnectionError() && packet.isCache() == false ) {
                    // Queue this request for future retry
                    AFRequestManager.getInstance().queueImpressionRequest( eventIndex, packet.getQueryString(), userId );
                }

                // Finish when error
                error();
                finish();
            } else {
                setLogicUsed( packet.isLogicUsed() );
                setDisableCache( packet.isDisableCache() );

                // Check impressions is reward campaign
                if ( !isCache() ) {
                    // Reached only for non-cached requests. Each reward-campaign impression is
                    // registered with the reward manager before its content is loaded.
                    Context context = AFActivityManager.getInstance().getApplicationContext();
                    for ( AdInfo impression : packet.getImpressions() ) {
                        if ( impression != null && impression.isRewardCampaign() ) {
                            AFRewardManager.RewardImpression rewardImpression = AFRewardManager.addRewardImpressionAdInfo( context, impression );

                            String localCachedUserId = AFUserProfile.getInstance().getUserId();
                            if ( localCachedUserId == null ) {
                                // A missing local user ID is compared as the text "null", so an
                                // impression whose user ID is also "null" still counts as a match.
                                localCachedUserId = "null";
                            }

                            // Only LOGIC_NO_CHECK rewards whose user ID equals the local one are
                            // checked immediately; all others are only registered.
                            if ( impression.reward.logicType == AdInfo.REWARD_LOGIC_TYPE.LOGIC_NO_CHECK && impression.getUserId().compareTo( localCachedUserId ) == 0 ) {
                                AFRewardManager.checkRewardImpression( context, rewardImpression );
                            }
                        }
                    }
                }

                // Load content
                if ( !isCanceled() ) {
                    // Content loading is handed to the processor's executor, so the blocking image
                    // downloads in requestContents do not run on the thread that delivered this
                    // callback.
                    AFHttpPacketProcessor.getInstance().getExecutorService().execute( new Runnable() {
                        @Override
                        public void run() {
                            AFImpressionRequest.requestContents( AFImpressionRequest.this, packet.getImpressions(), isCache() );
                        }
                    } );
                } else {
                    // A request canceled before its response arrived still finishes, but loads no
                    // content.
                    AFLogger.d( this, "[Load AD Content Skipped]" );

                    finish();
                }
            }
        }

    }

    /**
     * Get impression Ad Image
     * 
     * @return
     */
    public Bitmap getAdImage() {
        // Reads the bitmap that requestContents stored for the impression at currentViewIndex; it
        // stays null until a NATIVE image load succeeds.
        return getAdInfo().impression.adImage;
    }

    /**
     * Get WebViewTransport object wrapping the WebView of the current AdInfo
     * 
     * @return
     */
    public WebView.WebViewTransport getWebViewTransport() {
        // The WebView exists only for WEB impressions, and only after the UI-thread task in
        // requestContents has run.
        WebView webView = getAdInfo().content.webView;
        WebView.WebViewTransport webViewTransPort = webView.new WebViewTransport();
        webViewTransPort.setWebView( webView );

        return webViewTransPort;
    }

    /**
     * Get Ad image size index
     * 
     * @return
     */
    public int getImageSizeIndex() {
        return getAdInfo().viewData.contentSizeTypeIndex;
    }

    /**
     * Get event index
     * 
     * @return
     */
    public int getEventIndex() {
        return eventIndex;
    }

    /**
     * Get is cache
     * 
     * @return
     */
    public boolean isCache() {
        return isCache;
    }

    /**
     * Get current AdInfo
     * 
     * @return
     */
    public AdInfo getAdInfo() {
        // Returns null when the list is empty; otherwise it indexes the list by currentViewIndex.
        return getImpressions().size() > 0 ? getImpressions().get( currentViewIndex ) : null;
    }

    /**
     * Get AdInfo at index
     * 
     * @param index
     * @return
     */
    public AdInfo getAdInfoAtIndex( int index )
    {
        return getImpressions().get( index );
    }
    
    /**
     * Get request time of impression packet
     * 
     * @return
     */
    public long getImpressionRequestTime() {
        // Returns 0 when no packet exists yet; otherwise it gives the packet's process time.
        return impressionPacket == null ? 0 : impressionPacket.getProcessTime();
    }

    /**
     * Get request time for download image
     * 
     * @return
     */
    public long getImageDownloadTime() {
        return 0;
    }

    /**
     * Check cache is valid
     * 
     * @return
     */
    public boolean isCacheValid() {
        // The cache counts as valid only if every impression is non-null, valid, unexpired, not in
        // test mode and DONE; the first one that fails returns false. An empty list skips the loop
        // and gives true.
        boolean isValid = false;

        for ( AdInfo adInfo : getImpressions() ) {
            if ( adInfo == null || !adInfo.isValied() || adInfo.isExpired() || adInfo.isTestModeEnabled() ) {
                return isValid;
            } else if ( adInfo.content.status != AdInfo.CONTET_STATUS.DONE ) {
                return isValid;
            }
        }

        isValid = true;

        return isValid;
    }

}
