/*
 * Shows an About dialog with a localized title, the branded app name, a version line and an
 * optional extended version string. It also offers an underlined privacy-policy link that opens a
 * browser, and a close button. The view is built in onCreateDialog and filled by setupUI. onAttach
 * must already have stored the context that the version-code lookup reads. onResume makes the
 * window background transparent, and onDestroyView releases every view and context reference.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.util.LocString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AboutDialog extends DialogFragment {

    private TextView mTvTitle1, mTvTitle2, mTvVersion, mTvExtendedVersion;
    private Button mBtnLink;
    private ImageButton mIbClose;
    private Context context;

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState){
        // The window feature must be requested before setContentView further down, because Android
        // rejects it once content is set; a failure here is only logged and the dialog keeps its
        // title area.
        @SuppressWarnings("ConstantConditions") Dialog dialog = super.onCreateDialog(savedInstanceState);

        try{
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }catch (Exception e){
            e.printStackTrace();
        }
        // With this off, a tap outside the dialog does not close it; only the close button, the
        // link or the back key can.
        dialog.setCanceledOnTouchOutside(false);

        // The layout is inflated with no parent so that the dialog can take it as its content
        // view; fonts and image alpha are applied before it is attached.
        @SuppressWarnings("ConstantConditions") View rootView = View.inflate(
                getActivity(), R.layout.dialog_about, null);

        StartupActivity.setFontForContainer((ViewGroup) rootView);
        StartupActivity.setAlphaToImages((ViewGroup) rootView);

        dialog.setContentView(rootView);

        // Views are looked up only after setContentView, and setupUI below needs every one of
        // these fields set, so the two calls must stay in this order.
        mTvTitle1 = rootView.findViewById(R.id.tv_title1);
        mTvTitle1.setTextColor(Color.BLACK);
        mTvTitle2 = rootView.findViewById(R.id.tv_title2);
        mTvTitle2.setTextColor(Color.BLACK);
        mTvVersion = rootView.findViewById(R.id.tv_version);
        mTvVersion.setTextColor(Color.BLACK);
        mTvExtendedVersion = rootView.findViewById(R.id.tv_extended_version);
        mTvExtendedVersion.setTextColor(Color.BLACK);
        mBtnLink = rootView.findViewById(R.id.btn_link);
        mIbClose = rootView.findViewById(R.id.ib_close);

        setupUI();

        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context){
        super.onAttach(context);
        // Kept for Lib.getVersionCode in setupUI; the fragment lifecycle attaches before the
        // dialog is created, so the field is set by then.
        this.context = context;
    }

    @Override
    public void onResume(){
        super.onResume();

        @SuppressWarnings("ConstantConditions") Window window = getDialog() != null ? getDialog().getWindow() : null;

        if(window!=null) {
            // A transparent background lets the layout's own shape show instead of the default
            // dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        }
    }

    @Override
    public void onDestroyView(){
        mTvTitle1 = null;
        mTvTitle2 = null;
        mTvVersion = null;
        mTvExtendedVersion = null;
        mBtnLink = null;
        mIbClose = null;
        context = null;

        super.onDestroyView();
    }

    private void setupUI() {

        mTvTitle1.setText(LocString.getString(getActivity(), R.string.ABOUT_TAG));
        mTvTitle2.setText(Branding.aboutAppName);
        // Builds "<localized version tag>: <appVersion><server letter> (<version code>)"; for
        // example appVersion "3.1", server letter "t" and code 57 give "…: 3.1t (57)".
        mTvVersion.setText(String.format("%s: %s%s (%s)", LocString.getString(getActivity(), R.string.VERSION_TAG),
                Globals.appVersion, getServerType(), Lib.getVersionCode(context)));
        // The extended line is made visible only for a non-empty string; otherwise it keeps the
        // visibility set in the layout.
        if (!Globals.VERSION_STRING_EXTENDED.isEmpty()) {
            mTvExtendedVersion.setVisibility(View.VISIBLE);
            mTvExtendedVersion.setText(Globals.VERSION_STRING_EXTENDED);
        }
        // OR-ing keeps the button's existing paint flags and adds only the underline.
        mBtnLink.setPaintFlags(mBtnLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mBtnLink.setText(LocString.getString(getActivity(), R.string.VIEW_PRIVACY_POLICY_STR_TAG));

        mBtnLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String url;
                try {
                    // The app name is URL-encoded into the query; if the encoding is unsupported
                    // the click returns early and the dialog stays open.
                    url = String.format("http://support.vendor.example/privacy.php?client=%s", URLEncoder.encode(Branding.aboutAppName, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    return;
                }

                // A failure to start the activity, such as no app handling ACTION_VIEW, is only
                // logged, and the dialog still dismisses below.
                try {
                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dismiss();
            }
        });

        mIbClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
    }

    // Single-letter suffix for the version line: p = prod clone, t = staging, r = anything else
    private String getServerType(){
        // Matching is by substring, so anything around these prefixes still matches; the
        // prod-clone prefix is checked first.
        String serverAddress = Branding.hostStr;
        if(serverAddress.contains("https://prod-clone.vendor.example"))
            return "p";
        else if(serverAddress.contains("https://staging.vendor.example"))
            return "t";

        return "r";
    }

}
