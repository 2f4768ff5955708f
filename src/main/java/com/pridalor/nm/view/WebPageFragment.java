/*
 * Shows web content in a WebView that can play video full screen. The content is a URL, a raw HTML
 * string, or a page the server returns by name. Custom "pridalor:" links are caught and run as
 * in-app commands. onCreateView reads the arguments, picks a layout, sets up the WebView and
 * chrome clients, registers local broadcast receivers and calls doLoad. A server reply goes
 * through onGetWebPage, which sets loadHtml or loadUrl and calls doLoad again. Network helpers are
 * kept in fields so onDestroyView can stop them. A nested AsyncTask sends a HEAD request to a
 * link, downloads it to the cache when it is a calendar file, and reports back through a listener.
 */
package com.pridalor.nm.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.AlertDeleteMessage;
import com.pridalor.nm.model.message.MemberSetReminderMessage;
import com.pridalor.nm.model.message.WebPageMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.AlertsResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.InAppPurchaseUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.util.ShareUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled in onAttach and onCreateView and set back to null in onDestroyView. The
 * helpers and callbacks below use activity and webView directly, so they are meant to run only
 * while the view exists.
 */
public class WebPageFragment extends ExtFragment {
    /**
     * Joined with "/android_asset/html/" in onGetWebPage to build the address of a page bundled
     * with the app.
     */
    private static final String FILE_URL_PROTOCOL_PREFIX = "file://";
    /**
     * Matched case-insensitively with contains. The caption is the URL text after this prefix's
     * length, so the prefix is expected at the very start of the URL.
     */
    private static final String EXTERNAL_MODULE_SHARE_VIA_FACEBOOK_PREFIX = "pridalor:Share:Facebook:";
    /**
     * Already lower case, because it is compared against url.toLowerCase(). Links containing it
     * are consumed with no action.
     */
    private static final String EXTERNAL_MODULE_SHARE_VIA_FACEBOOK_PREFIXES = "pridalor:share:video";
    /**
     * Whatever follows this prefix is passed as the first argument of
     * MediaGridFragment.newInstance.
     */
    private static final String EXTERNAL_MODULE_VIDEO_GRID_PREFIX = "pridalor:MediaGrid:";
    /**
     * Links starting with this are consumed and ignored.
     */
    private static final String EXTERNAL_MODULE_SHARE_VIA_EMAIL_PREFIX = "pridalor:shareViaEmail:";
    /**
     * The rest of the link is URL-decoded as UTF-8 and offered as a plain-text share.
     */
    private static final String EXTERNAL_MODULE_SHARE_VIA_TEXT_PREFIX = "pridalor:shareViaText:";
    /**
     * The rest of the link is URL-decoded and shown in a simple alert dialog. The page stays open.
     */
    private static final String EXTERNAL_MODULE_DIALOG_ALERT = "pridalor:dialogAlert:";
    /**
     * The rest of the link is the video id handed to VideoViewActivity.
     */
    private static final String EXTERNAL_MODULE_YOUTUBE_PLAYER = "pridalor:youtubeplayer:";
    /**
     * Found with contains anywhere in the URL. The link is always consumed, but it only shares
     * something when it also contains "Link".
     */
    private static final String EXTERNAL_MODULE_PRIDALOR_VENDOTI = "pridalor:Vendoti";
    /**
     * The link is split on ':' and fields 2, 3 and 4 are passed on as sku, callback and product.
     */
    private static final String EXTERNAL_MODULE_IAP_BUY_IAP_SUBSCRIPTION = "pridalor:IAP:subscription:purchase";
    /**
     * Compared with equalsIgnoreCase, so the whole link must equal this text.
     */
    private static final String GOTO_ALERT_LIST_URL = "pridalor:GotoAlertList";

    /**
     * Lower-cased so it can be matched against url.toLowerCase(). Its length plus one is cut off
     * the link to get the target address.
     */
    private static final String EXTERNAL_BROWSER_URL = "pridalor:ExternalBrowserUrl".toLowerCase();
    // Sending a sample
    private static final String MEMBER_SEND_SAMPLE = "SendSample";

    /**
     * Action of the local broadcast sent just before an alert is deleted. The id travels in the
     * extra "MSG_ALERT_ID".
     */
    private static final String MSG_ALERT_DELETE = "MSG_ALERT_DELETE";

    /**
     * Matched case-insensitively against the start of the link, through regionMatches.
     */
    private static final String PRIDALOR_MAIN_MENU = "pridalor:Menu";
    /**
     * Matched anywhere in the link with contains, so it closes the page wherever it appears.
     */
    private static final String PRIDALOR_CLOSE = "pridalor:close";
    /**
     * A case-sensitive prefix. Split field 2 chooses ShowMember, SetReminder, SendSample, Delete
     * or Close.
     */
    private static final String PRIDALOR_alert = "pridalor:Alert:";
    /**
     * Split field 2 is the action passed to StartupActivity.menuCB. Field 3, if present, is the
     * title.
     */
    private static final String PRIDALOR_GOTO_ACTION = "pridalor:GotoAction:";

