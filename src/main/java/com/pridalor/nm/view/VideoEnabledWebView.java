package com.pridalor.nm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView whose HTML5 videos can go full screen through VideoEnabledWebChromeClient. While a
 * video is full screen, Back first leaves full screen: canGoBack() is then true and goBack()
 * closes the video instead of going back in the history.
 */
public class VideoEnabledWebView extends WebView {

    private VideoEnabledWebChromeClient videoEnabledWebChromeClient;

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        videoEnabledWebChromeClient = client instanceof VideoEnabledWebChromeClient ? (VideoEnabledWebChromeClient) client : null;
        super.setWebChromeClient(client);
    }

    @Override
    public boolean canGoBack() {
        return isVideoFullscreen() || super.canGoBack();
    }

    @Override
    public void goBack() {
        if (isVideoFullscreen()) {
            videoEnabledWebChromeClient.onHideCustomView();
        } else {
            super.goBack();
        }
    }

    private boolean isVideoFullscreen() {
        return videoEnabledWebChromeClient != null && videoEnabledWebChromeClient.isVideoFullscreen();
    }
}
