/*
 * Builds and runs the app's home screen: it inflates the layout, applies branding images and
 * colors, and builds up to two rows of menu buttons from the JSON menu configuration held in
 * Globals. Layout listeners wait until the header, logo and menu areas have real heights; then
 * onMeasuredViews works out the space left for a banner, and initBanner picks a banner size and
 * either sets up the paging banner or skips it. Padding is then spread over the menu rows and the
 * view fades in. A Handler runnable slides the banner back and forth; it is stopped in onPause and
 * restarted in onResume. Local broadcasts refresh the alert badge, clear cached branding images,
 * open a ready PDF and flag an app update that makes onResume rebuild the views.
 */
package com.pridalor.nm.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.helper.CustomDrawable;
import com.pridalor.nm.helper.CustomViewPager;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnSwipeTouchListener;
import com.pridalor.nm.model.Banner;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.ImageViewPagerAdapter;
import com.pridalor.nm.view.viewpagerindicator.CirclePageIndicator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references are filled by setViews and cleared in onDestroyView; callbacks that can fire
 * late, such as the layout listeners, mostly guard them with null checks.
 */
public class MainViewFragment extends ExtFragment {

    /**
     * Set in onAttach only when the host is a FragmentActivity; Lib calls, the receivers and most
     * created views use it as context, so it stays null for other hosts.
     */
    private FragmentActivity activity;

    /**
     * Divider from the layout (rowLineV), shown when separator lines are on and two rows exist,
     * and hidden when lines are off.
     */
    private View col1LineV = null;
    /**
     * Border strips that setUpBannerTransitions adds to the banner container at most once each; a
     * non-null value means the strip is already in place.
     */
    private View mBannerTop = null;
    private View mBannerBottom = null;

    private RelativeLayout lowerView;
    private RelativeLayout topView;
    private RelativeLayout mainViewContent;
    private CustomViewPager mBannerViewPager;
    private ImageViewPagerAdapter mBannerAdapter;
    private CirclePageIndicator mIndicator;
    private LinearLayout mainViewMenuItemsRow1;
    private LinearLayout mainViewMenuItemsRow2;
    private RelativeLayout mRlBanners;
    private RelativeLayout bannerWrapper;
    private TextView mAlertBadge;
    private TextView txtUserName;
    private CoordinatorLayout fullMainView;
    private ImageView bkgHeaderIV;
    private RelativeLayout homeMenuViewParent;
    private LinearLayout homeMenuViewWrapper;
    private View header;
    private View headerContent;
    private View viewBrandTop;
    private View viewBrandBottom;
    private RelativeLayout headerForGesture;

    /**
     * Set by onPause after it removes the pending slide step, telling onResume to post it again.
     */
    private boolean isBannerTransitionsStopped = false;
    /**
     * Guards setUpBannerTransitions so only one slide chain is pending; two posted runnables would
     * each repost themselves and the banner would advance twice per delay.
     */
    private boolean isBannerTransitionsSetUp = false;
    /**
     * Set once onMeasuredViews has initialised the banner for the current build.
     */
    private boolean isMeasuredViewsDone = false;

    /**
     * Set by the onAppUpdated receiver and consumed by handleUpgrade on the next resume.
     */
    private boolean hasAppUpdated = false;

    /**
     * Milliseconds until the next slide: 10 s until a banner's own mAutoSlideDelaySec replaces it,
     * so a value of 5 gives 5000.
     */
    private int delayTimeBanner = 1000 * 10;

    /**
     * Base label size in dip. Labels are drawn at this value plus 3, and
     * setBrandingImagesAndColors derives it as Branding.mainViewFontSize minus 3, so the drawn
     * size starts at the branded size.
     */
    private int mainViewLblFontSize = 18;
    /**
     * Floor for the automatic shrinking step in the layout listener of setMainViewMenuItems.
     */
    private int mainViewLblMinFontSize = 10;
    /**
     * Pixel heights captured by the layout listeners; 0 means not yet measured, and
     * onMeasuredViews waits until the required ones are positive.
     */
    private int fullWindowHeight = 0,
            headerHeight = 0,
            brandLogoHeight = 0,
            brandLogoTopHeight = 0,
            brandLogoBottomHeight = 0,
            homeMenuParentHeight = 0,
            homeMenuWrapperHeight = 0,
            pageIndicatorHeight = 0,
            remainingSpaceHeight = 0;

    /**
     * Banners from Banner.getBannerList, reloaded on each setViews; the first banner's files and
     * settings decide the size, the first delay and the borders.
     */
    private ArrayList<Banner> mBannersList = new ArrayList<>();

    /**
     * Label views per row, used to compare their rendered heights and shrink the font of all of
     * them together.
     */
    private List<List<TextView>> mainViewLblTVs = new ArrayList<>();
    /**
     * Item containers per row (index 0 top, 1 bottom); their padding is set once the free space in
     * the menu area is known.
     */
    private ArrayList<ArrayList<LinearLayout>> mainViewButtons = new ArrayList<>();
    /**
     * Every label in one flat list, so handleDarkMode can recolor them.
     */
    private ArrayList<TextView> mainViewMenuLabels = new ArrayList<TextView>();

