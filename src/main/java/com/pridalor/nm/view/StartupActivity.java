/*
 * Hosts the app's screens as fragments in one activity and owns the chrome around them: a slide-in
 * left menu, a right-hand panel and a bottom bar, all built from server JSON menus held in
 * Globals. onCreate prepares the theme, branding, fonts, the notification channel and the local
 * broadcast receivers. onStart registers those receivers, and onStop removes them and stops any
 * ServiceApiHelper calls still held. onResume picks a session login, a user-info check, a logout
 * or onCreateHelper, which shows activation, login or the main view. Menu taps go through menuCB,
 * notification actions through the alert, reminder, sample and member helpers, and app-scheme
 * links in a preloaded WebView through its URL handler.
 */
package com.pridalor.nm.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.ExtListFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.helper.CustomDrawable;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ActionButton;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.Person;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.AlertDeleteMessage;
import com.pridalor.nm.model.message.GroupTextSubscriptionInfoCheckMessage;
import com.pridalor.nm.model.message.HeartBeatMessage;
import com.pridalor.nm.model.message.LoginMessage;
import com.pridalor.nm.model.message.MemberSetReminderMessage;
import com.pridalor.nm.model.message.RetrieveAlertMessage;
import com.pridalor.nm.model.message.RetrieveAlertReceiptMessage;
import com.pridalor.nm.model.message.ServerLogMessage;
import com.pridalor.nm.model.message.WebPageMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.AlertsResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.InAppPurchaseUtil;
import com.pridalor.nm.util.InstagramUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.util.PDFUtil;
import com.pridalor.nm.util.ShareUtil;
import com.pridalor.nm.util.SuccessTipsUtil;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends AppCompatActivity {
    /**
     * Width of the left menu as a percentage of screenWidth, applied in openLeftMenu; a 1080 px
     * wide screen gives 1080 * 70 / 100 = 756 px.
     */
    public static final int PERCENTAGE_LEFT_MENU_WIDTH = 70;
    /**
     * Alpha on a 0 to 255 scale for the black menu cover when a menu opens, so 200 makes the cover
     * about 78% opaque.
     */
    public static final int DARKNESS_ALPHA = 200;
    /**
     * Duration in milliseconds shared by every menu slide run through animateTogether.
     */
    public static final int DURATION_MENU_ANIM = 400;

    private LinearLayout leftMenuItemsTop;
    private LinearLayout leftMenuItemsBottom;
    private ConstraintLayout leftMenu;
    /**
     * Set on every openLeftMenu and reused by closeLeftMenu, which moves the menu back to x =
     * -leftMenuWidth.
     */
    private int leftMenuWidth = 0;
    /**
     * Set to 80% of screenWidth by setViewInRightMenu and read by openRightMenu, which places the
     * panel at x = screenWidth - rightMenuWidth; while it is still 0, that target equals
     * screenWidth.
     */
    private int rightMenuWidth = 0;
    /**
     * Screen width in pixels, read once in onCreate; every menu width is derived from it.
     */
    private int screenWidth = 0;
    private View mMenuCover;
    private RelativeLayout mainView;
    private CoordinatorLayout fullMainView;
    /**
     * Height of the top left-menu item list, filled in after layout by onMeasure; 0 means it has
     * not been measured yet.
     */
    private int leftMenuItemsTopHeight = 0;
    /**
     * Height of the scroll view that holds the top items; onMeasureLeftMenu waits until both this
     * and the item height are non-zero.
     */
    private int scrollLeftTopMenuHeight = 0;
    /**
     * Each helper field keeps the last ServiceApiHelper used for one kind of request, so that
     * onStop can stop a call still in flight; the call methods assign the field right before they
     * enqueue.
     */
    private ServiceApiHelper serviceApiHelperLogin = null;
    private ServiceApiHelper serviceApiHelperGetAlerts = null;
    private ServiceApiHelper serviceApiHelperHeartBeat = null;
    private ServiceApiHelper serviceApiHelperRetrieveAlertReceipt = null;
    private ServiceApiHelper serviceApiHelperSubscriptionInfoCheckGroupText = null;
    private ServiceApiHelper serviceApiHelperGetWebPage = null;
    private ServiceApiHelper serviceApiHelperDeleteAlert = null;
    private ServiceApiHelper serviceApiHelperModifyMembers = null;
    private ServiceApiHelper serviceApiHelperServerLog = null;
    /**
     * Count bubble of the bottom-bar item whose action starts with "alert", assigned in
     * setBottomMenu; while it is null, showAlertBadgeCount and changeAlertBadgeColor do nothing.
     */
    private TextView mAlertBadge;
    /**
     * Open state of the two side menus; onBackPressed closes the right panel first and then the
     * left menu, before the back key reaches any fragment.
     */
    private boolean isLeftMenuClosed = true;
    private boolean isRightMenuClosed = true;
    /**
     * True from onCreate until the end of the first onResume, so checkUserInfo builds the screens
     * through onCreateHelper only on that first resume.
     */
    private boolean firstLaunch = false;
    /**
     * Static flag set when checkUserInfo starts a login because the device locale changed;
     * onCreate and onLogin reset it to false.
     */
    public static boolean autologinCalled;
    private View rightMenu;
    private Button btnApply;
    private Button btnClear;
    private View actionButtonsView;
    /**
     * Becomes true once checkForPreloadedView finds a top menu item whose argument is "preload".
     */
    private boolean preloadView = false;
    /**
     * Static WebView built in the background by onPreload with the application context; menuCB
     * opens WebPagePreloadedFragment for a "preload" item only while this is non-null.
     */
    public static VideoEnabledWebView webView;
    private View bottomMenu;
    private View bottomMenuContent;
    /**
     * Branded typefaces loaded by setFonts from Branding asset paths; when one is null,
     * setFontToView keeps the view's own typeface for that style.
     */
    public static Typeface font;
    public static Typeface fontBold;
    public static Typeface fontI;
    public static Typeface fontBoldI;

    /**
     * The receivers are created in onCreate, registered in onStart and unregistered in onStop, so
     * broadcasts are handled only while the activity is started.
     */
    private BroadcastReceiver onFullScreenHTMLReceived;
    private BroadcastReceiver onPermissionDenied;
    private BroadcastReceiver onPermissionGranted;
    private BroadcastReceiver onDeleteDataReceive;
    private BroadcastReceiver onFCMReceived;
    private BroadcastReceiver onMsgAlertBadgeChange;
    private BroadcastReceiver onMsgNewBranding;

    /**
     * menusTop holds the left-menu items from the server plus the Home entry; menusBottom collects
     * the about and contact items and Logout. setLeftMenuData resets both.
     */
    private JSONArray menusTop = new JSONArray();
    private JSONArray menusBottom = new JSONArray();

    /**
     * Called by closeRightMenu once the panel has finished sliding out, after isRightMenuClosed
     * has been set.
     */
    public interface OnAnimationListener {
        void onAnimationEnded();
    }

    /**
     * Runs once per activity instance. It prepares the theme, views, branding, fonts, notification
     * channel and left-menu data, and creates the broadcast receivers; which screen to show is
     * decided later, in onResume and onCreateHelper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView; otherwise the views
        // inflated below keep the default theme.
        try {
            if(Branding.isDarkModeEnabled){
                setTheme(R.style.CommonThemeDarkModeEnabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        bottomMenu = findViewById(R.id.bottom_menu);
        bottomMenuContent = findViewById(R.id.bottom_menu_content);
        mainView = findViewById(R.id.rl_main_view);
        mMenuCover = findViewById(R.id.dark_hover);
        fullMainView = findViewById(R.id.cl_full_main_view);
        leftMenuItemsTop = findViewById(R.id.leftMenuLLTop);
        leftMenuItemsBottom = findViewById(R.id.leftMenuLLBottom);
        leftMenu = findViewById(R.id.cl_menu);
        rightMenu = findViewById(R.id.cv_action_parent);
        actionButtonsView = findViewById(R.id.ll_apply);
        btnApply = findViewById(R.id.btn_apply);
        btnClear = findViewById(R.id.btn_clear);

        // DisplayMetrics.widthPixels is the main source; the deprecated Display.getWidth is read
        // only if that call is missing at run time.
        Display display = getWindowManager().getDefaultDisplay();
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            screenWidth = displayMetrics.widthPixels;
        } catch (NoSuchMethodError e) {
            screenWidth = display.getWidth();
        }
        // Branding must be loaded first, because the notification channel name, the fonts and the
        // menu colours below all read its fields.
        Branding.init(getApplicationContext());
        // Loads stored Globals, such as the session id and the login dates that onResume compares.
        Globals.setFromSharedPreferences(this);
        createNotificationChannel();

        Globals.checkForUpdate(this);

        Lib.init(this);
        setFonts(this);
        Lib.disableDeathOnFileUriExposure();
        Lib.handleFinalizerWatchdogDaemon();

        // Add Crashlytics user id
        addCustomInfoToCrashlytics();

        // Custom Menu setup
        setLeftMenuData();

        // remove all fragments from back stack
        FragmentUtil.removeAll(this);

        // Marks the first resume; onResume and checkUserInfo clear it.
        firstLaunch = true;

        autologinCalled = false;
        // Needs leftMenu, so it must follow the findViewById calls; without dark mode it only
        // paints the left menu in its branding colour.
        checkForDefaultDarkMode();

        try {
            // The launcher badge is first reset to 0 and then set to the stored unread count; a
            // count string that is not a number throws, and the exception is caught here.
            ShortcutBadger.applyCount(this, 0);
            ShortcutBadger.applyCount(this, Integer.valueOf(Globals.sUnreadAlerts));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Shows an in-app dialog for a push message rebroadcast as MSG_FCM_RECEIVE, reading
        // MESSAGE, ALERT_ID and UNREAD_COUNT from the extras. When ACTIONS and ACTION_INFO are
        // both present, the dialog gets server-defined action buttons; otherwise it gets a plain
        // View and Close pair. View loads the alert through getAlert with markAsRead set to true.
        onFCMReceived = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;
                Bundle _bundle = intent.getExtras();
                if (_bundle == null)
                    return;

                String message = _bundle.getString("MESSAGE", "");
                // A missing ALERT_ID becomes -1, which getAlert still sends to the server.
                String alertIdString = _bundle.getString("ALERT_ID", "-1");
                final int alertId = Integer.valueOf(alertIdString);
                final int unreadAlerts = _bundle.getInt("UNREAD_COUNT", 0);
                String hintMsg = "";
                // The hint shows UNREAD_COUNT minus one between the two label parts. A count of 3
                // gives 2 with the plural second part; a count of 1 picks the singular second
                // part.
                if (unreadAlerts > 0) {
                    if (unreadAlerts == 1)
                        hintMsg = LocString.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART1_LBL_TAG) + " " + (unreadAlerts - 1) + " " + LocString.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART2_LBL_TAG);
                    else
                        hintMsg = LocString.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART1_LBL_TAG) + " " + (unreadAlerts - 1) + " " + LocString.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART2_PLURAL_LBL_TAG);
                }

                // Refreshes an alert list that is on screen before the dialog appears.
                updateAlertListWhenNotificationArrives();

                boolean containsActionList = _bundle.containsKey("ACTIONS");
                boolean containsActionInfo = _bundle.containsKey("ACTION_INFO");

                // Display Alert
                if (containsActionList && containsActionInfo) {
                    // If either JSON string fails to parse, its variable stays null, and the null
                    // check further down then skips the dialog entirely.
                    JSONObject actionInfoObj = null;
                    JSONArray actionsArray = null;
                    try {
                        String actionListStr = _bundle.getString("ACTIONS", "");
                        if (actionListStr != null && !actionListStr.isEmpty())
                            actionsArray = new JSONArray(actionListStr);

                        String actionInfoStr = _bundle.getString("ACTION_INFO", "");
                        if (actionInfoStr != null && !actionInfoStr.isEmpty())
                            actionInfoObj = new JSONObject(actionInfoStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The buttons are ordered below and passed to Lib.ShowNotificationAlertDialog.
                    // Each handler casts the clicked view's tag to Dialog to close it, and prints
                    // any exception from that cast.
                    ArrayList<ActionButton> buttons = new ArrayList<>();

                    // View button is always added
                    ActionButton btn2 = new ActionButton(LocString.getString(StartupActivity.this, R.string.VIEW_LBL), true, new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            getAlert(alertId, true);
                            try {
                                ((Dialog) v.getTag()).cancel();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });


                    ActionButton btn3 = new ActionButton(LocString.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG), false, new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            try {
                                ((Dialog) v.getTag()).cancel();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });


                    ActionButton btn1 = null;
                    ActionButton btn1b = null;
                    ActionButton btn2b = null;

                    if (actionInfoObj != null && actionsArray != null) {
                        for (int i = 0; i < actionsArray.length(); i++) {
                            JSONObject singleAction;
                            try {
                                singleAction = actionsArray.getJSONObject(i);
                                String identifier = singleAction.getString("identifier");
                                String btnLabelTag = singleAction.getString("btnLblTag");

                                String buttonLabel = btnLabelTag;
                                // Label lookup. When no string resource is named btnLblTag
                                // (getIdentifier returns 0), LocString decides. Otherwise a
                                // non-empty LocString value wins, the app resource is the
                                // fallback, and the raw tag is kept when both are empty.
                                int resourceId = getResources().getIdentifier(btnLabelTag, "string", getPackageName());
                                if (resourceId < 1) {
                                    buttonLabel = LocString.getString(btnLabelTag);
                                } else {
                                    String localizedString = LocString.getString(btnLabelTag);
                                    if (!localizedString.equals("")) {
                                        buttonLabel = localizedString;
                                    } else {
                                        localizedString = getString(resourceId);
                                        if (!localizedString.equals("")) {
                                            buttonLabel = localizedString;
                                        }
                                    }
                                }

                                // Items without an identifier are skipped before any button is
                                // made.
                                if (identifier.isEmpty())
                                    continue;

                                if (actionInfoObj == null)
                                    continue;

                                // Known identifiers map to 0 for SetReminder, 1 for SendSample and
                                // 2 for ShowMember; any other text stays -1, matches no case and
                                // adds no button.
                                int identifierInt = -1;
                                switch (identifier) {
                                    case "SendSample":
                                        identifierInt = 1;
                                        break;
                                    case "ShowMember":
                                        identifierInt = 2;
                                        break;
                                    case "SetReminder":
                                        identifierInt = 0;
                                        break;
                                }
                                switch (identifierInt) {
                                    case 0: // SetReminder
                                        // memberId arrives as a string in ACTION_INFO and is
                                        // parsed here; a non-numeric value throws into the
                                        // per-item catch, which drops only this button.
                                        if (actionInfoObj.has("memberId")) {
                                            int memberId = Integer.parseInt(actionInfoObj.getString("memberId"));
                                            btn1b = new ActionButton(buttonLabel, true, new OnOneClickListener() {
                                                @Override
                                                public void onOneClick(View v) {
                                                    try {
                                                        ((Dialog) v.getTag()).cancel();
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                    setMemberReminder(memberId);
                                                }
                                            });

                                            // Called while the dialog is still being built, with a
                                            // null date, so a member screen on top is told about
                                            // this member before the user picks anything.
                                            verifyUpdateViewAfterReminderSet(memberId, null);

                                        }
                                        break;
                                    case 1: // SendSample
                                        // All four keys are required here, whereas handleIntent
                                        // supplies defaults when country or language is missing.
                                        if (actionInfoObj.has("sku") && actionInfoObj.has("memberId") && actionInfoObj.has("country") && actionInfoObj.has("language")) {
                                            final String sku = actionInfoObj.getString("sku");
                                            final String memberId = actionInfoObj.getString("memberId");
                                            final String country = actionInfoObj.getString("country");
                                            final String language = actionInfoObj.getString("language");

                                            btn1 = new ActionButton(buttonLabel, true, new OnOneClickListener() {
                                                @Override
                                                public void onOneClick(View v) {
                                                    try {
                                                        ((Dialog) v.getTag()).cancel();
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                    showSampleViewToSendSample(sku, memberId, country, language);
                                                }
                                            });
                                        }
                                        break;
                                    case 2: // ShowMember
                                        if (actionInfoObj.has("memberId")) {
                                            final int memberId = Integer.parseInt(actionInfoObj.getString("memberId"));
                                            btn2b = new ActionButton(buttonLabel, true, new OnOneClickListener() {
                                                @Override
                                                public void onOneClick(View v) {
                                                    try {
                                                        ((Dialog) v.getTag()).cancel();
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                    showMemberDetail(memberId, false);

                                                }
                                            });
                                        }
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The first action button found, in the order SendSample, SetReminder,
                        // ShowMember, leads; View and Close follow. With SetReminder and
                        // ShowMember both present, the order is [SetReminder, View, ShowMember,
                        // Close]; with ShowMember alone, it is [ShowMember, View, Close].
                        if (btn1 != null) {
                            buttons.add(btn1);
                            buttons.add(btn2);
                            buttons.add(btn2b);
                            buttons.add(btn3);
                        } else if (btn1b != null) {
                            buttons.add(btn1b);
                            buttons.add(btn2);
                            buttons.add(btn2b);
                            buttons.add(btn3);
                        } else if (btn2b != null) {
                            buttons.add(btn2b);
                            buttons.add(btn2);
                            buttons.add(btn3);
                        } else {
                            buttons.add(btn2);
                            buttons.add(btn3);
                        }

                        Lib.ShowNotificationAlertDialog(StartupActivity.this, Branding.aboutAppName, message, hintMsg, buttons, null);
                    }
                } else {
                    // Plain dialog for messages without server actions; both buttons set
                    // Globals.notificationDialog back to null after closing the dialog.
                    Lib.ShowNotificationAlertDialog(StartupActivity.this, Branding.aboutAppName, message, LocString.getString(StartupActivity.this, R.string.VIEW_LBL), LocString.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG), new OnOneClickListener() {
                        @Override
                        public void onOneClick(View view) {
                            getAlert(alertId, true);
                            ((Dialog) view.getTag()).cancel();
                            Globals.notificationDialog = null;
                        }
                    }, new OnOneClickListener() {
                        @Override
                        public void onOneClick(View view) {
                            ((Dialog) view.getTag()).cancel();
                            Globals.notificationDialog = null;
                        }
                    });
                }

                // The extras are cleared once the message has been handled.
                _bundle.clear();
            }
        };
        onPermissionDenied = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("MSG_PERMISSION_NAME")) {
                    intent.getStringArrayExtra("MSG_PERMISSION_NAME");
                }
            }
        };

        onPermissionGranted = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("MSG_PERMISSION_NAME")) {
                    intent.getStringArrayExtra("MSG_PERMISSION_NAME");
                }
            }
        };

        // Opens tip HTML or first-time help HTML in a full-screen WebPageFragment, after recording
        // it as shown through SuccessTipsUtil or HelpViewFirstTimeUtil. When both extras are
        // present, the tip extra wins.
        onFullScreenHTMLReceived = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String htmlStr = null;
                if (intent.hasExtra("MSG_SUCCESS_TIPS_HTML")) {
                    htmlStr = intent.getStringExtra("MSG_SUCCESS_TIPS_HTML");
                    SuccessTipsUtil.tipHasBeenDisplayed(StartupActivity.this);
                } else if (intent.hasExtra("MSG_FIRST_TIME_HELP_HTML")) {
                    htmlStr = intent.getStringExtra("MSG_FIRST_TIME_HELP_HTML");
                    HelpViewFirstTimeUtil.setViewAsSeen(StartupActivity.this);
                }

                if (htmlStr != null) {
                    try {
                        Bundle data = new Bundle();
                        data.putString("webPageViewHtmlStr", htmlStr);

                        // The options are a list of name/value pairs; the single pair
                        // ["FullScreen", "1"] is the same one that onDisplayAlert builds.
                        ArrayList<ArrayList<String>> optAry = new ArrayList<>();

                        // Build one option
                        ArrayList<String> ary = new ArrayList<>();
                        ary.add("FullScreen");
                        ary.add("1");
                        optAry.add(ary);
                        data.putSerializable("options", optAry);
                        WebPageFragment fragment = new WebPageFragment();
                        fragment.setArguments(data);
                        FragmentUtil.add(StartupActivity.this, fragment, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // A data-deletion broadcast ends this activity and sends its task to the background.
        onDeleteDataReceive = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
                moveTaskToBack(true);
            }
        };
        onMsgAlertBadgeChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showAlertBadgeCount();
            }
        };
        onMsgNewBranding = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleNewBranding();
            }
        };
    }

    /**
     * Rebuilds the main view after a branding change, unless no fragment is shown yet or
     * activation is on top.
     */
    private void handleNewBranding() {
        Fragment f = FragmentUtil.getTop(this);
        if (f != null && !(f instanceof ActivationFragment))
            FragmentUtil.replace(this, MainViewFragment.newInstance(), true);
    }

    /**
     * Registers the receivers created in onCreate, each with one action; onStop unregisters the
     * same set, so both lists must change together.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("FULL_SCREEN_HTML");
        LocalBroadcastManager.getInstance(StartupActivity.this).registerReceiver(onFullScreenHTMLReceived, filter);
        IntentFilter filter1 = new IntentFilter("MSG_PERMISSION_GRANTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onPermissionGranted, filter1);
        IntentFilter filter2 = new IntentFilter("MSG_PERMISSION_DENIED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onPermissionDenied, filter2);
        IntentFilter filter3 = new IntentFilter("MSG_DELETE_DATA_INTENT");
        LocalBroadcastManager.getInstance(this).registerReceiver(onDeleteDataReceive, filter3);
        IntentFilter filter4 = new IntentFilter("MSG_DELETE_DATA_INTENT");
        LocalBroadcastManager.getInstance(this).registerReceiver(onDeleteDataReceive, filter4);
        IntentFilter filter5 = new IntentFilter("MSG_FCM_RECEIVE");
        LocalBroadcastManager.getInstance(this).registerReceiver(onFCMReceived, filter5);
        IntentFilter filter6 = new IntentFilter("MSG_ALERT_BADGE_CHANGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(onMsgAlertBadgeChange, filter6);
        IntentFilter filter7 = new IntentFilter("MSG_NEW_BRANDING");
        LocalBroadcastManager.getInstance(this).registerReceiver(onMsgNewBranding, filter7);

    }

    /**
     * Decides what runs each time the activity returns to the foreground. The login branches
     * compare dates that Globals persists and that onLogin sets from REQUIRE_LOGIN_DAYS.
     */
    @Override
    public void onResume() {
        super.onResume();
        NmApplication.activityResumed();

        // Stores the device locale as "language-country", for example "en-US", so that
        // checkUserInfo can detect a later change.
        if (Globals.storedLan == null || Globals.storedLan.isEmpty())
            Globals.setStoredLan(StartupActivity.this, Lib.getLanguage() + "-" + Lib.getCountry());

        // A session id exists only after activation; without one, onCreateHelper shows activation
        // or login.
        if (Globals.sessionId != null && Globals.sessionId.length() > 0) {
            Calendar cal = Calendar.getInstance();

            // A non-null until date means the server asked for periodic logins. Inside that window
            // the app logs in at most once per calendar day; once the window has passed, the
            // session is dropped through Lib.logout.
            if (Globals.autoLoginUntilDate != null) {
                if (cal.before(Globals.autoLoginUntilDate)) {
                    // Check login date and check user info no more then once a day
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    // if we haven't logged in today, go login
                    if (Globals.autoLoggedDate.before(cal)) {
                        login(null, null, Globals.sessionId, null);
                        // cal now holds today's midnight, and that value is stored. A resume later
                        // the same day therefore compares equal rather than before, and runs
                        // checkUserInfo; the first resume on the next day logs in again.
                        Globals.setAutoLoggedDate(StartupActivity.this, cal);
                    } else {
                        checkUserInfo();
                    }

                } else {
                    // auto login period expired, reset data
                    Globals.setAutoLoginUntilDate(StartupActivity.this, null);
                    Lib.logout(StartupActivity.this);
                }
            } else {
                // normal auto login one time a day no matter what
                if (Globals.autoLoginDate.before(cal)) {
                    // need to do auto login and set a new autologin day
                    login(null, null, Globals.sessionId, null);
                    // autoLoginDate holds the earliest time of the next login. A login at 09:00
                    // sets it to 09:00 the next day, and until then resumes only run
                    // checkUserInfo.
                    Calendar nextLoginCal = Calendar.getInstance();
                    nextLoginCal.add(Calendar.DAY_OF_MONTH, 1);
                    Globals.setAutoLoginDate(StartupActivity.this, nextLoginCal);
                    // In this branch cal was not reset to midnight, so autoLoggedDate gets the
                    // current time.
                    Globals.setAutoLoggedDate(StartupActivity.this, cal);
                } else {
                    checkUserInfo();
                }
            }
        } else {
            // If we're not activated then we won't have a sessionId
            onCreateHelper();
        }

        // Later resumes no longer count as the first launch.
        firstLaunch = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        NmApplication.activityPaused();
    }

    /**
     * Mirrors onStart by removing every receiver, then asks each ServiceApiHelper still held to
     * stop its call.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onFullScreenHTMLReceived);
        LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onPermissionGranted);
        LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onPermissionDenied);
        LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onDeleteDataReceive);
        LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onFCMReceived);
        LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onMsgAlertBadgeChange);
        LocalBroadcastManager.getInstance(StartupActivity.this).unregisterReceiver(onMsgNewBranding);

        if (serviceApiHelperLogin != null) serviceApiHelperLogin.stopCall();
        if (serviceApiHelperGetAlerts != null) serviceApiHelperGetAlerts.stopCall();
        if (serviceApiHelperHeartBeat != null) serviceApiHelperHeartBeat.stopCall();
        if (serviceApiHelperRetrieveAlertReceipt != null) serviceApiHelperRetrieveAlertReceipt.stopCall();
        if (serviceApiHelperSubscriptionInfoCheckGroupText != null) serviceApiHelperSubscriptionInfoCheckGroupText.stopCall();
        if (serviceApiHelperGetWebPage != null) serviceApiHelperGetWebPage.stopCall();
        if (serviceApiHelperDeleteAlert != null) serviceApiHelperDeleteAlert.stopCall();
        if (serviceApiHelperModifyMembers != null) serviceApiHelperModifyMembers.stopCall();
        if (serviceApiHelperServerLog != null) serviceApiHelperServerLog.stopCall();

        serviceApiHelperLogin = null;
        serviceApiHelperGetAlerts = null;
        serviceApiHelperHeartBeat = null;
        serviceApiHelperRetrieveAlertReceipt = null;
        serviceApiHelperSubscriptionInfoCheckGroupText = null;
        serviceApiHelperGetWebPage = null;
        serviceApiHelperDeleteAlert = null;
    }

    /**
     * setIntent makes getIntent return the new intent, which onCreateHelper reads for its EXIT
     * flag; the new extras are also acted on at once through handleIntent.
     */
    @Override
    protected void onNewIntent(Intent paramIntent) {
        super.onNewIntent(paramIntent);
        setIntent(paramIntent);
        handleIntent(paramIntent);
    }

    /**
     * InAppPurchaseUtil sees every result first. Request code 12345 turns a picked contact into a
     * Person and rebroadcasts it locally under the action string "12345"; any other code goes to
     * super, so fragments receive their own results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        InAppPurchaseUtil.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 12345:
                if (resultCode == RESULT_OK) {
                    Person contactPerson = Lib.getPersonFromIntent(data, StartupActivity.this);
                    if (contactPerson != null) {
                        Intent m = new Intent();
                        m.setAction("12345");
                        m.putExtra("Person", contactPerson);
                        LocalBroadcastManager.getInstance(StartupActivity.this).sendBroadcast(m);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Back closes the right panel first, then the left menu, and only then lets the top fragment
     * handle the key. ExtListFragment and ExtFragment run their own onBackPressed; any other case
     * falls to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (!isRightMenuClosed) {
            closeRightMenu(null);
        } else if (!isLeftMenuClosed) {
            closeLeftMenu();
        } else {
            Fragment f = FragmentUtil.getTop(this);
            if (f != null) {
                if (f instanceof ExtListFragment) {
                    ((ExtListFragment) f).onBackPressed();
                } else if (f instanceof ExtFragment) {
                    ((ExtFragment) f).onBackPressed();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Switches the menu colours from the night-mode bits of the current configuration.
     * UI_MODE_NIGHT_UNDEFINED matches neither case and changes nothing, and setDarkMode does
     * nothing unless branding allows dark mode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int currentNightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're in day time
                setLightMode();
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're at night!
                setDarkMode();
                break;
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Acts on a notification tap. ACTION, ACTION_INFO and ALERT_ID together run that action
     * directly, without a dialog; ALERT_ID alone opens the alert and marks it read. Afterwards
     * every notification of the app is cleared, but an exception from bad JSON or a non-numeric id
     * skips that step.
     */
    private void handleIntent(Intent intent) {
        if (intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;
        try {
            if (bundle.containsKey("ACTION") && bundle.containsKey("ACTION_INFO") && bundle.containsKey("ALERT_ID")) {
                String actionInfoStr = bundle.getString("ACTION_INFO", "");
                String actionStr = bundle.getString("ACTION", "");
                int alertId = Integer.parseInt(bundle.getString("ALERT_ID", "0"));
                boolean isReminderNotification = bundle.getBoolean("IS_REMINDER_NOTIFICATION", false);
                JSONObject actionInfo = null;

                if (!actionInfoStr.isEmpty())
                    actionInfo = new JSONObject(actionInfoStr);

                // The action runs only when ACTION is non-empty and ACTION_INFO parsed to an
                // object.
                if (!actionStr.isEmpty() && actionInfo != null) {
                    int intAction = -1;
                    // Same mapping as in the push dialog: SetReminder is 0, SendSample 1,
                    // ShowMember 2, and anything else -1.
                    switch (actionStr) {
                        case "SendSample":
                            intAction = 1;
                            break;
                        case "ShowMember":
                            intAction = 2;
                            break;
                        case "SetReminder":
                            intAction = 0;
                            break;
                    }
                    switch (intAction) {
                        case 0: // SetReminder
                            if (actionInfo.has("memberId")) {
                                int memberId = Integer.parseInt(actionInfo.getString("memberId"));
                                setMemberReminder(memberId);
                            }
                            break;
                        case 1: // SendSample
                            if (actionInfo.has("sku") && actionInfo.has("memberId")) {
                                // Defaults used when the notification leaves out country or
                                // language.
                                String country = "US";
                                String language = "en";
                                if (actionInfo.has("country"))
                                    country = actionInfo.getString("country");
                                if (actionInfo.has("language"))
                                    language = actionInfo.getString("language");

                                showSampleViewToSendSample(actionInfo.getString("sku"), actionInfo.getString("memberId"), country, language);
                            }
                            break;
                        case 2:// ShowMember
                            // isReminderNotification lets showMemberDetail refresh the reminder
                            // state of a member list already on screen.
                            if (actionInfo.has("memberId")) {
                                showMemberDetail(Integer.parseInt(actionInfo.getString("memberId")), isReminderNotification);
                            }
                            break;
                    }
                }
            } else if (bundle.containsKey("ALERT_ID")) {
                int alertId = Integer.parseInt(bundle.getString("ALERT_ID", "0"));
                getAlert(alertId, true);
            }

            // Clears this app's notifications from the shade once the tap has been handled.
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            notificationManagerCompat.cancelAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reuses a MemberListFragment on top of the stack by asking it to show the member; otherwise
     * pushes a new one opened at that member. Both side menus are closed first.
     */
    public void showMemberDetail(int memberId, boolean isReminderNotification) {
        closeLeftMenu();
        closeRightMenu(null);
        Fragment topFragment = FragmentUtil.getTop(this);
        if (topFragment instanceof MemberListFragment) {
            if (isReminderNotification)
                verifyUpdateViewAfterReminderSet(memberId, null);

            ((MemberListFragment) topFragment).displayMemberDetails(memberId);
        } else {
            FragmentUtil.add(this, MemberListFragment.newInstance(memberId), true);
        }
    }

    /**
     * Opens a date-time picker seeded with the next full hour and sends the chosen time through
     * setReminderToMember; a time in the past only shows an error.
     */
    private void setMemberReminder(final int memberId) {
        closeLeftMenu();
        closeRightMenu(null);

        // Default reminder time: the next full hour
        Calendar newDateCal = Calendar.getInstance();
        // Example: 14:37:12 becomes 15:37:12 and then 15:00:00. At 23:20 the add rolls into the
        // next day and gives 00:00.
        newDateCal.add(Calendar.HOUR, 1);
        newDateCal.set(Calendar.MINUTE, 0);
        newDateCal.set(Calendar.SECOND, 0);
        newDateCal.set(Calendar.MILLISECOND, 0);

        Lib.showDateTimePicker(StartupActivity.this, newDateCal, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar date) {
                try {
                    // The choice is compared with the moment of selection, so a time even a second
                    // in the past is refused.
                    if (date.before(Calendar.getInstance())) {
                        Lib.ShowSimpleAlertDialog(StartupActivity.this,
                                LocString.getString(StartupActivity.this, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                    } else {
                        // Make a call to server
                        setReminderToMember(memberId, date);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    onFailure();
                }
            }

            // Cancelling also notifies the member screen, with a null date.
            @Override
            public void onNothingSelected() {
                // cancel - uncheck member to uncover reminder text
                verifyUpdateViewAfterReminderSet(memberId, null);
            }
        });
    }

    /**
     * Pushes a SamplesFragment preset with the product sku, the member and the locale, after
     * closing both menus.
     */
    private void showSampleViewToSendSample(String sku, String memberId, String country, String language) {
        closeLeftMenu();
        closeRightMenu(null);
        FragmentUtil.add(this, SamplesFragment.newInstance(sku, memberId, country, language), true);
    }


    /**
     * Requests one alert from the server. Without a user id (-1 or 0) or a session id, nothing is
     * sent. enableErrorAlerts(false) is set on the helper; a server-side failure logs the alert id
     * through sendServerLog and then shows onFailure.
     */
    public void getAlert(final int alertId, boolean markAsRead) {
        if (Globals.userId == -1 || Globals.userId == 0 || Globals.sessionId == null || Globals.sessionId.equals(""))
            return;

        RequestObject requestObject = new RequestObject(RetrieveAlertMessage.create(alertId, markAsRead), Constants.MsgTypeRetrieveAlert);
        serviceApiHelperGetAlerts = ServiceApiHelper.getInstance(StartupActivity.this);
        serviceApiHelperGetAlerts.enableErrorAlerts(false);
        serviceApiHelperGetAlerts.enqueue(requestObject, true,
                new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject message) {
                        // The menus are closed before onDisplayAlert may push the alert page.
                        closeLeftMenu();
                        closeRightMenu(null);

                        onDisplayAlert(message);
                    }

                    @Override
                    public void onMsgFailure(String failedMessage) {
                        sendServerLog(StartupActivity.this, alertId);
                        onFailure();
                    }

                    @Override
                    public void onHttpFailure() {
                        onFailure();
                    }
                });
    }


    /**
     * Sends the new reminder time. Only a reply that carries "Text" shows that text and updates
     * the member screen with the chosen date.
     */
    private void setReminderToMember(final int memberId, final Calendar selectedDate) {
        RequestObject requestObject = new RequestObject(MemberSetReminderMessage.create(memberId, selectedDate), Constants.MsgTypeMemberSetReminder);
        serviceApiHelperModifyMembers = ServiceApiHelper.getInstance(this);
        serviceApiHelperModifyMembers.enqueue(requestObject, true,
                new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject message) {
                        try {
                            if (message.has("Text")) {
                                String str = message.getString("Text");
                                Lib.ShowSimpleAlertDialog(StartupActivity.this, str);
                                verifyUpdateViewAfterReminderSet(memberId, selectedDate);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onMsgFailure(String failedMessage) {
                        onFailure();
                    }

                    @Override
                    public void onHttpFailure() {
                        onFailure();
                    }
                });
    }

    /**
     * Forwards a reminder change to whichever member list, details or edit fragment is on top; any
     * other fragment is left alone. Callers pass a null calendar when no new time was set.
     */
    private void verifyUpdateViewAfterReminderSet(int memberId, Calendar calendar) {
        Fragment top = FragmentUtil.getTop(StartupActivity.this);
        if (top instanceof MemberListFragment || top instanceof MemberEditFragment || top instanceof MemberDetailsFragment) {
            if (top instanceof MemberListFragment)
                ((MemberListFragment) top).onMemberChangedReminder(memberId, calendar);
            else if (top instanceof MemberDetailsFragment)
                ((MemberDetailsFragment) top).onMemberChangedReminder(memberId, calendar);
            else if (top instanceof MemberEditFragment)
                ((MemberEditFragment) top).onMemberChangedReminder(memberId, calendar);
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                String id = getString(R.string.custom_notification_channel_id);
                CharSequence name = getString(R.string.custom_notification_channel_name, Branding.aboutAppName);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_tone);

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // IMPORTANCE_DEFAULT lets notifications make sound without popping up over other
                // apps.
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setSound(sound, audioAttributes);

                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the user id for Crashlytics reports.
     */
    public void addCustomInfoToCrashlytics() {
        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(Globals.userId));
    }

    /**
     * Runs on resume when no login was due. A changed device locale triggers a fresh login with
     * the stored session; otherwise the first resume builds the screens through onCreateHelper,
     * and later resumes may ask for a tip. An hourly server log is then sent if none was ever
     * sent, or if at least one full hour has passed.
     */
    private void checkUserInfo() {
        String lan = Lib.getLanguage();
        String country = Lib.getCountry();

        // A null stored language skips the comparison. For example, a stored "en-US" with the
        // device now on "fr-FR" saves "fr-FR" and logs in again.
        if (Globals.storedLan != null && lan != null && country != null
                && !Globals.storedLan.equals(lan + "-" + country)) {
            Globals.setStoredLan(StartupActivity.this, lan + "-" + country);

            autologinCalled = true;
            login(null, null, Globals.sessionId, null);
        } else if (firstLaunch) {
            onCreateHelper();
            firstLaunch = false;
        } else
            shouldDisplayATip();

        // Send Hourly log
        try {
            if (Globals.hourlyServerLogTime == null) {
                sendHourlyServerLog();
            } else {
                Calendar newCalendar = Calendar.getInstance();
                long different = newCalendar.getTimeInMillis() - Globals.hourlyServerLogTime.getTimeInMillis();
                // Whole hours by integer division: 59 minutes gives 0 and sends nothing; 61
                // minutes gives 1 and sends.
                long elapsedHours = different / 1000 / 60 / 60;
                if (elapsedHours >= 1) {
                    sendHourlyServerLog();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dark mode needs both the system night mode and Branding.isDarkModeEnabled; otherwise Globals
     * is set to light, and only the left menu gets its branding colour.
     */
    public void checkForDefaultDarkMode(){
        int currentNightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES && Branding.isDarkModeEnabled) {
            // Night mode is active and allowed by branding
            setDarkMode();
        } else {
            Globals.isDarkModeEnabled = false;
            leftMenu.setBackgroundColor(Branding.appMainViewLeftMenuColor);
        }
    }

    /**
     * Applies dark colours to the right-panel buttons, the left menu, the bottom-bar icons and the
     * alert badge; nothing happens when branding disallows dark mode.
     */
    private void setDarkMode(){
        if (Branding.isDarkModeEnabled){
            Globals.isDarkModeEnabled = true;

            // Change right menu colors
            changeRightMenuColors();

            // Change left menu tint color
            float amountToDarker = 1f - ((float) Branding.darkModePercentage) / 100f;
            // With darkModePercentage 30, the factor handed to Lib.darkerColor is 1 - 30/100 =
            // 0.7.
            leftMenu.setBackgroundColor(Lib.darkerColor(Branding.appMainViewLeftMenuColor, amountToDarker));

            setColorToImages(leftMenu);
            setColorToImages((ViewGroup) bottomMenuContent);
            changeAlertBadgeColor();
        }
    }

    /**
     * Unlike setDarkMode, this runs without checking branding, so it also resets the views after a
     * switch back to day mode.
     */
    private void setLightMode(){
        Globals.isDarkModeEnabled = false;

        // Change right menu colors
        changeRightMenuColors();

        leftMenu.setBackgroundColor(Branding.appMainViewLeftMenuColor);

        setColorToImages(leftMenu);
        setColorToImages((ViewGroup) bottomMenuContent);
        changeAlertBadgeColor();
    }

    /**
     * Both calls cover the Apply and Clear buttons of the right panel and run on every mode
     * change.
     */
    private void changeRightMenuColors(){
        Lib.setDarkModeTextColor(StartupActivity.this, btnApply, btnClear); // Only Text color change
        Lib.setDarkModeBackgroundColor(StartupActivity.this, btnApply, btnClear); // Only Background color change
    }

    /**
     * Gives the alert badge a drawable built from the light variant of darkRed, with white text;
     * the three 25 dp values are converted to pixels for CustomDrawable.
     */
    private void changeAlertBadgeColor(){
        if (mAlertBadge != null){
            CustomDrawable notificationBadgeMemberListDrawable = new CustomDrawable(
                    CustomColor.make(ContextCompat.getColor(this, R.color.darkRed)).getLightColor(),
                    Lib.converDpToPixel(this, 25),
                    Lib.converDpToPixel(this, 25),
                    Lib.converDpToPixel(this, 25));

            mAlertBadge.setBackgroundDrawable(notificationBadgeMemberListDrawable);
            mAlertBadge.setTextColor(CustomColor.make(Color.WHITE).getWhiteColor());
        }
    }

    /**
     * Chooses the first screen. An EXIT extra on the launching intent ends the activity at once.
     * Otherwise the status bar and fonts are set, activation or login is shown when needed, and in
     * the normal case a preload starts, the main view replaces the stack and the intent's
     * notification action runs. Any exception shows the error dialog that closes the activity.
     */
    public void onCreateHelper() {
        try {
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
                return;
            }

            changeStatusBarColor();

            // Applies the branded fonts to every text view already in the content layout.
            ViewGroup root = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
            setFontForContainer(root);

            // Activation is shown until it is complete. For DISTRIBUTOR or NONE mode it is also
            // shown while no session id is stored, except after Lib.logout (the REQUIRE_LOGIN_DAYS
            // window ended): an activated app then signs in again on the login screen. The return
            // keeps the main view and intent handling from running underneath.
            if (!Globals.activationComplete || (Globals.sessionId.length() == 0 && (Globals.appMode == Types.RoleType.DISTRIBUTOR || Globals.appMode == Types.RoleType.NONE))) {
                Fragment f = FragmentUtil.getTop(this);
                if (Globals.activationComplete) {
                    if (!(f instanceof LoginFragment)) {
                        FragmentUtil.replace(this, new LoginFragment(), true);
                    }
                } else if (!(f instanceof ActivationFragment)) {
                    FragmentUtil.replace(this, new ActivationFragment(), true);
                }
                return;
            }

            // Starts loading the preloaded page before the main view is shown.
            checkForPreloadedView(); // preload web page in background

            FragmentUtil.replace(this, MainViewFragment.newInstance(), true);
            // Runs after the main view is in place, so a fragment opened by a notification action
            // sits above it.
            handleIntent(getIntent());
            shouldDisplayATip();
        } catch (Exception ex) {
            ex.printStackTrace();
            onError();
        }
    }

    /**
     * Looks for the first top menu item whose argument is "preload" and loads its page into the
     * static webView. An action of the form "name|||url" loads that URL; otherwise the page is
     * fetched from the server under the upper-cased name, so "html_news" asks for "HTML_NEWS".
     */
    public void checkForPreloadedView() {
        try {
            String preloadedAction = null;
            if (menusTop.length() > 0) {
                for (int i = 0; i < menusTop.length(); i++) {
                    JSONObject singleMenu = menusTop.getJSONObject(i);
                    if (singleMenu.has("argument") && singleMenu.getString("argument").equals("preload")
                            && singleMenu.has("action")) {
                        preloadView = true;
                        preloadedAction = singleMenu.getString("action");
                        break;
                    }
                }
            }
            if (preloadView && preloadedAction != null) {
                String[] stringList = preloadedAction.split("[|||]+");
                String action = stringList[0];
                String actionData = null;
                if (stringList.length > 1)
                    actionData = stringList[1];

                if (actionData != null && actionData.length() != 0 && Lib.isStringUrl(actionData))
                    onPreload(actionData);
                else
                    getWebPage(action.toUpperCase()); //pre-load in background thread
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Use this method to retrieve HTML from server
     */
    private void getWebPage(final String webPageTitle) {
        // Asks the server for the named page's HTML and preloads it when it is non-empty; both
        // failure callbacks are empty, so on failure the preload does not happen.
        RequestObject requestObject = new RequestObject(WebPageMessage.create(webPageTitle), Constants.MsgTypeWebPage);
        serviceApiHelperGetWebPage = ServiceApiHelper.getInstance(StartupActivity.this);
        serviceApiHelperGetWebPage.enqueue(requestObject, false,
                new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject message) {
                        try {
                            String html = "";
                            if (message.has("Html"))
                                html = message.getString("Html");
                            if (!html.isEmpty()) {
                                onPreload(html);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onHttpFailure() {
                    }

                    @Override
                    public void onMsgFailure(String i) {
                    }
                });
    }

    /**
     * Builds a new WebView on each call, replacing the static one, and loads either the URL or the
     * HTML string given. Its WebViewClient turns the app's own "pridalor:" links, and mailto, tel
     * and PDF links, into actions instead of page loads.
     */
    private void onPreload(String htmlStrOrURL) {
        webView = new VideoEnabledWebView(getApplicationContext());
        if (webView != null) {
            webView.requestFocusFromTouch();
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null) {
                        if (url.contains("pridalor:Vendoti")) {
                            String delims = ":";
                            String link = "";
                            String title = "";

                            if (url.contains("Link")) {
                                String[] tokens = url.split(delims);
                                try {
                                    if (tokens.length > 0) {
                                        for (int i = 0; i < tokens.length; i++) {
                                            if (tokens[i].equals("Link"))
                                                link = tokens[i + 1] + ":" + tokens[i + 2];
                                            else if (tokens[i].equals("Title"))
                                                title = URLDecoder.decode(tokens[i + 1], StandardCharsets.UTF_8.name());
                                        }

                                        openShareIntent(link, title);

                                        return true;
                                    }
                                    return true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        } else if (url.startsWith("mailto:")) {
                            try {
                                Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(emailIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.startsWith("tel:")) {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(callIntent);
                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.contains("pridalor:close")) {
                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.regionMatches(true, 0, "pridalor:Menu", 0, 14) || url.equalsIgnoreCase("localpage://MAIN")) {
                            FragmentUtil.remove(StartupActivity.this);
                            return true;
                        } else if (url.startsWith("pridalor:Alert:")) {
                            // Expected shape is "pridalor:Alert:<Delete|Close>:<id>". Split on
                            // ':' this is [pridalor, Alert, Delete, 123], so the verb is token[2]
                            // and the id is token[3]. An id that does not parse stays -1, and then
                            // neither Delete nor Close is acted on.
                            int alertId = -1;
                            String[] token = url.split(":");
                            if (token.length > 3) {
                                try {
                                    alertId = Integer.parseInt(token[3]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    alertId = -1;
                                }
                                if (alertId != -1) {
                                    if ((token[2] != null) && (token[2].equals("Delete"))) {
                                        // The alert list is told first through MSG_ALERT_DELETE;
                                        // then the page is hidden and the server delete starts.
                                        // deleteAlert removes the top fragment once the server
                                        // confirms.
                                        Intent m = new Intent("MSG_ALERT_DELETE");
                                        m.putExtra("MSG_ALERT_ID", alertId);
                                        LocalBroadcastManager.getInstance(StartupActivity.this).sendBroadcast(m);
                                        try {
                                            webView.setVisibility(View.INVISIBLE);
                                            deleteAlert(alertId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if ((token[2] != null) && (token[2].equals("Close"))) {
                                        FragmentUtil.remove(StartupActivity.this);
                                    }
                                }
                            } else {
                                // Without an id, as in "pridalor:Alert:Close", Close still removes
                                // the top fragment.
                                if ((token[2] != null) && (token[2].equals("Close"))) {
                                    FragmentUtil.remove(StartupActivity.this);
                                }
                            }
                            return true;
                        } else if (url.startsWith("pridalor:GotoAction:")) {
                            // Expected shape is "pridalor:GotoAction:<action>[:<title>]". The
                            // action goes to menuCB with no subaction, options or argument.
                            String[] tempAry = url.split(":");
                            if (tempAry.length > 2) {
                                String act = tempAry[2]; // action
                                String title = "";
                                if (tempAry.length > 3)
                                    title = tempAry[3];
                                if (act != null && act.length() > 0)
                                    menuCB(act, null, null, title, null);
                            }
                            return true;
                        } else if (url.equalsIgnoreCase("pridalor:GotoAlertList")) {
                            // Returns to the main view before pushing the alert list, so the list
                            // sits directly above it.
                            Lib.returnToMainView(StartupActivity.this);
                            FragmentUtil.add(StartupActivity.this, new AlertListFragment(), true);
                            return true;
                        } else if (url.toLowerCase().contains("pridalor:ExternalBrowserUrl".toLowerCase())) {
                            // substring(29) drops the 28-character "pridalor:ExternalBrowserUrl"
                            // plus one separator character after it. This only yields the target
                            // URL when the prefix sits at the very start of the URL.
                            final String urlStr = url.substring(29);

                            // The progress indicator stays up while GetCalendarFileIfExists runs;
                            // the callback removes it after starting a viewer.
                            Lib.ShowProgress(StartupActivity.this);
                            WebPageFragment.GetCalendarFileIfExists getCalendarFileIfExists = new WebPageFragment.GetCalendarFileIfExists(StartupActivity.this, urlStr, new WebPageFragment.GetCalendarFileIfExistsListener() {
                                @Override
                                public void onFileDownloaded(boolean downloadedfileExists, File existingFile) {
                                    try {
                                        Uri f = null;
                                        Intent intent = new Intent(Intent.ACTION_VIEW);

                                        if (downloadedfileExists) {
                                            // we will use existingFile here

                                            if (existingFile != null) {
                                                f = Uri.fromFile(existingFile);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                                    f = FileProvider.getUriForFile(StartupActivity.this, getString(R.string.file_provider_authority), existingFile);

                                                intent.setDataAndType(f, "application/ics");
                                                intent.setClipData(ClipData.newRawUri("", f));
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                StartupActivity.this.startActivity(intent);
                                                Lib.RemoveProgress();
                                            } else
                                                onFailure();
                                        } else {
                                            //we will go directly to the browser with this URL
                                            intent.setData(Uri.parse(urlStr));
                                            // With no calendar file, the URL opens in whichever
                                            // app handles ACTION_VIEW for it.
                                            StartupActivity.this.startActivity(intent);
                                            Lib.RemoveProgress();

                                            FragmentUtil.remove(StartupActivity.this);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        onFailure();
                                    }
                                }
                            });
                            getCalendarFileIfExists.execute();

                            return true;
                        } else if (url.toLowerCase().contains("pridalor:Share:Facebook:".toLowerCase())) {
                            // 25 is the exact length of "pridalor:Share:Facebook:", so the rest
                            // of the URL is the text to share. The prefix must be at the start
                            // even though the test above uses contains.
                            String text = url.substring(25);
                            ShareUtil.shareToFacebook(StartupActivity.this, text, null);
                            FragmentUtil.remove(StartupActivity.this);

                            return true;
                        } else if (url.toLowerCase().contains("pridalor:share:video")) {
                            return true;

                        } else if (url.toLowerCase().endsWith(".pdf")) {
                            // Use Google doc to view pdf files
                            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                            // A PDF link opens in an external viewer only if Lib.isIntentAvailable
                            // reports the docs package named below. Otherwise, or if starting the
                            // viewer fails, the user is asked to install a PDF reader; the page is
                            // removed either way.
                            pdfIntent.setDataAndType(Uri.parse(url), "application/pdf");
                            String docsAppPackageName = "com.google.android.apps.docs";
                            if (Lib.isIntentAvailable(StartupActivity.this, pdfIntent, docsAppPackageName)) {
                                pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivity(pdfIntent);
                                } catch (Exception e) {
                                    Lib.ShowSimpleAlertDialog(StartupActivity.this, "", LocString.getString(StartupActivity.this, R.string.INSTALL_PDF_READER_LBL), LocString.getString(StartupActivity.this, R.string.OK_LBL_TAG));
                                }
                            } else {
                                Lib.ShowSimpleAlertDialog(StartupActivity.this, "", LocString.getString(StartupActivity.this, R.string.INSTALL_PDF_READER_LBL), LocString.getString(StartupActivity.this, R.string.OK_LBL_TAG));
                            }

                            FragmentUtil.remove(StartupActivity.this);
                            return true;

                        } else if (url.startsWith("pridalor:shareViaEmail:")) {
                            // not handled
                            return true;
                        } else if (url.startsWith("pridalor:shareViaText:")) {
                            // "pridalor:shareViaText:Hello%20you" becomes "Hello you" in the share
                            // chooser; if decoding fails, the still-encoded text is shared.
                            String textStr = url.replaceFirst("pridalor:shareViaText:", "");
                            try {
                                textStr = URLDecoder.decode(textStr, "UTF-8");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, textStr);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, ""));
                            FragmentUtil.remove(StartupActivity.this);
                            return true;

                        } else if (url.startsWith("pridalor:dialogAlert:")) { // Show Android JS Alert Dialog
                            // Same prefix removal and decoding as shareViaText, but the text is
                            // shown in a simple alert dialog and the page stays.
                            String str = url.replaceFirst("pridalor:dialogAlert:", "");
                            try {
                                str = URLDecoder.decode(str, "UTF-8");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            Lib.ShowSimpleAlertDialog(StartupActivity.this, str);
                            return true;
                        } else if (url.startsWith("pridalor:youtubeplayer:")) {
                            // The rest of the URL after the prefix is passed on as the video id.
                            String videoId = url.replaceFirst("pridalor:youtubeplayer:", "");
                            startInYouTubeAPI(videoId);
                            return true;
                        } else if (url.startsWith("pridalor:IAP:subscription:purchase")) {
                            // Split on ':', the URL needs at least five parts, because positions
                            // 2, 3 and 4 become the sku, done and error arguments of
                            // inAppPurchase.
                            String[] dataAry = url.split(":");
                            inAppPurchase(dataAry[2], dataAry[3], dataAry[4]);
                            return true;
                        } else if (url.startsWith("pridalor:MediaGrid:")) {
                            // Handled here like the GotoAction branch, so the WebView does not
                            // also try to load the pridalor: URL.
                            Fragment fragment = MediaGridFragment.newInstance(url.replaceFirst("pridalor:MediaGrid:", ""), null, Globals.getTitleForUrlIcon(StartupActivity.this, "media"), null);
                            FragmentUtil.replace(StartupActivity.this, fragment, true);
                            return true;
                        } else
                            return false;
                    }
                    // Reached only for a null url, since every branch above returns.
                    Lib.ShowProgress(StartupActivity.this);
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        // Progress is removed whenever a page finishes loading.
                        Lib.RemoveProgress();
                        String webTitle = view.getTitle();
                        if (webTitle != null && webTitle.toUpperCase().contains("CORDOVA")) {
                            Lib.RemoveProgress();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Load errors are only logged, under the WebPageFragment tag.
                    Log.e(WebPageFragment.class.getSimpleName(), description);
                }
            });

            // The inflated loading view is handed to VideoEnabledWebChromeClient together with the
            // WebView; the fullscreen toggle callback does nothing.
            View loadingView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_loading_video, null);
            final VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(this, null, null, loadingView, webView) {
            };

            webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                @Override
                public void toggledFullscreen(boolean fullscreen) {
                }
            });

            webView.setWebChromeClient(webChromeClient);
            // JavaScript and DOM storage are enabled before the content loads, so scripts run on
            // the first page.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            // Lib.isStringUrl chooses between loading a URL and rendering the string as HTML with
            // a null base URL, in which case relative links resolve against about:blank.
            if (Lib.isStringUrl(htmlStrOrURL))
                webView.loadUrl(htmlStrOrURL);
            else
                webView.loadDataWithBaseURL(null, htmlStrOrURL, "text/html", "utf-8", null);
        }
    }

    /**
     * Shares plain text through the chooser built by Lib.customChooserIntent. A title is added
     * only when it is non-empty, and any failure is only printed.
     */
    private void openShareIntent(String shareData, String title) {
        try {
            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_TEXT, shareData);
            if (title != null && !title.isEmpty()) {
                emailIntent.putExtra(Intent.EXTRA_TITLE, title);
            }
            startActivity(Lib.customChooserIntent(this, emailIntent, null, LocString.getString(StartupActivity.this, R.string.CHOOSE_APP_TO_SHARE_MSG)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the alert on the server and, on success, removes the top fragment; both failure
     * kinds show the generic error dialog.
     */
    private void deleteAlert(final int alertIdToDelete) {
        RequestObject requestObject = new RequestObject(AlertDeleteMessage.create(alertIdToDelete), Constants.MsgTypeAlertDelete);
        serviceApiHelperDeleteAlert = ServiceApiHelper.getInstance(StartupActivity.this);
        serviceApiHelperDeleteAlert.enqueue(requestObject, true,
                new ServiceApiHelper.CallBack<AlertsResponse>() {
                    @Override
                    public void onMsgReceive(AlertsResponse message) {
                        FragmentUtil.remove(StartupActivity.this);
                    }

                    @Override
                    public void onMsgFailure(String i) {
                        onFailure();
                    }

                    @Override
                    public void onHttpFailure() {
                        onFailure();
                    }
                });
    }

    /**
     * Opens VideoViewActivity for the id with looping off. Request code 1 has no case in
     * onActivityResult, so its result falls to super.
     */
    private void startInYouTubeAPI(String videoKey) {
        Intent intent = new Intent(StartupActivity.this, VideoViewActivity.class);
        intent.putExtra("YOUTUBE_VIDEO_ID", videoKey);
        intent.putExtra("YOUTUBE_CONTINUOUS_LOOP", false);
        intent.putExtra("YOUTUBE_ERROR_METHOD", Types.YouTubePlayerType.YOUTUBE_PLAYER_API.getString());
        startActivityForResult(intent, 1);
    }

    private void inAppPurchase(String sku, String done, String error) {
        InAppPurchaseUtil.purchase(StartupActivity.this, sku, done, error);
    }

    /*
     * Tip Dialog to the user
     * Use this method to retrieve tip from server
     */
    private void shouldDisplayATip() {
        // Only with a session, and only when SuccessTipsUtil allows a tip, a heartbeat request is
        // sent; it has no callback here.
        if (Globals.sessionId != null && Globals.sessionId.length() > 0) {
            if (SuccessTipsUtil.shouldDisplayTip(StartupActivity.this))
                heartBeat();
        }
    }

    /**
     * The heights are read in posted runnables because views report 0 before layout. Each runnable
     * calls onMeasureLeftMenu, which acts only once both heights are known, so whichever runnable
     * runs second does the work.
     */
    private void onMeasure() {
        leftMenuItemsTop.post(new Runnable() {
            @Override
            public void run() {
                leftMenuItemsTopHeight = leftMenuItemsTop.getHeight();
                onMeasureLeftMenu();
            }
        });

        final View scrollView = findViewById(R.id.scroll_left_top_menu);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollLeftTopMenuHeight = scrollView.getHeight();
                onMeasureLeftMenu();
            }
        });
    }

    /**
     * When the items are shorter than their scroll view, for example 600 px of items in a 900 px
     * view, a touch on the scroll view closes the left menu; returning false lets the touch
     * continue to the view itself. Otherwise the listener is removed.
     */
    private void onMeasureLeftMenu() {
        if (leftMenuItemsTopHeight != 0 && scrollLeftTopMenuHeight != 0) {
            View scrollView = findViewById(R.id.scroll_left_top_menu);
            if (leftMenuItemsTopHeight < scrollLeftTopMenuHeight) {
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        closeLeftMenu();
                        return false;
                    }
                });
            } else {
                scrollView.setOnTouchListener(null);
            }
        }
    }

    /**
     * Empties the left-menu containers and the bottom bar, so a rebuild does not append
     * duplicates; the left containers are cleared only when Branding.appMenus is set.
     */
    private void processServerMenus() {
        if ((Branding.appMenus != null)) {
            if (leftMenuItemsTop != null)
                leftMenuItemsTop.removeAllViews();
            if (leftMenuItemsBottom != null)
                leftMenuItemsBottom.removeAllViews();
        }
        LinearLayout bottomLLMenu = findViewById(R.id.ll_bottom_menu);
        if (bottomLLMenu != null)
            bottomLLMenu.removeAllViews();
    }

    /**
     * Fills menusTop from the "menu" array of the app menus, falling back to the "menu" array
     * inside bottomButton.subapp; with neither, both arrays stay empty. Resetting both first keeps
     * repeated calls from accumulating items.
     */
    public void setLeftMenuData() {
        try {

            menusTop = new JSONArray();
            menusBottom = new JSONArray();

            if (!Globals.hasAppMenusObjectForKey("menu")) {
                if (Globals.hasAppMenusObjectForKey("bottomButton")) {
                    menusTop = Globals.getAppMenusObjectForKey("bottomButton").getJSONObject("subapp").getJSONArray("menu");
                } else {
                    return;
                }
            } else {
                menusTop = Globals.getAppMenusArrayForKey("menu");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private enum LeftMenuSection {
        TOP, BOTTOM
    }

    /**
     * Builds the left-menu rows. Home is inserted first unless a "closemenu" item exists, about
     * and contact items move to the bottom section, and Logout is appended there unless already
     * present or hidden by branding. Any exception replaces the screen with SubAppFragment.
     */
    private void setLeftMenuItems() {
        try {
            setLeftMenuData();

            // Get left menu items
            if (Globals.hasAppMenusObjectForKey("menu")) {
                menusTop = Globals.getAppMenusArrayForKey("menu");
            } else {
                if (Globals.hasAppMenusObjectForKey("bottomButton")) {
                    menusTop = Globals.getAppMenusObjectForKey("bottomButton").getJSONObject("subapp").getJSONArray("menu");
                } else {
                    return;
                }
            }
            if (menusTop != null) {
                // Setting: Home
                String closeDrawerTxt = "icon_home";
                // On a white branding colour, the Home icon name gets a "_dark" suffix, giving
                // "icon_home_dark".
                if (Branding.appColorIsWhite) {
                    closeDrawerTxt = closeDrawerTxt + "_dark";
                }
                // The check searches the whole JSON text, so "closemenu" anywhere in the items
                // counts as present.
                if (!menusTop.toString().contains("closemenu")) {
                    JSONObject drawerJSON = createJsonMenuItem(LocString.getString(StartupActivity.this, R.string.HOME_TAG), closeDrawerTxt, "closemenu");
                    addJsonToPos(0, drawerJSON, menusTop);
                }

                for (int i = 0; i < menusTop.length(); i++) {
                    JSONObject singleMenu = menusTop.getJSONObject(i);
                    String menuTitle = singleMenu.getJSONObject("label").getString("KEY");
                    // Items are recognized by the untranslated KEY of their label; matches are
                    // held back and built after the loop in the bottom section. An item without
                    // label.KEY throws here and takes the exception path.
                    if (menuTitle.equals("ABOUT_TAG") || menuTitle.equals("CONTACT_TAG") || menuTitle.equals("ABOUT2_TAG") || menuTitle.equals("CONTACT2_TAG")) {
                        menusBottom.put(singleMenu);
                    } else {
                        createMenuItem(singleMenu, LeftMenuSection.TOP);
                    }
                }
            }

            // Setting: Logout
            if (!menusBottom.toString().contains("logout") && !Branding.HideMenuLogout) {
                JSONObject logoutJSON = createJsonMenuItem(LocString.getString(StartupActivity.this, R.string.LOGOUT2_TAG), "icon_logout", "logout");
                menusBottom.put(logoutJSON);
            }

            for (int i = 0; i < menusBottom.length(); i++) {
                JSONObject singleMenu = menusBottom.getJSONObject(i);
                createMenuItem(singleMenu, LeftMenuSection.BOTTOM);
            }
        } catch (Exception e) {
            FragmentUtil.replace(this, new SubAppFragment(), true);
        }
    }

    /**
     * Inserts by shifting elements right, starting from the end. Inserting X at 0 into [A, B] puts
     * B at 2, A at 1 and then X at 0, giving [X, A, B]. Errors are ignored.
     */
    private void addJsonToPos(int pos, JSONObject json, JSONArray array) {
        try {
            int len = array.length();
            for (int i = len; i > pos; i--) {
                array.put(i, array.get(i - 1));
            }
            array.put(pos, json);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a local item in the server's shape, {"label": {"KEY": label}, "icon": icon, "action":
     * action}. The label is already display text, and createMenuItem keeps it when no localization
     * matches.
     */
    private JSONObject createJsonMenuItem(String label, String icon, String action) {
        JSONObject json = new JSONObject();
        try {
            JSONObject labelObj = new JSONObject();
            labelObj.put("KEY", label);
            json.put("label", labelObj);
            json.put("icon", icon);
            json.put("action", action);
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * Turns one menu item into a row in the top or bottom section and wires its click through
     * setIconCharacteristicForView. A JSON error stops reading the remaining fields, but the row
     * is still built with whatever was read.
     */
    private void createMenuItem(JSONObject singleMenu, LeftMenuSection section) {
        JSONObject labelObj = null, optionsObj = null;
        String action = "", subaction = "", iconUrl = "", title = "", argument = "";
        try {
            labelObj = singleMenu.getJSONObject("label");
            // Title order: the "en" label first, replaced by the label under the device language
            // when that key holds a non-null value. Otherwise KEY is localized through LocString,
            // then through a string resource, and kept as it is if neither matches.
            // {"en":"Events","fr":"Événements"} gives "Événements" for "fr", and "Events" for
            // "de", which has no entry and no KEY.
            if (labelObj.has("en"))
                title = labelObj.getString("en");

            String lang = Lib.getLanguage();
            if (!labelObj.isNull(lang)) {
                if (labelObj.has(lang))
                    title = labelObj.getString(lang);
            } else {
                if (labelObj.has("KEY")) {
                    title = labelObj.getString("KEY");
                    String localizedString = LocString.getString(title);
                    if (localizedString.equals("")) {
                        int resourceId = getResources().getIdentifier(title, "string", getPackageName());
                        if (resourceId != 0) {
                            title = getString(resourceId);
                        }
                    } else {
                        title = localizedString;
                    }
                }
            }

            iconUrl = singleMenu.getString("icon");
            // "icon_events" becomes "icon_events.png"; names that already contain ".png" are kept
            // as they are.
            if (!iconUrl.contains(".png"))
                iconUrl = iconUrl + ".png";
            action = singleMenu.getString("action");
            subaction = "";
            if (singleMenu.has("subaction"))
                subaction = singleMenu.getString("subaction");
            if (singleMenu.has("options"))
                optionsObj = new JSONObject(singleMenu.getString("options"));
            if (singleMenu.has("argument"))
                argument = singleMenu.getString("argument");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        View itemView = layoutInflater.inflate(R.layout.row_item_left_menu, null);
        setFontForContainer((ViewGroup) itemView);

        ImageView iv = itemView.findViewById(R.id.leftMenuIVId);
        TextView nameTV = itemView.findViewById(R.id.leftMenuTVId);
        TextView chatBubble = itemView.findViewById(R.id.chat_bubble);

        String urlStr = Branding.backgroundImgBaseUrl + iconUrl;
        if (Branding.backgroundImgBaseUrl.charAt(Branding.backgroundImgBaseUrl.length() - 1) != '/' && iconUrl.charAt(0) != '/') {
            urlStr = Branding.backgroundImgBaseUrl + "/" + iconUrl;
        }
        Lib.loadImage(iv, urlStr);
        nameTV.setText(title);

        // Sizes
        nameTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Branding.mainViewFontSize + 1);
        // Titles written entirely in capitals, such as "FAQ", get the font size minus 1 instead of
        // plus 1.
        if (title.equals(title.toUpperCase()))
            nameTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Branding.mainViewFontSize - 1);

        nameTV.setTypeface(fontBold);
        nameTV.setTextColor(Color.WHITE);
        // The text turns black when the branding default colour is white.
        if (Branding.appDefaultColor == Color.WHITE)
            nameTV.setTextColor(Color.BLACK);

        if (section == LeftMenuSection.TOP) {
            // Chat rows show a count bubble that starts at "0".
            if (action.equals("chat")) {
                chatBubble.setText("0");
                chatBubble.setTextColor(Color.WHITE);
                chatBubble.setTypeface(font, Typeface.NORMAL);
                chatBubble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                chatBubble.setVisibility(View.VISIBLE);
            } else {
                chatBubble.setVisibility(View.GONE);
            }
            iv.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(Color.parseColor("#00000000"));
            leftMenuItemsTop.addView(itemView);

            // Each top row is followed by a transparent spacer view 1 dp high.
            View vie = new View(this);
            vie.setBackgroundColor(Color.parseColor("#00000000"));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Lib.converDpToPixel(this, 1));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, vie.getId());
            leftMenuItemsTop.addView(vie, lp);
        } else {
            // Bottom-section rows have no icon and no bubble, only the label.
            chatBubble.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
            nameTV.setTextColor(Color.WHITE);
            if (Branding.appDefaultColor == Color.WHITE)
                nameTV.setTextColor(Color.BLACK);
            itemView.setBackgroundColor(Color.parseColor("#00000000"));
            leftMenuItemsBottom.addView(itemView);
        }

        setIconCharacteristicForView(itemView, action, subaction, optionsObj, title, argument, section);
    }

    /**
     * Stores "action|||subaction" in the view tag. On click it briefly highlights a RelativeLayout
     * row and calls menuCB with the action as its first argument and the subaction as actionData.
     */
    private void setIconCharacteristicForView(View rl, String action, String subAction, final JSONObject opts, final String lblTxt, final String argument, LeftMenuSection section) {
        if (rl != null) {
            // store action and subaction in the tag
            String tag = action + "|||" + subAction;
            rl.setTag(tag);

            // set click listener for performing other actions
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (view instanceof RelativeLayout) {
                        view.setBackgroundColor(CustomColor.make(Branding.appDefaultColor).getDarkColor());
                        final View finalView = view;
                        // The highlight is reverted to transparent 100 ms later, through a Handler
                        // on the thread that runs onClick.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finalView.setBackgroundColor(Color.parseColor("#00000000"));
                            }
                        }, 100);
                    }

                    String[] stringList = ((String) (view.getTag())).split("[|||]+");
                    String action = stringList[0];
                    String subAction = null;
                    if (stringList.length > 1)
                        subAction = stringList[1];
                    menuCB(action, subAction, opts, lblTxt, argument);
                }
            });
        }
    }

    /*
     * Shows the About dialog
     */
    private void doAboutCB() {
        // Shows AboutDialog through the support FragmentManager; setRetainInstance keeps the
        // dialog instance across configuration changes.
        FragmentManager fm = getSupportFragmentManager();
        AboutDialog aboutDialog = new AboutDialog();
        aboutDialog.setRetainInstance(true);
        aboutDialog.show(fm, "AboutDialog");
    }

    /*
     * Asks for confirmation and logs out
     */
    public void doLogoutCB() {
        // Logs out only after the user confirms. Globals are cleared, the image cache is emptied,
        // branding is reloaded, and the activation screen is shown unless it is already on top.
        Lib.ShowAlertDialog(StartupActivity.this, LocString.getString(StartupActivity.this, R.string.LOGOUT2_TAG), LocString.getString(StartupActivity.this, R.string.LOGOUT_PROMPT_TAG), LocString.getString(StartupActivity.this, R.string.YES_LBL_TAG), LocString.getString(StartupActivity.this, R.string.NO_LBL_TAG), new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                ((Dialog) v.getTag()).dismiss();

                Globals.clearAll(StartupActivity.this);

                // Clear all picasso caches
                // Refresh Branding
                NmApplication.getPicassoCache().clear();
                Branding.init(StartupActivity.this);

                // Go to activation view
                Fragment f = FragmentUtil.getTop(StartupActivity.this);
                if (!(f instanceof ActivationFragment)) {
                    ActivationFragment fragment = new ActivationFragment();
                    FragmentUtil.replace(StartupActivity.this, fragment, true);
                }
            }
        }, null);
    }

    /**
     * The order matters: the containers are emptied first, the left rows are rebuilt, measurement
     * is posted for the new rows, and then the bottom bar is rebuilt.
     */
    public void setUpBottomAndLeftMenu() {
        processServerMenus();
        setLeftMenuItems();
        onMeasure();
        setBottomMenu();
    }

    /**
     * Always white; on versions below M, setLightStatusBar does nothing at all, colour included.
     */
    public void changeStatusBarColor() {
        setLightStatusBar(Color.WHITE);
    }

    private void changeStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor takes effect only when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set on
            // the window.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    private void setLightStatusBar(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            // OR-ing keeps the other system UI flags; the light flag draws dark status-bar icons,
            // which stay visible on white.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
            changeStatusBarColor(color);
        }
    }

    /*
     * Action to perform when home button clicked
     */
    public void homeBtnCB() {
        onGoHomeClicked();
    }

    public void onMenuIconClicked(View v) {
        openLeftMenu();
    }

    /**
     * Hides the keyboard if a focused view holds a window token, deletes the photo file at
     * Globals.sWeightCurrentPhotoPath, and returns to the main view through Lib; the keyboard and
     * file steps only print their errors.
     */
    private void onGoHomeClicked() {
        InputMethodManager inm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inm != null) {
            try {
                if ((getCurrentFocus() != null) && (getCurrentFocus().getWindowToken() != null)) {
                    inm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            File file = new File(Globals.sWeightCurrentPhotoPath);
            file.delete();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Lib.returnToMainView(StartupActivity.this);
    }

    /**
     * The view tag holds a help page id, as an Integer or as a String of digits. Tag "12" opens
     * the page "VIEWHELP12", but only when Globals.helpExistsForView reports it; a view with no
     * tag does nothing.
     */
    public void helpBtnCB(View view) {
        Object o = view.getTag();
        if (o != null) {
            Integer viewId;
            if (o instanceof Integer) {
                viewId = (Integer) o;
            } else {
                String val = (String) o;
                viewId = Integer.parseInt(val);
            }

            if (Globals.helpExistsForView(view.getContext(), viewId)) {
                Bundle data = new Bundle();
                data.putString("webViewPageName", "VIEWHELP" + viewId.toString());
                data.putBoolean("webPageAnimateRightToLeft", true);
                data.putBoolean("webViewIsHelpView", true);
                WebPageFragment fragment = new WebPageFragment();
                fragment.setArguments(data);

                FragmentUtil.add(StartupActivity.this, fragment, true);
            }
        }
    }

    /**
     * Rebuilds the bottom bar from the "main" menu, falling back to bottomButton.subapp.main. The
     * source is an array of arrays flattened in order, so [[A, B], [C]] gives buttons A, B and C
     * with equal weight. Each button keeps its label, options and argument for menuCB.
     */
    private void setBottomMenu() {
        try {
            LinearLayout ll = findViewById(R.id.ll_bottom_menu);
            int bottomMenuWidth = screenWidth / 6;

            JSONArray items = null;
            if (!Globals.hasAppMenusObjectForKey("main")) {
                items = Globals.getAppMenusObjectForKey("bottomButton").getJSONObject("subapp").getJSONArray("main");
            } else {
                items = Globals.getAppMenusArrayForKey("main");
            }

            if (items != null && items.length() > 0) {
                ArrayList<JSONObject> all = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONArray tempAry = items.getJSONArray(i);
                    for (int j = 0; j < tempAry.length(); j++) {
                        try {
                            all.add((tempAry.getJSONObject(j)));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                String label = "";
                String labelIconUrl = "";
                String action = "";
                String subAction = "";
                JSONObject withAction = null;
                String withArument = "";

                for (int i = 0; i < all.size(); i++) {
                    JSONObject singleMenu = all.get(i);

                    if (singleMenu == null)
                        continue;

                    try {
                        JSONObject labelObj = singleMenu.getJSONObject("label");
                        if (labelObj.has("en"))
                            label = labelObj.getString("en");

                        String lang = Lib.getLanguage();
                        if (!labelObj.isNull(lang)) {
                            if (labelObj.has(lang))
                                label = labelObj.getString(lang);
                        } else {
                            if (labelObj.has("KEY")) {
                                label = labelObj.getString("KEY");

                                // The KEY lookup differs from the left menu. With a string
                                // resource present, a non-empty LocString value wins and the
                                // resource is the fallback; without one, the LocString value is
                                // used as it is.
                                int resourceId = getResources().getIdentifier(label, "string", getPackageName());
                                if (resourceId < 1) {
                                    label = LocString.getString(label);
                                } else {
                                    String localizedString = LocString.getString(label);
                                    if (localizedString != null && !localizedString.equals("")) {
                                        label = localizedString;
                                    } else {
                                        label = getString(resourceId);
                                    }
                                }
                            }
                        }
                        // Icons are appended directly to the image base URL, with no '/' inserted
                        // and no ".png" added, unlike left-menu icons.
                        if (singleMenu.has("icon"))
                            labelIconUrl = Branding.backgroundImgBaseUrl + singleMenu.getString("icon");
                        if (singleMenu.has("action"))
                            action = singleMenu.getString("action");
                        if (singleMenu.has("options"))
                            withAction = singleMenu.getJSONObject("options");
                        if (singleMenu.has("subaction"))
                            subAction = singleMenu.getString("subaction");
                        if (singleMenu.has("argument"))
                            withArument = singleMenu.getString("argument");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final JSONObject newOptions = withAction;
                    final String newTitle = label;
                    final String newArgument = withArument;

                    LayoutInflater layoutInflater = getLayoutInflater();
                    View itemView = layoutInflater.inflate(R.layout.row_item_main_bottom_menu, null);
                    setFontForContainer((ViewGroup) itemView);

                    ImageView iv = itemView.findViewById(R.id.img_icon);

                    // Keeps Android 10 force-dark from recolouring the branded icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        iv.setForceDarkAllowed(false);
                    }

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

                    // Items share the layout width in equal parts; no margin after the last one
                    if (i < all.size() - 1) {
                        lp.setMargins(0, 0, Lib.converDpToPixel(this, 5), 0);
                    }
                    itemView.setLayoutParams(lp);

                    if (action.startsWith("alert")) {
                        TextView bubble = itemView.findViewById(R.id.alert_bubble_bottom);
                        bubble.setId(R.id.alert_bubble_bottom);
                        bubble.setText("0");
                        bubble.setTypeface(fontBold);
                        // If several items start with "alert", the last one built holds the badge.
                        mAlertBadge = bubble;
                    }

                    ll.addView(itemView);

                    Lib.loadImage(iv, labelIconUrl);

                    String tempTag = action + "|||" + subAction;
                    itemView.setTag(tempTag);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] stringList = ((String) (v.getTag())).split("[|||]+");
                            String action = stringList[0];
                            String subAction = null;
                            if (stringList.length > 1)
                                subAction = stringList[1];
                            menuCB(action, subAction, newOptions, newTitle, newArgument);
                        }
                    });
                }
            }

            // Check colors
            setColorToImages((ViewGroup) bottomMenuContent);
            // The badge colour is applied after the icon colours, once this build may have set
            // mAlertBadge.
            changeAlertBadgeColor();

        } catch (Exception e) {
            // Exceptions are logged with their message under the tag "Error".
            String text = e.getLocalizedMessage();
            Log.e("Error", text);
        }
    }

    /*
     * Handles a menu action
     */
    public void menuCB(String argument, String actionData, JSONObject opts, String lblTxt, String argumentData) {
        // Dispatches a menu action. argument is the action, actionData the subaction, opts the
        // optional display options and argumentData the item's argument. The left menu is closed
        // first. A "preload" item with a ready webView only opens WebPagePreloadedFragment, unless
        // one is already on top. Other actions either build a fragment that is pushed at the end
        // or run their own step.
        try {
            closeLeftMenu();

            String preloadedName = "preload";
            if (argumentData != null && argumentData.equals(preloadedName) && webView != null) {
                Fragment f = FragmentUtil.getTop(StartupActivity.this);
                if (!(f instanceof WebPagePreloadedFragment)) {
                    FragmentUtil.add(StartupActivity.this, new WebPagePreloadedFragment(), true);
                }
                return;
            }

            Fragment fragment = null;

            // Check Activity menus
            if (argument.equals("events")) {
                fragment = new EventListFragment();
            } else if (argument.equals("members")) {
                fragment = MemberListFragment.newInstance();
            } else if (argument.equals("threeWayCalls")) {
                fragment = new ThreeWayCallListFragment();
            } else if (argument.startsWith("quickpdf")) {
                Lib.ShowProgress(StartupActivity.this);
                Lib.DownloadPdfFromUrl(StartupActivity.this, actionData, Lib.getPdfFilenameFromUrl(StartupActivity.this, actionData), "msgPdfFileReady");
            } else if (argument.equals("aboutApp")) {
                doAboutCB();
            } else if (argument.equals("logout")) {
                doLogoutCB();
            } else if (argument.equals("closemenu")) {
                onGoHomeClicked();
            } else if (argument.startsWith("html")) {
                Bundle data = new Bundle();
                // A URL subaction is loaded directly; otherwise the page name is the upper-cased
                // action, so "html_faq" becomes "HTML_FAQ".
                if (actionData != null && actionData.length() != 0 && Lib.isStringUrl(actionData))
                    data.putString("webScreenLoadUrl", actionData);
                else
                    data.putString("webViewPageName", argument.toUpperCase());

                if (opts != null)
                    data.putSerializable("options", Lib.jsonObjectToStringArray(opts));

                fragment = new WebPageFragment();
                fragment.setArguments(data);
            } else if (argument.startsWith("exthtml")) {
                // A non-empty subaction opens in an external app through ACTION_VIEW, with a
                // no-browser message when that fails; without one, the page loads in the app, as
                // for "html".
                if (actionData != null && actionData.length() > 0) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionData));
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Lib.ShowAlertDialog(StartupActivity.this, "", LocString.getString(StartupActivity.this, R.string.NO_BROWSER_LBL), LocString.getString(StartupActivity.this, R.string.OK_LBL_TAG), null);
                    }
                } else {
                    Bundle data = new Bundle();
                    data.putString("webViewPageName", argument.toUpperCase());

                    if (opts != null)
                        data.putSerializable("options", Lib.jsonObjectToStringArray(opts));

                    fragment = new WebPageFragment();
                    fragment.setArguments(data);
                }
            } else if (argument.startsWith("alerts")) {
                Bundle data = new Bundle();
                data.putString("title", lblTxt);
                fragment = new AlertListFragment();
                fragment.setArguments(data);
            } else if (argument.startsWith("media")) {
                // "media" alone means gallery "1"; otherwise only the digits of the action are
                // kept, so "media12" gives "12" and "media_a2b3" gives "23".
                fragment = MediaGridFragment.newInstance(argument.equals("media") ? "1" : argument.replaceAll("[^0-9]", ""), null, lblTxt, null);
            } else if (argument.equals("groupText")) {
                // No fragment is built here; the server reply decides which group text screen
                // opens.
                subscriptionInfoCheckGroupText();
            } else if (argument.equals("samples")) {
                fragment = SamplesFragment.newInstance();
            } else if (argument.equals("startapp")) {
                // For startapp, the subaction holds the '!' separated list that startApp parses.
                startApp(actionData);
            }

            if (fragment != null)
                FragmentUtil.add(StartupActivity.this, fragment, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The package name follows the "android" entry of a '!' separated list
    private void startApp(String url) {
        // "ios!id1!android!com.x.y" reaches the token containing "android" at index 2 and takes
        // the next one, "com.x.y". Any token that merely contains "android", such as
        // "com.android.x", also matches.
        if (url == null || url.isEmpty())
            return;
        String[] argsList = url.split("!");
        String start = "";
        for (int i = 0; i < argsList.length; i++) {
            if (argsList[i].contains("android")) {
                start = argsList[++i];
                break;
            }
        }
        startAppWithPackage(start);
    }

    private void startAppWithPackage(String theFull) {
        Intent LaunchIntent;
        String appStr;
        String annotationKey = null;
        String annotationType = null;
        String annotationValue = null;
        if (theFull.contains("/")) {
            String[] tmpS = theFull.split("/");
            appStr = tmpS[0];
            annotationKey = tmpS[1];
            annotationType = tmpS[2];
            annotationValue = tmpS[3];
        } else {
            appStr = theFull;
        }

        LaunchIntent = getPackageManager().getLaunchIntentForPackage(appStr);
        if (LaunchIntent == null) {
            LaunchIntent = new Intent(Intent.ACTION_VIEW);
            LaunchIntent.setData(Uri.parse("market://details?id=" + appStr));
        }

        if (annotationKey != null) {
            if (annotationType.equals("bool")) {
                if (annotationValue.equals("true"))
                    LaunchIntent.putExtra(annotationKey, true);
                else
                    LaunchIntent.putExtra(annotationKey, false);
            }
        }

        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(LaunchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**************************/
    /***  ALERT Method Setup ***/
    /**************************/

    /**
     * Change alert notification when unreadAlerts read from API
     */
    public void showAlertBadgeCount() {
        // Shows Globals.sUnreadAlerts on the badge. "0" hides the badge but keeps its space
        // (INVISIBLE); counts above 99, such as "150", show "99+" at 10 dp; other counts, such as
        // "7", show as they are at 14 dp.
        if (mAlertBadge != null) {
            if (Globals.sUnreadAlerts.equals("0"))
                mAlertBadge.setVisibility(View.INVISIBLE);
            else
                mAlertBadge.setVisibility(View.VISIBLE);

            // init value for text size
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
     * When the alert list is on top, it is refreshed from the server 2 s later; the fragment
     * captured now is the one that gets refreshed.
     */
    private void updateAlertListWhenNotificationArrives() {
        Fragment top = FragmentUtil.getTop(StartupActivity.this);
        if (top instanceof AlertListFragment) {
            final AlertListFragment alertListFragment = (AlertListFragment) top;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    alertListFragment.applyFilterServer(false);
                }
            }, 2000);
        }
    }

    /***************************/
    /***  MENU Viewing Data  ***/
    /***********************/
    public void onShowBottomMenu(Fragment fragment) {
        // Hides the bottom bar for the main view, login, activation, web pages and video; any
        // other fragment shows the bar with a refreshed badge. A null fragment changes nothing,
        // and any exception hides the bar.
        if (fragment != null) {
            try {
                boolean hide = false;
                if (fragment instanceof MainViewFragment) {
                    hide = true;
                } else if (fragment instanceof LoginFragment) {
                    hide = true;
                } else if (fragment instanceof ActivationFragment) {
                    hide = true;
                } else if (fragment instanceof WebPageFragment) {
                    hide = true;
                } else if (fragment instanceof VideoPlayerFragment) {
                    hide = true;
                } else if (fragment instanceof WebPagePreloadedFragment) {
                    hide = true;
                }
                if (hide) {
                    bottomMenu.setVisibility(View.GONE);
                } else {
                    showAlertBadgeCount();
                    bottomMenu.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                bottomMenu.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    }

    public View getBottomMenu() {
        return bottomMenu;
    }


    public void onHideBottomMenu() {
        try {
            bottomMenu.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************************/
    /***  LEFT Menu Viewing Data  ***/
    /*************************/
    public void openLeftMenu() {
        try {
            if (isLeftMenuClosed) {
                // 70% of screenWidth, so 1080 px gives 756 px; the width is applied to the menu
                // before it slides in.
                leftMenuWidth = screenWidth * PERCENTAGE_LEFT_MENU_WIDTH / 100;
                Lib.setLayoutWidth(leftMenu, leftMenuWidth);

                Lib.hideSoftKeyboard(StartupActivity.this, getCurrentFocus());

                // The cover turns black at DARKNESS_ALPHA, and a tap on it now closes the left
                // menu, replacing any right-panel listener set earlier.
                mMenuCover.setBackgroundColor(Color.BLACK);
                mMenuCover.getBackground().mutate().setAlpha(DARKNESS_ALPHA);
                mMenuCover.setVisibility(View.VISIBLE);

                mMenuCover.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        closeLeftMenu();
                    }
                });

                // animate
                animateTogether(DURATION_MENU_ANIM, null,
                        ObjectAnimator.ofFloat(mainView, "x", new float[]{(float) leftMenuWidth}),
                        ObjectAnimator.ofFloat(leftMenu, "x", 0));

                // The flag flips as the animation starts, not when it ends, so repeated calls
                // during the slide do nothing.
                isLeftMenuClosed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeLeftMenu() {
        try {
            if (!isLeftMenuClosed) {
                // The cover disappears at once, while the menu slides back to x = -leftMenuWidth
                // and the content to x = 0. If the menu is already closed nothing happens, so
                // callers may close it unconditionally.
                mMenuCover.setVisibility(View.GONE);

                // animate
                animateTogether(DURATION_MENU_ANIM, null,
                        ObjectAnimator.ofFloat(mainView, "x", new float[]{0}),
                        ObjectAnimator.ofFloat(leftMenu, "x", new float[]{-leftMenuWidth}));

                isLeftMenuClosed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*******************************/
    /***  Right Menu Viewing Data  ***/
    /*****************************/
    public void setViewInRightMenu(View view, View.OnClickListener applyCB, View.OnClickListener clearCB) {
        // Puts a caller's view into the right panel and wires its buttons. A null callback keeps
        // the previous listener of Apply or Clear. The panel is sized to 80% of screenWidth, 864
        // px on a 1080 px screen, so this must run before openRightMenu.
        NestedScrollView menuScrollView = findViewById(R.id.ns_action_scroll);
        View closeBtn = findViewById(R.id.iv_close);

        menuScrollView.removeAllViews();
        menuScrollView.addView(view);

        rightMenu.setBackgroundColor(Color.WHITE);
        menuScrollView.setBackgroundColor(Color.WHITE);
        actionButtonsView.setBackgroundColor(Color.WHITE);

        // Tapping the cover now closes the right panel; openLeftMenu installs its own listener
        // again.
        mMenuCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRightMenu(null);
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRightMenu(null);
            }
        });

        if (applyCB != null) {
            btnApply.setOnClickListener(applyCB);
        }

        if (clearCB != null) {
            btnClear.setOnClickListener(clearCB);
        }

        hideClearButton(false);

        rightMenuWidth = (int) (screenWidth * 0.8);
        Lib.setLayoutWidth(rightMenu, rightMenuWidth);
    }

    /**
     * Removes the panel content and the Apply and Clear listeners; the close-button and cover
     * listeners stay in place.
     */
    public void clearViewInRightMenu() {
        NestedScrollView menuScrollView = findViewById(R.id.ns_action_scroll);
        View closeBtn = findViewById(R.id.iv_close);

        menuScrollView.removeAllViews();
        btnApply.setOnClickListener(null);
        btnClear.setOnClickListener(null);
    }

    /**
     * Toggles the whole rl_apply view; each setViewInRightMenu call resets it to visible.
     */
    public void hideClearButton(boolean hide) {
        View btnView = findViewById(R.id.rl_apply);
        if (hide)
            btnView.setVisibility(View.GONE);
        else
            btnView.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the panel to x = screenWidth - rightMenuWidth, so 1080 - 864 = 216 px, while fading
     * the cover to 0.8 alpha. The open flag is set before the animation, so a back press during
     * the slide already closes the panel.
     */
    public void openRightMenu() {
        try {
            mMenuCover.setBackgroundColor(Color.BLACK);
            mMenuCover.getBackground().mutate().setAlpha(DARKNESS_ALPHA);
            mMenuCover.setVisibility(View.VISIBLE);

            isRightMenuClosed = false;
            // animate
            animateTogether(DURATION_MENU_ANIM, null,
                    ObjectAnimator.ofFloat(rightMenu, View.X, screenWidth - rightMenuWidth),
                    ObjectAnimator.ofFloat(mMenuCover, View.ALPHA, 0.8f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the panel to x = screenWidth, fully off the right edge, and runs even when the panel
     * is already closed. The cover is hidden and isRightMenuClosed is set only in onAnimationEnd,
     * so the listener is called after the 400 ms slide.
     */
    public void closeRightMenu(final OnAnimationListener animationEndListener) {
        try {
            final ObjectAnimator animator = ObjectAnimator.ofFloat(rightMenu, View.X, screenWidth);

            // animate
            animateTogether(DURATION_MENU_ANIM, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mMenuCover.setVisibility(View.GONE);
                    isRightMenuClosed = true;
                    if (animationEndListener != null) {
                        try {
                            animationEndListener.onAnimationEnded();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }, animator);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*******************************/
    /***  Animation & Font ***/
    /*****************************/
    private void animateTogether(int duration, Animator.AnimatorListener addListener, ObjectAnimator... animations) {
        // Plays all the given animators at once, with one duration and the decelerating
        // LinearOutSlowInInterpolator. A listener, when given, is attached to the set as a whole,
        // so its onAnimationEnd fires after the last animator ends.
        try {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animations); //gather all animations here
            animatorSet.setDuration(duration);
            animatorSet.setInterpolator(new LinearOutSlowInInterpolator());

            if (addListener != null)
                animatorSet.addListener(addListener);

            animatorSet.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the tree depth-first and restyles only leaf views; ViewGroups themselves are never
     * passed to setFontToView.
     */
    public static void setFontForContainer(ViewGroup container) {
        try {
            for (int i = 0; i < container.getChildCount(); i++) {
                View view = container.getChildAt(i);
                if (view instanceof ViewGroup) {
                    // call again if it is a nested ViewGroup
                    setFontForContainer((ViewGroup) view);
                } else {
                    setFontToView(view);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the view's current style and swaps in the matching branded face: bold gets fontBold,
     * bold italic fontBoldI, italic fontI, and anything else font. Each face is applied only when
     * setFonts has loaded it.
     */
    public static void setFontToView(View view) {
        try {
            // set/replace font to TextViews only (override others if needed)
            // extend this to set/replace font of other View types or skip
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                int tvType = textView.getTypeface().getStyle();
                if (tvType == Typeface.BOLD) {
                    if (fontBold != null)
                        textView.setTypeface(fontBold);
                } else if (tvType == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        textView.setTypeface(fontBoldI);
                } else if (tvType == Typeface.ITALIC) {
                    if (fontI != null)
                        textView.setTypeface(fontI);
                } else {
                    if (font != null)
                        textView.setTypeface(font);
                }
            } else if (view instanceof Button) {
                Button button = (Button) view;
                int tvType = button.getTypeface().getStyle();
                if (tvType == Typeface.BOLD) {
                    if (fontBold != null)
                        button.setTypeface(fontBold);
                } else if (tvType == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        button.setTypeface(fontBoldI);
                } else if (tvType == Typeface.ITALIC) {
                    if (fontI != null)
                        button.setTypeface(fontI);
                } else {
                    if (font != null)
                        button.setTypeface(font);
                }
            } else if (view instanceof EditText) {
                EditText textView = (EditText) view;
                int tvType = textView.getTypeface().getStyle();
                if (tvType == Typeface.BOLD) {
                    if (fontBold != null)
                        textView.setTypeface(fontBold);
                } else if (tvType == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        textView.setTypeface(fontBoldI);
                } else if (tvType == Typeface.ITALIC) {
                    if (fontI != null)
                        textView.setTypeface(fontI);
                } else {
                    if (font != null)
                        textView.setTypeface(font);
                }
            } else if (view instanceof CheckBox) {
                CheckBox textView = (CheckBox) view;
                int tvType = textView.getTypeface().getStyle();
                if (tvType == Typeface.BOLD) {
                    if (fontBold != null)
                        textView.setTypeface(fontBold);
                } else if (tvType == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        textView.setTypeface(fontBoldI);
                } else if (tvType == Typeface.ITALIC) {
                    if (fontI != null)
                        textView.setTypeface(fontI);
                } else {
                    if (font != null)
                        textView.setTypeface(font);
                }
            } else if (view instanceof RadioButton) {
                RadioButton textView = (RadioButton) view;
                int tvType = textView.getTypeface().getStyle();
                if (tvType == Typeface.BOLD) {
                    if (fontBold != null)
                        textView.setTypeface(fontBold);
                } else if (tvType == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        textView.setTypeface(fontBoldI);
                } else if (tvType == Typeface.ITALIC) {
                    if (fontI != null)
                        textView.setTypeface(fontI);
                } else {
                    if (font != null)
                        textView.setTypeface(font);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Change images alpha on isDarkMode
     */
    public static void changeDarkModeImagesAlpha(Context context) {
        // Walks the whole window from the root of the content view, using alpha 127, about half of
        // 255, in dark mode and the full 255 otherwise. setAlphaToImage changes images only when
        // branding allows dark mode.
        if (context instanceof AppCompatActivity) {
            ViewGroup root = (ViewGroup) ((AppCompatActivity) context).findViewById(android.R.id.content).getRootView();

            if (Globals.isDarkModeEnabled) {
                setAlphaToImages(root, 127);
            } else {
                setAlphaToImages(root, 255);
            }
        }
    }

    /**
     * Set Alpha to all images inside ViewGroup
     */
    public static void setAlphaToImages(ViewGroup layout) {
        // Same choice of 127 or 255 as changeDarkModeImagesAlpha, applied to one subtree only.
        if (Globals.isDarkModeEnabled) {
            setAlphaToImages(layout, 127);
        } else {
            setAlphaToImages(layout, 255);
        }
    }

    /**
     * Recurses into nested groups and hands every leaf view to setAlphaToImage, which ignores
     * anything that is not an ImageView.
     */
    private static void setAlphaToImages(ViewGroup layout, int alpha) {
        try {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View view = layout.getChildAt(i);
                if (view instanceof ViewGroup) {
                    // call again if it is a nested ViewGroup
                    setAlphaToImages((ViewGroup) view, alpha);
                } else {
                    setAlphaToImage(view, alpha);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set Alpha to single ImageView
     */
    public static void setAlphaToImage(View view) {
        // Views that are not ImageViews are ignored.
        if (view instanceof ImageView) {
            if (Globals.isDarkModeEnabled)
                setAlphaToImage(view, 127);
            else
                setAlphaToImage(view, 255);
        }
    }

    public static void setAlphaToImage(View view, int alpha) {
        // Gated by Branding.isDarkModeEnabled, so when branding disallows dark mode no alpha is
        // ever changed, including the reset to 255.
        if (view instanceof ImageView && Branding.isDarkModeEnabled) {
            ImageView imageView = (ImageView) view;
            imageView.setImageAlpha(alpha);
        }
    }

    /**
     * Set Color to all images inside ViewGroup
     */
    public static void setColorToImages(ViewGroup layout) {
        // Recursive in the same way as setAlphaToImages; leaf views go to setColorToImage.
        try {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View view = layout.getChildAt(i);
                if (view instanceof ViewGroup) {
                    // call again if it is a nested ViewGroup
                    setColorToImages((ViewGroup) view);
                } else {
                    setColorToImage(view);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set color filter to single ImageView
     */
    public static void setColorToImage(View view) {
        // When branding allows dark mode, image views get a filter of white darkened by
        // darkModePercentage, passed as a float such as 30f, while Globals is in dark mode, and
        // lose any filter otherwise.
        if (view instanceof ImageView && Branding.isDarkModeEnabled) {
            ImageView imageView = (ImageView) view;

            int color = Lib.darkerColor(Color.WHITE, ((float) Branding.darkModePercentage));

            if (Globals.isDarkModeEnabled) {
                imageView.setColorFilter(color);
            } else
                imageView.setColorFilter(null);
        }
    }


    /**************************/
    /***  Calling Methods   ***/
    /***********************/
    public void login(final String username, final String password, final String sessionId, final String googlePush) {
        // Any argument may be null; automatic logins pass only the stored session id.
        // enableErrorAlerts(false) is set, and both failure callbacks go to onLoginFailure.
        RequestObject requestObject = new RequestObject(LoginMessage.create(username, password, sessionId, googlePush), Constants.MsgTypeLogin);
        serviceApiHelperLogin = ServiceApiHelper.getInstance(this);
        serviceApiHelperLogin.enableErrorAlerts(false);
        serviceApiHelperLogin.enqueue(requestObject, true,
                new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject message) {
                        onLogin(message);
                    }

                    @Override
                    public void onMsgFailure(String failedMessage) {
                        onLoginFailure();
                    }

                    @Override
                    public void onHttpFailure() {
                        onLoginFailure();
                    }
                });
    }

    /**
     * On success the send time is stored through setHourlyServerLog, which is the time
     * checkUserInfo measures from. A failed call leaves the old time in place, so the next check
     * tries again.
     */
    public void sendHourlyServerLog() {
        RequestObject requestObject = new RequestObject(ServerLogMessage.create("Hourly call"), Constants.MsgTypeServerLog);
        serviceApiHelperServerLog = ServiceApiHelper.getInstance(StartupActivity.this);
        serviceApiHelperServerLog.enqueue(requestObject, false,
                new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject message) {
                        Globals.setHourlyServerLog(StartupActivity.this);
                    }

                    @Override
                    public void onHttpFailure() {
                    }

                    @Override
                    public void onMsgFailure(String i) {
                    }
                });
    }

    /**
     * Static, so it can be called with any Context; for id 42 it sends "FCM: cannot find AlertId
     * 42", with no callback.
     */
    public static void sendServerLog(Context context, int alertId) {
        String data = "FCM: cannot find AlertId " + alertId;
        RequestObject requestObject = new RequestObject(ServerLogMessage.create(data, true), Constants.MsgTypeServerLog);
        ServiceApiHelper serviceHelper = ServiceApiHelper.getInstance(context);
        serviceHelper.enqueue(requestObject, false, null);
    }

    private void heartBeat() {
        // Sent with no callback; the reply is not handled here.
        RequestObject requestObject = new RequestObject(HeartBeatMessage.create(), Constants.MsgTypeDailyHeartBeat);
        serviceApiHelperHeartBeat = ServiceApiHelper.getInstance(StartupActivity.this);
        serviceApiHelperHeartBeat.enqueue(requestObject, true, null);
    }

    private void retrieveAlertReceipt(int alertId, boolean isDelete) {
        // onDisplayAlert sends the receipt with isDelete false, with no callback.
        RequestObject requestObject = new RequestObject(RetrieveAlertReceiptMessage.create(alertId, isDelete), Constants.MsgTypeRetrieveAlertReceipt);
        serviceApiHelperRetrieveAlertReceipt = ServiceApiHelper.getInstance(StartupActivity.this);
        serviceApiHelperRetrieveAlertReceipt.enqueue(requestObject, true, null);
    }

    private void subscriptionInfoCheckGroupText() {
        RequestObject requestObject = new RequestObject(GroupTextSubscriptionInfoCheckMessage.create(), Constants.MsgTypeGroupTextSubscriptionInfoCheck);
        serviceApiHelperSubscriptionInfoCheckGroupText = ServiceApiHelper.getInstance(StartupActivity.this);
        // A subscriber goes to the group list; anyone else to the subscription screen.
        serviceApiHelperSubscriptionInfoCheckGroupText.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                Fragment fragment;
                // A missing "Subscribed" reads as 0, and a missing SubscriptionInfo is passed on
                // as "{}"; both failure callbacks do nothing.
                if (response.optInt("Subscribed") == 1) {
                    fragment = new GroupTextListFragment();
                } else {
                    JSONObject info = response.optJSONObject("SubscriptionInfo");
                    Bundle bundle = new Bundle();
                    bundle.putString("groupTextSubscriptionInfoBundle", info != null ? info.toString() : "{}");
                    fragment = new GroupTextSubscriptionFragment();
                    fragment.setArguments(bundle);
                }
                FragmentUtil.add(StartupActivity.this, fragment, true);
            }

            @Override
            public void onMsgFailure(String failure) {
            }

            @Override
            public void onHttpFailure() {
            }
        });
    }

    /**
     * Error dialog whose OK button and any other dismissal both finish the activity.
     */
    private void onError() {
        Lib.ShowAlertDialog(StartupActivity.this, LocString.getString(StartupActivity.this, R.string.ERROR_LBL_TAG), LocString.getString(StartupActivity.this, R.string.ERROR_MSG), LocString.getString(StartupActivity.this, R.string.OK_LBL_TAG), new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                ((Dialog) v.getTag()).cancel();
                StartupActivity.this.finish();
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                StartupActivity.this.finish();
            }
        });
    }

    /**************************/
    /***  Server Responses  ***/
    /***********************/
    public void onLogin(JSONObject message) {
        // Handles a successful login reply. top is read before anything changes, so the EULA and
        // new-brand steps see the screen the login started from. Session, app mode, unread count
        // and the periodic-login window are stored in Globals. An AcceptEULA block routes to
        // LoginFragment and returns; otherwise the main view replaces the stack, even after a
        // parsing error part way through.
        Fragment top = FragmentUtil.getTop(StartupActivity.this);
        InstagramUtil.cleanUp(this);
        PDFUtil.cleanUp(this);
        autologinCalled = false;

        try {
            Calendar cal;

            if (message.has("REQUIRE_LOGIN_DAYS")) {
                // With REQUIRE_LOGIN_DAYS 7, the window ends 7 days from now. A value of 0, a
                // negative value or a missing key clears it, and onResume falls back to one login
                // a day.
                int loginDays = message.getInt("REQUIRE_LOGIN_DAYS");
                if (loginDays > 0) {
                    cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_MONTH, loginDays);

                    Globals.setAutoLoginUntilDate(this, cal);
                } else {
                    Globals.setAutoLoginUntilDate(StartupActivity.this, null);
                }
            } else {
                Globals.setAutoLoginUntilDate(StartupActivity.this, null);
            }

            if (message.has("REQUIRE_LOGIN_TEXT")) {
                Globals.setRequiredLoginText(this, message.getString("REQUIRE_LOGIN_TEXT"));
            } else {
                Globals.setRequiredLoginText(this, "");
            }

            if (message.has("GoogleAppStoreUrl")) {
                Globals.setGoogleAppStoreUrl(this, message.getString("GoogleAppStoreUrl"));
            }

            if (message.has("SessionId")) {
                Globals.setSessionId(StartupActivity.this, message.getString("SessionId"));
            }

            if (message.has("AppMode")) {
                final int appMode = message.getInt("AppMode");
                if (appMode != Globals.appMode.getValue()) {
                    Globals.setAppMode(StartupActivity.this, appMode);
                }
            }

            if (message.has("DidNewBrand")) {
                // With a new brand, the session id is also written straight to the "Preferences"
                // file. Unless the login screen is on top, a second login with that id starts, and
                // its reply comes back through this method.
                if (message.has("SessionId")) {
                    Globals.sessionId = message.getString("SessionId");
                    {
                        SharedPreferences settings = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("SessionId", Globals.sessionId);
                        editor.apply();
                    }

                    // login with new SessionId but no other data
                    if (!(top instanceof LoginFragment)) {
                        login(null, null, Globals.sessionId, null);
                    }
                }
            }

            if (message.has("UnreadAlertCount")) {
                // Stored as a string, the form that showAlertBadgeCount reads.
                Globals.setUnreadAlertCount(this, String.valueOf(message.getInt("UnreadAlertCount")));
            }


            if (message.has("AcceptEULA")) {
                JSONObject eulaMessage = message.getJSONObject("AcceptEULA");

                // The EULA fields are copied into Globals.eulaDict and persisted. All five keys
                // are required; a missing one throws into the catch below, after which the main
                // view is shown.
                Globals.eulaDict = new HashMap<>();
                Globals.eulaDict.put("AcceptEULAVersion", eulaMessage.getInt("Version"));
                Globals.eulaDict.put("AcceptEULAText", eulaMessage.getString("Text"));
                Globals.eulaDict.put("AcceptEULALabel", eulaMessage.getString("Label"));
                Globals.eulaDict.put("AcceptEULALabelTopOffset", eulaMessage.getInt("LabelTopOffset"));
                Globals.eulaDict.put("AcceptEULAButtonLabel", eulaMessage.getString("ButtonLabel"));
                Globals.setAcceptEula(this, Globals.eulaDict);

                // pass to the login screen to do the view changing
                if (!(top instanceof LoginFragment)) {
                    // A login screen already on top switches to its EULA view instead of being
                    // replaced.
                    LoginFragment fragment = new LoginFragment();
                    FragmentUtil.replace(StartupActivity.this, fragment, true);
                    return;
                } else {
                    LoginFragment loginFragment = ((LoginFragment) top);
                    loginFragment.changeToEULAView();
                    return;
                }
            } else {
                // Without an EULA block, any stored one is cleared.
                Globals.eulaDict = null;
                Globals.clearAcceptEula(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        FragmentUtil.replace(StartupActivity.this, MainViewFragment.newInstance(), true);
    }

    /**
     * Handles a retrieved alert, and only Status 1 with AlertFlag 1 does anything. The Text is
     * shown as a full-screen HTML page, the unread count is stored, MSG_ALERT_READ is broadcast
     * with the id, and a read receipt is sent. A missing AlertId becomes -1 and a missing
     * UnreadCount 0; any exception shows the generic error dialog.
     */
    public void onDisplayAlert(JSONObject message) {
        try {
            int status = -1;
            if (message.has("Status"))
                status = message.getInt("Status");

            String text = null;
            if (message.has("Text"))
                text = message.getString("Text");

            if (status == 1) {
                int alertFlag = 0;
                if (message.has("AlertFlag"))
                    alertFlag = message.getInt("AlertFlag");

                int alertId = -1;
                if (message.has("AlertId"))
                    alertId = message.getInt("AlertId");

                int unreadCount = 0;
                if (message.has("UnreadCount"))
                    unreadCount = message.getInt("UnreadCount");

                if (alertFlag == 1) {
                    if (text != null) {
                        Bundle data = new Bundle();
                        data.putString("webPageViewHtmlStr", text);

                        ArrayList<ArrayList<String>> optAry = new ArrayList<>();

                        // Build one option
                        ArrayList<String> ary = new ArrayList<>();
                        ary.add("FullScreen");
                        ary.add("1");
                        optAry.add(ary);
                        data.putSerializable("options", optAry);
                        WebPageFragment fragment = new WebPageFragment();
                        fragment.setArguments(data);
                        FragmentUtil.add(StartupActivity.this, fragment, true);

                    } else if (message.has("Title")) {
                        String title = message.getString("Title");
                    }
                    Globals.setUnreadAlertCount(StartupActivity.this, String.valueOf(unreadCount));

                    Intent intent = new Intent("MSG_ALERT_READ");
                    intent.putExtra("MSG_ALERT_ID", alertId);
                    LocalBroadcastManager.getInstance(StartupActivity.this).sendBroadcast(intent);

                    // call service here
                    retrieveAlertReceipt(alertId, false);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Lib.ShowSimpleAlertDialog(StartupActivity.this, LocString.getString(StartupActivity.this, R.string.ERROR_LBL_TAG), LocString.getString(StartupActivity.this, R.string.ERROR_MSG), LocString.getString(StartupActivity.this, R.string.OK_LBL_TAG));
        }
    }

    /**
     * A failed login on the login screen clears the password field and shows an error. Anywhere
     * else, as with a login started from onResume, all Globals are cleared, the image cache is
     * emptied, and the activation screen is shown unless it is already on top.
     */
    private void onLoginFailure() {
        Fragment top = FragmentUtil.getTop(StartupActivity.this);
        String failureMessage = LocString.getString(StartupActivity.this, R.string.ERROR_MSG);

        if (top instanceof LoginFragment) {
            LoginFragment loginFragment = ((LoginFragment) top);

            EditText passwordET = loginFragment.parentView.findViewById(R.id.PasswordET);
            passwordET.setText("");

            Lib.ShowSimpleAlertDialog(this, "", failureMessage, LocString.getString(this, R.string.OK_LBL_TAG));
        } else {
            Globals.clearAll(StartupActivity.this);

            // Clear all picasso caches
            // Refresh Branding
            NmApplication.getPicassoCache().clear();
            Branding.init(StartupActivity.this);

            // Go to activation view
            Fragment f = FragmentUtil.getTop(StartupActivity.this);
            if (f instanceof ActivationFragment)
                return;

            ActivationFragment fragment = new ActivationFragment();
            FragmentUtil.replace(this, fragment, true);
        }
    }

    private void onFailure() {
        Lib.ShowErrorAlertDialog(StartupActivity.this, null, false);
    }

    /**
     * Loads each branded face from the app's assets. A null or empty path leaves the previous
     * static value in place, so a face set once stays until it is replaced.
     */
    public static void setFonts(Context context) {
        if (Branding.appFont != null && !Branding.appFont.isEmpty())
            font = Typeface.createFromAsset(context.getAssets(), Branding.appFont);

        if (Branding.appFontBold != null && !Branding.appFontBold.isEmpty())
            fontBold = Typeface.createFromAsset(context.getAssets(), Branding.appFontBold);

        if (Branding.appFontItalic != null && !Branding.appFontItalic.isEmpty())
            fontI = Typeface.createFromAsset(context.getAssets(), Branding.appFontItalic);

        if (Branding.appFontBoldItalic != null && !Branding.appFontBoldItalic.isEmpty())
            fontBoldI = Typeface.createFromAsset(context.getAssets(), Branding.appFontBoldItalic);
    }
}