    /**
     * doLoad prefers loadUrl over loadHtml. When both are set, only the URL is loaded.
     */
    private String loadUrl = null;
    private String loadHtml = null;
    /**
     * Non-null only for a page requested by name. It decides whether onPageRefresh is registered
     * in onCreateView and unregistered in onDestroyView, so it must not change between those two
     * calls.
     */
    private String loadPageMsg = null;
    /**
     * Name sent to the server in getWebPage. onGetWebPage drops replies whose PageName differs,
     * and the refresh receiver asks for this name again.
     */
    private String webPageName = null;
    /**
     * True only when the "options" argument has the pair FullScreen = "1". It selects the layout
     * without toolbar and help button.
     */
    private boolean fullScreen = false;
    /**
     * Each request helper is kept so onDestroyView can call stopCall on it.
     */
    private ServiceApiHelper serviceApiHelperDeleteAlert;
    private ServiceApiHelper serviceApiHelperGetWebPage;
    private ServiceApiHelper serviceApiHelperModifyMembers;
    /**
     * Null in the full-screen layout. Its presence decides which onProgress and onReady overload
     * is used.
     */
    private View toolbar;
    /**
     * Passed with contentView to VideoEnabledWebChromeClient, which switches between them when a
     * video enters or leaves full screen.
     */
    private View nonVideoLayout;
    private ViewGroup contentView;
    /**
     * Host captured in onAttach. It stays null if the context is not a FragmentActivity, and
     * onDestroyView clears it.
     */
    private FragmentActivity activity;
    private VideoEnabledWebView webView;
    /**
     * The tag holds an Integer help index. It starts from HELP_WEB_HTML, is offset by a page
     * number, and may be replaced by a page-specific index.
     */
    private View buttonTouchHelp;
    /**
     * Both receivers are created in onCreateView and unregistered in onDestroyView.
     */
    private BroadcastReceiver onGroupTextSubscriptionAdd;
    private BroadcastReceiver onPageRefresh;
    /**
     * Reset to false for each server reply and set from its HideBottomToolbar field.
     */
    private boolean hideBottomToolbar = false;
    /**
     * From the "webViewIsHelpView" argument. After the slide-out animation it decides between
     * removing the page when it is on top and calling the inherited onBackPressed.
     */
    private boolean isHelpView = false;
    /**
     * From "webPageAnimateRightToLeft". When true the page slides in on creation and slides out on
     * back.
     */
    private boolean animateRightToLeft = false;
    /**
     * Only set from arguments when a URL or HTML string is given directly. It makes showFooter run
     * at setup and after each page finishes loading.
     */
    private boolean webViewShowFooter;


