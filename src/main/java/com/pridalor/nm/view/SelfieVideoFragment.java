/*
 * Runs a four-step selfie video wizard by swapping one child fragment at a time into the
 * selfie_parent container. The steps are picking a video source, entering a title and message that
 * the server must approve, picking a product, and trimming a time range. The index currentView
 * selects the step from the views list. The Next and Back buttons, and callbacks from the child
 * fragments, move that index and then call navigateToView. Each step fades the container out
 * behind a progress indicator until the child reports onReady. Product time ranges build up across
 * rounds and go to the registered listener together with the video URI, title and message.
 */
package com.pridalor.nm.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Product;
import com.pridalor.nm.model.ProductTime;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Listens to all four child step fragments, so every step reports back to this class and does not
 * drive navigation itself.
 */
public class SelfieVideoFragment extends ExtFragment implements SelfieVideoSourceFragment.SelfieVideoSourceFragmentListener, SelfieVideoProductsFragment.SelfieVideoProductsFragmentListener, SelfieVideoTrimmerFragment.SelfieVideoTrimmerFragmentListener, SelfieVideoInfoFragment.SelfieVideoInfoFragmentListener {
    private static final String PRODUCTS = "PRODUCTS";
    private static final String THUMBNAIL_VIDEO_LENGTH_IN_SEC = "THUMBNAIL_VIDEO_LENGTH_IN_SEC";
    private FrameLayout parent;
    private FragmentActivity activity;

    private SelfieVideoFragmentListener listener;

    /**
     * Step names in order; currentView indexes this list, so 0 is the source chooser and 3 is the
     * trimmer.
     */
    private ArrayList<String> views = new ArrayList<>();
    private ArrayList<Product> serverProducts;
    /**
     * Time ranges from every trimmer round. Add-more rounds do not clear it, so the upload
     * receives all of them.
     */
    private ArrayList<ProductTime> productsWithTime = new ArrayList<>();
    private SelfieVideoSourceFragment sourceFragment;
    private SelfieVideoProductsFragment productsFragment;
    private SelfieVideoTrimmerFragment trimmerFragment;
    private SelfieVideoInfoFragment infoFragment;
    /**
     * Product picked on the products step, whose id onTimeSelected reads. It is cleared when the
     * chooser or info step is shown and after each range is recorded.
     */
    private Product tempSelectedProduct;
    private Uri videoUri;
    private String title = "";
    private String message = "";
    private SelfieVideoSourceFragment.VideoSource videoSource;
    /**
     * -1 means no source has been chosen yet. Any other value is passed back to the chooser, so
     * returning to step 0 keeps the earlier choice and shows Next.
     */
    private int tempSelectedSourceIndex = -1;
    /**
     * Current step. A value below 0 makes navigateToView close the wizard instead of showing a
     * step.
     */
    private int currentView = 0;
    private TextView tvTitle;
    /**
     * Stays at 10 unless the arguments give another value, and is passed unchanged to the upload
     * callback.
     */
    private int thumbnailVideoLengthInSec = 10;

    /**
     * Products and thumbnail length travel in the arguments Bundle so onCreateView can read them
     * back; putParcelableArrayList requires Product to be Parcelable.
     */
    public static SelfieVideoFragment newInstance(ArrayList<Product> products, int thumbnailVideoLengthInSec){
        SelfieVideoFragment fragment = new SelfieVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(PRODUCTS, products);
        bundle.putInt(THUMBNAIL_VIDEO_LENGTH_IN_SEC, thumbnailVideoLengthInSec);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_selfie_video, container, false);

        StartupActivity.setFontForContainer((ViewGroup)parentView);
        StartupActivity.setAlphaToImages((ViewGroup)parentView);

        Bundle bundle = getArguments();
        if (bundle != null) {
            serverProducts = bundle.getParcelableArrayList(PRODUCTS);
            thumbnailVideoLengthInSec = bundle.getInt(THUMBNAIL_VIDEO_LENGTH_IN_SEC, 10);
            // The arguments are emptied after reading, so from here on the values exist only in
            // serverProducts and thumbnailVideoLengthInSec.
            bundle.clear();
        }

        parent = parentView.findViewById(R.id.selfie_parent);

        final View header = parentView.findViewById(R.id.header);
        final View toolbar = parentView.findViewById(R.id.fl_navigation_toolbar);