    /**
     * Created with the looper of the thread that constructs the fragment; it carries the banner
     * slide runnable.
     */
    private Handler handler = new Handler();

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static MainViewFragment newInstance() {
        Bundle args = new Bundle();

        MainViewFragment fragment = new MainViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in parentView, and every lookup in setViews and the later
        // methods goes through it.
        parentView = inflater.inflate(R.layout.fragment_main_view, container, false);
        // Fonts are applied to the inflated tree before the views are looked up and styled.
        StartupActivity.setFontForContainer((ViewGroup) parentView);

        super.onCreateView(inflater, container, savedInstanceState);

        // activity is already set here, because onAttach runs before onCreateView.
        Lib.init(activity);

        // setViews runs before onSwipeTouchListener and runnable exist; its layout listeners only
        // read them after a layout pass, by which time both have been assigned below.
        setViews();

        // Swipes on the header area open or close the left menu of the host StartupActivity; the
        // layout listeners attach this listener to headerForGesture.
        onSwipeTouchListener = new OnSwipeTouchListener(activity) {
            public void onSwipeRight() {
                //Left menu open
                if (activity instanceof StartupActivity) {
                    ((StartupActivity) activity).openLeftMenu();
                }
            }

            public void onSwipeLeft() {
                //Left menu close
                if (activity instanceof StartupActivity) {
                    ((StartupActivity) activity).closeLeftMenu();
                }
            }

        };

        // Slides the banner one page per run and reposts itself with the delay of the page it
        // landed on, so with three banners the pages go 0, 1, 2, 1, 0, 1 and so on.
        runnable = new Runnable() {
            int position = 0;
            int goingRight = 1; //going right, otherwise going left if 0

            public void run() {
                try {
                    // The chain only continues while a banner height was chosen, the pager has an
                    // adapter and there are at least two banners; otherwise nothing is reposted
                    // and the slides stop until setUpBannerTransitions posts again.
                    if (Globals.bannerHeight > 0 && mBannerViewPager != null && mBannerViewPager.getAdapter() != null && mBannersList.size() > 1) {
                        position = mBannerViewPager.getCurrentItem();

                        // At the last page the direction flips and the pager steps back; at page 0
                        // while going left it flips forward again, so it never jumps from the end
                        // to the start.
                        if (goingRight == 1) {
                            if (position < mBannersList.size() - 1) {
                                position++;
                            } else {
                                goingRight = 0;
                                position--;
                            }
                        } else {
                            if (position == 0) {
                                goingRight = 1;
                                position++;
                            } else {
                                position--;
                            }
                        }

                        //setting up current item with animation
                        mBannerViewPager.setCurrentItem(position, true);

                        //setting up delay time and posting handler
                        delayTimeBanner = mBannersList.get(position).mAutoSlideDelaySec * 1000;
                        handler.postDelayed(runnable, delayTimeBanner);
                    }

                } catch (Exception e) {
                    // An exception also ends the chain, since the repost is skipped.
                    e.printStackTrace();
                }
            }
        };

        // Refreshes the alert badge text and visibility whenever the unread count changes.
        onMsgAlertBadgeChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showAlertBadgeCount();
            }
        };

        onMsgImageClearCache = new BroadcastReceiver() {

            // removing logo and background from Picasso cache
            @Override
            public void onReceive(Context context, Intent intent) {
                // Invalidating both branding image URLs makes the next load fetch them again
                // instead of using the cached copies.
                Picasso.get().invalidate(Branding.backgroundImgBaseUrl + Branding.appLogoMain);
                Picasso.get().invalidate(Branding.backgroundImgBaseUrl + Branding.appLogoLowerBackground);
            }
        };

        onMsgPdfReady = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra holds the name of the generated file; the progress indicator is
                // removed once the file has been handed off.
                String filename = intent.getCharSequenceExtra("MSG_PDF_READY_FILENAME_ARG").toString();
                Lib.showPdfViaIntent(activity, filename);
                Lib.RemoveProgress();
            }
        };

        onAppUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only flags the update; onResume then rebuilds the views through handleUpgrade.
                hasAppUpdated = true;
            }
        };

        IntentFilter pdfFilter = new IntentFilter("msgPdfFileReady");
        // All four receivers are registered on the local broadcast manager and removed in
        // onDestroyView, so they react only while this view exists.
        LocalBroadcastManager.getInstance(activity).registerReceiver(onMsgPdfReady, pdfFilter);

        IntentFilter alertFilter = new IntentFilter("MSG_ALERT_BADGE_CHANGE");
        LocalBroadcastManager.getInstance(activity).registerReceiver(onMsgAlertBadgeChange, alertFilter);

        IntentFilter cacheFilter = new IntentFilter(Constants.IMAGE_CACHE_CLEAR);
        LocalBroadcastManager.getInstance(activity).registerReceiver(onMsgImageClearCache, cacheFilter);

        IntentFilter updatedFilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        LocalBroadcastManager.getInstance(activity).registerReceiver(onAppUpdated, updatedFilter);

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other context leaves activity unset.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        // Receivers and layout listeners are removed before the references below are cleared,
        // because removing them needs those references.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(onMsgAlertBadgeChange);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(onMsgPdfReady);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(onMsgImageClearCache);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(onAppUpdated);

        bkgHeaderIV.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserverHeaderLogo);
        fullMainView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserverFullMainView);
        mRlBanners.getViewTreeObserver().removeOnGlobalLayoutListener(treeObservermRlBanners);
        homeMenuViewParent.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserverhomeMenuViewParent);

        // Clearing the references lets the views, adapter, handler and activity be released while
        // the fragment object may be kept; the pending slide step was already removed in onPause,
        // which runs before onDestroyView.
        header = null;
        headerContent = null;
        headerForGesture = null;
        mBannerViewPager = null;
        mRlBanners = null;
        mIndicator = null;
        mainViewMenuItemsRow1 = null;
        mainViewMenuItemsRow2 = null;
        mAlertBadge = null;
        txtUserName = null;
        fullMainView = null;
        bkgHeaderIV = null;
        homeMenuViewParent = null;
        homeMenuViewWrapper = null;
        col1LineV = null;
        mBannerTop = null;
        mBannerBottom = null;
        mBannersList = null;
        mainViewLblTVs = null;
        mainViewButtons = null;
        mainViewMenuLabels = null;
        mBannerAdapter = null;
        handler = null;
        onSwipeTouchListener = null;
        runnable = null;
        treeObserverFullMainView = null;
        treeObserverHeaderLogo = null;
        treeObservermRlBanners = null;
        treeObserverhomeMenuViewParent = null;
        onMsgAlertBadgeChange = null;
        onMsgImageClearCache = null;
        onMsgPdfReady = null;
        onAppUpdated = null;
        parentView = null;
        activity = null;
        topView = null;
        bannerWrapper = null;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After an app update the views are rebuilt instead, and the banner slides and badge are
        // set up again along that path.
        if (!handleUpgrade()) {
            // Only a pause stops the slides, so on the first resume nothing is posted here; the
            // first post comes from initBanner after measurement.
            if (isBannerTransitionsStopped) {
                setUpBannerTransitions();
                isBannerTransitionsStopped = false;
            }
            showAlertBadgeCount();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the runnable and clearing isBannerTransitionsSetUp lets the next
        // setUpBannerTransitions post a fresh chain.
        if (handler != null) {
            handler.removeCallbacks(runnable);
            isBannerTransitionsStopped = true;
            isBannerTransitionsSetUp = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The night bits of the current configuration decide whether colors are reapplied; an
        // undefined night mode leaves them as they are.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // reapply colors whenever the night mode is defined (light or dark)
        if (currentNightMode == Configuration.UI_MODE_NIGHT_NO ||
                currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            handleDarkMode();
        }
    }

    /**
     * Reapplies image tints, image alpha and the light or dark CustomColor variants of the
     * branding colors; finishFadeAnimation calls it after every build and onConfigurationChanged
     * calls it too. One try block covers all steps, so a failure stops the ones after it.
     */
    private void handleDarkMode() {
        try {
            StartupActivity.setColorToImages(homeMenuViewParent);

            StartupActivity.setColorToImage(parentView.findViewById(R.id.img_user)); //user

            StartupActivity.setColorToImage(parentView.findViewById(R.id.hamburgerImageId)); // hamburger

            StartupActivity.setAlphaToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
            StartupActivity.setAlphaToImages((ViewGroup) parentView.findViewById(R.id.rl_banners));
            StartupActivity.setAlphaToImage(bkgHeaderIV);

            fullMainView.setBackgroundColor(CustomColor.make(Branding.mainViewBottomBackgroundColor).getLightColor());
            topView.setBackgroundColor(CustomColor.make(Branding.mainViewTopBackgroundColor).getLightColor());
            header.setBackgroundColor(CustomColor.make(Branding.mainViewTopBackgroundColor).getLightColor());

            if (mAlertBadge != null) {

                CustomDrawable cd = null;
                try {
                    // The badge background is a drawable built from the dark red color with 25dp
                    // values; if building it fails, the old background stays.
                    cd = new CustomDrawable(
                            CustomColor.make(ContextCompat.getColor(activity, R.color.darkRed)).getLightColor(),
                            Lib.converDpToPixel(activity, 25),
                            Lib.converDpToPixel(activity, 25),
                            Lib.converDpToPixel(activity, 25));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cd != null) {
                    mAlertBadge.setBackgroundDrawable(cd);
                }
                mAlertBadge.setTextColor(CustomColor.make(Color.WHITE).getWhiteColor());

                txtUserName.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
            }

            if (mainViewMenuLabels != null && mainViewMenuLabels.size() > 0) {
                for (TextView tv : mainViewMenuLabels) {
                    if (tv != null) {
                        // A zero text color means none was branded, and the accent color is used
                        // instead; createMainIconItem applies the same rule when the labels are
                        // created.
                        if (Branding.appMainViewTextColor != 0) {
                            tv.setTextColor(CustomColor.make(Branding.appMainViewTextColor).getDarkColor());
                        } else {
                            tv.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the update flag: re-runs Lib.init and setViews, which resets the measurement flags
     * and registers new layout listeners, and returns true so onResume skips its own banner
     * restart and badge refresh.
     */
    private boolean handleUpgrade() {
        if (hasAppUpdated) {
            hasAppUpdated = false;

            Lib.init(activity);
            setViews();
            return true;
        }
        return false;
    }

    /**
     * Order matters: views are looked up first; then the content fades out and the branding and
     * menu items are built; then the flags are reset and the layout listeners are registered to
     * finish the layout once heights are known.
     */
    private void setViews() {
        header = parentView.findViewById(R.id.toolbar);
        headerContent = parentView.findViewById(R.id.toolbar_content);
        headerForGesture = (RelativeLayout) parentView.findViewById(R.id.rl_header_remaining);
        lowerView = (RelativeLayout) parentView.findViewById(R.id.relative_lower);
        mainViewContent = (RelativeLayout) parentView.findViewById(R.id.cl_main_view_content);
        mBannerViewPager = (CustomViewPager) parentView.findViewById(R.id.view_pager);
        mRlBanners = (RelativeLayout) parentView.findViewById(R.id.bannerRL);
        mIndicator = (CirclePageIndicator) parentView.findViewById(R.id.indicator);
        mainViewMenuItemsRow1 = (LinearLayout) parentView.findViewById(R.id.row1LL);
        mainViewMenuItemsRow2 = (LinearLayout) parentView.findViewById(R.id.row2LL);
        mAlertBadge = (TextView) parentView.findViewById(R.id.alert_bubble);
        fullMainView = (CoordinatorLayout) parentView.findViewById(R.id.cl_full_main_view);
        bkgHeaderIV = (ImageView) parentView.findViewById(R.id.bkg_header);
        homeMenuViewParent = (RelativeLayout) parentView.findViewById(R.id.rl_main_menu_parent);
        homeMenuViewWrapper = (LinearLayout) parentView.findViewById(R.id.ll_main_view_wrapper);
        bannerWrapper = (RelativeLayout) parentView.findViewById(R.id.rl_banners);

        txtUserName = (TextView) parentView.findViewById(R.id.txt_user_name);
        viewBrandTop = parentView.findViewById(R.id.view_brand_top);
        viewBrandBottom = parentView.findViewById(R.id.view_brand_bottom);
        topView = (RelativeLayout) parentView.findViewById(R.id.rl_top);

        startFadeAnimation();
        setBrandingImagesAndColors();

        // Resetting these makes onMeasuredViews and setUpBannerTransitions run again for this
        // build, which handleUpgrade relies on.
        brandLogoHeight = 0;
        isBannerTransitionsSetUp = false;
        isMeasuredViewsDone = false;

        // Waits for a layout pass in which the window, header, menu parent and menu wrapper all
        // have a height, then calls onMeasuredViews and removes itself; a pass with any of these
        // at zero leaves it registered.
        treeObserverFullMainView = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The swipe listener is attached on every pass here because onSwipeTouchListener
                // is created after setViews in onCreateView.
                headerForGesture.setOnTouchListener(onSwipeTouchListener);

                fullWindowHeight = fullMainView.getHeight();
                headerHeight = header.getHeight();
                brandLogoHeight = bkgHeaderIV.getHeight();
                homeMenuParentHeight = homeMenuViewParent.getHeight();
                homeMenuWrapperHeight = homeMenuViewWrapper.getHeight();
                brandLogoTopHeight = parentView.findViewById(R.id.view_brand_top).getHeight();
                brandLogoBottomHeight = parentView.findViewById(R.id.view_brand_bottom).getHeight();
                pageIndicatorHeight = mIndicator.getHeight();

                if (fullWindowHeight > 0 && headerHeight > 0 && homeMenuWrapperHeight > 0 && homeMenuParentHeight > 0) {
                    onMeasuredViews();

                    if (fullMainView != null) {
                        fullMainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        };

        fullMainView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserverFullMainView);

        // A second route into onMeasuredViews, keyed on the header image: it refreshes all heights
        // and removes itself as soon as the image has a height, even if onMeasuredViews still
        // finds other heights at zero, leaving the full view listener to finish.
        treeObserverHeaderLogo = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (bkgHeaderIV != null) {
                        brandLogoHeight = bkgHeaderIV.getHeight();
                    }

                    if (fullMainView != null) {
                        fullWindowHeight = fullMainView.getHeight();
                    }

                    if (header != null) {
                        headerHeight = header.getHeight();
                    }

                    if (homeMenuViewParent != null) {
                        homeMenuParentHeight = homeMenuViewParent.getHeight();
                    }

                    if (homeMenuViewWrapper != null) {
                        homeMenuWrapperHeight = homeMenuViewWrapper.getHeight();
                    }

                    brandLogoTopHeight = parentView.findViewById(R.id.view_brand_top).getHeight();
                    brandLogoBottomHeight = parentView.findViewById(R.id.view_brand_bottom).getHeight();
                    pageIndicatorHeight = mIndicator.getHeight();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (brandLogoHeight > 0) {
                    onMeasuredViews();

                    if (bkgHeaderIV != null) {
                        bkgHeaderIV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        };

        bkgHeaderIV.getViewTreeObserver().addOnGlobalLayoutListener(treeObserverHeaderLogo);

    }

    private void onMeasuredViews() {
        // isMeasuredViewsDone makes this run once per build, even though both layout listeners can
        // call it.
        if (!isMeasuredViewsDone && fullWindowHeight > 0 && headerHeight > 0 && homeMenuWrapperHeight > 0 && homeMenuParentHeight > 0 && brandLogoHeight > 0) {
            isMeasuredViewsDone = true;
            headerForGesture.setOnTouchListener(onSwipeTouchListener);

            // The space left for the banner is the window height minus everything stacked around
            // it, for example 2000 - (150 + 600 + 40 + 40 + 500) = 670 pixels.
            int occupiedHeight = headerHeight + brandLogoHeight
                    + brandLogoTopHeight
                    + brandLogoBottomHeight
                    + homeMenuWrapperHeight;

            remainingSpaceHeight = fullWindowHeight - occupiedHeight;

            initBanner(1); //first time init
        }
    }

    /**
     * Loads the header and lower background images, lets the host activity set the status bar,
     * menus, fonts and dark mode, and colors the header; then it loads banners and builds the menu
     * items. The remaining steps stop at the first exception.
     */
    private void setBrandingImagesAndColors() {
        try {
            String bkgHeaderIVUrl = Branding.backgroundImgBaseUrl + Branding.appLogoMain;
            String bkgLowerUrl = Branding.backgroundImgBaseUrl + Branding.appLogoLowerBackground;
            Lib.loadImage(bkgHeaderIV, bkgHeaderIVUrl);
            ImageView bkgLowerIV = (ImageView) parentView.findViewById(R.id.bkg_lower);
            Lib.loadImage(bkgLowerIV, bkgLowerUrl);

            ImageView userIV = (ImageView) parentView.findViewById(R.id.img_user);
            ImageView menuIV = (ImageView) parentView.findViewById(R.id.hamburgerImageId);

            if (getActivity() != null && getActivity() instanceof StartupActivity) {
                StartupActivity startupActivity = (StartupActivity) getActivity();

                startupActivity.changeStatusBarColor();
                startupActivity.setUpBottomAndLeftMenu();
                StartupActivity.setFontForContainer((ViewGroup) parentView);
                startupActivity.checkForDefaultDarkMode();
                startupActivity.addCustomInfoToCrashlytics();
            }

            headerContent.setBackgroundColor(Branding.appTopToolbarColor);

            ImageViewCompat.setImageTintList(menuIV, ColorStateList.valueOf(Branding.appAccentColor));
            ImageViewCompat.setImageTintList(userIV, ColorStateList.valueOf(Branding.appDefaultColorDark));

            txtUserName.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

            fullMainView.setBackgroundColor(CustomColor.make(Branding.mainViewBottomBackgroundColor).getLightColor());
            topView.setBackgroundColor(CustomColor.make(Branding.mainViewTopBackgroundColor).getLightColor());
            header.setBackgroundColor(CustomColor.make(Branding.mainViewTopBackgroundColor).getLightColor());

            txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            if (Globals.userName != null && Globals.userName.trim().length() > 0) {
                txtUserName.setText(Globals.userName);
            }

            // Labels are drawn at this value plus 3, so they start at the branded size.
            mainViewLblFontSize = Branding.mainViewFontSize - 3;

            mBannersList = Banner.getBannerList();
            // With one banner or none, the page indicator is collapsed to zero height;
            // setUpBannerTransitions restores it only when there is more than one banner.
            if (mBannersList == null || mBannersList.size() <= 1)
                Lib.setLayoutHeight(mIndicator, 0);

            // The rows are cleared first so that a rebuild through handleUpgrade does not add the
            // items twice.
            processServerMenus();

            setMainViewMenuItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the banner size from the first banner's files and remainingSpaceHeight, then either
     * attaches the pager and starts the slides or lays out the menu without a banner.
     */
    private void initBanner(int init) {
        try {
            // Globals carry the chosen width, height and file index to the adapter; they start
            // from the screen width, no height and file 0.
            Globals.bannerWidth = Lib.getWidth(activity.getWindowManager().getDefaultDisplay());
            Globals.bannerHeight = 0;
            Globals.bannerPosition = 0;

            // A 24dp margin must remain beside the banner for a size to count as fitting.
            int margin = Lib.converDpToPixel(activity, 24);

            int minDifference = 0;

            if (mBannersList != null && mBannersList.size() > 0) {

                if (mBannersList.get(0).mFiles != null) {
                    for (int i = 0; i < mBannersList.get(0).mFiles.size(); i++) {
                        // Each file is scaled to the screen width: a 900 x 420 file on a 1080
                        // pixel wide screen scales by 1.2 to a height of 504.
                        double margeinWidth = 1.00 / ((double) mBannersList.get(0).mFiles.get(i).mBannerWidth / (double) Globals.bannerWidth);
                        int bannerHeight = (int) ((double) mBannersList.get(0).mFiles.get(i).mBannerHeight * margeinWidth);

                        // A fitting file is kept when its height leaves the smallest gap to the
                        // free space; minDifference 0 means none has been chosen yet, and on equal
                        // gaps the later file wins.
                        if (bannerHeight + margin < remainingSpaceHeight) {
                            int newDifference = remainingSpaceHeight - bannerHeight;

                            if (newDifference <= minDifference || minDifference == 0) {
                                Globals.bannerHeight = bannerHeight;
                                Globals.bannerPosition = i;
                                minDifference = newDifference;
                            }
                        }
                    }
                } else {
                    // Without files a fixed 450:210 ratio is used, so a width of 1080 gives 504;
                    // that height is dropped when it does not leave the margin.
                    Globals.bannerHeight = (int) (Globals.bannerWidth * (210 / 450.00));

                    if (Globals.bannerHeight + margin >= remainingSpaceHeight) {
                        Globals.bannerHeight = 0;
                    }
                }
            }

            // if banner has no banners file that fits but we have space for a banner, fit banner by width
            if (Globals.bannerHeight == 0 && remainingSpaceHeight > Lib.converDpToPixel(activity, 200) &&
                    mBannersList != null && mBannersList.size() > 0 && mBannersList.get(0).mFiles != null) {
                // The second pass scales each file to the free height minus the margin and keeps
                // the widest result still narrower than the screen; minDifference is still 0 here
                // because no first-pass file fitted. With 480 usable pixels, a 900 x 420 file
                // scales by about 1.14 to 1028 wide and fits a 1080 screen.
                for (int i = 0; i < mBannersList.get(0).mFiles.size(); i++) {
                    double margeinHeight = 1.00 / ((double) mBannersList.get(0).mFiles.get(i).mBannerHeight / (double) (remainingSpaceHeight - margin));
                    int bannerWidth = (int) ((double) mBannersList.get(0).mFiles.get(i).mBannerWidth * margeinHeight);

                    if (bannerWidth < Globals.bannerWidth) {
                        int newDifference = Globals.bannerWidth - bannerWidth;

                        if (newDifference <= minDifference || minDifference == 0) {
                            // Here the width shrinks instead, and the height takes the whole
                            // usable space.
                            Globals.bannerWidth = bannerWidth;
                            Globals.bannerPosition = i;
                            Globals.bannerHeight = remainingSpaceHeight - margin;
                            minDifference = newDifference;
                        }
                    }
                }
            }

            // When no size was found, the menu is laid out without a banner and no slides are
            // posted.
            if (Globals.bannerHeight > 0) {

                mBannerAdapter = new ImageViewPagerAdapter(getChildFragmentManager(), mRlBanners);
                mBannerViewPager.setAdapter(mBannerAdapter);

                mBannerAdapter.setBannersList(mBannersList, Globals.bannerHeight, Globals.bannerWidth, Globals.bannerPosition);

                // Slides, borders and the indicator are set up after the adapter is attached,
                // because the indicator is only linked when the pager has an adapter.
                setUpBannerTransitions();

                // Menu padding waits for the next layout of the banner container, since the banner
                // changes the height left for the menu area.
                setNewMeasurementsToMainMenu();
            } else {
                setNewMeasurementsToMainMenuNoBanner();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout listeners are kept in fields so that onDestroyView can remove any that are still
     * registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener treeObserverFullMainView;
    private ViewTreeObserver.OnGlobalLayoutListener treeObserverHeaderLogo;
    private ViewTreeObserver.OnGlobalLayoutListener treeObservermRlBanners;
    private ViewTreeObserver.OnGlobalLayoutListener treeObserverhomeMenuViewParent;

    /**
     * On the next layout of the banner container, spreads the menu area's free height over the row
     * paddings and then ends the fade. A third of the free space goes above the top row and half
     * of that below it, mirrored on the bottom row: with a 900 parent, a 600 wrapper and a visible
     * 30 indicator, 270 is free, so row 0 gets 90 top and 45 bottom and row 1 gets 45 top and 90
     * bottom.
     */
    private void setNewMeasurementsToMainMenu() {

        treeObservermRlBanners = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    int indicatorHeight = 0;

                    if (bkgHeaderIV != null) {
                        brandLogoHeight = bkgHeaderIV.getHeight();
                    }

                    if (header != null) {
                        headerHeight = header.getHeight();
                    }

                    if (homeMenuViewParent != null) {
                        homeMenuParentHeight = homeMenuViewParent.getHeight();
                    }

                    if (homeMenuViewWrapper != null) {
                        homeMenuWrapperHeight = homeMenuViewWrapper.getHeight();
                    }

                    if (mIndicator != null) {
                        indicatorHeight = mIndicator.getHeight();
                    }

                    int notOccupiedSpace = 0;
                    // The indicator only takes up space when it is visible.
                    if (mIndicator == null) {
                        notOccupiedSpace = homeMenuParentHeight - homeMenuWrapperHeight;
                    } else {
                        if (mIndicator.getVisibility() == View.VISIBLE) {
                            notOccupiedSpace = homeMenuParentHeight - (homeMenuWrapperHeight + indicatorHeight);
                        } else {
                            notOccupiedSpace = homeMenuParentHeight - homeMenuWrapperHeight;
                        }
                    }

                    int variableMargin = notOccupiedSpace / 3;
                    int topMargin = variableMargin, bottomMargin = variableMargin / 2;

                    if (mainViewButtons != null && mainViewButtons.size() > 0) {
                        for (int row = 0; row < mainViewButtons.size(); row++) {

                            ArrayList<LinearLayout> rowButtons = mainViewButtons.get(row);
                            if (rowButtons != null && rowButtons.size() > 0) {

                                for (LinearLayout rowLL : rowButtons) {

                                    if (row == 0) {
                                        rowLL.setPadding(0, topMargin, 0, bottomMargin);

                                    } else if (row == 1) {
                                        rowLL.setPadding(0, bottomMargin, 0, topMargin);
                                    }
                                }
                            }
                        }
                    }

                    // Removed after the first pass so that the padding change, which triggers
                    // another layout, does not run this again.
                    if (mRlBanners != null) {
                        mRlBanners.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The fade finishes even when measuring failed, so the screen does not stay
                // hidden.
                finishFadeAnimation();
            }
        };

        mRlBanners.getViewTreeObserver().addOnGlobalLayoutListener(treeObservermRlBanners);
    }

    /**
     * Uses the same padding split as setNewMeasurementsToMainMenu, but applies it at once from the
     * heights stored at measurement time, since no banner will change the layout.
     */
    private void setNewMeasurementsToMainMenuNoBanner() {
        // only page indicator adds to height at the top (homeMenuWrapper)
        int occupiedSpace = 0;
        if (mIndicator.getVisibility() == View.VISIBLE) {
            occupiedSpace = homeMenuWrapperHeight + pageIndicatorHeight;
        } else {
            occupiedSpace = homeMenuWrapperHeight;
        }

        int variableMargin = (homeMenuParentHeight - occupiedSpace) / 3;
        int topMargin = variableMargin, bottomMargin = variableMargin / 2;

        if (mainViewButtons != null && mainViewButtons.size() > 0) {
            for (int row = 0; row < mainViewButtons.size(); row++) {

                ArrayList<LinearLayout> rowButtons = mainViewButtons.get(row);
                if (rowButtons != null && rowButtons.size() > 0) {

                    for (LinearLayout rowLL : rowButtons) {

                        if (row == 0) {
                            rowLL.setPadding(0, topMargin, 0, bottomMargin);

                        } else if (row == 1) {
                            rowLL.setPadding(0, bottomMargin, 0, topMargin);
                        }
                    }
                }
            }
        }
        finishFadeAnimation();
    }

    /**
     * Three separate try blocks, so a failure in the slides, the border strips or the indicator
     * does not skip the others.
     */
    private void setUpBannerTransitions() {
        try {
            if (!isBannerTransitionsSetUp) {
                if (mBannersList != null && mBannersList.size() != 0) {
                    // The first delay comes from the first banner; later delays come from the
                    // banner shown.
                    delayTimeBanner = mBannersList.get(0).mAutoSlideDelaySec * 1000;
                }
                handler.postDelayed(runnable, delayTimeBanner);
                isBannerTransitionsSetUp = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A 5dp strip along the top of the pager is added when the first banner asks for a top
            // border; its color is formatted as #rrggbb from three list entries.
            if (mBannerTop == null && mBannersList != null && mBannersList.size() > 0 && mBannersList.get(0).mBorderLineTop == 1) {
                mBannerTop = new View(activity);
                RelativeLayout.LayoutParams mBannerTopLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Lib.convertDpToPixel(activity, 5.0f));
                mBannerTopLP.addRule(RelativeLayout.ALIGN_TOP, mBannerViewPager.getId());
                String colorVal = String.format("#%02x%02x%02x", mBannersList.get(0).mBorderLineBottomColor.get(0), mBannersList.get(0).mBorderLineBottomColor.get(1), mBannersList.get(0).mBorderLineBottomColor.get(2));
                mBannerTop.setBackgroundColor(Color.parseColor(colorVal));
                mBannerTop.setLayoutParams(mBannerTopLP);
                mRlBanners.addView(mBannerTop);
            }

            // The same for the bottom edge, aligned to the pager's bottom.
            if (mBannerBottom == null && mBannersList != null && mBannersList.size() > 0 && mBannersList.get(0).mBorderLineBottom == 1) {
                mBannerBottom = new View(activity);
                RelativeLayout.LayoutParams mBannerBottomLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Lib.convertDpToPixel(activity, 5.0f));
                mBannerBottomLP.addRule(RelativeLayout.ALIGN_BOTTOM, mBannerViewPager.getId());
                String colorVal = String.format("#%02x%02x%02x", mBannersList.get(0).mBorderLineBottomColor.get(0), mBannersList.get(0).mBorderLineBottomColor.get(1), mBannersList.get(0).mBorderLineBottomColor.get(2));
                mBannerBottom.setBackgroundColor(Color.parseColor(colorVal));
                mBannerBottom.setLayoutParams(mBannerBottomLP);
                mRlBanners.addView(mBannerBottom);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Show banners indicator
            if (mBannersList != null && mBannersList.size() > 1 && mBannerViewPager != null && mBannerAdapter != null
                    && mBannerViewPager.getAdapter() != null) {
                // Undoes the zero height set in setBrandingImagesAndColors and links the indicator
                // to the pager.
                Lib.setLayoutHeight(mIndicator, ViewGroup.LayoutParams.WRAP_CONTENT);

                mIndicator.setFillColor(Branding.appAccentColor);
                mIndicator.setViewPager(mBannerViewPager);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties both rows when server menus exist, before setMainViewMenuItems fills them.
     */
    private void processServerMenus() {
        if (Branding.appMenus != null) {
            if (mainViewMenuItemsRow1 != null) {
                mainViewMenuItemsRow1.removeAllViews();
            }
            if (mainViewMenuItemsRow2 != null) {
                mainViewMenuItemsRow2.removeAllViews();
            }
        }
    }

    /**
     * Reads the main menu array from the main key or, failing that, from bottomButton.subapp.main;
     * entry 0 becomes the top row and entry 1 the bottom row, then labels are equalized and the
     * badge refreshed.
     */
    private void setMainViewMenuItems() {
        try {
            JSONArray mainMenus = null;
            boolean hasMainKey = Globals.hasAppMenusObjectForKey("main");
            if (hasMainKey) {
                mainMenus = Globals.getAppMenusArrayForKey("main");
            } else {
                //NO MAIN KEY, LOOK FOR bottomButton MAIN
                JSONObject bottomButtonMenu = Globals.getAppMenusObjectForKey("bottomButton");
                if (bottomButtonMenu != null) {
                    if (bottomButtonMenu.has("subapp")) {
                        JSONObject subAppMenu = bottomButtonMenu.getJSONObject("subapp");
                        mainMenus = subAppMenu.getJSONArray("main");
                    }
                }
            }

            if (mainMenus != null && mainMenus.length() > 0) {

                // A missing or non-array entry throws and leaves the row null, so an array with
                // one entry gives a single row.
                JSONArray menuTop = null;
                try {
                    menuTop = mainMenus.getJSONArray(0);
                } catch (Exception ignore) {
                }

                JSONArray menuBottom = null;
                try {
                    menuBottom = mainMenus.getJSONArray(1);
                } catch (Exception ignore) {
                }

                boolean hasTwoRows = false;

                if (menuBottom != null && menuBottom.length() > 0) {
                    hasTwoRows = true;
                }

                boolean isSeparatorLinesOn = Branding.ShowMainViewLines;

                // If any label in either row has a line break, every label is made two lines tall
                // so the items line up.
                boolean is2Lines = false;
                if (menuTop != null) {
                    is2Lines = verifyIfLabels2Lines(menuTop);
                }
                if (menuBottom != null) {
                    is2Lines = is2Lines || verifyIfLabels2Lines(menuBottom);
                }
                // The lists are recreated so a rebuild does not keep views from the previous
                // build.
                mainViewLblTVs = new ArrayList<>();
                mainViewButtons = new ArrayList<>();
                mainViewMenuLabels = new ArrayList<TextView>();

                if (menuTop != null) {
                    // The row list is added before createMenuItems, which fetches it by row index
                    // to store each item container.
                    ArrayList<LinearLayout> rowButtons = new ArrayList<>();
                    mainViewButtons.add(rowButtons);
                    createMenuItems(menuTop, 0, is2Lines, isSeparatorLinesOn, hasTwoRows);
                }

                if (menuBottom != null) {
                    ArrayList<LinearLayout> rowButtons = new ArrayList<>();
                    mainViewButtons.add(rowButtons);
                    createMenuItems(menuBottom, 1, is2Lines, isSeparatorLinesOn, hasTwoRows);
                }

                if (!is2Lines) {
                    // shrink the label font until all single-line labels have the same height
                    treeObserverhomeMenuViewParent = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (mainViewLblTVs != null) {
                                int maxHeight = 0;
                                int minHeight = Integer.MAX_VALUE;
                                for (int row = 0; row < mainViewLblTVs.size(); row++) {

                                    for (int col = 0; col < mainViewLblTVs.get(row).size(); col++) {
                                        int currentHeight = Lib.getTextHeightTv(mainViewLblTVs.get(row).get(col));
                                        if (currentHeight > maxHeight) {
                                            maxHeight = currentHeight;
                                        }
                                        if (currentHeight < minHeight) {
                                            minHeight = currentHeight;
                                        }

                                        // On the first height mismatch between labels, all labels
                                        // are set one size down and the listener removes itself,
                                        // so one step is taken per build and the size never goes
                                        // below mainViewLblMinFontSize. Labels start at
                                        // mainViewLblFontSize + 3, so with a branded size of 18
                                        // they start at 18 and this step sets them to 17.
                                        if (maxHeight > minHeight && mainViewLblFontSize > mainViewLblMinFontSize) {

                                            mainViewLblFontSize--;

                                            for (int rowLbl = 0; rowLbl < mainViewLblTVs.size(); rowLbl++) {

                                                for (int colLbl = 0; colLbl < mainViewLblTVs.get(rowLbl).size(); colLbl++) {
                                                    mainViewLblTVs.get(rowLbl).get(colLbl).setTextSize(TypedValue.COMPLEX_UNIT_DIP, (mainViewLblFontSize + 3));
                                                }
                                            }

                                            homeMenuViewParent.requestLayout();

                                            if (homeMenuViewParent != null) {
                                                homeMenuViewParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            }
                                            return;

                                        }
                                    }
                                }
                            }

                            if (homeMenuViewParent != null) {
                                homeMenuViewParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    };

                    homeMenuViewParent.getViewTreeObserver().addOnGlobalLayoutListener(treeObserverhomeMenuViewParent);
                }

                // The badge is looked up again after the items are built, then its count is shown.
                mAlertBadge = (TextView) parentView.findViewById(R.id.alert_bubble);
                showAlertBadgeCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as any label in the array contains a line break; a JSON error returns
     * false.
     */
    private boolean verifyIfLabels2Lines(JSONArray menus) {
        try {
            for (int idx = 0; idx < menus.length(); idx++) {
                JSONObject menu = menus.getJSONObject(idx);
                String label = getLabel(menu);

                if (label.contains("\n")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves the label shown for a menu item. An entry for the current language wins; otherwise
     * the en text is returned when there is no KEY. With a KEY, a string resource of that name is
     * looked up: if none exists, LocString supplies the text; if one exists, a non-empty LocString
     * result is preferred over the resource. For a label with en Home and KEY menu_home and no
     * entry for the language, the text comes from menu_home.
     */
    private String getLabel(JSONObject menu) {
        String nameFromProperties = ""; // default ("en") label
        String nameFromClient = ""; // localization key

        JSONObject label;
        try {
            label = menu.getJSONObject("label");
            if (label.has("en")) {
                nameFromProperties = label.getString("en");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Without a label object the item gets an empty label.
            return "";
        }

        try {
            String locLanguageFromClient = Lib.getLanguage();
            if (label.has(locLanguageFromClient)) {
                return label.getString(locLanguageFromClient);
            }
            if (!label.has("KEY")) {
                return nameFromProperties;
            }
            nameFromClient = label.getString("KEY");
        } catch (Exception e) {
            e.printStackTrace();
            return nameFromProperties;
        }

        try {
            int resId = getResources().getIdentifier(nameFromClient, "string", activity.getPackageName());
            if (resId < 1) {
                return LocString.getString(nameFromClient);
            }

            String nameFromLocString = LocString.getString(nameFromClient, true);

            if (nameFromLocString != null && !nameFromLocString.equals("")) {
                return nameFromLocString;
            }
            return getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the resource lookup throws; the key itself is then shown.
        return nameFromClient;
    }

    /**
     * Adds a label list for this row to mainViewLblTVs and fills it with one label per menu entry
     * in order, so label (row, col) matches item (row, col).
     */
    private void createMenuItems(JSONArray menus, int row, boolean is2Lines, boolean isSeparatorLinesOn, boolean hasTwoRows) {
        try {

            ArrayList<TextView> rowLblTVs = new ArrayList<>();
            mainViewLblTVs.add(rowLblTVs);

            int menuCount = menus.length();
            for (int idx = 0; idx < menus.length(); idx++) {
                JSONObject menu = menus.getJSONObject(idx);
                TextView mainLbl = createMainIconItem(row, idx, menu, is2Lines, isSeparatorLinesOn, hasTwoRows, menuCount);
                mainViewLblTVs.get(row).add(mainLbl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one menu item, a vertical container holding the icon and label, adds it to the row
     * with separator views, wires its click and returns the label. numOfColumns fixes each icon to
     * a third of 80 percent of the window width, so a 1080 pixel wide window gives 288 pixel
     * square icons whatever the number of items.
     */
    private TextView createMainIconItem(int row, int col, JSONObject menu, boolean is2Lines, boolean isSeparatorLinesOn, boolean hasTwoRows, int menuCount) {
        JSONObject options = null;
        String img = "";
        String label = "";
        String action = "";
        String subaction = "";
        String argument = "";
        int numOfColumns = 3;

        // The branded font is loaded from assets for each item.
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), Branding.mainViewFont);

        int windowWidth = Lib.getWidth(activity.getWindowManager().getDefaultDisplay());

        TextView txtLabel = null;

        // Fields are read in this order, and the first missing one throws, leaving it and all
        // later ones at their defaults; a missing subaction leaves options null and argument
        // empty.
        try {
            label = getLabel(menu);

            // Adding a line break to single-line labels keeps all labels two lines tall when any
            // label needs two.
            if (is2Lines && !label.contains("\n")) {
                label = label + "\n";
            }

            img = Branding.backgroundImgBaseUrl + menu.getString("icon");
            action = menu.getString("action");
            subaction = menu.getString("subaction");
            options = menu.getJSONObject("options");

            if (menu.has("argument")) {
                argument = menu.getString("argument");
            }
        } catch (Exception ignore) {
            // missing fields keep their defaults
        }

        LinearLayout LL = null;
        if (row == 0) {
            LL = mainViewMenuItemsRow1;
        } else if (row == 1) {
            LL = mainViewMenuItemsRow2;
        }

        if (LL != null) {
            LL.setVisibility(View.VISIBLE);

            ArrayList<LinearLayout> rowButtons = mainViewButtons.get(row);

            LinearLayout linearLayout = new LinearLayout(getContext());
            // Width 0 with weight 1 gives every item an equal share of the row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            ImageView iv = new ImageView(activity);
            // Icons keep their own colors when the system forces dark mode.
            if (Build.VERSION.SDK_INT >= 29) {
                iv.setForceDarkAllowed(false);
            }
            iv.setId(R.id.iv_icon_main_view);

            // Items whose action starts with alert get a badge over the icon: the icon is centered
            // in a RelativeLayout and the badge sits to its right, pulled back over the icon by a
            // negative 25dp left margin and lowered by twice alertIconTopMargin plus 2dp. It
            // starts invisible with text 0 until showAlertBadgeCount updates it.
            if (action.startsWith("alert")) {
                TextView txtView = new TextView(activity);
                txtView.setId(R.id.alert_bubble);
                txtView.setText("0");
                txtView.setTextColor(Color.WHITE);
                txtView.setTypeface(tf, Typeface.BOLD);
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                if (Build.VERSION.SDK_INT >= 29) {
                    txtView.setForceDarkAllowed(false);
                }
                txtView.setGravity(Gravity.CENTER);
                txtView.setVisibility(View.INVISIBLE);
                // mAlertBadge now points to this badge, so count updates go to it.
                mAlertBadge = txtView;

                //Layout params for alert badge view
                RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpView.setMargins(
                        -Lib.converDpToPixel(activity, 25),
                        Branding.alertIconTopMargin + Branding.alertIconTopMargin + Lib.converDpToPixel(activity, 2),
                        0,
                        0);
                lpView.addRule(RelativeLayout.RIGHT_OF, iv.getId());

                RelativeLayout rl = new RelativeLayout(activity);
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rl.setLayoutParams(layoutParams2);

                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                iv.setLayoutParams(lp2);

                linearLayout.addView(rl);

                rl.addView(iv);
                rl.addView(txtView, lpView);
            } else {
                linearLayout.addView(iv);
            }

            int imageDimensions = (int) ((double) windowWidth * 0.8 / numOfColumns);
            Lib.setLayoutSize(iv, imageDimensions, imageDimensions);

            Lib.loadImage(iv, img);

            txtLabel = new TextView(activity);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            txtLabel.setTypeface(tf, Typeface.BOLD);
            if (Branding.appMainViewTextColor != 0) {
                txtLabel.setTextColor(CustomColor.make(Branding.appMainViewTextColor).getDarkColor());
            } else {
                txtLabel.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
            }
            txtLabel.setGravity(Gravity.CENTER);
            txtLabel.setText(label);
            txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (mainViewLblFontSize + 3));
            txtLabel.setPadding(0, Lib.converDpToPixel(activity, 5), 0, 0);
            // Bottom-row labels also get 5dp below them when there are two rows.
            if (hasTwoRows && row == 1) {
                txtLabel.setPadding(0, Lib.converDpToPixel(activity, 5), 0, Lib.converDpToPixel(activity, 5));
            }
            // Without two-line labels each label is held to one line, which the font shrinking
            // step relies on.
            if (!is2Lines) {
                txtLabel.setMaxLines(1);
            }
            txtLabel.setLayoutParams(tp);
            linearLayout.addView(txtLabel);

            mainViewMenuLabels.add(txtLabel); //added so we can use them on color change

            // A 1dp wide, full-height vertical separator in the grid color.
            RelativeLayout.LayoutParams lpView2 = new RelativeLayout.LayoutParams(Lib.convertDpToPixel(activity, 1.0f), RelativeLayout.LayoutParams.MATCH_PARENT);
            View col1LineV2 = new View(activity);
            col1LineV2.setLayoutParams(lpView2);
            col1LineV2.setBackgroundColor(Branding.mainViewGridColor);

            if (isSeparatorLinesOn) {
                if (hasTwoRows) {
                    // The row divider is looked up from the layout and shown only when there are
                    // two rows.
                    col1LineV = parentView.findViewById(R.id.rowLineV);
                    col1LineV.setBackgroundColor(Branding.mainViewGridColor);
                    col1LineV.setVisibility(View.VISIBLE);
                }

                // A single item is centered between two empty spacers that share its weight, with
                // a separator on each side, so it takes a third of the row.
                if (menuCount == 1) {
                    View viewBorderLeft = new View(activity);
                    viewBorderLeft.setLayoutParams(layoutParams);

                    View viewBorderRight = new View(activity);
                    viewBorderRight.setLayoutParams(layoutParams);

                    View viewSeparatorLineOne = new View(activity);
                    viewSeparatorLineOne.setLayoutParams(lpView2);
                    viewSeparatorLineOne.setBackgroundColor(Branding.mainViewGridColor);

                    LL.addView(viewBorderLeft);
                    LL.addView(col1LineV2);
                    LL.addView(linearLayout);
                    LL.addView(viewSeparatorLineOne);
                    LL.addView(viewBorderRight);
                } else if (col == 0 && menuCount > 1 || col == 1 && menuCount > 2) {
                    LL.addView(linearLayout);
                    LL.addView(col1LineV2);
                } else {
                    LL.addView(linearLayout);
                }

            } else {
                // With lines off, the row divider is hidden if an earlier item looked it up.
                if (col1LineV != null) {
                    col1LineV.setVisibility(View.GONE);
                }
                LL.addView(linearLayout);
            }

            iv.requestLayout();

            setIconCharacteristicForView(linearLayout, action, subaction, options, label, argument);

            if (rowButtons != null)
                rowButtons.add(linearLayout);
        }

        return txtLabel;
    }

    /**
     * Stores action and subaction in the view's tag joined by three pipe characters; on click it
     * flashes the pressed color for 100 ms and passes the action, subaction, options, label text
     * and argument to the host's menuCB.
     */
    private void setIconCharacteristicForView(View view, final String action, final String subaction, final JSONObject options, final String textContent, final String argument) {
        if (view == null) {
            return;
        }

        view.setTag(action + "|||" + subaction);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view instanceof LinearLayout) {

                    view.setBackgroundColor(Branding.appWhiteColorPressed);

                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }, 100);
                }

                // The pattern splits on any run of pipe characters, so alert|||inbox gives alert
                // and inbox; an empty subaction leaves one part, because trailing empty strings
                // are dropped, and subAction becomes null.
                String tags[] = ((String) view.getTag()).split("[|||]+");
                String action = tags[0];
                String subAction = tags.length > 1 ? tags[1] : null;

                // textContent is the label as shown, including any line break added for the
                // two-line layout.
                if (activity instanceof StartupActivity) {
                    ((StartupActivity) activity).menuCB(action, subAction, options, textContent, argument);
                }
            }
        });
    }

    /**
     * Shows the unread count from Globals on the badge: hidden for "0", otherwise visible at 14dp,
     * and above 99 shown as 99+ at 10dp, so "150" displays 99+. An empty count keeps the badge
     * visible with no text.
     */
    public void showAlertBadgeCount() {
        if (mAlertBadge != null) {
            if (Globals.sUnreadAlerts.equals("0"))
                mAlertBadge.setVisibility(View.INVISIBLE);
            else
                mAlertBadge.setVisibility(View.VISIBLE);

            mAlertBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            if (!Globals.sUnreadAlerts.isEmpty() && Integer.parseInt(Globals.sUnreadAlerts) > 99) {
                mAlertBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                mAlertBadge.setText("99+");
            } else {
                mAlertBadge.setText(Globals.sUnreadAlerts);
            }
        }
    }

    /**
     * Shows progress and drops the content to alpha 0 with zero duration, hiding it while it is
     * measured and laid out.
     */
    private void startFadeAnimation() {
        try {
            Lib.ShowProgress(activity);

            ObjectAnimator fadeOut;

            fadeOut = ObjectAnimator.ofFloat(fullMainView, View.ALPHA, 0f);

            animateTogether(0, fadeOut);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reveals the content unless autologin was started, in which case it stays at alpha 0 here. An
     * initial html action not yet shown is opened full screen with the bottom menu hidden, and the
     * progress indicator is left in place; any other case fades in and removes progress. Colors
     * are reapplied either way.
     */
    private void finishFadeAnimation() {

        if (!StartupActivity.autologinCalled) {

            if (Globals.initialAction != null && !Globals.alreadyShowedInitialAction) {

                if (Globals.initialAction.startsWith("html")) {

                    try {
                        fadeIn();

                        Globals.setAlreadyShowedInitialAction(activity, true);

                        JSONObject options = new JSONObject();
                        options.put("FullScreen", 1);
                        if (activity instanceof StartupActivity) {
                            ((StartupActivity) activity).onHideBottomMenu();
                            ((StartupActivity) activity).menuCB(Globals.initialAction, null, options, null, null);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    fadeIn();
                    Lib.RemoveProgress();
                }
            } else {
                fadeIn();
                Lib.RemoveProgress();
            }
        }

        handleDarkMode();
    }


    /**
     * Fades the content from its current alpha to 1 over 1000 ms.
     */
    private void fadeIn() {
        try {
            ObjectAnimator fadeIn;
            fadeIn = ObjectAnimator.ofFloat(fullMainView, View.ALPHA, 1f);
            animateTogether(1000, fadeIn);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plays the animators together; a duration of 0 jumps straight to the end values.
     */
    private void animateTogether(int duration, ObjectAnimator... objects) {
        try {
            AnimatorSet animators = new AnimatorSet();
            animators.playTogether(objects);
            animators.setDuration(duration);
            animators.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created and registered in onCreateView, unregistered in onDestroyView.
     */
    private BroadcastReceiver onMsgAlertBadgeChange;
    private BroadcastReceiver onMsgImageClearCache;

    private BroadcastReceiver onMsgPdfReady;
    private BroadcastReceiver onAppUpdated;

    /**
     * Set in onCreateView after setViews; the layout listeners attach it to headerForGesture.
     */
    private OnSwipeTouchListener onSwipeTouchListener;

    /**
     * The banner slide step; the handler posts it and it reposts itself.
     */
    private Runnable runnable;
}
