/*
 * Shows a full-screen dialog that requests a preview of one template from the service and renders
 * the returned HTML in a WebView, showing a tinted progress bar while it waits. onCreateDialog
 * inflates the layout and binds the views, then setupUI wires the close button, colours the
 * progress bar and starts the request. The response reaches onGetTemplatePreview, which loads the
 * HTML; page completion, page errors, request failures and a template without Html each end in
 * hideProgress. The context saved in onAttach is needed by setupUI and the request, and
 * onDestroyView stops a pending call before dropping references.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.message.TemplatePreviewMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;

import org.json.JSONObject;

public class HTMLDialog extends DialogFragment {
  private Context context;

  /**
   * Template whose preview is requested; only the one-argument constructor sets it, so the
   * no-argument constructor leaves it at 0.
   */
  private int templateId;

  /**
   * Container around the WebView; its minimum height is reset to 0 once the page has loaded.
   */
  private RelativeLayout rlContent;

  private ProgressBar progressBar;

  private WebView wv;

  private ImageView mIbClose;

  // serviceApi instance
  private ServiceApiHelper serviceApiHelperGetTemplatePreview;

  /**
   * For the fragment manager, which rebuilds a shown dialog this way after the process was
   * killed.
   */
  public HTMLDialog() {
    super();
  }

  public HTMLDialog(int templateId) {
    super();
    this.templateId = templateId;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    // Touches outside the dialog do not close it, so the close button is the visible way out.
    dialog.setCanceledOnTouchOutside(false);

    // Inflated with no parent because the view becomes the dialog's whole content view.
    View rootView = View.inflate(getActivity(), R.layout.dialog_html, null);
    StartupActivity.setFontForContainer((ViewGroup) rootView);
    StartupActivity.setAlphaToImages((ViewGroup) rootView);
    dialog.setContentView(rootView);

    wv = rootView.findViewById(R.id.webView);
    mIbClose = rootView.findViewById(R.id.ib_close);
    progressBar = rootView.findViewById(R.id.progress);
    rlContent = rootView.findViewById(R.id.rl_content);

    // The WebView is handed to Lib.fadeOut here and to Lib.fadeIn in hideProgress, so the empty
    // WebView is not shown while the progress bar runs.
    Lib.fadeOut(wv);

    setupUI();

    return dialog;
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The dialog or its window can be absent, for example when the fragment is used without a
    // dialog, so window setup is skipped then.
    if (getDialog() == null || getDialog().getWindow() == null) {
      return;
    }

    Window window = getDialog().getWindow();
    window.setGravity(Gravity.CENTER);

    // On API 21 and above the window draws a white status bar behind itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(Color.WHITE);
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    // Width and height are stretched to the screen, and the transparent background set below lets
    // the layout's own background show.
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    window.setAttributes(layoutParams);

    // Set drawable as transparent background
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }



  @Override
  public void onDestroyView() {
    // The pending preview request is stopped before its helper reference and the context are
    // cleared.
    if(serviceApiHelperGetTemplatePreview != null){
      serviceApiHelperGetTemplatePreview.stopCall();
    }

    mIbClose = null;
    context = null;
    serviceApiHelperGetTemplatePreview = null;

    super.onDestroyView();
  }

  private void setupUI(){
    // on fragment close
    mIbClose.setOnClickListener(v -> dismiss());

    //set progress bar color
    int progressColor = Branding.appDefaultColorDark;
    //if a contrast color was not available, set progress to white
    if(progressColor == ContextCompat.getColor(context,R.color.ltGray6) || progressColor == 0){
      progressColor = Color.WHITE;
    }
    //below Lollipop, tint the wrapped drawable instead of using a color filter
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
      Drawable progressDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
      DrawableCompat.setTint(progressDrawable, progressColor);
      progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(progressDrawable));
    }
    else {
      progressBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
    }

    getTemplatePreview();
  }

  private void getTemplatePreview(){
    // Builds the preview request from the template id and the current user id; the third argument
    // is passed as -1.
    JSONObject msg = TemplatePreviewMessage.create(templateId, Globals.userId, -1);
    RequestObject requestObject = new RequestObject(msg, Constants.MsgTypeTemplatePreview);

    // The helper is kept in a field so onDestroyView can stop this call.
    serviceApiHelperGetTemplatePreview = ServiceApiHelper.getInstance(context);
    serviceApiHelperGetTemplatePreview
            .enqueue(
                    requestObject,
                    false,
                    new ServiceApiHelper.CallBack<JSONObject>() {
                      @Override
                      public void onMsgReceive(JSONObject msg) {
                        onGetTemplatePreview(msg);
                      }

                      @Override
                      public void onMsgFailure(String errorMsg) {
                        hideProgress();
                      }

                      @Override
                      public void onHttpFailure() {
                        hideProgress();
                      }
                    });
  }

  private void onGetTemplatePreview(JSONObject msg) {
    try {
      // If the response has no Template key, nothing is loaded and the progress bar stays visible;
      // JSON errors are only printed by the catch below.
      if (msg.has("Template")) {
        JSONObject jsTemplate = msg.getJSONObject("Template");

        if (jsTemplate.has("Html")) {
          final String html = jsTemplate.getString("Html");

          wv.requestFocusFromTouch();

          wv.getSettings().setBuiltInZoomControls(true);
          wv.getSettings().setDisplayZoomControls(false);

          wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              return false;
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
              // Dropping the minimum height lets the container shrink to the rendered page.
              rlContent.setMinimumHeight(0);

              hideProgress();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              hideProgress();
            }
          });

          wv.getSettings().setJavaScriptEnabled(true);

          // With a null base URL the HTML string is rendered directly, decoded as UTF-8.
          wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        } else {
          hideProgress();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Shared end point for success and failure: passes the WebView to Lib.fadeIn and removes the
   * spinner from layout.
   */
  private void hideProgress(){
    Lib.fadeIn(wv);
    progressBar.setVisibility(View.GONE);
  }
}
