/*
 * Runs a multi-page flow for sending product samples and buying sample credits, with each page
 * inflated into containerView. getSample, or getSampleInfo when arguments were supplied, fetches a
 * catalogue from the server, and the handler stores parts of it in instance and static fields. The
 * handler then lists the page names in views, and displayViewsWithOrder renders the page at
 * currentViewPos. Back, next and adapter callbacks move that index and call displayViewsWithOrder
 * again. Choosing a prospect opens a separate send view whose onSendReady callback fills
 * sendInfoMap and posts the send request; a successful reply fetches the catalogue again. A
 * country and language chooser in the activity's right menu keeps pending choices in temp fields
 * until they are applied.
 */
package com.pridalor.nm.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnItemOneClickListener;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Address;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberSendItem;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.SampleHistoryMessage;
import com.pridalor.nm.model.message.SampleSendMessage;
import com.pridalor.nm.model.message.SamplesAlertSendSampleMessage;
import com.pridalor.nm.model.message.SamplesMessage;
import com.pridalor.nm.model.message.WebPageMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.SentSample;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.CustomArrayAdapter;
import com.pridalor.nm.view.adapter.SamplesSamplingListAdapter;
import com.pridalor.nm.view.adapter.SamplesSendChooseSampleListAdapter;
import com.pridalor.nm.view.adapter.SamplesSendOrOfferListAdapter;
import com.pridalor.nm.view.adapter.SamplesSendPurchaseCreditsListAdapter;
import com.pridalor.nm.view.adapter.SamplesSendRecentListAdapter;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SamplesFragment extends ExtFragment implements SamplesSendRecentListAdapter.SamplesSendRecentListAdapterListener {
    /**
     * Fallback modes for the catalogue request. CUSTOM uses a pair saved or taken from the device,
     * DEFAULT uses the server's default pair, and US is the last step, which asks for US/en.
     * onGetSample moves from one mode to the next when a pair has no catalogue.
     */
    private static final int CUSTOM_COUNTRY_LANGUAGE = 0;
    private static final int DEFAULT_COUNTRY_LANGUAGE = 1;
    private static final int US_COUNTRY_LANGUAGE = 3;

    /**
     * Set in onAttach and used for inflating, resources and fragment transactions; onDestroyView
     * clears it, so any callback that arrives after that point finds it null.
     */
    private FragmentActivity activity;
    /**
     * Holds the page on screen. Every show method either clears it or removes the page it replaces
     * before adding its own inflated layout.
     */
    private RelativeLayout containerView;
    private TextView tvTitle;
    private TextView txtRightAction;
    private View backView;
    private View nextView;
    /**
     * Country and language chooser, inflated once per view creation and handed to the activity's
     * right menu whenever that menu is opened.
     */
    private View rightActionParentView;

    private SamplesSendRecentListAdapter sendRecentListAdapter;
    private SamplesSendPurchaseCreditsListAdapter sendPurchaseCreditsListAdapter;
    private SamplesSendChooseSampleListAdapter sendChooseSampleListAdapter;
    private SamplesSendOrOfferListAdapter samplesSendOrOfferListAdapter;
    private SamplesSamplingListAdapter samplesSamplingListAdapter;
    private SelectableListAdapter adapterCountry;
    private SelectableListAdapter adapterLanguage;

    private boolean keyboardIsOpen = false;
    private boolean keyboardButtonsFirstTime = true;

    /**
     * The fallback mode used by the last catalogue request. A later request reuses it, after a
     * successful send or when a new country is applied, so the fallback chain continues from the
     * same step.
     */
    private int whichCountryLanguage;

    /**
     * Toggled by clicks on the country and language headers to show or hide their lists.
     * closeCountryLanguageMenu resets both to false once the menu has closed.
     */
    private boolean isSelectedCountryListExpanded = false;
    private boolean isSelectedLanguageListExpanded = false;

    /**
     * Keeps alert mode from showing the no-credits dialog more than once when page 0 is rendered
     * again.
     */
    private boolean alreadyShownNoCreditsDialog = false;

    /**
     * Ordered page names. currentViewPos indexes into it, and an index outside its range makes
     * displayViewsWithOrder leave the fragment.
     */
    private ArrayList<String> views = new ArrayList<>();
    /**
     * Sent history shared with the recent-samples adapter. When it is null, the send and sampling
     * pages request the history from the server instead of building the list from the catalogue.
     */
    private ArrayList<SentSample> sentSamples;
    /**
     * Samples offered on the choose page for the applied country and language, sorted by Sequence.
     */
    private ArrayList<JSONObject> sentL;
    /**
     * The catalogue's Views object. Each page reads its own key from it, such as SendSample,
     * ChooseSample or PurchaseCredits.
     */
    public static JSONObject sampleViews;
    private JSONArray sampleCountries;
    private JSONArray sampleLanguages;
    /**
     * When the server sends SamplesCountries, the country and language lists come from it, and
     * applying a new pair sends a new request. When it is absent, the lists come from the
     * catalogue and the choose page is rebuilt locally.
     */
    private JSONObject samplesCountries = null;
    public static ArrayList<MemberSendItem> members;
    /**
     * Index into views of the page being shown. It may go below zero or past the end, and
     * displayViewsWithOrder treats both as the end of the flow.
     */
    private int currentViewPos = 0;
    /**
     * Page index to jump to on the next render. Alert mode sets it to the prospect page, and
     * onBackPressed and the send callback reset it to 0 so that back navigation is not pulled
     * forward again.
     */
    private int startingPage = 0;
    /**
     * Credit balance from SendSample.Credits, or 0 when that key is absent. cancelSample can
     * replace it.
     */
    private int credits = 0;
    /**
     * True when the catalogue's NoCredits value is above 0. Such customers skip every credit check
     * and see no credit count or purchase button.
     */
    private boolean isNoCreditsCustomer = false;
    private String memberId;

    private JSONObject samplesJSON;
    /**
     * Display name to abbreviation, built by getHashMap from the catalogue's Countries array. It
     * is static, so showAlertForMismatchCountries can read it without an instance.
     */
    public static HashMap<String, String> countries;
    private ArrayList<String> countriesList = new ArrayList<>();

    /**
     * Language display names for the chosen country, as shown in the chooser. The languages map
     * turns a name back into its abbreviation.
     */
    private ArrayList<String> languagesList = new ArrayList<>();
    private HashMap<String, String> languages;
    /**
     * State name to abbreviation for the selected country. It is empty when the catalogue lists no
     * states for that country.
     */
    public static HashMap<String, String> states;

    private EditText fieldInFocus;
    /**
     * Card entry fields in keyboard order. The keyboard toolbar's next button moves focus through
     * this list and wraps from the last field back to the first.
     */
    private List<EditText> prospectNameFields;

    /**
     * Fallback pair, replaced by DefaultCountry and DefaultLanguage from each catalogue response.
     */
    private String defaultLanguageAbbr = "en";
    private String defaultCountryAbbr = "US";
    /**
     * Abbreviation pair that is sent with each catalogue request and used as the catalogue lookup
     * key. Static and public, so it can be read outside this class.
     */
    public static String selectedCountryAbbr;
    public static String selectedLanguageAbbr;
    private String sampleCountry;
    private String sampleLanguage;
    private JSONObject samples;
    /**
     * countrySample is the applied country's entry in the catalogue; tempCountrySample is the
     * pending one chosen in the menu, copied over only on apply.
     */
    private JSONObject countrySample;
    private JSONObject tempCountrySample;
    private String selectedCardBillingState = "";
    private String selectedLanguage = "";
    private String selectedCountry = "";
    /**
     * Abbreviations as they were when the choose page was last built.
     * clearSelectedCountryAndLanguage restores the selection from these.
     */
    private String defaultCountryCopy = "";
    private String defaultLanguageCopy = "";
    /**
     * Pending display names chosen in the menu. openCountryLanguageMenu sets them back to the
     * applied names when they differ.
     */
    private String tempSelectedLanguage = "";
    private String tempSelectedCountry = "";
    /**
     * Last four characters of the existing card's label, shown on the purchase confirmation page.
     */
    private String last4Digits = "";

    private List<String> telephoneStrings;
    private List<String> emailStrings;

    public Typeface font;
    public Typeface fontBold;
    /**
     * Text sizes in scaled pixels, the unit TextView.setTextSize(float) uses.
     */
    public int fontSize1;
    public int fontSize2;
    public int fontSize3;

    /**
     * Payment state for the card page. showCreditCardInfoV resets it each time it opens and
     * presets the existing card when the catalogue supplies a PaymentToken.
     */
    private boolean useExistingCard = false;
    private String paymentToken = "";
    private String selectedExpMonth = "";
    /**
     * Purchase request values, such as PurchaseCreditId set when a credit row is picked. It is
     * replaced by a new empty map on each catalogue response and after a successful send.
     */
    private HashMap<String, String> purchaseInfoMap;
    /**
     * Key-value pairs posted by sendSample, holding SampleSKU and the prospect's name, contacts
     * and address. It is replaced by a new empty map on each catalogue response.
     */
    private HashMap<String, String> sendInfoMap;
    /**
     * Row of the purchase credits list picked by the user, read back by showPurchaseConfirmV.
     */
    private int purchaseRowIndex;
    /**
     * True when the fragment was created with arguments, which sends it through getSampleInfo and
     * opens the flow at the prospect page.
     */
    public static boolean isAlertSample;
    private String sampleSKU;
    public static String displaySampleTitle;
    public static String displaySampleUrl;
    /**
     * The SendInfo object from the alert-mode response. When present, showSendView opens the send
     * view on its confirmation page using these values.
     */
    public static JSONObject sendInfoJSON;

    private String webPage = null;
    private String webPageSubAction = null;
    private String startApp = null;

    public static InvitationItem invitationItem;
    public static Boolean isNewProspectDeviceContact;
    private Address addressPerson;

    private String sendMsgResponseStr;

    /**
     * Orders catalogue rows by their numeric Sequence value. It is created in onCreateView and
     * cleared in onDestroyView, so every sort that uses it must run while the view exists.
     */
    public static Comparator<JSONObject> jsonArrayComparator;
    /**
     * Message from the catalogue, kept static so that the static showAlertForMismatchCountries can
     * put it in front of the country name.
     */
    private static String countryShippingMustMatchProduct;

    /**
     * One helper per request type, so onDestroyView can stop each pending call and no callback
     * touches the torn-down views.
     */
    private ServiceApiHelper serviceApiHelperVerifyAddress;
    private ServiceApiHelper serviceApiHelperPaymentInfo;
    private ServiceApiHelper serviceApiHelperPurchaseCredits;
    private ServiceApiHelper serviceApiHelperSampleHistory;
    private ServiceApiHelper serviceApiHelperSendSample;
    private ServiceApiHelper serviceApiHelperGetSample;
    private ServiceApiHelper serviceApiHelperGetWebPage;

    /**
     * Each page's inflated layout. A non-null value means that page was added to containerView,
     * and the purchase and card pages use that to remove the page they replace.
     */
    private View samplingV;
    private View sendOrOfferV;

    private View sendSampleV;
    private View purchaseCreditsV;
    private View creditCardInfoV;
    private View purchaseConfirmV;
    private View chooseSampleV;
    private View selectProspectPage1V;
    private View selectProspectPage2V;
    private View confirmProspectV;


    /**
     * Private, so instances come only from the newInstance factories.
     */
    private SamplesFragment() {
        super();
    }

    @SuppressWarnings("unused")
    public static SamplesFragment newInstance() {
        // No arguments, so onCreate sets isAlertSample to false and the normal catalogue request
        // is used.
        return new SamplesFragment();
    }

    @SuppressWarnings("unused")
    public static SamplesFragment newInstance(final String param1, final String param2,
                                              final String param3, final String param4) {
        // onCreate reads these keys back. Even if every value is null, a bundle being present is
        // enough to switch to alert mode.
        final Bundle args = new Bundle();
        args.putString("SampleSKU", param1);
        args.putString("MemberId", param2);
        args.putString("SampleCountry", param3);
        args.putString("SampleLanguage", param4);

        final SamplesFragment fragment = new SamplesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Alert mode is chosen by the presence of arguments alone. The four values are stored here
        // for getSampleInfo and the starting country and language.
        final Bundle args = getArguments();
        if (args != null) {
            sampleSKU = args.getString("SampleSKU", null);
            memberId = args.getString("MemberId", null);
            sampleCountry = args.getString("SampleCountry", null);
            sampleLanguage = args.getString("SampleLanguage", null);
            isAlertSample = true;
        } else {
            isAlertSample = false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // parentView is the root that every later lookup searches. rightActionParentView is
        // inflated separately because it is placed into the activity's menu rather than this
        // layout.
        parentView = inflater.inflate(R.layout.fragment_samples, container, false);
        rightActionParentView = LayoutInflater.from(activity).inflate(R.layout.view_country_and_language, null);

        // Marks the toolbar and content as loading. onReady, called when a response or failure
        // arrives, ends that state.
        onProgress(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_container));

        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        StartupActivity.setFontForContainer((ViewGroup) rightActionParentView);
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

        containerView = parentView.findViewById(R.id.samplesParentRL);
        // Clears page references from any earlier view of this instance, so no show method removes
        // a stale layout.
        samplingV = sendOrOfferV = null;
        sendSampleV = purchaseCreditsV = creditCardInfoV = purchaseConfirmV = null;
        chooseSampleV = confirmProspectV = selectProspectPage2V = selectProspectPage1V = null;

        handleBackBtn = false;
        prospectNameFields = new ArrayList<>();
        fieldInFocus = null;
        sendMsgResponseStr = null;

        // These static fields are reset here because they outlive the view and may still hold
        // values from an earlier instance.
        members = null;
        isNewProspectDeviceContact = null;

        font = Typeface.createFromAsset(activity.getAssets(), Branding.appFont);
        fontBold = Typeface.createFromAsset(activity.getAssets(), Branding.appFontBold);

        fontSize1 = 13;
        fontSize2 = 15;
        fontSize3 = 20;

        purchaseInfoMap = new HashMap<>();
        sendInfoMap = new HashMap<>();
        purchaseRowIndex = 0;

        invitationItem = null;
        addressPerson = null;

        displaySampleTitle = null;
        displaySampleUrl = null;
        sampleViews = null;
        sampleCountries = null;
        sampleLanguages = null;

        View fl_header = parentView.findViewById(R.id.header);
        View fl_navigation_toolbar = parentView.findViewById(R.id.fl_navigation_toolbar);
        ImageView img_hamburger = parentView.findViewById(R.id.hamburgerImageId);
        ImageView img_help = parentView.findViewById(R.id.ButtonHelp);
        TextView txt_next_label = parentView.findViewById(R.id.tv_next_label);
        TextView txt_back_label = parentView.findViewById(R.id.tv_back_label);
        ImageView img_next_icon = parentView.findViewById(R.id.iv_next_icon);
        ImageView img_back_icon = parentView.findViewById(R.id.iv_back_icon);

        tvTitle = parentView.findViewById(R.id.tv_title);
        txtRightAction = parentView.findViewById(R.id.tv_right_action);

        fl_header.setBackgroundColor(Branding.appTopToolbarColor);
        fl_navigation_toolbar.setBackgroundColor(Branding.appTopToolbarColor);

        ImageViewCompat.setImageTintList(img_hamburger, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(img_help, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(img_next_icon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(img_back_icon, ColorStateList.valueOf(Branding.appDefaultColorDark));

        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txt_next_label.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));
        txt_back_label.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));

        parentView.findViewById(R.id.ButtonTouchHelp).setTag(getResources().getInteger(R.integer.HELP_NO_HELP));
        setHelpButton(parentView);

        showNavToolbar(false);

        Lib.setNavigationStyles(activity, parentView);

        nextView = parentView.findViewById(R.id.view_next);
        backView = parentView.findViewById(R.id.view_back);

        // Parses each Sequence as an integer and subtracts them, so "2" sorts before "10" (2 - 10
        // = -8), unlike a text comparison. A missing or non-numeric Sequence makes the pair
        // compare equal.
        jsonArrayComparator = new Comparator<JSONObject>() {
            private static final String KEY_NAME = "Sequence";

            @Override
            public int compare(JSONObject objLeft, JSONObject objRight) {
                int nSequenceLeft;
                int nSequenceRight;
                try {
                    nSequenceLeft = Integer.valueOf(objLeft.getString(KEY_NAME));
                    nSequenceRight = Integer.valueOf(objRight.getString(KEY_NAME));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return 0;
                }

                return nSequenceLeft - nSequenceRight;
            }
        };

        final RelativeLayout keyboardToolbarSearchRL = parentView.findViewById(R.id.memberTemplatekeyboardToolbarSearchRL);
        keyboardToolbarSearchRL.setBackgroundColor(Branding.appDefaultColorAlpha50);
        // keyboard toolbar next
        final Button keyboardToolbarRightEntryB = parentView.findViewById(R.id.memberTemplatekeyboardToolbarRightEntryB);
        keyboardToolbarRightEntryB.setTextColor(Branding.appDefaultColor);
        Lib.setGradientDrawableColor(keyboardToolbarRightEntryB, android.graphics.Color.WHITE);
        keyboardToolbarRightEntryB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarEntryNextCB();
            }
        });

        HelpViewFirstTimeUtil.showHelpView(activity, SamplesFragment.class.getSimpleName(), null, parentView.findViewById(R.id.ButtonTouchHelp));

        // Alert mode starts from the pair passed in the arguments in DEFAULT mode, so a pair
        // without a catalogue falls straight back to US/en.
        if (isAlertSample) {
            selectedCountryAbbr = sampleCountry;
            selectedLanguageAbbr = sampleLanguage;
            whichCountryLanguage = DEFAULT_COUNTRY_LANGUAGE;
            getSampleInfo(whichCountryLanguage);
        } else {
            // Choice order: the pair saved by an earlier choose page, then the device country and
            // language from Lib, then the built-in US/en. Only the last starts in DEFAULT mode.
            if (Globals.getSelectedCountrySample(activity) != null && Globals.getSelectedLanguageSample(activity) != null) {
                selectedCountryAbbr = Globals.getSelectedCountrySample(activity);
                selectedLanguageAbbr = Globals.getSelectedLanguageSample(activity);
                whichCountryLanguage = CUSTOM_COUNTRY_LANGUAGE;
            }
            else if (Lib.getCountry() != null && !Lib.getCountry().isEmpty() && Lib.getLanguage() != null && !Lib.getLanguage().isEmpty()) {
                selectedCountryAbbr = Lib.getCountry();
                selectedLanguageAbbr = Lib.getLanguage();
                whichCountryLanguage = CUSTOM_COUNTRY_LANGUAGE;
            } else {
                selectedCountryAbbr = defaultCountryAbbr;
                selectedLanguageAbbr = defaultLanguageAbbr;
                whichCountryLanguage = DEFAULT_COUNTRY_LANGUAGE;
            }
            getSample(whichCountryLanguage);
        }

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity reference is kept only when the host is a FragmentActivity. onCreateView
        // later uses it to inflate and to load fonts.
        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies image colouring to the toolbar each time the fragment comes back to the
        // foreground.
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
    }

    @Override
    public void onDestroyView() {

        // Pending requests are stopped before the fields below are nulled, so a late response does
        // not reach views that are gone.
        if (serviceApiHelperPaymentInfo != null) {
            serviceApiHelperPaymentInfo.stopCall();
        }

        if (serviceApiHelperVerifyAddress != null) {
            serviceApiHelperVerifyAddress.stopCall();
        }

        if (serviceApiHelperPurchaseCredits != null) {
            serviceApiHelperPurchaseCredits.stopCall();
        }

        if (serviceApiHelperSampleHistory != null) {
            serviceApiHelperSampleHistory.stopCall();
        }

        if (serviceApiHelperSendSample != null) {
            serviceApiHelperSendSample.stopCall();
        }

        if (serviceApiHelperGetSample != null) {
            serviceApiHelperGetSample.stopCall();
        }

        if (serviceApiHelperGetWebPage != null) {
            serviceApiHelperGetWebPage.stopCall();
        }

        ((StartupActivity) activity).clearViewInRightMenu();

        // The static fields are cleared so that the next instance, or another class reading them,
        // does not see this flow's data.
        countries = null;
        states = null;
        jsonArrayComparator = null;

        displaySampleTitle = null;
        displaySampleUrl = null;
        sampleViews = null;

        members = null;

        invitationItem = null;
        isNewProspectDeviceContact = null;

        selectedCountryAbbr = null;
        selectedLanguageAbbr = null;

        samplesJSON = null;
        font = null;
        fontBold = null;
        sentL = null;
        languages = null;
        prospectNameFields = null;
        telephoneStrings = null;
        emailStrings = null;
        countriesList = null;
        languagesList = null;
        purchaseInfoMap = null;
        sendInfoMap = null;
        samples = null;
        countrySample = null;
        tempCountrySample = null;
        sampleCountries = null;
        sampleLanguages = null;
        containerView = null;
        fieldInFocus = null;
        tvTitle = null;
        txtRightAction = null;
        rightActionParentView = null;

        sendOrOfferV = samplingV = null;
        sendSampleV = purchaseCreditsV = creditCardInfoV = purchaseConfirmV = null;
        chooseSampleV = selectProspectPage1V = selectProspectPage2V = confirmProspectV = null;

        selectedCardBillingState = selectedLanguage = selectedCountry = null;
        defaultCountryCopy = defaultLanguageCopy = null;
        tempSelectedLanguage = tempSelectedCountry = null;
        last4Digits = paymentToken = selectedExpMonth = null;
        sendMsgResponseStr = null;
        webPage = webPageSubAction = startApp = null;

        serviceApiHelperVerifyAddress = null;
        serviceApiHelperPaymentInfo = null;
        serviceApiHelperPurchaseCredits = null;
        serviceApiHelperSampleHistory = null;
        serviceApiHelperSendSample = null;
        serviceApiHelperGetSample = null;
        serviceApiHelperGetWebPage = null;

        addressPerson = null;
        sendRecentListAdapter =  null;
        sendPurchaseCreditsListAdapter = null;
        sendChooseSampleListAdapter =  null;
        samplesSendOrOfferListAdapter = null;
        samplesSamplingListAdapter  = null;
        adapterCountry = adapterLanguage = null;

        activity = null;
        views = null;
        parentView = null;

        samplesCountries = null;
        defaultLanguageAbbr = defaultCountryAbbr = null;

        sampleSKU = memberId = null;
        sampleCountry = sampleLanguage = null;
        sendInfoJSON = null;
        containerView = null;

        nextView = backView = null;

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        // Recolours the views whenever the night-mode bits hold a definite yes or no value.
        final int currentMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentMode == Configuration.UI_MODE_NIGHT_YES || currentMode == Configuration.UI_MODE_NIGHT_NO)
        {
            handleDarkMode();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Going back cancels any forced starting page and steps back one page. From page 0 the
        // index becomes -1, and displayViewsWithOrder then removes the fragment.
        startingPage = 0;
        currentViewPos -= 1;
        displayViewsWithOrder();
    }

    @Override
    public void onSentSampleViewEdit(SentSample sentSample) {

        // The States object is passed to the detail screen as a JSON string. It stays empty when
        // the catalogue has no States key or samplesJSON cannot be read.
        String countriesJSONStr = "";
        try {
            if (samplesJSON.has("States")) {
                JSONObject statesJSON = samplesJSON.getJSONObject("States");
                countriesJSONStr = statesJSON.toString();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        SamplesSentDetailFragment samplesSentDetailFragment = SamplesSentDetailFragment.newInstance(sentSample, countriesJSONStr);
        samplesSentDetailFragment.setListener(new SamplesSentDetailFragment.SamplesSentDetailFragmentListener() {
            @Override
            public void onActionSelected(SentSample sentSample, int credits, SamplesSentDetailFragment.SentSampleAction actionType) {

                // VIEW_SAMPLE_PROSPECT opens the prospect's member page. UPDATED and CANCELLED
                // replace the entry in the recent list, and a cancellation may also bring a new
                // credit balance.
                if (actionType.equals(SamplesSentDetailFragment.SentSampleAction.VIEW_SAMPLE_PROSPECT)) {
                    if (activity instanceof StartupActivity) {
                        int memberId = Integer.parseInt(sentSample.getProspectMemberId());
                        ((StartupActivity) activity).showMemberDetail(memberId, false);
                    }
                } else if (actionType.equals(SamplesSentDetailFragment.SentSampleAction.UPDATED_SAMPLE)) {
                    updateSample(sentSample);
                } else if (actionType.equals(SamplesSentDetailFragment.SentSampleAction.CANCELLED_SAMPLE)) {
                    cancelSample(sentSample, credits);
                }
            }
        });
        FragmentUtil.add(activity, samplesSentDetailFragment, true);

    }

    private void updateSample(SentSample sentSample) {
        // Replaces the edited entry in sentSamples by its history id and refreshes the recent
        // list.
        updateSentSample(sentSample);
    }

    private void cancelSample(SentSample sentSample, int credits) {
        // Runs only when a recent list exists. A credits value of -1 leaves the balance as it is,
        // and the on-screen count is updated only while the send sample page is inflated.
        if (sendRecentListAdapter != null) {
            try {
                updateSentSample(sentSample);
                if (credits != -1) {
                    this.credits = credits;
                }

                if (sendSampleV != null && containerView != null) {
                    TextView tvCredits = containerView.findViewById(R.id.sendSampleCredits);
                    tvCredits.setText(Integer.toString(this.credits));}
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void updateSentSample(SentSample sentSample) {

        // Matches by sample history id and replaces the first match. If no entry matches, the list
        // is left unchanged, but the adapter still gets the list again.
        for (int i = 0; i < sentSamples.size(); i++) {
            SentSample sentSample1 = sentSamples.get(i);
            if (sentSample1.getSampleHistoryId().equals(sentSample.getSampleHistoryId())) {
                sentSamples.set(i, sentSample);
                break;
            }
        }

        if (sendRecentListAdapter != null) {
            sendRecentListAdapter.setData(sentSamples);
        }

    }

    private void handleDarkMode() {
        // Reapplies the branding colours to the toolbar, the page and the menu, then rebinds every
        // existing adapter so that its rows are drawn with the new theme.
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

        if (adapterCountry != null) {
            adapterCountry.setEnableColorFilterDarkMode(true);
        }

        if (adapterLanguage != null) {
            adapterLanguage.setEnableColorFilterDarkMode(true);
        }

        if (sendRecentListAdapter != null) {
            sendRecentListAdapter.notifyDataSetChanged();
        }

        if (sendChooseSampleListAdapter != null) {
            sendChooseSampleListAdapter.notifyDataSetChanged();
        }

        if (samplesSendOrOfferListAdapter != null) {
            samplesSendOrOfferListAdapter.notifyDataSetChanged();
        }

        if (samplesSamplingListAdapter != null) {
            samplesSamplingListAdapter.notifyDataSetChanged();
        }
    }

    public static void showAlertForMismatchCountries(FragmentActivity activity) {
        try {
            // Reverse-looks up the selected abbreviation to get the country's display name. The
            // alert text is the catalogue message followed by that name, or by nothing if no
            // country matches.
            String shipCountry = SamplesFragment.getKeyFromValue(countries, selectedCountryAbbr);
            String body = countryShippingMustMatchProduct + " " + shipCountry;
            Lib.ShowSimpleAlertDialog(activity, body);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Linear reverse lookup that returns the first key whose value equals the given value. For
     * example, {"Canada"→"CA"} with "CA" gives "Canada". It returns "" for a null or empty map, a
     * null or empty value, or no match. With duplicate values, HashMap iteration order decides
     * which key is returned.
     */
    public static String getKeyFromValue(HashMap<String, String> map, String value) {

        String key = "";
        if (map == null || map.size() <= 0 || value == null || value.isEmpty()) {
            return key;
        }

        for(Map.Entry<String, String> entry : map.entrySet()) {
            if(entry.getValue().equals(value)) {
                key = entry.getKey();
                break;
            }
        }

        return key;
    }

    private void sampleHistory(final View parent, final boolean hasProgress) {
        // The parent is the page whose recent-samples list onSampleHistory fills in. hasProgress
        // is passed to the helper as its progress flag.
        RequestObject requestObject = new RequestObject(SampleHistoryMessage.create(), Constants.MsgTypeSampleHistory);
        serviceApiHelperSampleHistory = ServiceApiHelper.getInstance(activity);
        serviceApiHelperSampleHistory.enqueue(requestObject, hasProgress, new ServiceApiHelper.CallBack<JSONObject>() {

            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                onSampleHistory(jsonObject, parent);
            }

            @Override
            public void onMsgFailure(String message) {
                onFailure(message);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });
    }

    private void sendSample(HashMap<String, String> sendSampleMap) {
        RequestObject requestObject = new RequestObject(SampleSendMessage.create(sendSampleMap), Constants.MsgTypeSendSample);
        serviceApiHelperSendSample = ServiceApiHelper.getInstance(activity);
        // Error alerts are turned off for this helper because onSendSample shows the server's Text
        // itself. Failures still go through onFailure.
        serviceApiHelperSendSample.enableErrorAlerts(false);

        serviceApiHelperSendSample.enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                onSendSample(jsonObject);
            }

            @Override
            public void onMsgFailure(String message) {
                onFailure(message);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });
    }

    private void getSample(final int countryLanguageMode) {
        // Stores the mode first so that later requests reuse it. The request carries the current
        // selected pair, and onGetSample gets the mode to decide on fallbacks.
        this.whichCountryLanguage = countryLanguageMode;

        RequestObject requestObject = new RequestObject(SamplesMessage.create(selectedCountryAbbr, selectedLanguageAbbr), Constants.MsgTypeSamples);
        serviceApiHelperGetSample = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetSample.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                onGetSample(jsonObject, countryLanguageMode);
            }

            @Override
            public void onMsgFailure(String message) {
                onFailure(message);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });
    }

    // for Alert Samples
    private void getSampleInfo(final int countryLanguageMode) {

        // Besides the country and language, the alert request carries the SKU and member id from
        // the arguments. The reply goes to onGetSampleInfo.
        RequestObject requestObject = new RequestObject(SamplesAlertSendSampleMessage.create(sampleSKU, memberId, selectedCountryAbbr, selectedLanguageAbbr), Constants.MsgTypeSamplesAlertSendSample);
        serviceApiHelperGetSample = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetSample.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                onGetSampleInfo(jsonObject, countryLanguageMode);
            }

            @Override
            public void onMsgFailure(String message) {
                onFailure(message);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });

    }

    private void onSampleHistory(JSONObject jsonObject, View parent) {

        try {
            // Only a History array rebuilds the list. The rows are sorted by Sequence, decoded
            // into SentSample with Gson, and the adapter is created on first use or fed the new
            // list after that.
            if (jsonObject.has("History")) {

                JSONArray historyA = jsonObject.getJSONArray("History");
                ArrayList<JSONObject> history = Lib.copyToJsonArrayList(historyA);
                Collections.sort(history, jsonArrayComparator);

                sentSamples = new ArrayList<>();
                for (JSONObject sentSampleJSON : history) {
                    SentSample sentSample = new Gson().fromJson(sentSampleJSON.toString(), SentSample.class);
                    sentSamples.add(sentSample);
                }

                RecyclerView rvSendRecentSample = parent.findViewById(R.id.rv_send_sample_recent);

                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
                if (dividerDrawable != null) {
                    dividerItemDecoration.setDrawable(dividerDrawable);
                }
                rvSendRecentSample.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
                rvSendRecentSample.setLayoutManager(layoutManager);
                rvSendRecentSample.addItemDecoration(dividerItemDecoration);

                if (sendRecentListAdapter == null) {
                    sendRecentListAdapter = new SamplesSendRecentListAdapter(sentSamples);
                    sendRecentListAdapter.setListener(this);
                } else {
                    sendRecentListAdapter.setData(sentSamples);
                }
                rvSendRecentSample.setAdapter(sendRecentListAdapter);
            }

            if (jsonObject.has("RecentLabel")) {
                ((TextView)parent.findViewById(R.id.sendSampleRecentsTV)).setText(jsonObject.getString("RecentLabel"));
            }

        }  catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void onSendSample(JSONObject jsonObject) {

        try {
            // Pops the top fragment before reading the reply.
            FragmentUtil.remove(activity);

            int nStatus = -1;
            String strText = "";

            if (jsonObject.has("Status")) {
                nStatus = jsonObject.getInt("Status");
            }

            if (jsonObject.has("Text")) {
                strText = jsonObject.getString("Text");
            }

            Lib.RemoveProgress();

            // Any Text from the server is shown whatever the Status. A Status of 1 marks success:
            // the reply text is kept, purchase values are cleared, and the catalogue is fetched
            // again in the same mode to refresh credits and history.
            if (!strText.isEmpty()) {
                Lib.ShowSimpleAlertDialog(activity, strText);
            }

            if (nStatus == 1) {
                sendMsgResponseStr = strText;
                purchaseInfoMap = new HashMap<>();
                getSample(whichCountryLanguage);
            }

            // A NoCreditsUrl in the reply opens that address in an external viewer through
            // ACTION_VIEW.
            if (jsonObject.has("NoCreditsUrl")) {
                try {
                    String noCreditsUrl = jsonObject.getString("NoCreditsUrl");
                    Intent send = new Intent(Intent.ACTION_VIEW);
                    send.setData(Uri.parse(noCreditsUrl));
                    startActivity(send);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void onGetSample(JSONObject jsonObject, int countryLanguageMode) {

        // reset the sendInfoMap to prevent previous set value
        purchaseInfoMap = new HashMap<>();
        sendInfoMap = new HashMap<>();

        try {
            // Missing Samples or Views throws here. The catch at the end only logs it, so no page
            // is shown and onReady is not called.
            samplesJSON = jsonObject.getJSONObject("Samples");
            sampleViews = samplesJSON.getJSONObject("Views");

            // A SendOrOffer entry stops the flow with a single message page. This happens when it
            // is an object with DisplayOnlyText, or when it is an array whose first row has both
            // Title and Desc. The views list is emptied so that pressing back leaves the fragment.
            if (sampleViews.has("SendOrOffer")) {
                if (sampleViews.get("SendOrOffer") instanceof JSONObject) {
                    JSONObject sendOrOffer = sampleViews.getJSONObject("SendOrOffer");
                    if (sendOrOffer.has("DisplayOnlyText")) {
                        views = new ArrayList<>();
                        showComingSoonView(sendOrOffer.getString("DisplayOnlyText"));
                        return;
                    }
                } else if (sampleViews.get("SendOrOffer") instanceof JSONArray) {
                    JSONArray arraySendOrOffer = sampleViews.getJSONArray("SendOrOffer");
                    if (arraySendOrOffer.length() > 0) {
                        JSONObject sendOrOffer = arraySendOrOffer.getJSONObject(0);
                        if (sendOrOffer.has("Title") && sendOrOffer.has("Desc")) {
                            views = new ArrayList<>();
                            showComingSoonView(sendOrOffer.getString("Desc"));
                            return;
                        }
                    }
                }
            }

            if (samplesJSON.has("CountryShippingMustMatchProductMsg")) {
                countryShippingMustMatchProduct = samplesJSON.getString("CountryShippingMustMatchProductMsg");
            }

            if (samplesJSON.has("NoCredits")) {
                // Any NoCredits value above 0 marks a customer who sends without credits, for
                // example 1; a value of 0 leaves the flag false.
                isNoCreditsCustomer = samplesJSON.getInt("NoCredits") > 0;
            }

            if (samplesJSON.has("Countries")) {
                sampleCountries = samplesJSON.getJSONArray("Countries");
            }

            if (samplesJSON.has("Languages")) {
                sampleLanguages = samplesJSON.getJSONArray("Languages");
            }

            if (samplesJSON.has("SamplesCountries")) {
                samplesCountries = samplesJSON.getJSONObject("SamplesCountries");
            }

            if (samplesJSON.has("DefaultCountry")) {
                defaultCountryAbbr = samplesJSON.getString("DefaultCountry");
            } else {
                defaultCountryAbbr = "US";
            }

            if (samplesJSON.has("DefaultLanguage")) {
                defaultLanguageAbbr = samplesJSON.getString("DefaultLanguage");
            } else {
                defaultLanguageAbbr = "en";
            }

            if (sampleViews.has("SendSample") && sampleViews.getJSONObject("SendSample").has("Credits")) {
                credits = sampleViews.getJSONObject("SendSample").getInt("Credits");
            } else {
                credits = 0;
            }

            // Without a sample catalogue the request is repeated with a wider pair. The custom
            // pair falls back to the server default (DefaultCountry and DefaultLanguage, or US and
            // en when those keys are absent), and the default pair falls back to US/en. Each retry
            // is a new getSample call, so this method runs again with the new mode. When US/en
            // itself has no catalogue, onFailure ends it.
            if (!sampleViews.has("ChooseSample") || !sampleViews.getJSONObject("ChooseSample").has("Samples")) {
                if (countryLanguageMode == CUSTOM_COUNTRY_LANGUAGE) {
                    selectedCountryAbbr = defaultCountryAbbr;
                    selectedLanguageAbbr = defaultLanguageAbbr;
                    countryLanguageMode = DEFAULT_COUNTRY_LANGUAGE;
                } else if (countryLanguageMode == DEFAULT_COUNTRY_LANGUAGE || (countryLanguageMode == US_COUNTRY_LANGUAGE && !("US".equals(selectedCountryAbbr) && "en".equals(selectedLanguageAbbr)))) {
                    selectedCountryAbbr = "US";
                    selectedLanguageAbbr = "en";
                    countryLanguageMode = US_COUNTRY_LANGUAGE;
                } else {
                    onFailure(null);
                    return;
                }
                getSample(countryLanguageMode);
                return;
            }

            // Catalogue rows are keyed as Samples[country][language].
            samples = sampleViews.getJSONObject("ChooseSample").getJSONObject("Samples");
            // The catalogue is keyed by country abbreviation, then by language abbreviation. When
            // the selected pair has no entry but the default pair does, the default pair is used
            // without another request. The request is repeated only when neither pair exists, in
            // the same steps as above.
            if (!samples.has(selectedCountryAbbr) || !samples.getJSONObject(selectedCountryAbbr).has(selectedLanguageAbbr)) {

                if (!samples.has(defaultCountryAbbr) || !samples.getJSONObject(defaultCountryAbbr).has(defaultLanguageAbbr)) {

                    if (countryLanguageMode == CUSTOM_COUNTRY_LANGUAGE) {
                        selectedCountryAbbr = defaultCountryAbbr;
                        selectedLanguageAbbr = defaultLanguageAbbr;
                        countryLanguageMode = DEFAULT_COUNTRY_LANGUAGE;
                    } else if (countryLanguageMode == DEFAULT_COUNTRY_LANGUAGE || (countryLanguageMode == US_COUNTRY_LANGUAGE && !("US".equals(selectedCountryAbbr) && "en".equals(selectedLanguageAbbr)))) {
                        selectedCountryAbbr = "US";
                        selectedLanguageAbbr = "en";
                        countryLanguageMode = US_COUNTRY_LANGUAGE;
                    } else {
                        onFailure(null);
                        return;
                    }
                    getSample(countryLanguageMode);
                    return;
                } else {
                    // Example: the selected pair CA/fr is missing but the default US/en exists, so
                    // the selection becomes US/en. The mode is left as it is, and no further
                    // request is sent.
                    selectedCountryAbbr = defaultCountryAbbr;
                    selectedLanguageAbbr = defaultLanguageAbbr;
                }
            }

            // The first page depends on which view the catalogue provides, Sampling over
            // SendSample over SendOrOffer, and the send-or-offer, choose and prospect pages
            // follow. If none of the three keys exists, the list stays empty and rendering ends
            // the flow.
            views = new ArrayList<>();

            if (sampleViews.has("Sampling")) {
                views.add("Sampling");
                views.add("SendOrOffer");
                views.add("ChooseSample");
                views.add("SelectProspectPage1");
            } else if (sampleViews.has("SendSample")) {
                views.add("SendSample");
                views.add("SendOrOffer");
                views.add("ChooseSample");
                views.add("SelectProspectPage1");
            } else if (sampleViews.has("SendOrOffer")) {
                views.add("SendOrOffer");
                views.add("ChooseSample");
                views.add("SelectProspectPage1");
            }

            displayViewsWithOrder();

            // Ends the loading state started in onCreateView once the pages are in place.
            onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_container));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same steps as onGetSample, but for alert mode. The catalogue sits under
     * Samples.pridaLorApi.Response.Samples, and SendInfo is stored for the confirmation page. If
     * that nested path is absent, the values from an earlier response stay in place.
     */
    private void onGetSampleInfo(JSONObject jsonObject, int countryLanguageMode) {

        // reset the sendInfoMap to prevent previous set value
        purchaseInfoMap = new HashMap<>();
        sendInfoMap = new HashMap<>();

        try {
            if (jsonObject.has("Samples") && jsonObject.getJSONObject("Samples").has("pridaLorApi") &&
                    jsonObject.getJSONObject("Samples").getJSONObject("pridaLorApi").has("Response") &&
                    jsonObject.getJSONObject("Samples").getJSONObject("pridaLorApi").getJSONObject("Response").has("Samples")) {
                samplesJSON = jsonObject.getJSONObject("Samples").getJSONObject("pridaLorApi").getJSONObject("Response").getJSONObject("Samples");

                if (samplesJSON.has("Views")) {
                    sampleViews = samplesJSON.getJSONObject("Views");
                }

                if (jsonObject.has("SendInfo")) {
                    sendInfoJSON = jsonObject.getJSONObject("SendInfo");
                }
            }

            if (sampleViews.has("SendOrOffer")) {
                if (sampleViews.get("SendOrOffer") instanceof JSONObject) {
                    JSONObject sendOrOffer = sampleViews.getJSONObject("SendOrOffer");
                    if (sendOrOffer.has("DisplayOnlyText")) {
                        views = new ArrayList<>();
                        showComingSoonView(sendOrOffer.getString("DisplayOnlyText"));
                        return;
                    }
                } else if (sampleViews.get("SendOrOffer") instanceof JSONArray) {
                    JSONArray arraySendOrOffer = sampleViews.getJSONArray("SendOrOffer");
                    if (arraySendOrOffer.length() > 0) {
                        JSONObject sendOrOffer = arraySendOrOffer.getJSONObject(0);
                        if (sendOrOffer.has("Title") && sendOrOffer.has("Desc")) {
                            views = new ArrayList<>();
                            showComingSoonView(sendOrOffer.getString("Desc"));
                            return;
                        }
                    }
                }
            }

            if (samplesJSON.has("CountryShippingMustMatchProductMsg")) {
                countryShippingMustMatchProduct = samplesJSON.getString("CountryShippingMustMatchProductMsg");
            }

            if (samplesJSON.has("NoCredits")) {
                isNoCreditsCustomer = samplesJSON.getInt("NoCredits") > 0;
            }

            if (samplesJSON.has("Countries")) {
                sampleCountries = samplesJSON.getJSONArray("Countries");
            }

            if (samplesJSON.has("Languages")) {
                sampleLanguages = samplesJSON.getJSONArray("Languages");
            }

            if (samplesJSON.has("SamplesCountries")) {
                samplesCountries = samplesJSON.getJSONObject("SamplesCountries");
            }

            if (samplesJSON.has("DefaultCountry")) {
                defaultCountryAbbr = samplesJSON.getString("DefaultCountry");
            } else {
                defaultCountryAbbr = "US";
            }

            if (samplesJSON.has("DefaultLanguage")) {
                defaultLanguageAbbr = samplesJSON.getString("DefaultLanguage");
            } else {
                defaultLanguageAbbr = "en";
            }

            if (sampleViews.has("SendSample") && sampleViews.getJSONObject("SendSample").has("Credits")) {
                credits = sampleViews.getJSONObject("SendSample").getInt("Credits");
            } else {
                credits = 0;
            }

            if (!sampleViews.has("ChooseSample") || !sampleViews.getJSONObject("ChooseSample").has("Samples")) {
                // Alert mode starts in DEFAULT mode, so the only fallback is one repeat with
                // US/en. A reply in any other mode, including a US reply, ends in onFailure.
                if (countryLanguageMode == DEFAULT_COUNTRY_LANGUAGE) {
                    selectedCountryAbbr = "US";
                    selectedLanguageAbbr = "en";
                    countryLanguageMode = US_COUNTRY_LANGUAGE;
                } else {
                    onFailure(null);
                    return;
                }
                getSampleInfo(countryLanguageMode);
                return;
            }

            samples = sampleViews.getJSONObject("ChooseSample").getJSONObject("Samples");
            if (!samples.has(selectedCountryAbbr)
                    || !samples.getJSONObject(selectedCountryAbbr).has(selectedLanguageAbbr)) {
                if (!samples.has(defaultCountryAbbr)
                        || !samples.getJSONObject(defaultCountryAbbr).has(defaultLanguageAbbr)) {

                    if (countryLanguageMode == DEFAULT_COUNTRY_LANGUAGE) {
                        selectedCountryAbbr = "US";
                        selectedLanguageAbbr = "en";
                        countryLanguageMode = US_COUNTRY_LANGUAGE;
                    } else {
                        onFailure(null);
                        return;
                    }
                    getSampleInfo(countryLanguageMode);
                    return;
                } else {
                    selectedCountryAbbr = defaultCountryAbbr;
                    selectedLanguageAbbr = defaultLanguageAbbr;
                }
            }

            views = new ArrayList<>();

            if (sampleViews.has("Sampling")) {
                views.add("Sampling");
                views.add("SendOrOffer");
                views.add("ChooseSample");
                views.add("SelectProspectPage1");
                // startingPage is the index of SelectProspectPage1: 3 when a Sampling or
                // SendSample page comes first, 2 when the list starts at SendOrOffer. The next
                // render jumps straight there if there are credits or the customer needs none.
                startingPage = 3;
            } else if (sampleViews.has("SendSample")) {
                views.add("SendSample");
                views.add("SendOrOffer");
                views.add("ChooseSample");
                views.add("SelectProspectPage1");
                startingPage = 3;
            } else if (sampleViews.has("SendOrOffer")) {
                views.add("SendOrOffer");
                views.add("ChooseSample");
                views.add("SelectProspectPage1");
                startingPage = 2;
            }

            displayViewsWithOrder();

            onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_container));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onFailure(final String message) {
        try {
            // The loading state is ended and the progress indicator removed before the error. If
            // the activity is not visible, the alert is skipped and only pendingPop is set.
            onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_container));

            Lib.RemoveProgress();
            if (NmApplication.isActivityVisible()) {
                Lib.ShowErrorAlertDialog(activity, message, false);
            } else {
                pendingPop = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void displayViewsWithOrder() {
        // Renders the page named at currentViewPos. Each page's show method swaps containerView's
        // contents, and buttons and adapter callbacks change currentViewPos and call back in here.
        JSONObject chooseSampleJSON = null;

        int viewCount = views.size();
        int viewSelectedNum = -1;
        boolean hasCredits = false;

        // initialize the views with orders
        try {
            chooseSampleJSON = sampleViews.getJSONObject("ChooseSample");

            // hasCredits is true when the balance is above 0, when ChooseSample carries no
            // NoCreditMsg, or for a no-credit customer. Example: credits 0 with a NoCreditMsg for
            // a normal customer gives false, and the choose page then shows the purchase dialog.
            if (credits > 0) {
                hasCredits = true;
            } else {
                if (!chooseSampleJSON.has("NoCreditMsg") || isNoCreditsCustomer) {
                    hasCredits = true;
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // A pending starting page takes effect only when the user can send. Otherwise alert mode
        // stays on page 0 and shows the no-credits dialog.
        if (startingPage != 0 && (hasCredits || isNoCreditsCustomer)) {
            currentViewPos = startingPage;
        }

        // An index outside views means the user stepped back before the first page or past the
        // last, so the shared prospect data is cleared and the fragment pops itself if it is on
        // top.
        if (currentViewPos >= 0 && currentViewPos < viewCount) {
            String currentViewName = views.get(currentViewPos);
            TextView txtNext = parentView.findViewById(R.id.tv_next_label);

            // The back and next buttons are re-bound on every render so that they always act on
            // the current position.
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onBackPressed();
                }
            });

            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    currentViewPos += 1;
                    SamplesFragment.this.displayViewsWithOrder();
                }
            });

            if (isAlertSample) {
                if (currentViewPos == 0 && !hasCredits && !isNoCreditsCustomer && !alreadyShownNoCreditsDialog) {
                    showNoCreditsDialog(chooseSampleJSON);
                    alreadyShownNoCreditsDialog = true;
                }
            }

            // Translates the page name to the case number used by the switch below. An unknown
            // name stays at -1 and renders nothing.
            switch (currentViewName) {
                case "Sampling":
                    viewSelectedNum = 2;
                    break;
                case "SendSample":
                    viewSelectedNum = 3;
                    break;
                case "SendOrOffer":
                    viewSelectedNum = 4;
                    break;
                case "ChooseSample":
                    viewSelectedNum = 0;
                    break;
                case "SelectProspectPage1":
                    viewSelectedNum = 1;
                    break;
            }

            switch (viewSelectedNum) {
                case 0: // choose sample
                    try {
                        // Without credits the choose page is not shown. The index goes back by
                        // one, to the page still on screen, so the next tap tries again from
                        // there.
                        if (hasCredits || isNoCreditsCustomer) {
                            showChooseSamplesView();
                        } else {
                            showNoCreditsDialog(chooseSampleJSON);
                            currentViewPos -= 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1: // select prospect
                    try {
                        // The prospect page opens the separate send view over the choose page, so
                        // the index goes back to the choose page that stays underneath. In alert
                        // mode the choose page is built first, because the flow jumps past it.
                        if (isAlertSample) {
                            showChooseSamplesView();
                        }
                        showSendView(sendInfoJSON);
                        currentViewPos -= 1;

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    break;
                case 2: // sampling
                    try {
                        showSamplingView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3: // send sample
                    try {
                        showSendSampleView(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4: // send or offer
                    try {
                        showSendOrOfferView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        } else {
            invitationItem = null;
            members = null;
            isNewProspectDeviceContact = null;

            if (FragmentUtil.amITop(activity, this)) {
                FragmentUtil.remove(activity);
            }
        }
    }

    private void showNoCreditsDialog(JSONObject chooseSampleJSON) {

        try {
            // All three keys must be present; a missing one throws, the catch logs it, and no
            // dialog appears. OK cancels the dialog, which the view's tag holds, and opens the
            // purchase page; cancel only closes the dialog.
            String noCreditsMsg = chooseSampleJSON.getString("NoCreditMsg");
            String noCreditsOKLabel = chooseSampleJSON.getString("NoCreditOKLabel");
            String noCreditsCancelLabel = chooseSampleJSON.getString("NoCreditCancelLabel");

            Lib.ShowAlertDialog(activity, null, noCreditsMsg, noCreditsOKLabel, noCreditsCancelLabel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Dialog) view.getTag()).cancel();
                    showPurchaseCreditsView();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Dialog) view.getTag()).cancel();
                }
            });

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void showNavToolbar(boolean isShow) {

        View fl_navigation_toolbar = parentView.findViewById(R.id.fl_navigation_toolbar);

        RelativeLayout toolbar = parentView.findViewById(R.id.toolbar);
        LinearLayout top_toolbar = parentView.findViewById(R.id.top_toolbar);

        // A 5 dp negative bottom margin goes on whichever bar is lowest: the top toolbar when the
        // navigation bar is shown, the main toolbar when it is hidden.
        ViewGroup.MarginLayoutParams toolbar_params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        ViewGroup.MarginLayoutParams top_toolbar_params = (ViewGroup.MarginLayoutParams) top_toolbar.getLayoutParams();

        if (isShow) {
            toolbar_params.bottomMargin = 0;
            top_toolbar_params.bottomMargin = -Lib.converDpToPixel(activity, 5);
            fl_navigation_toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar_params.bottomMargin = -Lib.converDpToPixel(activity, 5);
            top_toolbar_params.bottomMargin = 0;
            fl_navigation_toolbar.setVisibility(View.GONE);
        }

    }

    public void setTitleToolbar(String title) {
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
    }

    public void showNextButton(boolean isShow, String title) {
        try {

            // INVISIBLE keeps the button's space in the layout. A null or empty title leaves the
            // earlier label in place.
            if (isShow) {
                nextView.setVisibility(View.VISIBLE);
            } else {
                nextView.setVisibility(View.INVISIBLE);
            }

            if (title != null && title.length() > 0) {
                TextView txt_next_label = parentView.findViewById(R.id.tv_next_label);
                txt_next_label.setText(title);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showBackButton(boolean isShow, String title) {
        try {

            // INVISIBLE keeps the button's space; a null or empty title keeps the earlier label.
            if (isShow) {
                backView.setVisibility(View.VISIBLE);
            } else {
                backView.setVisibility(View.INVISIBLE);
            }

            if (title != null && title.length() > 0) {
                TextView txt_back_label = parentView.findViewById(R.id.tv_back_label);
                txt_back_label.setText(title);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showComingSoonView(String msg) {

        try {
            // Message-only page with just a back button. Callers empty views before this, so back
            // takes the index from 0 to -1, and displayViewsWithOrder then removes the fragment.
            containerView.removeAllViews();

            showNavToolbar(true);
            showNextButton(false, null);
            showBackButton(true, null);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View emptyV = inflater.inflate(R.layout.view_samples_coming_soon, null);
            containerView.addView(emptyV);

            StartupActivity.setFontForContainer((ViewGroup) emptyV);
            StartupActivity.setAlphaToImages((ViewGroup) emptyV);
            parentView.findViewById(R.id.ll_right_action).setVisibility(View.GONE);

            TextView tvComingSoon = emptyV.findViewById(R.id.tv_coming_soon);
            tvComingSoon.setText(msg);

            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onBackPressed();
                }
            });

            // This path returns before the normal render, so it ends the loading state itself.
            onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_container));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void showSendOrOfferView() {
        try {

            containerView.removeAllViews();

            ArrayList<JSONObject> sendOrOffer = null;
            JSONArray sendOrOfferA = null;
            JSONObject sendOrOfferJSON = null;

            // SendOrOffer comes in two shapes: a bare array of rows, or an object whose Views
            // array holds the rows, with an optional Title and SubTitle. Only the object shape
            // supplies a title and a credit line.
            if (sampleViews.has("SendOrOffer")) {
                if (sampleViews.get("SendOrOffer") instanceof JSONArray) {
                    sendOrOfferA = sampleViews.getJSONArray("SendOrOffer");
                } else {
                    sendOrOfferJSON = sampleViews.getJSONObject("SendOrOffer");
                }
            }

            if (sendOrOfferA != null) {
                sendOrOffer = Lib.copyToJsonArrayList(sendOrOfferA);
            }

            if (sendOrOfferJSON != null) {
                JSONArray viewA = sendOrOfferJSON.getJSONArray("Views");
                sendOrOffer = Lib.copyToJsonArrayList(viewA);
            }

            // Display in ascending order
            Collections.sort(sendOrOffer, jsonArrayComparator);

            showNavToolbar(false);
            showNextButton(false, null);

            if (sendOrOfferJSON != null && sendOrOfferJSON.has("Title")) {
                setTitleToolbar(sendOrOfferJSON.getString("Title"));
            } else {
                setTitleToolbar("");
            }

            LayoutInflater inflater = LayoutInflater.from(activity);
            sendOrOfferV = inflater.inflate(R.layout.view_samples_send_or_offer, null);
            containerView.addView(sendOrOfferV);

            StartupActivity.setFontForContainer((ViewGroup) sendOrOfferV);
            StartupActivity.setAlphaToImages((ViewGroup) sendOrOfferV);

            showNavToolbar(true);
            showNextButton(false, null);
            showBackButton(true, null);

            TextView tvSamplesSendOrOfferCredits = sendOrOfferV.findViewById(R.id.samples_sendoroffer_credits_tv);

            if (isNoCreditsCustomer || sendOrOfferJSON == null) {
                tvSamplesSendOrOfferCredits.setVisibility(View.GONE);
            } else {
                String subTitle = "";
                if (sendOrOfferJSON.has("SubTitle")) {
                    subTitle = sendOrOfferJSON.getString("SubTitle");
                }

                // The count and SubTitle are joined with no separator, so credits 5 with SubTitle
                // " Credits" reads "5 Credits".
                tvSamplesSendOrOfferCredits.setText(String.format(Locale.getDefault(), "%d%s", credits, subTitle));
            }
            parentView.findViewById(R.id.ll_right_action).setVisibility(View.GONE);

            RecyclerView rvSamplesSendOrOffer = sendOrOfferV.findViewById(R.id.rv_samples_send_or_offer);
            rvSamplesSendOrOffer.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
            rvSamplesSendOrOffer.setLayoutManager(layoutManager);

            samplesSendOrOfferListAdapter = new SamplesSendOrOfferListAdapter(sendOrOffer, font, fontSize2, new SamplesSendOrOfferListAdapter.OnSamplesSendOrOfferListener() {
                        @Override
                        public void onSendSampleSelected() {
                            // Sending moves to the choose page. Offering opens the media grid and
                            // leaves the index where it is.
                            currentViewPos += 1;
                            displayViewsWithOrder();
                        }

                        @Override
                        public void onOfferSampleSelected(String sampleSKU, String sampleTitle, String sampleUrl) {
                            // the grid is headed by the offer's title, not its image URL
                            showOfferSampleView(sampleSKU, sampleTitle);
                        }

                    }
            );
            rvSamplesSendOrOffer.setAdapter(samplesSendOrOfferListAdapter);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void showSendSampleView(boolean hasProgress) {

        JSONObject sendSampleJSON = null;

        try {

            containerView.removeAllViews();

            // A missing SendSample throws here and the page is not drawn; the outer catch only
            // logs it.
            sendSampleJSON = sampleViews.getJSONObject("SendSample");

            try {
                JSONArray sentsA = sendSampleJSON.getJSONArray("Sents");
                ArrayList<JSONObject> sents = Lib.copyToJsonArrayList(sentsA);
                Collections.sort(sents, jsonArrayComparator);

                // The first build decodes every Sents row in Sequence order. Later builds add only
                // rows that SentSample.equals does not match against the list, and re-sort after
                // each addition.
                if (sentSamples == null) {
                    sentSamples = new ArrayList<>();
                    for (JSONObject sentSampleJSON : sents) {
                        SentSample sentSample = new Gson().fromJson(sentSampleJSON.toString(), SentSample.class);
                        sentSamples.add(sentSample);
                    }
                } else {
                    for (JSONObject sentSampleJSON : sents) {
                        SentSample sentSample = new Gson().fromJson(sentSampleJSON.toString(), SentSample.class);
                        if (!sentSamples.contains(sentSample)) {
                            sentSamples.add(sentSample);
                            // re-order the list to show latest send sample item
                            Collections.sort(sentSamples, new Comparator<SentSample>() {
                                @Override
                                public int compare(SentSample o1, SentSample o2) {

                                    int sequenceLeft;
                                    int sequenceRight;
                                    try {
                                        // Compares second to first, so higher history ids come
                                        // first: ids "12" and "15" order as 15, 12. Non-numeric
                                        // ids compare equal.
                                        sequenceLeft = Integer.valueOf(o2.getSampleHistoryId());
                                        sequenceRight = Integer.valueOf(o1.getSampleHistoryId());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        return 0;
                                    }

                                    return sequenceLeft - sequenceRight;
                                }
                            });
                        }

                    }
                }
            } catch (Exception e) {
                // A missing or unreadable Sents array leaves sentSamples null, which makes this
                // page request the history from the server below.
                sentSamples = null;
            }

            showNavToolbar(true);
            showNextButton(false, null);
            showBackButton(false, null);

            LayoutInflater inflater = LayoutInflater.from(activity);
            sendSampleV = inflater.inflate(R.layout.view_samples_send_sample, null);
            containerView.addView(sendSampleV);

            StartupActivity.setFontForContainer((ViewGroup) sendSampleV);
            StartupActivity.setAlphaToImages((ViewGroup) sendSampleV);

            TextView tvSendSampleCredits = sendSampleV.findViewById(R.id.sendSampleCredits);
            parentView.findViewById(R.id.ll_right_action).setVisibility(View.GONE);
            setTitleToolbar(LocString.getString(activity, R.string.SAMPLE_LBL_TAG));

            View llTitle = sendSampleV.findViewById(R.id.ll_title);

            // Only customers who use credits see the balance line, with the count and CreditsLabel
            // from the catalogue.
            if (!isNoCreditsCustomer) {
                tvSendSampleCredits.setTextSize(fontSize2);
                String s = Integer.toString(credits);
                String creditsLabel = sendSampleJSON.getString("CreditsLabel");
                tvSendSampleCredits.setText(s);
                TextView tvSendSampleCreditsLabel = sendSampleV.findViewById(R.id.sendSampleCreditsLabel);
                tvSendSampleCreditsLabel.setText(creditsLabel);
                llTitle.setVisibility(View.VISIBLE);
            } else {
                llTitle.setVisibility(View.GONE);
            }

            ImageView ivSendSamplePurchase = sendSampleV.findViewById(R.id.sendSamplePurchaseIV);
            // An image from the catalogue is loaded and tinted with the branding colour; otherwise
            // the bundled drawable is used untinted.
            if (sendSampleJSON.has("PurchaseButtonImage")) {
                Lib.loadImage(ivSendSamplePurchase, sendSampleJSON.getString("PurchaseButtonImage"));
                ImageViewCompat.setImageTintList(ivSendSamplePurchase, ColorStateList.valueOf(Branding.appDefaultColorDark));
            } else {
                Picasso.get().load(R.drawable.samples_view_icon_purchase).into(ivSendSamplePurchase);
            }

            ImageView ivSendSampleSend = sendSampleV.findViewById(R.id.sendSampleSendIV);
            if (sendSampleJSON.has("SendButtonImage")) {
                Lib.loadImage(ivSendSampleSend, sendSampleJSON.getString("SendButtonImage"));
                ImageViewCompat.setImageTintList(ivSendSampleSend, ColorStateList.valueOf(Branding.appDefaultColorDark));
            } else {
                Picasso.get().load(R.drawable.samples_view_icon_send_sample).into(ivSendSampleSend);
            }

            TextView tvSendSamplePurchase = sendSampleV.findViewById(R.id.sendSamplePurchaseTV);
            String purchaseButtonLabel = sendSampleJSON.getString("PurchaseButtonLabel");
            purchaseButtonLabel = Lib.jsonNewLineToNewLine(purchaseButtonLabel);
            tvSendSamplePurchase.setText(purchaseButtonLabel);

            TextView tvSendSampleSend = sendSampleV.findViewById(R.id.sendSampleSendTV);
            String sendButtonLabel = sendSampleJSON.getString("SendButtonLabel");
            sendButtonLabel = Lib.jsonNewLineToNewLine(sendButtonLabel);
            tvSendSampleSend.setText(sendButtonLabel);

            TextView tvSendSampleRecents = sendSampleV.findViewById(R.id.sendSampleRecentsTV);
            String recentLabel = sendSampleJSON.getString("RecentLabel");
            tvSendSampleRecents.setText(recentLabel);

            RelativeLayout sendSamplePurchaseRL = sendSampleV.findViewById(R.id.sendSamplePurchaseRL);
            // The purchase button is offered only to customers who use credits.
            if (!isNoCreditsCustomer) {
                sendSamplePurchaseRL.setVisibility(View.VISIBLE);
                sendSamplePurchaseRL.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        showPurchaseCreditsView();
                    }
                });
            } else {
                sendSamplePurchaseRL.setVisibility(View.GONE);
            }

            RelativeLayout sendSampleSendRL = sendSampleV.findViewById(R.id.sendSampleSendRL);
            sendSampleSendRL.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    currentViewPos += 1;
                    displayViewsWithOrder();
                }
            });

            // The recent list is drawn from memory when sentSamples exists; otherwise
            // sampleHistory fetches it and fills this page's list.
            if (sentSamples != null) {
                RecyclerView rvSendRecentSample = sendSampleV.findViewById(R.id.rv_send_sample_recent);

                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
                if (dividerDrawable != null) {
                    dividerItemDecoration.setDrawable(dividerDrawable);
                }
                rvSendRecentSample.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
                rvSendRecentSample.setLayoutManager(layoutManager);
                rvSendRecentSample.addItemDecoration(dividerItemDecoration);

                if (sendRecentListAdapter == null) {
                    sendRecentListAdapter = new SamplesSendRecentListAdapter(sentSamples);
                    sendRecentListAdapter.setListener(this);
                } else {
                    sendRecentListAdapter.setData(sentSamples);
                }
                rvSendRecentSample.setAdapter(sendRecentListAdapter);
            } else {
                sampleHistory(sendSampleV, hasProgress);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void showChooseSamplesView() {
        try {
            containerView.removeAllViews();

            final JSONObject chooseSampleJSON = sampleViews.getJSONObject("ChooseSample");

            // Entering the choose page drops any earlier chosen sample, so the flow cannot send a
            // SKU the user did not pick on this visit.
            displaySampleTitle = null;
            displaySampleUrl = null;
            sendInfoMap.remove("SampleSKU");

            showNavToolbar(true);
            showNextButton(false, null);
            final View rl_right = parentView.findViewById(R.id.ll_right_action);
            ImageViewCompat.setImageTintList((ImageView) (parentView.findViewById(R.id.iv_right_action)), ColorStateList.valueOf(Branding.appDefaultColorDark));

            LayoutInflater inflater = LayoutInflater.from(activity);
            chooseSampleV = inflater.inflate(R.layout.view_samples_choose_sample, null);
            containerView.addView(chooseSampleV);

            StartupActivity.setFontForContainer((ViewGroup) chooseSampleV);
            StartupActivity.setAlphaToImages((ViewGroup) chooseSampleV);

            // With both Countries and Languages the catalogue is nested by country and language
            // and the chooser is offered. Otherwise ChooseSample.Samples is a flat array and the
            // chooser stays hidden.
            if (sampleCountries != null && sampleLanguages != null) {

                try {
                    samples = chooseSampleJSON.getJSONObject("Samples");
                    // Snapshot of the pair this page was built for, restored by
                    // clearSelectedCountryAndLanguage. The pair is also saved in Globals, and
                    // onCreateView reads it back on the next start.
                    defaultCountryCopy = selectedCountryAbbr.trim();
                    defaultLanguageCopy = selectedLanguageAbbr.trim();

                    Globals.setSelectedCountrySample(activity, selectedCountryAbbr);
                    Globals.setSelectedLanguageSample(activity, selectedLanguageAbbr);

                    // A country or language missing from the catalogue throws, and the catch
                    // leaves an empty sample list.
                    countrySample = samples.getJSONObject(selectedCountryAbbr);
                    JSONArray sentsA = countrySample.getJSONArray(selectedLanguageAbbr);
                    sentL = Lib.copyToJsonArrayList(sentsA);
                    Collections.sort(sentL, jsonArrayComparator);

                } catch (Exception ex) {
                    sentL = new ArrayList<>();
                }

                countries = SamplesFragment.getHashMap(sampleCountries);
                languages = SamplesFragment.getHashMap(sampleLanguages);

                // States[country] may be a plain string, which is treated as having no state list.
                // The state map then stays empty.
                JSONObject statesJSONObject = samplesJSON.getJSONObject("States");
                if (statesJSONObject.has(selectedCountryAbbr) && !(statesJSONObject.get(selectedCountryAbbr) instanceof String)) {
                    JSONObject selectedCountryJSONObject = samplesJSON.getJSONObject("States").getJSONObject(selectedCountryAbbr);
                    JSONArray statesA = selectedCountryJSONObject.getJSONArray("States");

                    ArrayList<JSONObject> states = Lib.copyToJsonArrayList(statesA);

                    SamplesFragment.states = SamplesFragment.getHashMap(statesA);
                } else {
                    states = new HashMap<>();
                }

                // Country names come from the SamplesCountries keys when present, otherwise from
                // every catalogue country. Either way they are sorted by name for the list.
                if (samplesCountries != null) {
                    countriesList = getCountriesFromSaplesCountries();
                } else {
                    countriesList = getKeysFromHashMap(countries);
                }
                Collections.sort(countriesList);
                selectedCountry = SamplesFragment.getKeyFromValue(countries, selectedCountryAbbr);

                // Language names come from SamplesCountries for the country when present.
                // Otherwise they are the language keys of the country's catalogue entry, mapped to
                // names.
                if (samplesCountries != null) {
                    languagesList = getLanguagesFromSaplesCountries(selectedCountryAbbr);
                } else {
                    languagesList = getLanguagesForCountry(countrySample);
                }

                selectedLanguage = SamplesFragment.getKeyFromValue(languages, selectedLanguageAbbr);
                // Pending choices start equal to the applied ones, so opening the menu and
                // pressing apply without changes keeps the same pair.
                tempSelectedCountry = selectedCountry;
                tempSelectedLanguage = selectedLanguage;
                tempCountrySample = countrySample;

                final LinearLayout ll_country = rightActionParentView.findViewById(R.id.ll_country);
                final LinearLayout ll_language = rightActionParentView.findViewById(R.id.ll_language);
                final RelativeLayout rl_selected_country = rightActionParentView.findViewById(R.id.rl_selected_country);
                final RelativeLayout rl_selected_language = rightActionParentView.findViewById(R.id.rl_selected_language);
                final View iv_selected_country = rightActionParentView.findViewById(R.id.iv_selected_country);
                final View iv_selected_language = rightActionParentView.findViewById(R.id.iv_selected_language);
                final RecyclerView rvCountry = rightActionParentView.findViewById(R.id.rv_country);
                final RecyclerView rvLanguage = rightActionParentView.findViewById(R.id.rv_language);
                final TextView tv_selected_country = rightActionParentView.findViewById(R.id.tv_selected_country);
                final TextView tv_selected_language = rightActionParentView.findViewById(R.id.tv_selected_language);

                rvCountry.setVisibility(View.GONE);
                rvLanguage.setVisibility(View.GONE);

                rl_right.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        openCountryLanguageMenu();
                    }
                });

                // The chooser button appears only when there is more than one country or language.
                // Its label reads "Country | Language" whatever the counts, and a section with a
                // single option is hidden.
                if (languagesList.size() > 1 || countriesList.size() > 1) {
                    rl_right.setVisibility(View.VISIBLE);
                    if (countriesList.size() > 1) {
                        txtRightAction.setText(selectedCountry);
                        tv_selected_country.setText(selectedCountry);
                    } else {
                        txtRightAction.setText(selectedCountry);
                        ll_country.setVisibility(View.GONE);
                    }

                    if (languagesList.size() > 1) {
                        txtRightAction.setText(selectedCountry + " | " + selectedLanguage);
                        tv_selected_language.setText(selectedLanguage);
                    } else {
                        txtRightAction.setText(selectedCountry + " | " + selectedLanguage);
                        ll_language.setVisibility(View.GONE);
                    }
                } else {
                    rl_right.setVisibility(View.GONE);
                }

                if (countriesList != null && countriesList.size() > 1) {

                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                    Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
                    if (dividerDrawable != null) {
                        dividerItemDecoration.setDrawable(dividerDrawable);
                    }
                    rvCountry.setHasFixedSize(true);
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
                    rvCountry.setLayoutManager(layoutManager);

                    // select the current country
                    int selectedPos = countriesList.indexOf(selectedCountry);

                    // The selected row is the current country's position in the sorted name list,
                    // or -1 when the name is not in it.
                    adapterCountry = new SelectableListAdapter(countriesList, null, null, selectedPos);
                    adapterCountry.setLeftMargin(Lib.converDpToPixel(activity, 70));
                    adapterCountry.setEnableColorFilterDarkMode(true);
                    adapterCountry.setListener(new SelectableListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClicked(int position, int horizontalPos) {

                            // Picking a country rebuilds the language list for it. The pending
                            // language name is kept when the new country offers it, and otherwise
                            // the first offered language is used. Example: going from a country
                            // with English and Spanish to one with only French leaves French
                            // pending.
                            try {
                                adapterCountry.setSelectedPos(position);
                                tempSelectedCountry = countriesList.get(position);

                                final TextView tv_selected_country = rightActionParentView.findViewById(R.id.tv_selected_country);
                                final TextView tv_selected_language = rightActionParentView.findViewById(R.id.tv_selected_language);

                                String countryAbbr = null;
                                if (SamplesFragment.countries != null) {
                                    countryAbbr = SamplesFragment.countries.get(tempSelectedCountry);
                                }

                                if (countryAbbr != null) {
                                    if (samplesCountries != null) {
                                        languagesList = getLanguagesFromSaplesCountries(countryAbbr);
                                    } else {
                                        // Without SamplesCountries the country's catalogue entry
                                        // is held as pending, to become countrySample on apply. A
                                        // country missing from the catalogue throws, and the catch
                                        // logs it.
                                        tempCountrySample = samples.getJSONObject(countryAbbr);
                                        languagesList = getLanguagesForCountry(tempCountrySample);
                                    }

                                    String myTempSelectedLanguage;
                                    if (!languagesList.contains(tempSelectedLanguage)) {
                                        String languageAbbr = SamplesFragment.getKeyFromValue(languages, tempSelectedLanguage);

                                        // fall back to the first available language
                                        if (!languagesList.contains(languageAbbr)) {
                                            if (languagesList.size() > 0) {
                                                myTempSelectedLanguage = languagesList.get(0);
                                            } else {
                                                myTempSelectedLanguage = "";
                                            }
                                        } else {
                                            myTempSelectedLanguage = languageAbbr;
                                        }
                                    } else {
                                        myTempSelectedLanguage = tempSelectedLanguage;
                                    }
                                    tempSelectedLanguage = myTempSelectedLanguage;
                                    int selectedPos = languagesList.indexOf(tempSelectedLanguage);

                                    // The language list is refreshed only if it was built, which
                                    // needs more than one language when the page opened.
                                    if (adapterLanguage != null) {
                                        adapterLanguage.setItems(languagesList, null, null);
                                        adapterLanguage.setEnableColorFilterDarkMode(true);
                                        adapterLanguage.setSelectedPos(selectedPos);
                                    }

                                    if (tempSelectedCountry != null) {
                                        tv_selected_country.setText(tempSelectedCountry);
                                    }

                                    if (tempSelectedLanguage != null) {
                                        tv_selected_language.setText(tempSelectedLanguage);
                                    }
                                }

                                (rightActionParentView.findViewById(R.id.rl_selected_country)).performClick();

                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                        }
                    });
                    rvCountry.addItemDecoration(dividerItemDecoration);
                    rvCountry.setAdapter(adapterCountry);
                    ViewCompat.setNestedScrollingEnabled(rvCountry, false);
                }

                if (languagesList != null && languagesList.size() > 1) {

                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                    Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
                    if (dividerDrawable != null) {
                        dividerItemDecoration.setDrawable(dividerDrawable);
                    }
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
                    rvLanguage.setLayoutManager(layoutManager);

                    // select the current language
                    int selectedPos = languagesList.indexOf(selectedLanguage);

                    adapterLanguage = new SelectableListAdapter(languagesList, null, null, selectedPos);
                    adapterLanguage.setLeftMargin(Lib.converDpToPixel(activity, 70));
                    adapterLanguage.setListener(new SelectableListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClicked(int position, int horizontalPos) {

                            // Stores the pending language name and collapses the list through its
                            // header. Nothing is applied until the menu's apply action runs.
                            adapterLanguage.setSelectedPos(position);
                            tempSelectedLanguage = languagesList.get(position);

                            final TextView tv_selected_country = rightActionParentView.findViewById(R.id.tv_selected_country);
                            final TextView tv_selected_language = rightActionParentView.findViewById(R.id.tv_selected_language);
                            if (tempSelectedCountry != null) {
                                tv_selected_country.setText(tempSelectedCountry);
                            }

                            if (tempSelectedLanguage != null) {
                                tv_selected_language.setText(tempSelectedLanguage);
                            }
                            (rightActionParentView.findViewById(R.id.rl_selected_language)).performClick();

                        }
                    });
                    rvLanguage.addItemDecoration(dividerItemDecoration);
                    rvLanguage.setAdapter(adapterLanguage);
                    ViewCompat.setNestedScrollingEnabled(rvLanguage, false);
                }

                rl_selected_country.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // With a single country no adapter exists, so the header does nothing.
                        // Otherwise each click flips the list's visibility and turns the arrow.
                        if (adapterCountry == null) return;

                        isSelectedCountryListExpanded = !isSelectedCountryListExpanded;
                        if (isSelectedCountryListExpanded) {
                            animateExpand(iv_selected_country);
                        } else {
                            animateCollapse(iv_selected_country);
                        }
                        rvCountry.setVisibility(isSelectedCountryListExpanded ? View.VISIBLE : View.GONE);
                        rvCountry.scheduleLayoutAnimation();
                        rvCountry.invalidate();
                    }
                });

                rl_selected_language.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (adapterLanguage == null) return;

                        isSelectedLanguageListExpanded = !isSelectedLanguageListExpanded;
                        if (isSelectedLanguageListExpanded) {
                            animateExpand(iv_selected_language);
                        } else {
                            animateCollapse(iv_selected_language);
                        }
                        rvLanguage.setVisibility(isSelectedLanguageListExpanded ? View.VISIBLE : View.GONE);
                        rvLanguage.scheduleLayoutAnimation();
                        rvLanguage.invalidate();
                    }
                });

            } else {
                // Flat catalogue: the sample rows come straight from ChooseSample.Samples, and a
                // missing array leaves the list empty.
                rl_right.setVisibility(View.GONE);

                try {
                    JSONArray sentsA = chooseSampleJSON.getJSONArray("Samples");
                    sentL = Lib.copyToJsonArrayList(sentsA);
                    Collections.sort(sentL, jsonArrayComparator);

                } catch (Exception e) {
                    sentL = new ArrayList<>();
                }
            }

            showBackButton(true, null);

            TextView tvChooseSampleTitle = chooseSampleV.findViewById(R.id.sendSampleChooseSampleTitleTV);
            tvChooseSampleTitle.setText(chooseSampleJSON.getString("Title"));

            RecyclerView rvSamplesChooseSample = chooseSampleV.findViewById(R.id.rv_samples_choose_sample);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
            // The visible divider is used only when there is more than one sample; a single row
            // keeps the transparent one.
            if (sentL.size() > 1) {
                dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
            }

            if (dividerDrawable != null) {
                dividerItemDecoration.setDrawable(dividerDrawable);
            }
            rvSamplesChooseSample.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
            rvSamplesChooseSample.setLayoutManager(layoutManager);
            rvSamplesChooseSample.addItemDecoration(dividerItemDecoration);

            sendChooseSampleListAdapter = new SamplesSendChooseSampleListAdapter(
                    activity,
                    sentL,
                    font,
                    new SamplesSendChooseSampleListAdapter.SamplesSendChooseSampleListAdapterListener() {
                        @Override
                        public void onSampleSelected(String sampleSKU, String sampleTitle, String sampleUrl) {
                            // Picking a sample stores its SKU for the send request and its title
                            // and URL for the send view, then moves on to the prospect page.
                            displaySampleTitle = sampleTitle;
                            displaySampleUrl = sampleUrl;
                            sendInfoMap.put("SampleSKU", sampleSKU);
                            currentViewPos += 1;
                            displayViewsWithOrder();
                        }
                    }
            );
            rvSamplesChooseSample.setAdapter(sendChooseSampleListAdapter);

            // clear any previously selected sample
            sendInfoMap.remove("SampleSKU");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void showOfferSampleView(String sampleSKU, String sampleUrl) {

        parentView.findViewById(R.id.ll_right_action).setVisibility(View.GONE);
        // Opens the offer as a media grid fragment. Closing it drops every page reference and
        // starts the flow again from the first page.
        MediaGridFragment mediaGridFragment = MediaGridFragment.newInstance(sampleSKU, null, sampleUrl, LocString.getString(activity, R.string.OFFER_SAMPLE_LBL_TAG), null, true);
        mediaGridFragment.setListener(new MediaGridFragment.MediaGridViewListener() {
            @Override
            public void onClosedView() {

                containerView.removeAllViews();
                confirmProspectV = selectProspectPage2V = selectProspectPage1V = null;
                chooseSampleV = sendSampleV = sendOrOfferV = null;

                currentViewPos = 0;
                displayViewsWithOrder();

                Lib.RemoveProgress();

            }
        });
        FragmentUtil.add(activity, mediaGridFragment, true);
    }

    void showSendView(JSONObject sendInfoJSON) {
        JSONObject selectPage1JSON = null;
        JSONObject selectPage2JSON = null;
        JSONObject confirmV = null;
        // This local value shadows the field: it is the page the send view opens on, 0 for
        // prospect entry and 2 for the confirmation page.
        int startingPage = 0;

        try {
            selectPage1JSON = new JSONObject();
            // Builds the three send pages: prospect entry, address entry from SelectProspectPage2,
            // and confirmation from ConfirmProspect. Both address pages carry the selected
            // country.
            selectPage1JSON.put("memberTemplateViewType", Types.SendType.NONE.getValue());
            selectPage1JSON.put("SampleSelectedCountry", selectedCountryAbbr);

            selectPage2JSON = new JSONObject();
            selectPage2JSON.put("SelectProspectPage2", sampleViews.getJSONObject("SelectProspectPage2"));
            selectPage2JSON.put("SampleSelectedCountry", selectedCountryAbbr);

            confirmV = new JSONObject();
            confirmV.put("ConfirmProspect", sampleViews.getJSONObject("ConfirmProspect"));

            // SHOW_PROSPECT_CONSENT equal to 1 asks the confirmation page to show a consent
            // option.
            if (samplesJSON != null && samplesJSON.has("SHOW_PROSPECT_CONSENT") && samplesJSON.getInt("SHOW_PROSPECT_CONSENT") == 1) {
                confirmV.put("showProspectConsent", true);
            }

            // provide sendInfoJSON if exist
            if (sendInfoJSON != null) {
                confirmV.put("sendInfo", sendInfoJSON);
                startingPage = 2;

                if (sendInfoJSON.has("SampleTitle")) {
                    displaySampleTitle = sendInfoJSON.getString("SampleTitle");
                }

                if (sendInfoJSON.has("SampleUrl")) {
                    displaySampleUrl = sendInfoJSON.getString("SampleUrl");
                }

                if (sendInfoJSON.has("SampleSKU")) {
                    sendInfoMap.put("SampleSKU", sendInfoJSON.getString("SampleSKU"));
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        final ArrayList<SendViews> sendViewsList = new ArrayList<>();
        sendViewsList.add(new SendViews("prospect_entry_view", selectPage1JSON));
        sendViewsList.add(new SendViews("prospect_confirmation_address_entry_view", selectPage2JSON));
        sendViewsList.add(new SendViews("prospect_address_sample_confirmation_view", confirmV));

        Lib.showSendView(activity, LocString.getString(activity, R.string.SEND_SAMPLE_LBL_TAG), sendViewsList, true, true, startingPage, new SendFragment.SendViewListener() {
            @Override
            public void onSendReady(final HashMap<String, Object> sendObject, final Fragment fragment) {

                // On send, the page state is reset and views emptied, and the landing page is
                // drawn again behind a progress indicator. onSendSample then fetches the catalogue
                // again, which rebuilds views.
                containerView.removeAllViews();
                confirmProspectV = selectProspectPage2V = selectProspectPage1V = null;
                chooseSampleV = null;
                sendSampleV = null;
                sendOrOfferV = null;
                SamplesFragment.this.startingPage = 0;
                currentViewPos = 0;

                views.clear();

                Lib.ShowProgress(activity);

                if (sampleViews.has("Sampling")) {
                    showSamplingView();
                } else {
                    showSendSampleView(false);
                }

                // Prospect keys from any earlier send are removed first, so fields this send
                // leaves out are not posted with the old values.
                sendInfoMap.remove("MemberId");
                sendInfoMap.remove("FirstName");
                sendInfoMap.remove("LastName");
                sendInfoMap.remove("Phone");
                sendInfoMap.remove("Email");
                sendInfoMap.remove("AddressStreet1");
                sendInfoMap.remove("AddressStreet2");
                sendInfoMap.remove("AddressCity");
                sendInfoMap.remove("AddressState");
                sendInfoMap.remove("AddressZipCode");
                sendInfoMap.remove("AddressCountry");

                InvitationItem invitationItem = null;
                if (sendObject.containsKey("invitationItem")) {
                    invitationItem = (InvitationItem) sendObject.get("invitationItem");
                }

                if (invitationItem != null) {
                    sendInfoMap.put("FirstName", invitationItem.firstName);
                    sendInfoMap.put("LastName", invitationItem.lastName);
                    sendInfoMap.put("Phone", invitationItem.telephone);
                    sendInfoMap.put("Email", invitationItem.email);

                    // if prospect need to get memberId
                    if (invitationItem.isProspect) {
                        int memberId = -1;
                        if (sendObject.containsKey("memberId")) {
                            memberId = (Integer) sendObject.get("memberId");
                        } else {
                            if (invitationItem.memberId != -1) {
                                memberId = invitationItem.memberId;
                            }
                        }

                        sendInfoMap.put("MemberId", Integer.toString(memberId));
                    }

                    Address address = invitationItem.address;
                    if (address != null) {
                        sendInfoMap.put("AddressStreet1", address.getAddressStreet1());
                        sendInfoMap.put("AddressStreet2", address.getAddressStreet2());
                        sendInfoMap.put("AddressCity", address.getAddressCity());
                        sendInfoMap.put("AddressState", address.getAddressState());
                        sendInfoMap.put("AddressZipCode", address.getAddressZip());
                        sendInfoMap.put("AddressCountry", address.getAddressCountry());
                    }
                }

                // A send needs a SampleSKU. Without one the request is skipped and a generic error
                // is shown.
                if (sendInfoMap != null && sendInfoMap.containsKey("SampleSKU")) {
                    sendSample(sendInfoMap);
                } else {
                    onFailure(LocString.getString(activity, R.string.ERROR_MSG));
                }
            }
        });
    }

    void showPurchaseCreditsView() {
        try {
            JSONObject purchaseCreditsJSON = sampleViews.getJSONObject("PurchaseCredits");

            // CreditPurchaseText means credits are bought outside this flow, so a dialog is shown.
            // Otherwise the in-app credit list replaces the send sample page.
            if (purchaseCreditsJSON != null && purchaseCreditsJSON.has("CreditPurchaseText")) {
                onHasCreditPurchase(purchaseCreditsJSON);
            } else {
                if (sendSampleV != null) {
                    containerView.removeView(sendSampleV);
                    sendSampleV = null;
                }

                onShowPurchaseCredits(purchaseCreditsJSON);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Deprecated
    void showSamplingView() {

        try {
            containerView.removeAllViews();
            // restore the original sampling data kept in Sampling2
            if (sampleViews.has("Sampling2")) {
                sampleViews.remove("Sampling");
                sampleViews.put("Sampling", sampleViews.get("Sampling2"));
            }

            JSONObject samplingJSON = sampleViews.getJSONObject("Sampling");

            // sort the level 1 sampling row
            JSONArray samplingA = samplingJSON.getJSONArray("Views");
            ArrayList<JSONObject> samplingJ = Lib.copyToJsonArrayList(samplingA);
            Collections.sort(samplingJ, jsonArrayComparator);

            ArrayList<JSONObject> sentsA = null;

            if (samplingJSON.has("Sents")) {
                JSONArray sentsJA = samplingJSON.getJSONArray("Sents");
                sentsA = Lib.copyToJsonArrayList(sentsJA);
                Collections.sort(sentsA, jsonArrayComparator);

                if (sentSamples == null) {
                    sentSamples = new ArrayList<>();
                    for (JSONObject sentSampleJSON : sentsA) {
                        SentSample sentSample = new Gson().fromJson(sentSampleJSON.toString(), SentSample.class);
                        sentSamples.add(sentSample);}
                }
            }

            // Each row is swapped for a copy whose nested Views are sorted. Removing the row and
            // appending its copy keeps the order: [A,B] becomes [B,A'] and then [A',B'].
            ArrayList<JSONObject> samplingJ2 = (ArrayList<JSONObject>) samplingJ.clone();

            // sort the level 2 sampling row
            for (JSONObject objectJSON : samplingJ) {
                JSONObject objectLevel2Copy = new JSONObject(String.valueOf(objectJSON));  // to avoid JSONObject is not value copy
                JSONArray objectLevel2A = objectJSON.getJSONArray("Views");
                ArrayList<JSONObject> objectLevel2J = Lib.copyToJsonArrayList(objectLevel2A);
                Collections.sort(objectLevel2J, jsonArrayComparator);

                objectLevel2Copy.remove("Views");
                objectLevel2Copy.put("Views", new JSONArray(objectLevel2J));
                samplingJ2.remove(objectJSON);
                samplingJ2.add(objectLevel2Copy);
            }

            // keep the original in Sampling2 and store the sorted rows as Sampling
            sampleViews.put("Sampling2", sampleViews.get("Sampling"));
            sampleViews.remove("Sampling");
            sampleViews.put("Sampling", new JSONArray(samplingJ2));

            // Rows for the sampling adapter, taken from the sorted array just stored.
            ArrayList<JSONObject> samplingViews = Lib.copyToJsonArrayList(sampleViews.getJSONArray("Sampling"));

            showNavToolbar(true);
            showNextButton(false, null);
            showBackButton(true, null);

            LayoutInflater inflater = LayoutInflater.from(activity);
            samplingV = inflater.inflate(R.layout.view_samples_sampling, null);
            containerView.addView(samplingV);

            StartupActivity.setFontForContainer((ViewGroup) samplingV);
            StartupActivity.setAlphaToImages((ViewGroup) samplingV);
            parentView.findViewById(R.id.ll_right_action).setVisibility(View.GONE);

            setTitleToolbar(samplingJSON.getString("Title"));

            TextView tvSamplesSamplingCredits = samplingV.findViewById(R.id.samples_sampling_credits_tv);
            // The count and SubTitle are joined with no separator, as on the send-or-offer page.
            String s = String.format(Locale.getDefault(), "%d%s", credits, samplingJSON.getString("SubTitle"));
            tvSamplesSamplingCredits.setText(s);

            TextView tvSamplesSamplingHistory = samplingV.findViewById(R.id.samples_sampling_history_tv);
            tvSamplesSamplingHistory.setText(samplingJSON.getString("HistoryTitle"));

            RecyclerView rvSamplesSampling = samplingV.findViewById(R.id.rv_samples_sampling);
            rvSamplesSampling.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
            rvSamplesSampling.setLayoutManager(layoutManager);

            samplesSamplingListAdapter = new SamplesSamplingListAdapter(samplingViews, font, new SamplesSamplingListAdapter.OnSamplesSamplingListener() {
                        // Send-or-offer advances to the next page, the transfer row calls
                        // showTransferView, and purchase opens the credits flow.
                        @Override
                        public void onSendOrOffer() {
                            currentViewPos += 1;
                            displayViewsWithOrder();
                        }

                        @Override
                        public void onTransferCredits() {
                            showTransferView();
                        }

                        @Override
                        public void onPurchaseCredits() {
                            showPurchaseCreditsView();
                        }
                    }
            );
            rvSamplesSampling.setAdapter(samplesSamplingListAdapter);

            // The recent list is drawn from the catalogue's Sents when present; otherwise it is
            // requested from the server.
            if (sentsA != null) {
                RecyclerView rvSendRecentSample = samplingV.findViewById(R.id.rv_send_sample_recent);

                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
                if (dividerDrawable != null) {
                    dividerItemDecoration.setDrawable(dividerDrawable);
                }
                rvSendRecentSample.setHasFixedSize(true);
                RecyclerView.LayoutManager recentSampleLayoutManager = new LinearLayoutManager(activity);
                rvSendRecentSample.setLayoutManager(recentSampleLayoutManager);
                rvSendRecentSample.addItemDecoration(dividerItemDecoration);

                if (sendRecentListAdapter == null) {
                    sendRecentListAdapter = new SamplesSendRecentListAdapter(sentSamples);
                    sendRecentListAdapter.setListener(this);
                } else {
                    sendRecentListAdapter.setData(sentSamples);
                }
                rvSendRecentSample.setAdapter(sendRecentListAdapter);

            } else {
                sampleHistory(samplingV, true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void showCreditCardInfoV() {
        try {
            if (purchaseCreditsV != null) {
                containerView.removeView(purchaseCreditsV);
                purchaseCreditsV = null;
            }

            // Payment state is reset each time the card page opens, so a card chosen earlier is
            // not reused unless the catalogue again supplies a token.
            useExistingCard = false;
            paymentToken = "";
            selectedExpMonth = "";
            selectedCardBillingState = "";
            JSONObject creditCardInfoJSON = sampleViews.getJSONObject("CreditCardInfo");
            // The billing state list always comes from the US entry and is sorted by Sequence. The
            // state dropdown's positions index into this list.
            ArrayList<JSONObject> states = Lib.copyToJsonArrayList(samplesJSON.getJSONObject("States").getJSONObject("US").getJSONArray("States"));
            Collections.sort(states, jsonArrayComparator);

            showNavToolbar(true);
            showNextButton(true, LocString.getString(activity, R.string.NEXT_LBL_TAG));

            LayoutInflater inflater = LayoutInflater.from(activity);
            creditCardInfoV = inflater.inflate(R.layout.view_samples_credit_card_info, null);
            containerView.addView(creditCardInfoV);

            StartupActivity.setFontForContainer((ViewGroup) creditCardInfoV);
            StartupActivity.setAlphaToImages((ViewGroup) creditCardInfoV);

            final LinearLayout llChooseExistOrNewCard = creditCardInfoV.findViewById(R.id.ll_choose_existing_or_new_card);
            final LinearLayout llNewCard = creditCardInfoV.findViewById(R.id.ll_new_card);
            final RadioButton rbExistCard = creditCardInfoV.findViewById(R.id.rb_existing_card);
            final RadioButton rbNewCard = creditCardInfoV.findViewById(R.id.rb_new_card);
            final TextView txtTitlePaymentInfo = creditCardInfoV.findViewById(R.id.txt_title_payment_info);
            final TextView txtTitleNewCreditCard = creditCardInfoV.findViewById(R.id.txt_title_new_credit_card);
            final TextView txtCCWhatsCVC = creditCardInfoV.findViewById(R.id.txt_cc_whats_cvc);
            final AutoCompleteTextView atxtCCExpMonth = creditCardInfoV.findViewById(R.id.atxt_cc_exp_month);
            final AutoCompleteTextView atxtCCExpYear = creditCardInfoV.findViewById(R.id.atxt_cc_exp_year);
            final AutoCompleteTextView atxtCCBState = creditCardInfoV.findViewById(R.id.atxt_cc_b_state);

            final EditText etCCNumber = creditCardInfoV.findViewById(R.id.et_cc_number);
            final EditText etCCCVC = creditCardInfoV.findViewById(R.id.et_cc_cvc);
            final EditText etCCHolder = creditCardInfoV.findViewById(R.id.et_cc_holder);
            final EditText etCCBAddressS1 = creditCardInfoV.findViewById(R.id.et_cc_b_address_s1);
            final EditText etCCBAddressS2 = creditCardInfoV.findViewById(R.id.et_cc_b_address_s2);
            final EditText etCCBCity = creditCardInfoV.findViewById(R.id.et_cc_b_city);
            final EditText etCCBZip = creditCardInfoV.findViewById(R.id.et_cc_b_zip_code);
            final EditText etCCBCountry = creditCardInfoV.findViewById(R.id.et_cc_b_country);

            final ImageView imgCCLogos = creditCardInfoV.findViewById(R.id.img_cc_logos);
            final View divider = creditCardInfoV.findViewById(R.id.divider);

            // With a stored PaymentToken the user chooses between the saved card and a new one.
            // The saved card starts selected, and the new-card form stays hidden and fully
            // transparent.
            if (creditCardInfoJSON.has("PaymentToken")) {
                llChooseExistOrNewCard.setVisibility(View.VISIBLE);
                llNewCard.setVisibility(View.GONE);
                llNewCard.setAlpha(0);

                String useExistingLabel = creditCardInfoJSON.getString("UseExistingLabel");
                // Turns literal backslash-n sequences in the label into real line breaks before
                // its last four characters are taken as the card digits.
                useExistingLabel = useExistingLabel.replace("\\n", System.getProperty("line.separator"));
                last4Digits = useExistingLabel.substring(useExistingLabel.length() - 4);
                rbExistCard.setText(useExistingLabel);
                rbNewCard.setText(creditCardInfoJSON.getString("UseNewLabel"));

                useExistingCard = true;
                rbExistCard.setChecked(true);
                rbNewCard.setChecked(false);

                paymentToken = creditCardInfoJSON.getString("PaymentToken");

                View.OnClickListener uncheckButton = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean checked = ((RadioButton) v).isChecked();

                        // Choosing the saved card fades the new-card form out and then hides it.
                        // Choosing a new card shows the form before fading it in, and
                        // useExistingCard tracks the choice.
                        switch (v.getId()) {
                            case R.id.rb_existing_card:
                                if (checked) {
                                    useExistingCard = true;
                                    llNewCard.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            llNewCard.clearAnimation();
                                            llNewCard.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                break;
                            case R.id.rb_new_card:
                                if (checked) {
                                    useExistingCard = false;
                                    llNewCard.animate().alpha(1).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            super.onAnimationStart(animation);
                                            llNewCard.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            llNewCard.clearAnimation();
                                        }
                                    });
                                }
                                break;
                        }
                    }
                };
                rbExistCard.setOnClickListener(uncheckButton);
                rbNewCard.setOnClickListener(uncheckButton);
            } else {
                divider.setVisibility(View.GONE);
                txtTitleNewCreditCard.setVisibility(View.GONE);
                llChooseExistOrNewCard.setVisibility(View.GONE);
            }

            txtTitlePaymentInfo.setText(creditCardInfoJSON.getString("TitleLabel"));
            txtTitleNewCreditCard.setText(creditCardInfoJSON.getString("NewCreditCardLabel"));
            txtCCWhatsCVC.setText(creditCardInfoJSON.getString("CVCWhatLabel"));
            etCCNumber.setHint(creditCardInfoJSON.getString("CardNumberLabel"));
            etCCCVC.setHint(creditCardInfoJSON.getString("CVCLabel"));
            etCCHolder.setHint(creditCardInfoJSON.getString("NameLabel"));
            etCCBAddressS1.setHint(creditCardInfoJSON.getString("Street1Label"));
            etCCBAddressS2.setHint(creditCardInfoJSON.getString("Street2Label"));
            etCCBCity.setHint(creditCardInfoJSON.getString("CityLabel"));
            etCCBZip.setHint(creditCardInfoJSON.getString("ZipCodeLabel"));
            etCCBCountry.setHint(creditCardInfoJSON.getString("CountryLabel"));
            etCCBCountry.setText("US");

            String imageUrl = creditCardInfoJSON.getString("CreditCardLogos");
            Picasso.get().load(imageUrl).fit().centerInside().into(imgCCLogos);

            ArrayList<String> months = new ArrayList<>();
            String hint = getString(R.string.EXPIRE_SHORT_LBL_TAG) + " " + getString(R.string.MONTH_LBL_TAG);
            atxtCCExpMonth.setHint(hint);
            CustomArrayAdapter expMonthAdapter = new CustomArrayAdapter(activity, R.layout.view_simple_drop_down, R.id.text_view_item, months);
            atxtCCExpMonth.setAdapter(expMonthAdapter);
            atxtCCExpMonth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    atxtCCExpMonth.showDropDown();
                }
            });

            ArrayList<String> years = new ArrayList<>();
            hint = getString(R.string.EXPIRE_SHORT_LBL_TAG) + " " + getString(R.string.YEAR_LBL_TAG);
            atxtCCExpYear.setHint(hint);
            CustomArrayAdapter expYearAdapter = new CustomArrayAdapter(activity, R.layout.view_simple_drop_down, R.id.text_view_item, years);
            atxtCCExpYear.setAdapter(expYearAdapter);
            atxtCCExpYear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    atxtCCExpYear.showDropDown();
                }
            });

            ArrayList<String> stateStrings = new ArrayList<>();
            String stateLabel = creditCardInfoJSON.getString("StateLabel");
            atxtCCBState.setHint(stateLabel);
            CustomArrayAdapter statesAdapter = new CustomArrayAdapter(activity, R.layout.view_simple_drop_down, R.id.text_view_item, stateStrings);
            atxtCCBState.setAdapter(statesAdapter);
            atxtCCBState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    atxtCCBState.showDropDown();
                }
            });

            String cvcText = creditCardInfoJSON.getString("CVCIsLabel");
            txtCCWhatsCVC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Lib.ShowSimpleAlertDialog(getContext(), cvcText);
                }
            });

            atxtCCBState.setOnItemClickListener(new OnItemOneClickListener() {
                @Override
                public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        JSONObject selectedStateJSON = states.get(position);
                        selectedCardBillingState = selectedStateJSON.getString("Abbr");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            atxtCCExpMonth.setOnItemClickListener(new OnItemOneClickListener() {
                @Override
                public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The dropdown position becomes a two-digit month number: position 0 gives
                        // "01", position 11 gives "12".
                        selectedExpMonth = Integer.toString(position + 1);
                        if (position + 1 < 10) {
                            selectedExpMonth = "0" + selectedExpMonth;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // The list order here is the order in which the keyboard toolbar's next button moves
            // focus. The expiry, state and country fields are not in it.
            prospectNameFields = new ArrayList<>();
            prospectNameFields.add(etCCNumber);
            prospectNameFields.add(etCCCVC);
            prospectNameFields.add(etCCHolder);
            prospectNameFields.add(etCCBAddressS1);
            prospectNameFields.add(etCCBAddressS2);
            prospectNameFields.add(etCCBCity);
            prospectNameFields.add(etCCBZip);

            //add onFocusChange listener to all editTexts for handle keyboard pop up
            for (EditText et : prospectNameFields) {
                // Records the field that gained focus, so keyboardToolbarEntryNextCB knows where
                // to move from.
                et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // set the editText in focus
                        if (hasFocus) {
                            SamplesFragment.this.fieldInFocus = (EditText) v;
                        }
                    }
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showPurchaseConfirmV() {
        try {
            if (creditCardInfoV != null) {
                containerView.removeView(creditCardInfoV);
                creditCardInfoV = null;
            }

            JSONObject purchaseConfirmJSON = sampleViews.getJSONObject("PurchaseConfirm");

            showNavToolbar(true);
            showNextButton(true, LocString.getString(activity, R.string.PURCHASE_LBL_TAG));

            LayoutInflater inflater = LayoutInflater.from(activity);
            purchaseConfirmV = inflater.inflate(R.layout.view_samples_purchase_confirm, null);
            containerView.addView(purchaseConfirmV);

            StartupActivity.setFontForContainer((ViewGroup) purchaseConfirmV);
            StartupActivity.setAlphaToImages((ViewGroup) purchaseConfirmV);

            // The credit row picked on the purchase page decides the text shown here.
            JSONObject creditSelectedJSON = sendPurchaseCreditsListAdapter.data.get(purchaseRowIndex);

            TextView sendSamplePurchaseConfirmTitleTV = purchaseConfirmV.findViewById(R.id.sendSamplePurchaseConfirmTitleTV);
            sendSamplePurchaseConfirmTitleTV.setTypeface(font);
            sendSamplePurchaseConfirmTitleTV.setTextSize(fontSize2);
            sendSamplePurchaseConfirmTitleTV.setText(purchaseConfirmJSON.getString("Title"));

            TextView sendSamplePurchaseConfirmTitle2TV = purchaseConfirmV.findViewById(R.id.sendSamplePurchaseConfirmTitle2TV);
            sendSamplePurchaseConfirmTitle2TV.setTypeface(font);
            sendSamplePurchaseConfirmTitle2TV.setTextSize(fontSize2);
            sendSamplePurchaseConfirmTitle2TV.setText(purchaseConfirmJSON.getString("SubTitle"));

            TextView sendSamplePurchaseConfirmPurchaseTV = purchaseConfirmV.findViewById(R.id.sendSamplePurchaseConfirmPurchaseTV);
            sendSamplePurchaseConfirmPurchaseTV.setTextSize(fontSize2);
            String desc1 = creditSelectedJSON.getString("Desc1");
            String desc2 = creditSelectedJSON.getString("Desc2");
            String desc3 = creditSelectedJSON.getString("Desc3");
            String total = desc1 + " " + desc2 + " " + desc3;
            // Desc1 is drawn bold at 1.5 times the size and the rest in the regular font. With a
            // Desc1 of length 2, characters 0 and 1 are bold and the rest start after them.
            SpannableString spannableStringPurchase = new SpannableString(total);
            spannableStringPurchase.setSpan(new TypefaceSpan(Branding.appFontBold), 0, desc1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableStringPurchase.setSpan(new RelativeSizeSpan(1.5f), 0, desc1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableStringPurchase.setSpan(new TypefaceSpan(Branding.appFont), desc1.length(), total.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sendSamplePurchaseConfirmPurchaseTV.setText(spannableStringPurchase);

            TextView sendSamplePurchaseConfirmCCInfoTV = purchaseConfirmV.findViewById(R.id.sendSamplePurchaseConfirmCCInfoTV);
            // The whole card line is bold at 1.25 times the size; the regular-font span starts at
            // the end and covers no characters.
            String s = purchaseConfirmJSON.getString("CreditCardConfirmSubString") + " " + last4Digits;
            SpannableString spannableStringCCInfo = new SpannableString(s);
            spannableStringCCInfo.setSpan(new TypefaceSpan(Branding.appFontBold), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableStringCCInfo.setSpan(new RelativeSizeSpan(1.25f), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableStringCCInfo.setSpan(new TypefaceSpan(Branding.appFont), s.length(), spannableStringCCInfo.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sendSamplePurchaseConfirmCCInfoTV.setText(spannableStringCCInfo);

            ImageView sendSamplePurchaseConfirmPurchaseIV = purchaseConfirmV.findViewById(R.id.sendSamplePurchaseConfirmPurchaseIV);
            sendSamplePurchaseConfirmPurchaseIV.setVisibility(View.INVISIBLE);

            ImageView sendSamplePurchaseConfirmCCInfoIV = purchaseConfirmV.findViewById(R.id.sendSamplePurchaseConfirmCCInfoIV);
            sendSamplePurchaseConfirmCCInfoIV.setVisibility(View.INVISIBLE);

            setTitleToolbar(LocString.getString(activity, R.string.SEND_SAMPLE_LBL_TAG));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openCountryLanguageMenu() {

        // reset the menu to the applied selection if a pending selection was not applied
        if (adapterCountry != null && (!tempSelectedCountry.equals(selectedCountry) || !tempSelectedLanguage.equals(selectedLanguage))) {
            final TextView tv_selected_country = rightActionParentView.findViewById(R.id.tv_selected_country);
            final TextView tv_selected_language = rightActionParentView.findViewById(R.id.tv_selected_language);

            String label = "";
            if (selectedCountry != null) {
                label += selectedCountry;
                tv_selected_country.setText(selectedCountry);
            }

            if (selectedLanguage != null) {
                label += " | " + selectedLanguage;
                tv_selected_language.setText(selectedLanguage);
            }

            txtRightAction.setText(label);

            int selectedPos = countriesList.indexOf(selectedCountry);
            adapterCountry.setSelectedPos(selectedPos);

            // Selected language may not have associated to current country
            String countryAbbr = null;
            if (countries != null) {
                countryAbbr = SamplesFragment.countries.get(selectedCountry);
            }

            if (countryAbbr != null) {
                if (samplesCountries != null) {
                    languagesList = getLanguagesFromSaplesCountries(selectedCountryAbbr);
                } else {
                    languagesList = getLanguagesForCountry(countrySample);
                }

                if (languagesList != null && languagesList.size() > 0) {
                    selectedPos = languagesList.indexOf(selectedLanguage);
                    if (adapterLanguage != null) {
                        adapterLanguage.setItems(languagesList, null, null);
                        adapterLanguage.setSelectedPos(selectedPos);
                    }
                }
            }
        }

        // The menu's action closes the menu, then applies the pending pair.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                closeCountryLanguageMenu();
                applySelectedCountryAndLanguage();
            }
        };

        ((StartupActivity) activity).setViewInRightMenu(rightActionParentView, clickListener, null);
        ((StartupActivity) activity).hideClearButton(true);
        ((StartupActivity) activity).openRightMenu();
    }

    /**
     * Collapses both lists and turns the arrows back only after the close animation has ended, so
     * the menu does not change while it is still on screen.
     */
    private void closeCountryLanguageMenu() {
        ((StartupActivity) activity).closeRightMenu(new StartupActivity.OnAnimationListener() {
            @Override
            public void onAnimationEnded() {
                final RecyclerView rvCountry = rightActionParentView.findViewById(R.id.rv_country);
                final RecyclerView rvLanguage = rightActionParentView.findViewById(R.id.rv_language);
                final View iv_selected_country = rightActionParentView.findViewById(R.id.iv_selected_country);
                final View iv_selected_language = rightActionParentView.findViewById(R.id.iv_selected_language);
                rvCountry.setVisibility(View.GONE);
                rvLanguage.setVisibility(View.GONE);

                isSelectedCountryListExpanded = false;
                isSelectedLanguageListExpanded = false;

                animateCollapse(iv_selected_language);
                animateCollapse(iv_selected_country);
            }
        });
    }

    private void applySelectedCountryAndLanguage() {

        try {
            final TextView tv_selected_country = rightActionParentView.findViewById(R.id.tv_selected_country);
            final TextView tv_selected_language = rightActionParentView.findViewById(R.id.tv_selected_language);
            final LinearLayout ll_country = rightActionParentView.findViewById(R.id.ll_country);
            final LinearLayout ll_language = rightActionParentView.findViewById(R.id.ll_language);

            // Commits the pending names and looks up their abbreviations. An unknown name gives a
            // null abbreviation.
            selectedCountry = tempSelectedCountry;
            selectedLanguage = tempSelectedLanguage;
            selectedCountryAbbr = countries.get(selectedCountry);
            selectedLanguageAbbr = languages.get(selectedLanguage);
            countrySample = tempCountrySample;

            if (languagesList.size() > 1 || countriesList.size() > 1) {
                if (countriesList.size() > 1) {
                    txtRightAction.setText(selectedCountry);
                    tv_selected_country.setText(selectedCountry);
                } else {
                    txtRightAction.setText(selectedCountry);
                    ll_country.setVisibility(View.GONE);
                }

                if (languagesList.size() > 1) {
                    txtRightAction.setText(selectedCountry + " | " + selectedLanguage);
                    tv_selected_language.setText(selectedLanguage);
                } else {
                    txtRightAction.setText(selectedCountry + " | " + selectedLanguage);
                    ll_language.setVisibility(View.GONE);
                }
            }

            startingPage = 0;
            // With SamplesCountries the new pair needs a new request, in the mode last used.
            // Otherwise the choose list is rebuilt from the catalogue already held, and the pair
            // is saved in Globals.
            if (samplesCountries != null) {
                getSample(whichCountryLanguage);
            } else {
                JSONArray sentsA = countrySample.getJSONArray(selectedLanguageAbbr);
                sentL = Lib.copyToJsonArrayList(sentsA);
                Collections.sort(sentL, jsonArrayComparator);

                JSONObject statesJSONObject = samplesJSON.getJSONObject("States");
                if (statesJSONObject.has(selectedCountryAbbr) && !(statesJSONObject.get(selectedCountryAbbr) instanceof String)) {
                    JSONObject selectedCountryJSONObject = samplesJSON.getJSONObject("States").getJSONObject(selectedCountryAbbr);
                    JSONArray statesA = selectedCountryJSONObject.getJSONArray("States");
                    ArrayList<JSONObject> states = Lib.copyToJsonArrayList(statesA);
                    SamplesFragment.states = SamplesFragment.getHashMap(statesA);
                } else {
                    states = new HashMap<>();
                }

                RecyclerView rvSamplesChooseSample = chooseSampleV.findViewById(R.id.rv_samples_choose_sample);

                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
                if (dividerDrawable != null) {
                    dividerItemDecoration.setDrawable(dividerDrawable);
                }
                rvSamplesChooseSample.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
                rvSamplesChooseSample.setLayoutManager(layoutManager);
                rvSamplesChooseSample.addItemDecoration(dividerItemDecoration);

                sendChooseSampleListAdapter = new SamplesSendChooseSampleListAdapter(
                        activity,
                        sentL,
                        font,
                        new SamplesSendChooseSampleListAdapter.SamplesSendChooseSampleListAdapterListener() {
                            @Override
                            public void onSampleSelected(String sampleSKU, String sampleTitle, String sampleUrl) {
                                displaySampleTitle = sampleTitle;
                                displaySampleUrl = sampleUrl;
                                sendInfoMap.put("SampleSKU", sampleSKU);
                                showSendView(null);
                            }
                        }
                );
                rvSamplesChooseSample.setAdapter(sendChooseSampleListAdapter);

                Globals.setSelectedCountrySample(activity, selectedCountryAbbr);
                Globals.setSelectedLanguageSample(activity, selectedLanguageAbbr);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    private void clearSelectedCountryAndLanguage() {

        try {
            final TextView tv_selected_country = rightActionParentView.findViewById(R.id.tv_selected_country);
            final TextView tv_selected_language = rightActionParentView.findViewById(R.id.tv_selected_language);
            final LinearLayout ll_country = rightActionParentView.findViewById(R.id.ll_country);
            final LinearLayout ll_language = rightActionParentView.findViewById(R.id.ll_language);

            // Goes back to the pair snapshot from the choose page. With SamplesCountries a request
            // is sent only when both the country and the language differ from it: CA/fr against
            // US/en does, CA/en does not.
            if (samplesCountries != null) {
                if (!selectedCountryAbbr.equals(defaultCountryCopy) && !selectedLanguageAbbr.equals(defaultLanguageCopy)) {
                    selectedLanguageAbbr = defaultLanguageCopy;
                    selectedCountryAbbr = defaultCountryCopy;
                    getSample(whichCountryLanguage);
                }

            } else {

                // The local path rebuilds all country names, the snapshot country's languages, its
                // states and the sample list, all from the catalogue already held.
                selectedCountry = "";
                selectedLanguage = "";
                selectedCountryAbbr = defaultCountryCopy;

                countrySample = samples.getJSONObject(selectedCountryAbbr);

                countriesList = getKeysFromHashMap(countries);
                Collections.sort(countriesList);
                selectedCountry = SamplesFragment.getKeyFromValue(countries, selectedCountryAbbr);

                languagesList = getLanguagesForCountry(countrySample);
                selectedLanguage = SamplesFragment.getKeyFromValue(languages, defaultLanguageCopy);

                JSONObject statesJSONObject = samplesJSON.getJSONObject("States");
                if (statesJSONObject.has(selectedCountryAbbr) && !(statesJSONObject.get(selectedCountryAbbr) instanceof String)) {
                    JSONObject selectedCountryJSONObject = samplesJSON.getJSONObject("States").getJSONObject(selectedCountryAbbr);
                    JSONArray statesA = selectedCountryJSONObject.getJSONArray("States");

                    ArrayList<JSONObject> states = Lib.copyToJsonArrayList(statesA);
                    SamplesFragment.states = SamplesFragment.getHashMap(statesA);
                } else {
                    SamplesFragment.states = new HashMap<>();
                }

                // reselect the default country and language in the menu
                int selectedPosCountry = countriesList.indexOf(selectedCountry);
                int selectedPosLanguage = languagesList.indexOf(selectedLanguage);

                if (adapterCountry != null) {
                    adapterCountry.setItems(countriesList, null, null);
                    adapterCountry.setSelectedPos(selectedPosCountry);
                }

                if (adapterLanguage != null) {
                    adapterLanguage.setItems(languagesList, null, null);
                    adapterLanguage.setSelectedPos(selectedPosLanguage);
                }

                if (languagesList.size() > 1 || countriesList.size() > 1) {
                    if (countriesList.size() > 1) {
                        txtRightAction.setText(selectedCountry);
                        tv_selected_country.setText(selectedCountry);
                    } else {
                        txtRightAction.setText(selectedCountry);
                        ll_country.setVisibility(View.GONE);
                    }

                    if (languagesList.size() > 1) {
                        txtRightAction.setText(selectedCountry + " | " + selectedLanguage);
                        tv_selected_language.setText(selectedLanguage);
                    } else {
                        txtRightAction.setText(selectedCountry + " | " + selectedLanguage);
                        ll_language.setVisibility(View.GONE);
                    }
                }

                JSONArray sentsA = countrySample.getJSONArray(defaultLanguageCopy);
                sentL = Lib.copyToJsonArrayList(sentsA);
                Collections.sort(sentL, jsonArrayComparator);

                RecyclerView rvSamplesChooseSample = chooseSampleV.findViewById(R.id.rv_samples_choose_sample);

                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
                if (dividerDrawable != null) {
                    dividerItemDecoration.setDrawable(dividerDrawable);
                }
                rvSamplesChooseSample.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
                rvSamplesChooseSample.setLayoutManager(layoutManager);
                rvSamplesChooseSample.addItemDecoration(dividerItemDecoration);

                sendChooseSampleListAdapter = new SamplesSendChooseSampleListAdapter(
                        activity,
                        sentL,
                        font,
                        new SamplesSendChooseSampleListAdapter.SamplesSendChooseSampleListAdapterListener() {
                            @Override
                            public void onSampleSelected(String sampleSKU, String sampleTitle, String sampleUrl) {
                                displaySampleTitle = sampleTitle;
                                displaySampleUrl = sampleUrl;
                                sendInfoMap.put("SampleSKU", sampleSKU);
                                showSendView(null);
                            }
                        }
                );
                rvSamplesChooseSample.setAdapter(sendChooseSampleListAdapter);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void animateExpand(View v) {
        // Rotates the arrow from 360 to 180 degrees around its centre in 200 ms, and fillAfter
        // keeps it flipped when the animation ends. animateCollapse turns it back.
        RotateAnimation rotate = new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        v.startAnimation(rotate);
    }

    private void animateCollapse(View v) {
        RotateAnimation rotate = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        v.startAnimation(rotate);
    }

    private void showTransferView() {
    }

    // keyboard toolbar next button on click
    private void keyboardToolbarEntryNextCB() {
        // i holds the index of the current field when it matches. Example with seven fields and
        // focus on the zip field at index 6: i becomes 7, which is not below 7, so focus wraps to
        // the card number. A field not in the list, or none in focus, moves nothing.
        int i = 0;
        for (EditText et : prospectNameFields) {
            if (et == fieldInFocus) {
                i += 1;
                if (i < prospectNameFields.size()) {
                    EditText editText = prospectNameFields.get(i);
                    editText.requestFocus();
                    fieldInFocus = editText;
                    break;
                } else {
                    //it is when at the bottom of the keyboardToolbar edittext list, go to the top of the list
                    EditText editText = prospectNameFields.get(0);
                    editText.requestFocus();
                    fieldInFocus = editText;
                    break;
                }
            }
            i += 1;
        }
    }

    private void onHasCreditPurchase(JSONObject purchaseCreditsJSON) {
        try {
            String creditPurchaseText = purchaseCreditsJSON.getString("CreditPurchaseText");
            // The targets are cleared first so that a target from an earlier dialog cannot run.
            webPage = null;
            webPageSubAction = null;
            startApp = null;

            String creditPurchaseGotoButtonText = "";
            if (purchaseCreditsJSON.has("CreditPurchaseGotoButtonText")) {
                creditPurchaseGotoButtonText = purchaseCreditsJSON.getString("CreditPurchaseGotoButtonText");
            }

            String creditPurchaseCloseButtonText = "";
            if (purchaseCreditsJSON.has("CreditPurchaseCloseButtonText")) {
                creditPurchaseCloseButtonText = purchaseCreditsJSON.getString("CreditPurchaseCloseButtonText");
            }

            // A go-to button is offered only when a target exists. On press, a subaction URL opens
            // externally and pops the fragment, or else the web page is fetched, or else the app
            // is started through the activity menu. Without a target, only a close button is
            // shown.
            if ((purchaseCreditsJSON.has("CreditPurchaseOfficeMenuValue") && purchaseCreditsJSON.has("CreditPurchaseOfficeMenuSubactionValue")) || purchaseCreditsJSON.has("CreditPurchaseOfficeMenuStartAppValue")) {
                if (purchaseCreditsJSON.has("CreditPurchaseOfficeMenuValue")) {
                    webPage = purchaseCreditsJSON.getString("CreditPurchaseOfficeMenuValue");
                }

                if (purchaseCreditsJSON.has("CreditPurchaseOfficeMenuSubactionValue")) {
                    webPageSubAction = purchaseCreditsJSON.getString("CreditPurchaseOfficeMenuSubactionValue");
                }

                if (purchaseCreditsJSON.has("CreditPurchaseOfficeMenuStartAppValue")) {
                    startApp = purchaseCreditsJSON.getString("CreditPurchaseOfficeMenuStartAppValue");
                }

                Lib.ShowAlertDialog(getContext(), null, creditPurchaseText, creditPurchaseGotoButtonText, creditPurchaseCloseButtonText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((Dialog) view.getTag()).cancel();
                        if (webPageSubAction != null && !webPageSubAction.isEmpty()) {
                            try {
                                Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse(webPageSubAction));
                                startActivity(send);
                                FragmentUtil.remove(activity);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (webPage != null && !webPage.isEmpty()) {
                            getWebPage(webPage);
                        } else if (startApp != null && !startApp.isEmpty()) {
                            ((StartupActivity) activity).menuCB("startapp", startApp, null, "", null);
                        }
                    }
                }, null);

            } else {
                Lib.ShowAlertDialog(getContext(), null, creditPurchaseText, creditPurchaseCloseButtonText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((Dialog) view.getTag()).cancel();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getWebPage(String pageName) {
        // Fetches a page description and chooses where to show it.
        RequestObject requestObject = new RequestObject(WebPageMessage.create(pageName), Constants.MsgTypeWebPage);
        serviceApiHelperGetWebPage = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetWebPage.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                try {
                    String pageName = "";
                    if (jsonObject.has("PageName")) {
                        pageName = jsonObject.getString("PageName");
                    }

                    String url = "";
                    if (jsonObject.has("Url")) {
                        url = jsonObject.getString("Url");
                    }

                    // URL in capitals overrides Url when both are sent.
                    if (jsonObject.has("URL")) {
                        url = jsonObject.getString("URL");
                    }

                    int externalWeb = 0;
                    if (jsonObject.has("ExternalWeb")) {
                        externalWeb = jsonObject.getInt("ExternalWeb");
                    }

                    // The page opens in an external viewer when its name starts with EXTHTML or
                    // ExternalWeb is 1, and the URL starts with http. Otherwise the raw response
                    // goes to an in-app web page fragment.
                    if ((pageName.startsWith("EXTHTML") || externalWeb == 1) && url.startsWith("http")) {
                        Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(send);
                        FragmentUtil.remove(activity);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("webViewResponseFromPageName", jsonObject.toString());
                        bundle.putString("webViewPageName", pageName);
                        WebPageFragment webPageFragment = new WebPageFragment();
                        webPageFragment.setArguments(bundle);
                        FragmentUtil.add(activity, webPageFragment, true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onMsgFailure(String message) {
                onFailure(message);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });
    }

    private void onShowPurchaseCredits(JSONObject purchaseCreditsJSON) {
        // This local list shadows the credits balance field. A missing Credits array gives an
        // empty list, so the page still shows with no rows.
        ArrayList<JSONObject> credits = null;
        try {

            JSONArray creditsA = purchaseCreditsJSON.getJSONArray("Credits");
            credits = Lib.copyToJsonArrayList(creditsA);
            Collections.sort(credits, jsonArrayComparator);

        } catch (Exception exception) {
            try {
                credits = new ArrayList<>();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        try {

            showNavToolbar(true);
            showNextButton(false, null);

            LayoutInflater inflater = LayoutInflater.from(activity);
            purchaseCreditsV = inflater.inflate(R.layout.view_samples_purchase_credits, null);
            containerView.addView(purchaseCreditsV);

            StartupActivity.setFontForContainer((ViewGroup) purchaseCreditsV);
            StartupActivity.setAlphaToImages((ViewGroup) purchaseCreditsV);

            TextView sendSamplePurchaseCreditsTitle1TV = purchaseCreditsV.findViewById(R.id.sendSamplePurchaseCreditsTitle1TV);
            sendSamplePurchaseCreditsTitle1TV.setTypeface(font);
            sendSamplePurchaseCreditsTitle1TV.setTextSize(fontSize2);
            sendSamplePurchaseCreditsTitle1TV.setText(purchaseCreditsJSON.getString("Title"));

            TextView sendSamplePurchaseCreditsTitle2TV = purchaseCreditsV.findViewById(R.id.sendSamplePurchaseCreditsTitle2TV);
            sendSamplePurchaseCreditsTitle2TV.setTypeface(font);
            sendSamplePurchaseCreditsTitle2TV.setTextSize(fontSize2);
            sendSamplePurchaseCreditsTitle2TV.setText(purchaseCreditsJSON.getString("Title2"));

            ListView samples_sendsample_purchasecredits_lv = purchaseCreditsV.findViewById(R.id.samples_sendsample_purchasecredits_lv);

            sendPurchaseCreditsListAdapter = new SamplesSendPurchaseCreditsListAdapter(activity, this, credits);
            samples_sendsample_purchasecredits_lv.setAdapter(sendPurchaseCreditsListAdapter);

            samples_sendsample_purchasecredits_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Remembers the row for the confirmation page and stores its Id as the
                        // purchase to make before showing the card page.
                        purchaseRowIndex = position;
                        JSONObject item = sendPurchaseCreditsListAdapter.data.get(position);
                        purchaseInfoMap.put("PurchaseCreditId", item.getString("Id"));

                        showCreditCardInfoV();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            sendPurchaseCreditsListAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A country's catalogue keys are language abbreviations. Each is mapped to its display name,
     * which is "" when the languages map has no match, and the names are sorted.
     */
    private ArrayList<String> getLanguagesForCountry(JSONObject countryJSON) {

        ArrayList<String> languages = new ArrayList<>();

        try {
            JSONArray countryL = countryJSON.names();
            for (int index = 0; index < countryL.length(); index++) {
                String key = (String) countryL.get(index);
                String language = getKeyFromValue(this.languages, key);
                languages.add(language);
            }

            Collections.sort(languages);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return languages;
    }

    /**
     * Builds a display name to abbreviation map from rows that carry name or Name and abbr or
     * Abbr. A row without a name is keyed by its abbreviation, so {"Abbr":"CA"} gives "CA"→"CA". A
     * later row with the same name replaces the earlier one, and a row that fails to parse stops
     * the loop, which returns the rows read so far.
     */
    public static HashMap<String, String> getHashMap(JSONArray values) {
        HashMap<String, String> dic = null;
        try {
            dic = new HashMap<>();

            for (int index = 0; index < values.length(); index++) {
                JSONObject valJSON = values.getJSONObject(index);

                String name = null;
                if (valJSON.has("name")) {
                    name = valJSON.getString("name");
                } else if (valJSON.has("Name")) {
                    name = valJSON.getString("Name");
                }

                String abbr = null;
                if (valJSON.has("abbr")) {
                    abbr = valJSON.getString("abbr");
                } else if (valJSON.has("Abbr")) {
                    abbr = valJSON.getString("Abbr");
                }

                if (name == null || name.isEmpty()) {
                    name = abbr;
                }
                // add to dictionary
                dic.put(name, abbr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return dic;
    }

    /**
     * Returns the map's keys in a new list. A null map is logged and gives null.
     */
    private ArrayList<String> getKeysFromHashMap(HashMap<String, String> dictionary) {
        ArrayList<String> allKeys = null;

        try {
            allKeys = new ArrayList<>(dictionary.keySet());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return allKeys;
    }

    /**
     * Country names for the SamplesCountries keys. A key missing from the countries map adds "",
     * and the caller sorts the result.
     */
    private ArrayList<String> getCountriesFromSaplesCountries() {
        ArrayList<String> countryNames = new ArrayList<>();

        try {

            ArrayList<String> countryAbbrList = new ArrayList<>();

            Iterator<?> keys = samplesCountries.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                countryAbbrList.add(key);
            }

            for (String abbr : countryAbbrList) {
                String key = SamplesFragment.getKeyFromValue(countries, abbr);
                countryNames.add(key);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return countryNames;
    }

    /**
     * SamplesCountries[country] is an array of language abbreviations. They are mapped to names in
     * array order, and the list is not sorted. A country with no entry is logged and gives an
     * empty list.
     */
    private ArrayList<String> getLanguagesFromSaplesCountries(String countryAbbr) {
        ArrayList<String> languages = new ArrayList<>();

        try {

            JSONArray countryA = samplesCountries.getJSONArray(countryAbbr);
            for (int index = 0; index < countryA.length(); index++) {
                String key = countryA.getString(index);
                String language = SamplesFragment.getKeyFromValue(this.languages, key);
                languages.add(language);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return languages;
    }
}
