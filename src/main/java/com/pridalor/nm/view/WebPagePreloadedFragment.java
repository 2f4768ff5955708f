/*
 * Displays the WebView held in the static StartupActivity.webView. It moves that view into the
 * content FrameLayout when the fragment's view is created and detaches it again in onDestroyView,
 * so the same WebView instance outlives this fragment. Back presses walk the web history before
 * removing the fragment. A configuration change with a defined night mode reapplies image colours
 * and alpha.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.InAppPurchaseUtil;

public class WebPagePreloadedFragment extends ExtFragment {

    private FragmentActivity activity;

    private FrameLayout replaceableView;


    private ServiceApiHelper serviceApiHelperDeleteAlert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_preloaded_web_page, container, false);
        replaceableView = parentView.findViewById(R.id.content);
        onReady(replaceableView);
        return parentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A View can have only one parent, so addView would throw if the shared WebView were still
        // attached to another container. Clearing this container first removes anything already in
        // it.
        if(StartupActivity.webView != null) {
            replaceableView.removeAllViews();
            replaceableView.addView(StartupActivity.webView);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof FragmentActivity)
            activity = (FragmentActivity) context;
    }

    @Override
    public void onDestroyView() {
        if(InAppPurchaseUtil.needsCleanup())
            InAppPurchaseUtil.cleanup();

        if(serviceApiHelperDeleteAlert != null)
            serviceApiHelperDeleteAlert.stopCall();

        // Detaching the shared WebView releases it from this container, so a later fragment can
        // add it again without the single-parent error.
        replaceableView.removeView(StartupActivity.webView);

        replaceableView.removeAllViews();

        replaceableView = null;
        activity = null;
        parentView = null;
        serviceApiHelperDeleteAlert = null;

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Only UI_MODE_NIGHT_YES and UI_MODE_NIGHT_NO reach handleDarkMode; an undefined night
        // mode leaves the images unchanged.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO: // Night mode is not active, we're using the light theme
            case Configuration.UI_MODE_NIGHT_YES: // Night mode is active, we're using dark theme
                handleDarkMode();
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
            // The WebView's own history is used first. The fragment is removed only when there is
            // no page to go back to and FragmentUtil.amITop reports it as top.
            if(StartupActivity.webView != null && StartupActivity.webView.canGoBack()){
                StartupActivity.webView.goBack();
            }else {
                if (FragmentUtil.amITop(activity, this)) {
                    FragmentUtil.remove(activity);
                }
            }
    }

    private void handleDarkMode(){

        StartupActivity.setColorToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
    }
}
