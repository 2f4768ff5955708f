/*
 * Wraps a caller-supplied view in a bottom-sheet layout that has a title and a close icon, and
 * shows it through BottomDialog. The constructor builds everything up front. show and dismiss act
 * only while bottomDialog exists. dismiss then nulls every reference, so an instance can be shown
 * and dismissed once.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.BottomDialog;

import java.lang.ref.WeakReference;

public class CustomBottomSheetGenericDialogFragment {

    private BottomDialog bottomDialog;
    private WeakReference<Context> context;
    private View rootView, genericView, closeView;
    private FrameLayout replaceableView;
    private TextView titleView;
    private String title;

    public CustomBottomSheetGenericDialogFragment(FragmentActivity activity, String title, View genericDialogView){

        // Any failure during setup is only logged; bottomDialog then stays null, so show and
        // dismiss do nothing.
        try {

            context = new WeakReference<>(activity);

            this.title = title;
            this.genericView = genericDialogView;

            this.rootView = View.inflate(context.get(), R.layout.fragment_bottom_sheet_dialog, null);

            StartupActivity.setFontForContainer((ViewGroup) rootView);
            StartupActivity.setAlphaToImages((ViewGroup) rootView);

            this.closeView = rootView.findViewById(R.id.iv_close_bottom_sheet);
            this.titleView = rootView.findViewById(R.id.tv_title);
            this.replaceableView = rootView.findViewById(R.id.fl_replaceable_main_view);
            this.rootView.requestFocus();

            setBottomSheetGenericViews();
            // The builder's listener is pointed at this class's dismiss, so closing through the
            // dialog also goes through the reference clearing.
            bottomDialog = new BottomDialog.Builder(context.get())
                    .setCustomView(rootView)
                    .setListener(this::dismiss)
                    .setCancelable(true)
                    .build();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void show() {
        if(bottomDialog != null)
            bottomDialog.show();
    }

    public void dismiss(){
        // Because onDestroyView nulls bottomDialog, a second dismiss call is a no-op.
        if(bottomDialog != null) {
            bottomDialog.dismiss();
            onDestroyView();
        }
    }

    public void onDestroyView(){
        closeView = null;
        titleView = null;
        rootView = null;
        replaceableView = null;
        genericView = null;
        title = null;
        bottomDialog = null;
        context = null;
    }

    private void setBottomSheetGenericViews() {

        replaceableView.setVisibility(View.VISIBLE);
        rootView.setBackgroundColor(Color.WHITE);

        closeView.setOnClickListener(view -> dismiss());

        // A null or empty title hides the title view entirely, rather than leaving an empty line.
        if(title != null && !title.isEmpty()){
            this.titleView.setText(title);
        } else
            this.titleView.setVisibility(View.GONE);

        if(genericView != null) {
            // Existing children of the container are removed first, so only the supplied view is
            // shown.
            replaceableView.removeAllViews();
            // The supplied view is cast to ViewGroup, so a plain View throws here, and the
            // constructor's catch then leaves the sheet unbuilt.
            StartupActivity.setFontForContainer((ViewGroup) genericView);
            StartupActivity.setAlphaToImages((ViewGroup) genericView);
            // addView throws if genericView already has a parent, so the caller must pass a
            // detached view.
            replaceableView.addView(genericView);
        }
    }
}