    /**
     * Keeps the host only when it is a FragmentActivity. Other contexts leave activity as it was.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    /**
     * Builds the page in a fixed order. It reads the options, inflates a layout, works out the
     * help index, and takes the content from the arguments (URL, HTML, pre-fetched reply, or a
     * server request by name). It then configures the WebView and its clients, loads, registers
     * receivers and may start the slide-in animation.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);

        // Starts false. Only an option pair FullScreen = "1" turns it on.
        fullScreen = false;
        Bundle args = getArguments();
        if (args != null) {
            // Each option is a list whose entry 0 is the key and entry 1 the value, so every inner
            // list needs at least two entries.
            ArrayList<ArrayList<String>> options = (ArrayList<ArrayList<String>>)
                    args.getSerializable("options");
            if (options != null) {
                for (ArrayList<String> option : options) {
                    String key = option.get(0);
                    String value = option.get(1);
                    // Other keys are ignored, and any FullScreen value other than "1" leaves the
                    // flag false.
                    if (key.equals("FullScreen")) {
                        if (value.equals("1")) {
                            fullScreen = true;
                        }
                    }
                }
            }
        }

        if (fullScreen) {
            // The full-screen layout skips looking up buttonTouchHelp and toolbar. Later code
            // checks those fields for null before using them.
            parentView = layoutInflater.inflate(R.layout.fragment_web_page_full_screen, container, false);
        } else {
            parentView = layoutInflater.inflate(R.layout.fragment_web_page, container, false);
            buttonTouchHelp = parentView.findViewById(R.id.ButtonTouchHelp);
            toolbar = parentView.findViewById(R.id.toolbar);
            // Base help index. A numbered page name adds an offset to it below, and a known page
            // name can replace it near the end of this method.
            buttonTouchHelp.setTag(getResources().getInteger(R.integer.HELP_WEB_HTML));
        }
        // All setup runs in one try. An exception is printed and the partly set-up view is still
        // returned.
        try {
            nonVideoLayout = parentView.findViewById(R.id.nonVideoLayout);
            // The overload chosen here matches the one onReady uses when loading finishes or
            // fails.
            if (toolbar != null) {
                onProgress(toolbar);
            } else {
                onProgress();
            }

            animateRightToLeft = false;
            // Looked up before the arguments are read: a pre-fetched reply
            // (webViewResponseFromPageName) is applied to it right away.
            webView = parentView.findViewById(R.id.webView);
            // Works out the page number from the name for the help index.
            if (args != null) {
                String webScreenPageName = args.getString("webViewPageName");
                if (webScreenPageName != null) {
                    // try to find page number
                    int index = -1;
                    try {
                        // "HTML3" gives index 3 and "EXTHTML12" gives 12. "EXTHTML" does not start
                        // with "HTML", so the two checks cannot both match.
                        if (webScreenPageName.startsWith("HTML")) {
                            index = Integer.parseInt(webScreenPageName.substring(4));
                        } else if (webScreenPageName.startsWith("EXTHTML")) {
                            index = Integer.parseInt(webScreenPageName.substring(7));
                        }
                        if (index != -1) {
                            if (buttonTouchHelp != null) {
                                // The tag is stored as an Integer and read back through
                                // String.valueOf. For example, a base B and page "HTML3" become B
                                // + 3 × HELP_PAGE_INDEX_OFFSET.
                                Integer helpViewIndex = Integer.parseInt(String.valueOf(buttonTouchHelp.getTag()));
                                helpViewIndex += index * getResources().getInteger(R.integer.HELP_PAGE_INDEX_OFFSET);
                                buttonTouchHelp.setTag(helpViewIndex);
                            }
                        }
                    } catch (Exception e) {
                        // A non-numeric suffix throws NumberFormatException here, and the tag
                        // keeps its base value.
                        e.printStackTrace();
                    }
                }
                isHelpView = args.getBoolean("webViewIsHelpView", false);
            }
            hideBottomToolbar = false;
            webViewShowFooter = false;

            // Lib.ShowProgress is paired with Lib.RemoveProgress in onPageFinished,
            // handlePageFinished and onFailure.
            Lib.ShowProgress(activity);

            if (args != null) {
                // The assignment inside the condition means loadHtml is read only when there is no
                // URL, because the || short-circuits.
                loadUrl = args.getString("webScreenLoadUrl");
                if (loadUrl != null || (loadHtml = args.getString("webPageViewHtmlStr")) != null) {
                    Types.WebViewType.of(args.getInt("webScreenType"));
                    // The footer flag is read only for a direct URL or HTML string, never for a
                    // page fetched by name.
                    webViewShowFooter = args.getBoolean("webViewFooter", false);
                } else {
                    // Both fields come from the same argument. loadPageMsg controls the refresh
                    // receiver, while webPageName is compared against replies and re-requested.
                    loadPageMsg = args.getString("webViewPageName");
                    if (loadPageMsg != null) {
                        webPageName = args.getString("webViewPageName");
                    }
                    JSONObject jsonObject = null;
                    // A pre-fetched reply is applied at once and no request is made. If parsing
                    // throws, jsonObject stays null and the page is requested from the server.
                    // onGetWebPage may already call doLoad here, and doLoad runs again further
                    // down with the same fields.
                    if (args.containsKey("webViewResponseFromPageName")) {
                        try {
                            String response = args.getString("webViewResponseFromPageName");
                            jsonObject = new JSONObject(response);
                            onGetWebPage(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (webPageName != null && jsonObject == null) {
                        getWebPage(webPageName);
                    }
                }
                // A missing key yields false, so the page appears without sliding.
                animateRightToLeft = Boolean.valueOf(args.getBoolean("webPageAnimateRightToLeft"));
            }
            webView = parentView.findViewById(R.id.webView);
            // Built-in pinch zoom is turned on, while the on-screen zoom buttons are hidden.
            webView.requestFocusFromTouch();
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            // Intercepts every navigation. Returning true keeps the WebView from loading the link
            // itself; returning false lets it load the link.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Once the fragment is detached, links are left to the WebView.
                    if (!isAdded()) {
                        return false;
                    }

                    if (url != null) {
                        if (url.contains (EXTERNAL_MODULE_PRIDALOR_VENDOTI)) {
                            if (url.contains("Link")) {
                                try {
                                    String[] parts = url.split(":");
                                    if (parts.length > 0) {
                                        String action = "";
                                        String title = "";
                                        for (int i=0; i<parts.length; ++i) {
                                            if (parts[i].equals("Link")) {
                                                action = parts[i + 1] + ":" + parts[i + 2];
                                            } else if (parts[i].equals("Title")) {
                                                title = java.net.URLDecoder.decode(parts[i + 1], StandardCharsets.UTF_8.name());
                                            }
                                        }
                                        openShareIntent(action, title);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Every link containing the Vendoti marker is consumed, even without
                            // "Link", so the WebView never navigates to it.
                            return true;
                        } else if (url.startsWith("mailto:")) {
                            // The mail app is opened for the address. If no activity starts, the
                            // error is only logged, and the page is removed either way.
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            FragmentUtil.remove(activity);
                            return true;
                        } else if (url.startsWith("tel:")) {
                            try {
                                // ACTION_DIAL opens the dialer with the number filled in but does
                                // not place the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            FragmentUtil.remove(activity);
                            return true;
                        } else if (url.contains(PRIDALOR_CLOSE)) {
                            FragmentUtil.remove(activity);
                            return true;
                        } else if (url.regionMatches(true, 0, PRIDALOR_MAIN_MENU, 0, PRIDALOR_MAIN_MENU.length()) || url.equalsIgnoreCase("localpage://MAIN")) {
                            FragmentUtil.remove(activity);
                            return true;
                        } else if (url.startsWith(PRIDALOR_alert)) {
                            try {
                                // For example, "pridalor:Alert:ShowMember:42" gives parts[2] =
                                // "ShowMember" and parts[3] = "42". An action needs more than
                                // three fields.
                                String[] parts = url.split(":");
                                if (parts.length > 3) {
                                    if (parts[2] != null && parts[2].equals("ShowMember")) {
                                        int member = -1;
                                        try {
                                            // A non-numeric id leaves member at -1, and then
                                            // nothing is shown.
                                            member = Integer.parseInt(parts[3]);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (member != -1) {
                                            showMemberDetail(member);
                                        }
                                    } else if (parts[2] != null && parts[2].equals("SetReminder")) {
                                        int member = -1;
                                        try {
                                            // Same parsing as ShowMember. A valid id opens the
                                            // date-time picker for a reminder.
                                            member = Integer.parseInt(parts[3]);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (member != -1) {
                                            setMemberReminder(member);
                                        }
                                    } else if (parts[2] != null && parts[2].equals(MEMBER_SEND_SAMPLE)) {
                                        String memberId = "";
                                        String email = "";
                                        String country = "US";
                                        String language = "en";
                                        try {
                                            // Fields missing from the end throw inside the try,
                                            // but values already copied are kept. For example,
                                            // "pridalor:Alert:SendSample:7:x" gives member 7 and
                                            // email "x", with country "US" and language "en".
                                            memberId = parts[3];
                                            email = parts[4];
                                            country = parts[5];
                                            language = parts[6];
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // The sample screen opens only when both member id and
                                        // email are present.
                                        if (!memberId.isEmpty() && !email.isEmpty()) {
                                            showSampleViewToSendSample(memberId, email, country, language);
                                        }
                                    } else if (parts[2] != null && parts[2].equals("Delete")) {
                                        int alertId = -1;
                                        try {
                                            alertId = Integer.parseInt(parts[3]);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (alertId != -1) {
                                            // The broadcast goes out first so other screens can
                                            // react. The WebView is then hidden, and a successful
                                            // server delete removes the page.
                                            Intent intent = new Intent(MSG_ALERT_DELETE);
                                            intent.putExtra("MSG_ALERT_ID", alertId);
                                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                            try {
                                                webView.setVisibility(View.INVISIBLE);
                                                deleteAlert(alertId);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if (parts[2] != null && parts[2].equals("Close")) {
                                        FragmentUtil.remove(activity);
                                    }
                                } else if (parts[2] != null && parts[2].equals("Close")) {
                                    FragmentUtil.remove(activity);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        } else if (url.startsWith(PRIDALOR_GOTO_ACTION)) {
                            try {
                                // For example, "pridalor:GotoAction:ACT:Title" calls menuCB with
                                // "ACT" and title "Title". Nothing happens when the host is not a
                                // StartupActivity.
                                String[] parts = url.split(":");
                                if (parts.length > 2) {
                                    String actionUrl = parts[2];
                                    String title = "";
                                    if (parts.length > 3) {
                                        title = parts[3];
                                    }
                                    if (actionUrl != null && actionUrl.length() > 0) {
                                        if (activity instanceof StartupActivity) {
                                            ((StartupActivity)activity).menuCB(actionUrl, null, null, title, null);
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        } else if (url.equalsIgnoreCase(GOTO_ALERT_LIST_URL)) {
                            // returnToMainView removes this page, whose onDestroyView clears activity
                            FragmentActivity host = activity;
                            // The alert list is added on the saved host after the return to the
                            // main view.
                            Lib.returnToMainView(host);
                            Fragment alertListFragment = new AlertListFragment();
                            FragmentUtil.add(host, alertListFragment, true);
                            return true;
                        } else if (url.toLowerCase().contains(EXTERNAL_BROWSER_URL)) {
                            String theUrl = url.substring(EXTERNAL_BROWSER_URL.length() + 1); // skip the prefix and its ':' separator
                            Lib.ShowProgress(activity);
                            // The task checks the link's content type in the background. The
                            // listener then opens a downloaded calendar file, or opens any other
                            // link in an outside viewer and closes this page.
                            new GetCalendarFileIfExists(activity, theUrl, new GetCalendarFileIfExistsListener() {
                                @Override
                                public void onFileDownloaded(boolean isCalendarFile, File file) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        if (isCalendarFile) {
                                            // A calendar result without a file means the download
                                            // failed or was cancelled, and that is reported
                                            // through onFailure.
                                            if (file != null) {
                                                Uri uri = Uri.fromFile(file);
                                                if (Build.VERSION.SDK_INT >= 24) { // file:// URIs can't be shared from API 24 on
                                                    uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file);
                                                }
                                                intent.setDataAndType(uri, "application/ics");
                                                // The clip data and read-grant flag let the
                                                // receiving app open the content URI.
                                                intent.setClipData(ClipData.newRawUri("",uri));
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                startActivity(intent);
                                                Lib.RemoveProgress();
                                            } else {
                                                onFailure();
                                            }
                                        } else {
                                            intent.setData(Uri.parse(theUrl));
                                            startActivity(intent);
                                            Lib.RemoveProgress();
                                            FragmentUtil.remove(activity);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        onFailure();
                                    }
                                }
                            }).execute();
                            return true;
                        } else if (url.toLowerCase().contains(EXTERNAL_MODULE_SHARE_VIA_FACEBOOK_PREFIX.toLowerCase())) {
                            // The text after the prefix length is the caption passed to
                            // ShareUtil.shareToFacebook, and the page is then removed.
                            String caption = url.substring(EXTERNAL_MODULE_SHARE_VIA_FACEBOOK_PREFIX.length());
                            ShareUtil.shareToFacebook(activity, caption, null);
                            FragmentUtil.remove(activity);
                            return true;
                        } else if (url.toLowerCase().contains(EXTERNAL_MODULE_SHARE_VIA_FACEBOOK_PREFIXES)) {
                            // not supported, ignore
                            return true;
                        } else if (url.toLowerCase().endsWith(".pdf")) {
                            // The PDF opens only when Lib.isIntentAvailable accepts the intent
                            // with the given package name. Otherwise, or if starting fails, the
                            // user is asked to install a reader. The page is removed in every
                            // case.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), "application/pdf");
                            if (Lib.isIntentAvailable(activity, intent, "com.google.android.apps.docs")) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    Lib.ShowSimpleAlertDialog(activity, "", LocString.getString(activity, R.string.INSTALL_PDF_READER_LBL), LocString.getString(activity, R.string.OK_LBL_TAG));
                                }
                            } else {
                                Lib.ShowSimpleAlertDialog(activity, "", LocString.getString(activity, R.string.INSTALL_PDF_READER_LBL), LocString.getString(activity, R.string.OK_LBL_TAG));
                            }
                            FragmentUtil.remove(activity);
                            return true;
                        } else if (url.startsWith(EXTERNAL_MODULE_SHARE_VIA_EMAIL_PREFIX)) { // ignore this as well
                            return true;
                        } else if (url.startsWith(EXTERNAL_MODULE_SHARE_VIA_TEXT_PREFIX)) {
                            try {
                                // replaceFirst strips the prefix, and the rest is URL-decoded as
                                // UTF-8 and shared as plain text through a chooser. Decoding or
                                // start errors are only logged, and the page is removed
                                // afterwards.
                                String data = java.net.URLDecoder.decode(url.replaceFirst(EXTERNAL_MODULE_SHARE_VIA_TEXT_PREFIX, ""), "UTF-8");
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, data);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, ""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            FragmentUtil.remove(activity);
                            return true;
                        } else if (url.startsWith(EXTERNAL_MODULE_DIALOG_ALERT)) {
                            try {
                                String message = java.net.URLDecoder.decode(url.replaceFirst(EXTERNAL_MODULE_DIALOG_ALERT, ""), "UTF-8");
                                Lib.ShowSimpleAlertDialog(activity, message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        } else if (url.startsWith(EXTERNAL_MODULE_YOUTUBE_PLAYER)) {
                            // Everything after the prefix is taken as the video id.
                            String youtubeVideoId = url.replaceFirst(EXTERNAL_MODULE_YOUTUBE_PLAYER, "");
                            startInYouTubeAPI(youtubeVideoId);
                            return true;
                        } else if (url.startsWith(EXTERNAL_MODULE_IAP_BUY_IAP_SUBSCRIPTION)) {
                            // The link is split on ':' and its fields 2 to 4 are passed straight
                            // to the purchase.
                            String[] parts = url.split(":");
                            inAppPurchase(parts[2], parts[3], parts[4]);
                            return true;
                        } else if (url.startsWith(EXTERNAL_MODULE_VIDEO_GRID_PREFIX)) {
                            try {
                                // The title comes from Globals.getTitleForUrlIcon for the module
                                // name "media", and the new grid is pushed on top of this page.
                                String module = "media";
                                MediaGridFragment mediaGridFragment = MediaGridFragment.newInstance(url.replaceFirst(EXTERNAL_MODULE_VIDEO_GRID_PREFIX, ""), null, Globals.getTitleForUrlIcon(activity, module), null);
                                FragmentUtil.add(activity, mediaGridFragment, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                        // Any other link is loaded by the WebView itself.
                        return false;
                    }
                    // Only a null URL reaches this point.
                    Lib.ShowProgress(activity);
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try {
                        if (toolbar != null) {
                            onReady(toolbar);
                        } else {
                            onReady();
                        }
                        Lib.RemoveProgress();
                        if (webViewShowFooter) {
                            showFooter();
                        }
                        String title = view.getTitle();
                        if (title != null) {
                            title = title.toUpperCase();
                            if (title.contains("CORDOVA")) {
                                handlePageFinished();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.e(WebPageFragment.class.getSimpleName(), description);
                    if (toolbar != null) {
                        onReady(toolbar);
                    } else {
                        onReady();
                    }
                }
            });

            contentView = parentView.findViewById(R.id.videoLayout);
            // Inflated without a parent. The chrome client shows it while a full-screen video is
            // loading.
            View loadingView = layoutInflater.inflate(R.layout.view_loading_video, null);

            VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(activity,
                    nonVideoLayout,
                    contentView,
                    loadingView,
                    webView)
            {
            };

            // Called when a video enters or leaves full screen.
            webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                @Override
                public void toggledFullscreen(boolean fullscreen) {
                    if (fullscreen) {
                        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                        // FLAG_FULLSCREEN hides the status bar and FLAG_KEEP_SCREEN_ON keeps the
                        // display awake during playback. LOW_PROFILE dims the system bars.
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        activity.getWindow().setAttributes(attrs);
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

                    } else {
                        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                        // The same two flags are cleared with &= ~, and normal system UI
                        // visibility is restored.
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        activity.getWindow().setAttributes(attrs);
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }

                }
            });
            webView.setWebChromeClient(webChromeClient);
            // Styles the header for a direct URL or HTML page before anything loads.
            if (webViewShowFooter) {
                showFooter();
            }
            // JavaScript and DOM storage are enabled before doLoad, so the first page loaded
            // already has them.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            // Any MSG_GROUP_TEXT_SUBSCRIPTION_ADD broadcast is handled like a back press.
            onGroupTextSubscriptionAdd = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBackPressed();
                }
            };
            onPageRefresh = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A refresh asks the server for the same page again, and the reply goes
                    // through onGetWebPage.
                    if (webPageName != null) {
                        Lib.ShowProgress(activity);
                        getWebPage(webPageName);
                    }
                }
            };

            doLoad();
            IntentFilter i = new IntentFilter("MSG_GROUP_TEXT_SUBSCRIPTION_ADD");
            // The subscription receiver is always registered. The refresh receiver is registered
            // only for named pages, and onDestroyView uses the same loadPageMsg test to unregister
            // it.
            LocalBroadcastManager.getInstance(activity).registerReceiver(onGroupTextSubscriptionAdd, i);
            if (loadPageMsg != null) {
                i = new IntentFilter("MSG_WEB_PAGE_REFRESH");
                LocalBroadcastManager.getInstance(activity).registerReceiver(onPageRefresh, i);
            }

            // Only named pages in the windowed layout get a page-specific help index. It replaces
            // the HELP_WEB_HTML-based tag set earlier.
            if (loadPageMsg != null && !fullScreen) {
                Integer helpIndex = null;
                if (buttonTouchHelp != null) {
                    if (webPageName != null) {
                        int index = -1;
                        // Maps the page name to a position. Unlisted names leave -1.
                        switch (webPageName) {
                            case "CONTACT US":
                                index = 0;
                                break;
                            case "ENROLL":
                                index = 1;
                                break;
                            case "MEMBER BENEFITS":
                                index = 2;
                                break;
                            case "PRODUCTS":
                                index = 3;
                                break;
                            case "DAILY MEAL PLANNER":
                                index = 4;
                                break;
                            case "FOOD CHART":
                                index = 5;
                                break;
                            case "SHAKE RECIPES":
                                index = 6;
                                break;
                            case "ABOUT US":
                                index = 7;
                                break;
                            case "REPORTS":
                                index = 8;
                                break;
                            case "TESTIMONIALS":
                                index = 9;
                                break;
                        }
                        // Maps that position to a help resource. For example, "FOOD CHART" gives 5
                        // and then HELP_WEIGHT_FOOD_CHART_VIEW. With -1 no case matches, helpIndex
                        // stays null and the tag is left as it was.
                        switch (index) {
                            case 0:
                                helpIndex = getResources().getInteger(R.integer.HELP_CONTACT_VIEW);
                                break;
                            case 1:
                                helpIndex = getResources().getInteger(R.integer.HELP_ENROLL_WEB_VIEW);
                                break;
                            case 2:
                                helpIndex = getResources().getInteger(R.integer.HELP_BENEFIT_VIEW);
                                break;
                            case 3:
                                helpIndex = getResources().getInteger(R.integer.HELP_PRODUCT_VIEW);
                                break;
                            case 4:
                                helpIndex = getResources().getInteger(R.integer.HELP_WEIGHT_MEAL_PLANNER_VIEW);
                                break;
                            case 5:
                                helpIndex = getResources().getInteger(R.integer.HELP_WEIGHT_FOOD_CHART_VIEW);
                                break;
                            case 6:
                                helpIndex = getResources().getInteger(R.integer.HELP_WEIGHT_SHAKE_RECIPE_LIST);
                                break;
                            case 7:
                                helpIndex = getResources().getInteger(R.integer.HELP_ABOUT_US_VIEW);
                                break;
                            case 8:
                                helpIndex = getResources().getInteger(R.integer.HELP_REPORT_VIEW);
                                break;
                            case 9:
                                helpIndex = getResources().getInteger(R.integer.HELP_TESTIMONIAL_VIEW);
                                break;
                        }
                        if (helpIndex != null && buttonTouchHelp != null) {
                            buttonTouchHelp.setTag(helpIndex);
                        }
                    }
                }
            }

            if (animateRightToLeft) { // slide the page in from the right
                int width = (int) Lib.getWidth(activity.getWindowManager().getDefaultDisplay());
                try {
                    // A 1 ms move puts the view at x = screen width, just off the right edge. Its
                    // end listener then animates x back to 0 over 500 ms.
                    ObjectAnimator slideBack = ObjectAnimator.ofFloat(parentView, "x", width);
                    slideBack.setDuration(1);
                    slideBack.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ObjectAnimator animMove = ObjectAnimator.ofFloat(parentView, "x", 0);
                            animMove.setDuration(500);
                            animMove.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

                    slideBack.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parentView;
    }

    /**
     * Image colors and alpha are applied again each time the page resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        StartupActivity.setColorToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        try {
            // WebView.onResume is called by reflection. A missing method, or a null webView after
            // the view is gone, ends in the catch.
            WebView.class.getMethod("onResume").invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // WebView.onPause is called by reflection, the same way as in onResume, with the same
            // catch.
            WebView.class.getMethod("onPause").invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the WebView's history into the outgoing bundle when the view still exists.
            webView.saveState(outState);
        }
    }

    /**
     * Order matters here. Receivers are unregistered while activity is still set, and loadPageMsg
     * is checked before it is cleared. Pending requests are stopped, and only then are the fields
     * nulled and super called.
     */
    @Override
    public void onDestroyView() {
        // Purchase state is cleaned up only when InAppPurchaseUtil reports that it needs it.
        if (InAppPurchaseUtil.needsCleanup()) {
            InAppPurchaseUtil.cleanup();
        }

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(onGroupTextSubscriptionAdd);
        if (loadPageMsg != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(onPageRefresh);
        }
        if (serviceApiHelperDeleteAlert != null) {
            // Stopping the calls keeps their callbacks from touching views or an activity that are
            // being released.
            serviceApiHelperDeleteAlert.stopCall();
        }
        if (serviceApiHelperGetWebPage != null) {
            serviceApiHelperGetWebPage.stopCall();
        }
        if (serviceApiHelperModifyMembers != null) {
            serviceApiHelperModifyMembers.stopCall();
        }

        // reset
        loadUrl = null;
        // After this, callbacks that still arrive find null fields, so activity-based calls in
        // them no longer use the old host.
        loadHtml = null;
        loadPageMsg = null;
        webPageName = null;
        webView = null;
        buttonTouchHelp = null;
        contentView = null;
        serviceApiHelperDeleteAlert = null;
        serviceApiHelperGetWebPage = null;
        serviceApiHelperModifyMembers = null;
        activity = null;
        onGroupTextSubscriptionAdd = null;
        onPageRefresh = null;
        toolbar = null;
        nonVideoLayout = null;
        parentView = null;
        super.onDestroyView();
    }

