/*
 * Holds the WebView taken from the impression request's web view transport inside a LinearLayout,
 * adding it on each show and removing it on close. Its WebViewClient closes the owning
 * AFDefaultViewWrapper when a URL contains both "veldetix" and "action/back".
 * setDefaultViewWrapper must be called before such a URL loads, because the client reads
 * parentView.
 */
package com.veldetix.sdk.view;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.veldetix.sdk.request.AFImpressionRequest;

class AFDefaultWebView extends LinearLayout {
    private WebView                 webView         = null;
    private AFDefaultViewWrapper    parentView      = null;
    
    public AFDefaultWebView(Context context) {
        super(context);
    }
    
    void doShowAd(AFImpressionRequest impRequest) {
        // Removes the previous WebView first so that only one WebView is ever a child.
        removeWebView();
        
        webView = impRequest.getWebViewTransport().getWebView();
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                
                // Returning true keeps the WebView from loading the back URL; any other URL loads
                // as normal.
                if (url.contains("veldetix") && url.contains("action/back")) {
                    AFDefaultWebView.this.parentView.close();
                    handled = true;
                }
                
                return handled;
            }
        });
        
        LinearLayout.LayoutParams lp    = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        addView(webView, lp);
        
        AFDefaultWebView.super.bringToFront();
        AFDefaultWebView.this.bringToFront();
        webView.bringToFront();
        
        setVisibility(View.VISIBLE);
    }
    
    public void setDefaultViewWrapper(AFDefaultViewWrapper parent) {
        parentView  = parent;
    }
    
    void doCloseAd() {
        removeWebView();
    }

    private void removeWebView() {
        // The view is only detached; the field still points at the old WebView until the next
        // doShowAd replaces it.
        if (webView != null) {
            removeView(webView);
        }
    }
}