        ImageView hamburger = parentView.findViewById(R.id.hamburgerImageId);
        ImageView help = parentView.findViewById(R.id.ButtonHelp);
        TextView tvNextLabel = parentView.findViewById(R.id.tv_next_label);
        TextView tvBackLabel = parentView.findViewById(R.id.tv_back_label);

        ImageView ivNextIcon = parentView.findViewById(R.id.iv_next_icon);
        ImageView ivBackIcon = parentView.findViewById(R.id.iv_back_icon);

        tvTitle = parentView.findViewById(R.id.tv_title);

        header.setBackgroundColor(Branding.appTopToolbarColor);
        toolbar.setBackgroundColor(Branding.appTopToolbarColor);

        ImageViewCompat.setImageTintList(hamburger, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(help, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivNextIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivBackIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));

        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        // activity is assigned in onAttach, which the fragment lifecycle runs before onCreateView.
        tvNextLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));
        tvBackLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));

        Lib.setNavigationStyles(activity, parentView);
        showNavToolbar(true);

        parentView.findViewById(R.id.view_next).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {

                // The order of checks matters. On the chooser with a source chosen, Next asks the
                // source fragment to open it, and the result arrives in onVideoReady. On the
                // trimmer it completes the range through onTimeSelected. On the info step it
                // starts validation, which advances through onValidInfo. Only the products step
                // falls through to a plain increment.
                if (videoSource != null && sourceFragment != null && sourceFragment.isAdded()){
                    sourceFragment.openSourceSelection(videoSource);
                }else if(trimmerFragment != null && trimmerFragment.isAdded()){
                    trimmerFragment.onDoneSelected();
                }else if(infoFragment != null && infoFragment.isAdded()){
                    infoFragment.onValidateInfo();
                }else{
                    currentView++;
                    navigateToView();
                }
            }
        });

        parentView.findViewById(R.id.view_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back always moves one step back; from the chooser this gives -1 and closes the
                // wizard.
                onBackPressed();
            }
        });

        // The step names must be in place before navigateToView indexes them.
        initViews();

        navigateToView();

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // For any other context type, activity stays null.
        if(context instanceof FragmentActivity){
            activity = (FragmentActivity)context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        StartupActivity.setColorToImages((ViewGroup)parentView.findViewById(R.id.toolbar));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A switch to either light or dark mode reapplies the colors; only an undefined mode is
        // ignored.
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (uiMode) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                    handleDarkMode();
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Repeats the image color and alpha passes and recomputes the title color from the accent
     * color, matching what onCreateView and onResume apply.
     */
    private void handleDarkMode() {
        StartupActivity.setColorToImages((ViewGroup)parentView.findViewById(R.id.toolbar));
        StartupActivity.setAlphaToImages((ViewGroup)parentView);

        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
    }

    @Override
    public void onBackPressed() {
        currentView--;
        navigateToView();
    }

    @Override
    public void onReady() {
        // Children call this once their content is shown. It ends the progress indicator and fades
        // the container back in over 1000 ms.
        fadeIn();
        // On the trimmer step this is what reveals Next as a Done button with no icon;
        // onShowTrimmerView keeps it hidden until then.
        if (trimmerFragment != null && trimmerFragment.isAdded()){
            showNextButton(true, false, LocString.getString(activity, R.string.DONE_LBL_TAG));
        }
    }

    @Override
    public void onValidInfo(String title, String message) {
        // Kept so that returning to the info step refills the fields, and later passed to the
        // upload.
        this.title = title;
        this.message = message;

        currentView++;
        navigateToView();
    }

    @Override
    public void onVideoSourceSelected(SelfieVideoSourceFragment.VideoSource source, int index) {
        // Next appears as soon as a source is chosen. Pressing it then calls
        // sourceFragment.openSourceSelection instead of changing step.
        showNextButton(true, true, null);
        videoSource = source;
        tempSelectedSourceIndex = index;
    }

    @Override
    public void onVideoReady(Uri videoUri) {
        // Moves the flow to the info step; the trimmer later opens this URI.
        this.videoUri = videoUri;

        currentView++;
        navigateToView();
    }

    @Override
    public void onSelectedProduct(Product product, int audioTrackPosition) {
        tempSelectedProduct = product;
        // Only records the product and shows Next; the step changes when Next is pressed.
        showNextButton(true, true, null);
    }

    @Override
    public void onTimeSelected(Bitmap bitmap, int interval, double start, double end, boolean isAddMore) {
        // tempSelectedProduct must be set before this runs. The pattern keeps at most three
        // decimals, drops trailing zeros and has no minimum integer digits. So 2.5 gives "2.5",
        // 12.34567 gives "12.346" and 0.5 gives ".5", using the default locale's decimal
        // separator.
        ProductTime productTime = new ProductTime(Integer.toString(tempSelectedProduct.getId()), new DecimalFormat("###.###").format(start), new DecimalFormat("###.###").format(end));
        productsWithTime.add(productTime);
        tempSelectedProduct = null;
        tempSelectedSourceIndex = -1;

        // Add more moves from the trimmer (3) back to the products step (2) to pick another
        // product.
        if (isAddMore){
            currentView--;
            navigateToView();
        }else{
            // Finishing takes index 3 to -1, so navigateToView removes this fragment if it is on
            // top. Only after that is the listener told to upload.
            currentView -= 4;
            navigateToView();
            if (this.listener != null){
                this.listener.onUploadSelfieVideo(bitmap, videoUri, title, message, interval, thumbnailVideoLengthInSec, productsWithTime);
            }
        }
    }

    public SelfieVideoFragment() {

    }

    public void setListener(SelfieVideoFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * This order defines the steps. The -1 and -4 moves in onTimeSelected assume the trimmer is
     * the fourth entry.
     */
    private void initViews() {
        views.clear();
        views.add("ChooserView");
        views.add("InfoView");
        views.add("ProductView");
        views.add("TrimmerView");
    }

    /**
     * An index from 0 to 3 shows that step. A negative index removes the fragment through
     * FragmentUtil only when FragmentUtil.amITop returns true; otherwise nothing changes.
     */
    private void navigateToView() {
        if (currentView >= 0) {
            String name = views.get(currentView);

            switch (name) {
                case "ChooserView":
                    onShowChooser();
                    break;
                case "InfoView":
                    onShowInfoView();
                    break;
                case "ProductView":
                    onShowProductsView();
                    break;
                case "TrimmerView":
                    onShowTrimmerView();
                    break;
            }
        } else if (FragmentUtil.amITop(activity, this)) {
            FragmentUtil.remove(getActivity());
        }
    }

    private void onShowChooser(){
        // Every show method follows the same order: fade out with progress, set the title and
        // buttons, then replace the child with a new instance listening to this fragment. The
        // child's onReady later fades the container back in.
        fadeOut();
        setTitleToolbar(LocString.getString(activity, R.string.SELFIE_VIDEO_LBL_TAG));
        showBackButton(true, null);
        showNextButton(false, true, null);
        tempSelectedProduct = null;
        // Next is visible only when a source index is remembered from an earlier visit.
        if (tempSelectedSourceIndex > -1){
            showNextButton(true, true, null);
        }else{
            showNextButton(false, true, null);
        }

        // The remembered index lets the chooser preselect the earlier source.
        sourceFragment = SelfieVideoSourceFragment.newInstance(tempSelectedSourceIndex);
        sourceFragment.setListener(this);

        getChildFragmentManager().beginTransaction().replace(R.id.selfie_parent, sourceFragment).commit();
    }

    private void onShowInfoView(){
        fadeOut();
        setTitleToolbar(LocString.getString(activity, R.string.SELFIE_VIDEO_LBL_TAG));
        showBackButton(true, null);
        showNextButton(false, true, null);
        tempSelectedProduct = null;
        // The same remembered-source test decides whether Next shows on this step.
        if (tempSelectedSourceIndex > -1){
            showNextButton(true, true, null);
        }else{
            showNextButton(false, true, null);
        }

        // Passing the saved title and message refills the fields when the user comes back to this
        // step.
        infoFragment = SelfieVideoInfoFragment.newInstance(title, message);
        infoFragment.setListener(this);

        getChildFragmentManager().beginTransaction().replace(R.id.selfie_parent, infoFragment).commit();
    }

    /**
     * Next is hidden until a product is chosen. onSelectedProduct shows it once a product is
     * picked.
     */
    private void onShowProductsView(){
        fadeOut();
        setTitleToolbar(LocString.getString(activity, R.string.SELFIE_VIDEO_LBL_TAG));
        showBackButton(true, null);
        showNextButton(tempSelectedProduct != null, true, null);

        productsFragment = SelfieVideoProductsFragment.newInstance(serverProducts);
        productsFragment.setListener(this);

        getChildFragmentManager().beginTransaction().replace(R.id.selfie_parent, productsFragment).commit();
    }

    private void onShowTrimmerView(){
        fadeOut();
        // The trimmer step shows no title, and its Next stays hidden, labelled Done, until
        // onReady.
        setTitleToolbar(null);
        showBackButton(true, null);
        showNextButton(false, false, LocString.getString(activity, R.string.DONE_LBL_TAG));

        // videoUri must already have been set by onVideoReady.
        trimmerFragment = SelfieVideoTrimmerFragment.newInstance(videoUri);
        trimmerFragment.setListener(this);

        getChildFragmentManager().beginTransaction().replace(R.id.selfie_parent, trimmerFragment).commit();
    }

    /**
     * Moves a negative 5 dp bottom margin between top_toolbar and toolbar. When visible,
     * top_toolbar gets it and the navigation toolbar is shown; when hidden, toolbar gets it and
     * the navigation toolbar's parent becomes GONE.
     */
    private void showNavToolbar(boolean visible){
        View toolbarParent = parentView.findViewById(R.id.fl_navigation_toolbar);
        RelativeLayout toolbar = parentView.findViewById(R.id.toolbar);
        LinearLayout top_toolbar = parentView.findViewById(R.id.top_toolbar);

        ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        ViewGroup.MarginLayoutParams topToolbarParams = (ViewGroup.MarginLayoutParams) top_toolbar.getLayoutParams();

        if (visible) {
            toolbarParams.bottomMargin = 0;
            topToolbarParams.bottomMargin = -Lib.converDpToPixel(activity, 5);

            toolbarParent.setVisibility(View.VISIBLE);

        }else{
            toolbarParams.bottomMargin = -Lib.converDpToPixel(activity, 5);
            topToolbarParams.bottomMargin = 0;

            toolbarParent.setVisibility(View.GONE);
        }
    }

    private void setTitleToolbar(String title){
        // A null or empty title hides the view instead of showing blank text.
        if (title == null || title.isEmpty()){
            tvTitle.setVisibility(View.GONE);
        }else{
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
    }

    private void showNextButton(boolean button, boolean icon, String label){
        try{
            View view = parentView.findViewById(R.id.view_next);
            View iconView = parentView.findViewById(R.id.iv_next_icon);
            // INVISIBLE rather than GONE keeps the button's space so the layout does not shift,
            // while the icon is removed with GONE.
            if (button){
                view.setVisibility(View.VISIBLE);
            }else{
                view.setVisibility(View.INVISIBLE);
            }

            if (icon){
                iconView.setVisibility(View.VISIBLE);
            }else{
                iconView.setVisibility(View.GONE);
            }

            TextView tv = (TextView) parentView.findViewById(R.id.tv_next_label);
            // A null or empty label falls back to the localized Next text, so a Done label from
            // the trimmer does not carry over to other steps.
            if(label != null && label.length() > 0){
                tv.setText(label);
            }else{
                tv.setText(LocString.getString(activity, R.string.NEXT_LBL_TAG));
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void showBackButton(boolean button, String label){
        try{
            View view = parentView.findViewById(R.id.view_back);
            if (button){
                view.setVisibility(View.VISIBLE);
            }else{
                view.setVisibility(View.INVISIBLE);
            }

            // Unlike Next, a missing label leaves the current back text unchanged.
            if(label != null && label.length() > 0){
                TextView tv = (TextView) parentView.findViewById(R.id.tv_back_label);
                tv.setText(label);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void fadeOut() {
        try{
            Lib.ShowProgress(activity);

            // Run with duration 0, so the container disappears at once while the progress
            // indicator shows.
            ObjectAnimator anim = ObjectAnimator.ofFloat(parent, View.ALPHA, 0f);

            animateTogether(0, anim);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void fadeIn() {
        try{
            Lib.RemoveProgress();
            ObjectAnimator anim = ObjectAnimator.ofFloat(parent, View.ALPHA, 1f);

            animateTogether(1000, anim);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Plays all the given animators in parallel with one shared duration.
     */
    private void animateTogether(int duration, ObjectAnimator... object){
        try{
            AnimatorSet animatorSet = new AnimatorSet();

            animatorSet.playTogether(object);
            animatorSet.setDuration(duration);
            animatorSet.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Receives everything the wizard collected once the user finishes trimming without adding
     * more.
     */
    public interface SelfieVideoFragmentListener {
        void onUploadSelfieVideo(Bitmap bitmap, Uri videoUri, String title, String description, int interval, int thumbnailVideoLengthInSec, ArrayList<ProductTime> products);
    }
}