    /**
     * Reads uiMode from the fragment's current resources. Only a definite light or dark setting
     * re-tints the images; UI_MODE_NIGHT_UNDEFINED is skipped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO || nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            handleDarkMode();
        }
        super.onConfigurationChanged(newConfig);
    }


    /**
     * WebView history is used first. With no history left, the page either slides out to the right
     * or is removed directly, and only when it is on top.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (animateRightToLeft) {
                int width = (int) Lib.getWidth(activity.getWindowManager().getDefaultDisplay());
                try {
                    // A 1 ms move pins the view at x = 0. Its end listener then slides x to the
                    // screen width over 500 ms before the page is closed.
                    ObjectAnimator slideBack = ObjectAnimator.ofFloat(parentView, "x", 0);
                    slideBack.setDuration(1);
                    slideBack.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation1) {
                            ObjectAnimator animMove = ObjectAnimator.ofFloat(parentView, "x", width);
                            animMove.setDuration(500);
                            animMove.start();
                            animMove.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // A help page is removed only when it is the top fragment.
                                    // Other pages close through the inherited onBackPressed.
                                    if (isHelpView) {
                                        if (FragmentUtil.amITop(activity, WebPageFragment.this)) {
                                            FragmentUtil.remove(activity);
                                        }
                                    } else {
                                        WebPageFragment.super.onBackPressed();
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

                    slideBack.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (FragmentUtil.amITop(activity, this)) {
                FragmentUtil.remove(activity);
            }
        }
    }

    /**
     * Re-applies the same image coloring and alpha as onResume after the night mode changes.
     */
    private void handleDarkMode() {
        StartupActivity.setColorToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
    }

