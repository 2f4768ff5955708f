/*
 * Hosts a video trimming child fragment for one video URL inside a screen with a branded header
 * and a bottom navigation toolbar. newInstance stores the URL in the fragment arguments.
 * onCreateView reads it back, colours the header and nav controls from Branding, sets up back and
 * next through the show helpers, and puts a SelfieVideoTrimmerFragment into player_parent. The
 * activity captured in onAttach is used for colour lookups, dp conversion, label text and back
 * handling. The show methods read parentView, so they only work once onCreateView has inflated it.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;

public class VideoPlayerFragment extends ExtFragment {

    /**
     * Key under which newInstance stores the video URL in the arguments and onCreateView reads it
     * back.
     */
    private static final String URL = "URL";

    private String videoURL;
    /**
     * Host activity captured in onAttach. The fragment lifecycle runs onAttach before
     * onCreateView, so the colour, dp and label lookups there can use it.
     */
    private FragmentActivity activity;

    /**
     * The URL goes into the arguments rather than a field because the framework saves arguments
     * with the fragment state and restores them when it recreates the fragment.
     */
    public static VideoPlayerFragment newInstance(String url){
        VideoPlayerFragment videoPlayerFragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        videoPlayerFragment.setArguments(args);
        return videoPlayerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_video_player, container, false);
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        // Without arguments, videoURL stays null, and that null is what the trimmer fragment
        // receives below.
        Bundle arg = getArguments();
        if (arg != null) {
            videoURL = arg.getString(URL);
        }
        View header = parentView.findViewById(R.id.header);
        View nav_toolbar = parentView.findViewById(R.id.fl_navigation_toolbar);
        ImageView hamburgerImage = parentView.findViewById(R.id.hamburgerImageId);
        ImageView helpButton = parentView.findViewById(R.id.ButtonHelp);
        TextView nextLabel = parentView.findViewById(R.id.tv_next_label);
        TextView backLabel = parentView.findViewById(R.id.tv_back_label);
        ImageView nextIcon = parentView.findViewById(R.id.iv_next_icon);
        ImageView backIcon = parentView.findViewById(R.id.iv_back_icon);
        header.setBackgroundColor(Branding.appTopToolbarColor);
        nav_toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(helpButton, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(nextIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(backIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        nextLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));
        backLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));

        showNavToolbar(true);

        parentView.findViewById(R.id.view_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayerFragment.this.onBackPressed();
            }
        });
        showBackButton(true, null);
        // Sets view_next to INVISIBLE, so it keeps its space but cannot be seen. The next icon
        // stays VISIBLE and the label falls back to the localized NEXT_LBL_TAG text.
        showNextButton(false, true, null);
        SelfieVideoTrimmerFragment trimmerFragment = SelfieVideoTrimmerFragment.newInstance(videoURL);
        // The trimmer is added through the child fragment manager, so this fragment owns it, and
        // it lives inside R.id.player_parent of this layout.
        getChildFragmentManager().beginTransaction().replace(R.id.player_parent,trimmerFragment).commit();
        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof FragmentActivity)
            activity = (FragmentActivity) context;
    }

    @Override
    public void onBackPressed() {
        // The fragment is removed only when FragmentUtil.amITop reports it as the top one for the
        // activity; otherwise the press does nothing.
        if (FragmentUtil.amITop(activity, this)) {
            FragmentUtil.remove(this.getActivity());
        }
    }

    /**
     * When shown, the top header gets a bottom margin of 0, the sub header gets a negative 5dp
     * margin (converted by Lib.converDpToPixel), and the toolbar is VISIBLE. When hidden, the two
     * margins swap and the toolbar is GONE, so it takes no space. The margins are changed on the
     * existing layout params objects.
     */
    public void showNavToolbar(boolean show){
        View navToolbar = parentView.findViewById(R.id.fl_navigation_toolbar);
        RelativeLayout topHeader = parentView.findViewById(R.id.toolbar);
        LinearLayout subHeader = parentView.findViewById(R.id.top_toolbar);
        ViewGroup.MarginLayoutParams topHeaderLayoutParams = (ViewGroup.MarginLayoutParams) topHeader.getLayoutParams();
        ViewGroup.MarginLayoutParams subHeaderLayoutParams = (ViewGroup.MarginLayoutParams) subHeader.getLayoutParams();

        if (show) {
            topHeaderLayoutParams.bottomMargin = 0;
            subHeaderLayoutParams.bottomMargin = -Lib.converDpToPixel(activity, 5);
            navToolbar.setVisibility(View.VISIBLE);
        } else {
            topHeaderLayoutParams.bottomMargin = -Lib.converDpToPixel(activity, 5);
            subHeaderLayoutParams.bottomMargin = 0;
            navToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * isEnabled controls the whole next area and isVisible controls only the icon. While isEnabled
     * is false the area is INVISIBLE, so the icon shows only once the area is enabled. A null or
     * empty label falls back to the localized NEXT_LBL_TAG string.
     */
    public void showNextButton(boolean isEnabled, boolean isVisible, String label) {

        try {
            View nextView = parentView.findViewById(R.id.view_next);
            View nextIcon = parentView.findViewById(R.id.iv_next_icon);

            if (isEnabled) {
                nextView.setVisibility(View.VISIBLE);
            } else {
                nextView.setVisibility(View.INVISIBLE);
            }

            if (isVisible) {
                nextIcon.setVisibility(View.VISIBLE);
            }else{
                nextIcon.setVisibility(View.GONE);
            }

            TextView nextLabel = parentView.findViewById(R.id.tv_next_label);
            if(label != null && label.length() > 0){
                nextLabel.setText(label);
            } else
                nextLabel.setText(LocString.getString(activity, R.string.NEXT_LBL_TAG));

        } catch(Exception e) {
            // Any exception, such as a missing view, is printed and swallowed. Steps before it
            // keep their effect and later ones are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Unlike showNextButton there is no default text: a null or empty label leaves the back
     * label's current text as it is.
     */
    public void showBackButton(boolean isEnabled, String label) {
        try {
            View backView = parentView.findViewById(R.id.view_back);

            if (isEnabled){
                backView.setVisibility(View.VISIBLE);
            }else {
                backView.setVisibility(View.INVISIBLE);
            }

            if(label != null && label.length() > 0){
                TextView backLabel = parentView.findViewById(R.id.tv_back_label);
                backLabel.setText(label);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