    /**
     * Does nothing in the full-screen layout. It colors the header with the branded toolbar color,
     * tints the menu icon with the accent color and tints the help icon with the dark default
     * color.
     */
    private void showFooter() {
        if (!fullScreen) {
            View header = parentView.findViewById(R.id.header);
            ImageView hamburgerImageId = parentView.findViewById(R.id.hamburgerImageId);
            ImageView helpImageId = parentView.findViewById(R.id.ButtonHelp);
            header.setBackgroundColor(Branding.appTopToolbarColor);
            ImageViewCompat.setImageTintList(hamburgerImageId, ColorStateList.valueOf(Branding.appAccentColor));
            ImageViewCompat.setImageTintList(helpImageId, ColorStateList.valueOf(Branding.appDefaultColorDark));
        }
    }

    /**
     * Shares the action text as plain text, adding a title only when it is non-empty, through
     * Lib.customChooserIntent with a localized prompt. Errors are only logged.
     */
    private void openShareIntent(String action, String title) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, action);
            if (title != null && !title.isEmpty()) {
                sendIntent.putExtra(Intent.EXTRA_TITLE, title);
            }
            Intent shareIntent = Lib.customChooserIntent(activity, sendIntent, null, LocString.getString(activity, R.string.CHOOSE_APP_TO_SHARE_MSG));
            activity.startActivity(shareIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only removes the progress indicator. onPageFinished calls it for pages titled with
     * "CORDOVA".
     */
    private void handlePageFinished() {
        Lib.RemoveProgress();
    }

    /**
     * loadUrl wins when set. Otherwise the HTML string is loaded with no base URL, re-enabling
     * JavaScript and DOM storage first. With neither set, nothing is loaded.
     */
    private void doLoad() {
        if (loadUrl != null) {
            webView.loadUrl(loadUrl);
        } else if (loadHtml != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            try {
                webView.loadDataWithBaseURL(null, loadHtml, "text/html", "UTF-8", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the three link fields and the host to InAppPurchaseUtil.purchase. onDestroyView cleans
     * up after it when needed.
     */
    private void inAppPurchase(String sku, String cb, String product) {
        InAppPurchaseUtil.purchase(activity, sku, cb, product);
    }

    /**
     * Sends the alert delete request and keeps the helper so onDestroyView can stop it. On success
     * the page is removed; error and HTTP failures both go to onFailure.
     */
    private void deleteAlert(int memberAlertId) {
        RequestObject requestObject = new RequestObject(AlertDeleteMessage.create(memberAlertId), Constants.MsgTypeAlertDelete);
        serviceApiHelperDeleteAlert = ServiceApiHelper.getInstance(activity);
        serviceApiHelperDeleteAlert.enqueue(requestObject, true, new ServiceApiHelper.CallBack<AlertsResponse>() {
            @Override
            public void onMsgReceive(AlertsResponse res) {
                FragmentUtil.remove(activity);
            }

            @Override
            public void onMsgFailure(String errorString) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Requests the named page. The reply is handled by onGetWebPage, and failures go to onFailure.
     */
    private void getWebPage(String pageName) {
        RequestObject requestObject = new RequestObject(WebPageMessage.create(pageName), Constants.MsgTypeWebPage);
        serviceApiHelperGetWebPage = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetWebPage.enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject msg) {
                onGetWebPage(msg);
            }

            @Override
            public void onMsgFailure(String errorString) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Applies a page reply in order: toolbar flag, page name check, viewport settings, HTML, then
     * URL and external flag. Any exception, such as a missing "Html", stops processing and is only
     * printed.
     */
    private void onGetWebPage(JSONObject msg){
        try {
            hideBottomToolbar = false;
            if (msg.has("HideBottomToolbar")) {
                hideBottomToolbar = msg.getInt("HideBottomToolbar") == 1;
            }
            // A HideBottomToolbar value of 1 hides the bottom menu through the StartupActivity
            // host.
            if (hideBottomToolbar) {
                ((StartupActivity) activity).onHideBottomMenu();
            }
            String pageName = "";
            if (msg.has("PageName")) {
                pageName = msg.getString("PageName");
            }
            // Replies for another page name are ignored, so only the page this fragment asked for
            // is shown.
            if (!webPageName.equals(pageName)) {
                return;
            }
            // A value of 1 makes the page lay out in a single column, fit to the screen width,
            // with wide viewport support.
            if (msg.has("UseAndroidViewPortSettings") && (msg.getInt("UseAndroidViewPortSettings") == 1)) {
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
            }
            loadHtml = msg.getString("Html");
            pageName = msg.getString("PageName");
            String url = null;
            // getString throws when the key is missing, leaving url null, so "URL" is tried next.
            try {
                url = msg.getString("Url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (url == null) {
                try {
                    url = msg.getString("URL");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            int externalWeb = 0;
            try {
                // A missing ExternalWeb field leaves 0, which means the page is not external.
                externalWeb = msg.getInt("ExternalWeb");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An "EXTHTML" page or ExternalWeb = 1 uses the URL instead of the HTML. An "http"
            // address opens outside the app and this page closes. Any other address names a
            // bundled asset.
            if ((pageName.startsWith("EXTHTML") || (externalWeb == 1)) && url != null) {
                if (url.startsWith("http")) {
                    Lib.RemoveProgress();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    FragmentUtil.remove(activity);
                } else {
                    if (url.contains("WithSessionIdReplace")) {
                        loadUrl = FILE_URL_PROTOCOL_PREFIX + "/android_asset/html/" + url + "?SessionId=" + Globals.sessionId;
                    } else {
                        loadUrl = FILE_URL_PROTOCOL_PREFIX + "/android_asset/html/" + url;
                    }
                    doLoad();
                }
            } else {
                // A "Button" field styles the header before the HTML string is loaded.
                if (msg.has("Button")) {
                    showFooter();
                }
                doLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the app is visible, the progress indicator is removed and an error dialog is shown.
     * Otherwise only the inherited pendingPop flag is set.
     */
    private void onFailure() {
        try {
            if (NmApplication.isActivityVisible()) {
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else {
                pendingPop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the member list for that member on top of this page.
     */
    private void showMemberDetail(int member) {
        Fragment memberListFragment = MemberListFragment.newInstance(member);
        FragmentUtil.add(activity, memberListFragment, true);
    }

    /**
     * Proposes the next whole hour after the current one. For example, 14:37 plus one hour is
     * 15:37, and with minutes and seconds zeroed it becomes 15:00.
     */
    private void setMemberReminder(int member) {
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.add(Calendar.HOUR, 1);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        myCalendar.set(Calendar.MILLISECOND, 0);

        Lib.showDateTimePicker(activity, myCalendar, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar date) {
                try {
                    // A time already in the past is rejected with an alert. Any later time is sent
                    // to the server.
                    if (date.before(Calendar.getInstance())) {
                        Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                    } else {
                        setReminderToMember(member, date);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure();
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
    }

    /**
     * Pushes the sample screen with the four fields parsed from the link.
     */
    private void showSampleViewToSendSample(String memberId, String email, String country, String language) {
        Fragment samplesFragment = SamplesFragment.newInstance(memberId, email, country, language);
        FragmentUtil.add(activity, samplesFragment, true);
    }

    /**
     * Sends the reminder request and keeps the helper so onDestroyView can stop it. If the reply
     * has a "Text" field, it is shown in an alert; failures go to onFailure.
     */
    private void setReminderToMember(int memberId, Calendar cal) {
        RequestObject requestObject = new RequestObject(MemberSetReminderMessage.create(memberId, cal), Constants.MsgTypeMemberSetReminder);
        serviceApiHelperModifyMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperModifyMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject msg) {
                if (msg.has("Text")) {
                    try {
                        String alertMsg = msg.getString("Text");
                        Lib.ShowSimpleAlertDialog(activity, alertMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onMsgFailure(String errorString) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Starts VideoViewActivity for the id without looping, naming the player API as the error
     * method. The result comes back to the host activity with request code 1.
     */
    private void startInYouTubeAPI(String youtubeVideoId) {
        Intent intent = new Intent(activity, VideoViewActivity.class);
        intent.putExtra("YOUTUBE_VIDEO_ID", youtubeVideoId);
        intent.putExtra("YOUTUBE_CONTINUOUS_LOOP", false);
        intent.putExtra("YOUTUBE_ERROR_METHOD", Types.YouTubePlayerType.YOUTUBE_PLAYER_API.getString());
        activity.startActivityForResult(intent, 1);
    }

    private void startInExtHtml(Activity context, String youtubeVideoId) {
        // Uses the vnd.youtube scheme so an installed app that handles it opens the video.
        // Globals.quickVideoId is attached as "VIDEO_ID".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeVideoId));
        intent.putExtra("VIDEO_ID", Globals.quickVideoId);
        if (isCallable(context, intent)) {
            // show the message only once if the youtube app needs an update
            if (Globals.firstTimeYouTubeUpdateAlert) {
                Lib.ShowAlertDialog(context, null,
                        LocString.getString(context,R.string.YOUTUBE_NEED_UPDATE_MESSAGE),
                        LocString.getString(context,R.string.OK_LBL_TAG), new OnOneClickListener() {
                            @Override
                            public void onOneClick(View v) {
                                SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("SharedPreferenceFirstTimeYouTubeUpdateAlert", false);
                                Globals.firstTimeYouTubeUpdateAlert = false;
                                editor.apply();
                                ((Dialog) v.getTag()).cancel();
                                try {
                                    context.startActivity(intent);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
            } else {
                context.startActivity(intent);
            }
        } else {
            // When no installed activity resolves the intent, an install message is shown instead.
            Lib.ShowSimpleAlertDialog(context, LocString.getString(context, R.string.YOUTUBE_NEED_INSTALL_MESSAGE_ANDROID));
        }
    }

    private boolean isCallable(Activity context, Intent intent) { // avoid starting an intent no installed app can handle
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which is what
        // startActivity needs to resolve an implicit intent.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * isCalendarFile true with a null file means a calendar download failed or was cancelled.
     * False means the link should be opened as an ordinary URL.
     */
    public interface GetCalendarFileIfExistsListener {
        void onFileDownloaded(boolean isCalendarFile, File file);
    }


    /**
     * Sends a HEAD request to the link. A 200 reply whose Content-Type contains "text/calendar"
     * triggers a download into the external cache as event.ics. The result is kept in fields and
     * delivered to the listener on the main thread.
     */
    static class GetCalendarFileIfExists extends AsyncTask<Void, Void, Void> {

        private static final String FILE_NAME = "event.ics";
        private String url;
        private boolean isACalendarFile = false;
        private GetCalendarFileIfExistsListener listener;
        private File file;
        /**
         * A weak reference, so the task does not keep the activity alive. get() can return null
         * once it is gone.
         */
        private final WeakReference<FragmentActivity> weakActivity;


        GetCalendarFileIfExists(FragmentActivity activity, String url, GetCalendarFileIfExistsListener listener) {
            this.url = url;
            this.listener = listener;
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL u = new URL(url);
                HttpURLConnection conn = (HttpURLConnection)
                        u.openConnection();
                // HEAD fetches only the headers, so the type can be checked without downloading
                // the body.
                conn.setDoInput(false);
                conn.setRequestMethod("HEAD");
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String type = conn.getHeaderField("Content-Type");
                    conn.disconnect();
                    // A reply with no Content-Type gives null here. The exception is caught with
                    // isACalendarFile still false, so the listener treats the link as an ordinary
                    // URL.
                    if (type.contains("text/calendar")) { // is calendar type
                        URL url = new URL(this.url);
                        // A second connection with the default GET method fetches the body.
                        conn = (HttpURLConnection) url.openConnection();
                        isACalendarFile = true;
                        // Always the same file name, and the stream opens without append, so each
                        // download replaces the last one.
                        file = new File(weakActivity.get().getExternalCacheDir(), FILE_NAME);
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        try {
                            inputStream = conn.getInputStream();
                            outputStream = new FileOutputStream(file, false);
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            while (true) {
                                bytesRead = inputStream.read(buffer);
                                if (bytesRead == -1) {
                                    break;
                                }
                                // Cancellation is checked between 4096-byte chunks. A cancelled
                                // download returns true with a null file, which the listener
                                // treats as a failure.
                                if (!isCancelled()) {
                                    outputStream.write(buffer, 0, bytesRead);
                                } else {
                                    inputStream.close();
                                    isACalendarFile = true; // true -> to handle fail
                                    file = null; // null -> to handle fail
                                    return null;
                                }
                            }

                            outputStream.flush();
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException ignored) {
                                }
                            }
                            conn.disconnect();
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        }
                    } else {
                        isACalendarFile = false;
                        file = null;
                    }
                } else {
                    // Any status other than 200 counts as an ordinary link, so the address opens
                    // in an outside viewer.
                    conn.disconnect();
                    isACalendarFile = false;
                    file = null;
                }
            } catch (Exception e) {
                if (isACalendarFile) { // the calendar file download has error, set to null to return the failure
                    file = null;
                }
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aee) {
            if (listener != null) {
                listener.onFileDownloaded(isACalendarFile, file);
            }
        }

    }
}
