/*
 * Holds the app's process-wide state as static fields that any screen reads directly.
 * setFromSharedPreferences fills the fields from the one private preferences file and must run
 * before the fields mean anything beyond their initializers; it also creates the device id and
 * builds the localized reminder rows. Most setters write the field and its key together so both
 * stay in step. clearAll empties the file, keeping only the device id, and then reloads, so every
 * persisted field returns to its load default. The menu helpers only read Branding.appMenus, which
 * is filled elsewhere.
 */
package com.pridalor.nm.model;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.BuildConfig;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.LocString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * App state shared by every screen. Persisted values live in the SharedPreferences file
 * "Preferences" (Constants.SharedPreferencesName) under the Constants keys; each setter stores its
 * value there and updates the field, and setFromSharedPreferences loads them all at start.
 */
public class Globals {

    /**
     * The same file name is used by every read and write in this class, so all keys share one
     * namespace.
     */
    private static final String PREFS = "Preferences";
    /**
     * The one key clearAll puts back after wiping the file, so the id survives a logout or reset.
     */
    private static final String KEY_DEVICE_ID = "DeviceId";

    // Session and user
    public static String sessionId = "";
    /**
     * -1 when no user id is stored.
     */
    public static int userId = -1;
    public static String userName = "";
    public static String userSignature = "";
    public static String deviceId = "";
    public static boolean activationComplete = false;
    /**
     * The load uses RoleType.of with 1 as the stored default, so after setFromSharedPreferences
     * this field holds that mapping rather than this initializer.
     */
    public static Types.RoleType appMode = Types.RoleType.DISTRIBUTOR;
    public static String requiredLoginText = "";
    public static String googleAppStoreUrl = "";

    // Header values
    public static String appVersion = BuildConfig.VERSION_NAME;
    /**
     * Loaded from "VERSION_STRING_EXTENDED"; nothing in this class writes that key.
     */
    public static String VERSION_STRING_EXTENDED = "";
    public static int bannerId = 0;
    public static int brandingId = 0;
    /**
     * Null until a banner array string is stored under "SharedPreferenceBannerArrayStr".
     */
    public static String bannerArrayStr = null;
    /**
     * Null when the stored sequence JSON fails to parse; a missing key is parsed as "[]" instead.
     */
    public static ArrayList<JSONObject> methodsSequence = null;

    // Set by nothing in the app; when both are set MessageWrapper adds one more App entry.
    public static String str1 = null;
    public static String str2 = null;

    // Alerts
    public static String sUnreadAlerts = "0";
    /**
     * Runtime only: never stored and not reset by clearAll.
     */
    public static Dialog notificationDialog = null;

    // Runtime only
    public static boolean isDarkModeEnabled = false;
    /**
     * clearAll resets the three banner values to 0 because the reload does not touch them.
     */
    public static int bannerWidth = 0;
    public static int bannerHeight = 0;
    public static int bannerPosition = 0;
    public static GeoLocation currentLocation = null;
    public static String callPhoneIntentPhoneStr = null;
    /**
     * clearAll puts this back to 10, matching the initializer.
     */
    public static int helperCallStatusDelay = 10;
    public static boolean continuousLoop = false;
    public static String sWeightCurrentPhotoPath = null;

    /**
     * 10 * 60 = 600 seconds, ten minutes; the load reads an int with the same default.
     */
    public static int maxDurationSinceLastLocationSec = 10 * 60;
    /**
     * The load uses the same default, so a missing "BUCKET_NAME_KEY" leaves this value unchanged.
     */
    public static String BUCKET_NAME = "example-media";
    public static String quickVideoId = null;

    /**
     * Null unless "AcceptEULAVersion" is stored; otherwise it holds five entries keyed by the same
     * names as the stored keys.
     */
    public static HashMap<String, Object> eulaDict = null;

    // Dialog and first-time flags
    public static boolean firstTimeSendSms = true;
    /**
     * The load defaults both first-time flags to true, so after clearAll they count as first times
     * again.
     */
    public static boolean firstTimeYouTubeUpdateAlert = true;
    public static boolean groupTextShowSendDialogB = true;
    public static boolean creditPurchaseTextDoNotShowDialogB = false;
    public static boolean shareToInstagramDoNotShowDialogB = false;

    // Per-user preferences
    public static Types.ViewType eventListViewType = Types.ViewType.VIEW_LIST;
    /**
     * Null when no language was stored; setStoredLan(null) removes the key, so it also reloads as
     * null.
     */
    public static String storedLan = null;
    public static String storedLanMedias = null;
    /**
     * -1 in each of these three means no default tag has been chosen.
     */
    public static int inviteSendToKeyDefaultServerTag = -1;
    public static int inviteReminderDefaultServerTag = -1;
    public static int inviteDripCampaignDefaultServerTag = -1;
    public static int mediaGridCellCacheSize = 0;

    // Reminder rows of the send screen: labels and their day counts (0 = no reminder).
    public static ArrayList<String> reminderButtonChoices = new ArrayList<>();
    /**
     * Index-aligned with reminderButtonChoices; both stay empty until setFromSharedPreferences
     * builds them.
     */
    public static List<Integer> reminderButtonToDays = new ArrayList<>();

    // Login timing
    public static Calendar autoLoginDate = calendarOf(0);
    public static Calendar autoLoggedDate = calendarOf(0);
    /**
     * Null means no limit is stored, unlike the two dates above, which fall back to the epoch.
     */
    public static Calendar autoLoginUntilDate = null;
    public static Calendar hourlyServerLogTime = null;

    /**
     * Loaded from "INITIAL_ACTION"; nothing in this class writes that key.
     */
    public static String initialAction = null;
    public static boolean alreadyShowedInitialAction = false;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A Calendar in the default zone set to the given instant; calendarOf(0) is the epoch and
     * stands for "never" in the login dates.
     */
    private static Calendar calendarOf(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    /**
     * Returns null when the key is absent or holds a non-long value, because getLong then throws
     * ClassCastException.
     */
    private static Calendar readCalendar(SharedPreferences settings, String key) {
        if (!settings.contains(key)) {
            return null;
        }
        try {
            return calendarOf(settings.getLong(key, 0));
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Loads every stored value, falling back to the defaults for what is not stored.
     */
    public static void setFromSharedPreferences(Context context) {
        SharedPreferences settings = prefs(context);

        sessionId = settings.getString("SessionId", "");
        if (sessionId == null) {
            sessionId = "";
        }
        userId = settings.getInt("UserId", -1);
        userName = settings.getString("UserName", "");
        userSignature = settings.getString("UserSignature", "");
        activationComplete = settings.getBoolean("ActivationComplete", false);
        appMode = Types.RoleType.of(settings.getInt("AppMode", 1));
        requiredLoginText = settings.getString("REQUIRE_LOGIN_TEXT", "");
        googleAppStoreUrl = settings.getString("GOOGLE_APP_STORE_URL", "");

        // The id is created once and persisted at once, so later loads return the same value.
        deviceId = settings.getString(KEY_DEVICE_ID, null);
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = newDeviceId(context);
            settings.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }

        // Always taken from the build, never from the file.
        appVersion = BuildConfig.VERSION_NAME;
        VERSION_STRING_EXTENDED = settings.getString("VERSION_STRING_EXTENDED", "");
        bannerId = settings.getInt("BANNER_ID", 0);
        brandingId = settings.getInt("BRANDING_ID", 0);
        bannerArrayStr = settings.getString("SharedPreferenceBannerArrayStr", null);
        // The whole array is handed to setMethodsSequence, which copies it into a list.
        try {
            setMethodsSequence(new JSONArray(settings.getString("SharedPreferenceMethodsSequence", "[]")));
        } catch (JSONException e) {
            methodsSequence = null;
        }

        sUnreadAlerts = settings.getString("SharedPreferenceUnreadAlertCount", "0");
        // Keeps the count as numeric text, since updateBadge parses it as an int.
        if (sUnreadAlerts == null || sUnreadAlerts.isEmpty()) {
            sUnreadAlerts = "0";
        }

        maxDurationSinceLastLocationSec = settings.getInt("GetLocationDurationDefaultInSecStr", 10 * 60);
        BUCKET_NAME = settings.getString("BUCKET_NAME_KEY", "example-media");
        quickVideoId = settings.getString("QuickVideoId", null);

        // Reset first so a dict from an earlier load does not survive after the keys are gone, for
        // example after clearAll.
        eulaDict = null;
        if (settings.contains("AcceptEULAVersion")) {
            eulaDict = new HashMap<>();
            eulaDict.put("AcceptEULAVersion", settings.getInt("AcceptEULAVersion", 0));
            eulaDict.put("AcceptEULAText", settings.getString("AcceptEULAText", ""));
            eulaDict.put("AcceptEULALabel", settings.getString("AcceptEULALabel", ""));
            eulaDict.put("AcceptEULALabelTopOffset", settings.getInt("AcceptEULALabelTopOffset", 0));
            eulaDict.put("AcceptEULAButtonLabel", settings.getString("AcceptEULAButtonLabel", ""));
        }

        firstTimeSendSms = settings.getBoolean("SharedPreferencesFirstTimeSendSmsStr", true);
        firstTimeYouTubeUpdateAlert = settings.getBoolean("SharedPreferenceFirstTimeYouTubeUpdateAlert", true);
        groupTextShowSendDialogB = settings.getBoolean("SharedPreferenceGroupTextShowSendDialog", true);
        creditPurchaseTextDoNotShowDialogB = settings.getBoolean("SharedPreferenceCreditPurchaseDoNotShow", false);
        shareToInstagramDoNotShowDialogB = settings.getBoolean("SharedPreferenceShareToInstagramDoNotShow", false);

        eventListViewType = Types.ViewType.of(settings.getInt("SharedPreferencesEventListViewIndex", 0));
        storedLan = settings.getString("STORED_LANGUAGE", null);
        storedLanMedias = settings.getString("STORED_LANGUAGE_MEDIAS", null);
        inviteSendToKeyDefaultServerTag = settings.getInt("SharedPreferenceInviteSendToKeyDefaultServerTag", -1);
        inviteReminderDefaultServerTag = settings.getInt("SharedPreferenceInviteReminderDefaultTag", -1);
        inviteDripCampaignDefaultServerTag = settings.getInt("SharedPreferenceInviteDripCampaignDefaultTag", -1);
        mediaGridCellCacheSize = settings.getInt("SharedPreferenceMediaGridCellCacheSize", 0);

        // The two login dates fall back to the epoch; the until date and the hourly log time stay
        // null when missing.
        Calendar cal = readCalendar(settings, "SharedPreferencesAutoLoginDate");
        autoLoginDate = cal != null ? cal : calendarOf(0);
        cal = readCalendar(settings, "AUTO_LOGGED_DATE");
        autoLoggedDate = cal != null ? cal : calendarOf(0);
        autoLoginUntilDate = readCalendar(settings, "AUTO_LOGIN_UNTIL_DATE");
        hourlyServerLogTime = readCalendar(settings, "HOURLY_SERVER_LOG");

        initialAction = settings.getString("INITIAL_ACTION", null);
        alreadyShowedInitialAction = settings.getBoolean("ALREADY_SHOWED_INITIAL_ACTION", false);

        // Rebuilt on each load because the labels come from the context's localized strings.
        setReminderChoices(context);
    }

    /**
     * Uses ANDROID_ID when it can be read and is not empty; otherwise a random UUID, which then
     * differs on every call and is stable only because the caller persists it.
     */
    private static String newDeviceId(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    /**
     * Reminder rows offered by the send screen: none, then 1, 3 and 7 days.
     */
    private static void setReminderChoices(Context context) {
        // Each label below sits at the same index as its day count, e.g. index 2 is 3 days with
        // the format resource filled with 3.
        List<Integer> days = Arrays.asList(0, 1, 3, 7);
        ArrayList<String> labels = new ArrayList<>();
        for (int d : days) {
            if (d <= 0) {
                labels.add(LocString.getString(context, R.string.NONE_LBL_TAG));
            } else if (d == 1) {
                labels.add(LocString.getString(context, R.string.REMINDER_ONE_DAY_TAG));
            } else {
                // The format resource must take one integer argument, the day count.
                labels.add(String.format(LocString.getString(context, R.string.REMINDER_DAYS_FORMAT_TAG), d));
            }
        }
        reminderButtonChoices = labels;
        // Copied because Arrays.asList is fixed-size and would reject add or remove on the public
        // list.
        reminderButtonToDays = new ArrayList<>(days);
    }

    /**
     * When the installed version differs from the one stored at the last start, tells the main
     * view (local broadcast android.intent.action.PACKAGE_REPLACED) so it rebuilds.
     */
    public static void checkForUpdate(Context context) {
        SharedPreferences settings = prefs(context);
        String stored = settings.getString("SharedPreferenceVersion", null);
        // E.g. name "2.1" with code 40 gives "2.1 (40)", so a new build with the same name still
        // counts as changed.
        String current = BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
        if (!current.equals(stored)) {
            settings.edit()
                    .putString("SharedPreferenceVersion", current)
                    .putString("APP_VERSION_NAME", BuildConfig.VERSION_NAME)
                    .apply();
            // Null means the first start, which only records the version; the broadcast goes out
            // only when an earlier, different version was stored.
            if (stored != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
            }
        }
    }

    /**
     * Wipes every stored value (session, user, branding, banners, preferences) and the JSON cache,
     * and puts all fields back to their defaults. The device id is kept.
     */
    public static void clearAll(Context context) {
        SharedPreferences settings = prefs(context);
        // Read before the clear, because clear() removes this key too.
        String keepDeviceId = settings.getString(KEY_DEVICE_ID, null);
        // commit() writes synchronously, so the file is already empty when
        // setFromSharedPreferences reads it below.
        settings.edit().clear().commit();
        if (keepDeviceId != null) {
            settings.edit().putString(KEY_DEVICE_ID, keepDeviceId).commit();
        }
        // The separate "Cache" preferences file is wiped along with the main one.
        context.getSharedPreferences("Cache", Context.MODE_PRIVATE).edit().clear().commit();

        // These runtime fields are not touched by setFromSharedPreferences, so they are reset here
        // by hand.
        currentLocation = null;
        callPhoneIntentPhoneStr = null;
        continuousLoop = false;
        bannerWidth = 0;
        bannerHeight = 0;
        bannerPosition = 0;
        helperCallStatusDelay = 10;

        // The reload turns the emptied file into defaults; sUnreadAlerts becomes "0", so the badge
        // call below clears the launcher count.
        setFromSharedPreferences(context);
        updateBadge(context);
    }

    /**
     * True when the stored help bit string has '1' at helpId.
     */
    public static boolean helpExistsForView(Context context, int helpId) {
        if (context == null || helpId < 0) {
            return false;
        }
        // Each character is one view's flag, e.g. bits "0110": helpId 1 gives true, helpId 0 gives
        // false, and helpId 4 is past the end and gives false.
        String bits = prefs(context).getString("SharedPreferenceHelpBitArrayStr", Constants.helpBitArrayDefault);
        return bits != null && helpId < bits.length() && bits.charAt(helpId) == '1';
    }

    // Server menus (held by Branding.appMenus): "main", "menu", "bottomButton"

    public static boolean hasAppMenusObjectForKey(String key) {
        // False when the key is missing or holds JSON null.
        return Branding.appMenus != null && key != null && Branding.appMenus.has(key) && !Branding.appMenus.isNull(key);
    }

    /**
     * Null also when the key holds something other than an array.
     */
    public static JSONArray getAppMenusArrayForKey(String key) {
        if (Branding.appMenus == null || key == null) {
            return null;
        }
        return Branding.appMenus.optJSONArray(key);
    }

    /**
     * Null also when the key holds something other than an object.
     */
    public static JSONObject getAppMenusObjectForKey(String key) {
        if (Branding.appMenus == null || key == null) {
            return null;
        }
        return Branding.appMenus.optJSONObject(key);
    }

    /**
     * The label of the first menu item whose action starts with module, in the device language,
     * or "" when no item has it.
     */
    public static String getTitleForUrlIcon(Context context, String module) {
        if (module == null || Branding.appMenus == null) {
            return "";
        }
        // Items are gathered in the order main, menu, then the bottom button's subapp main and
        // menu; the first action match in that order wins.
        ArrayList<JSONObject> items = new ArrayList<>();
        collectMenuItems(Branding.appMenus.opt("main"), items);
        collectMenuItems(Branding.appMenus.opt("menu"), items);
        JSONObject bottom = Branding.appMenus.optJSONObject("bottomButton");
        if (bottom != null && bottom.optJSONObject("subapp") != null) {
            collectMenuItems(bottom.optJSONObject("subapp").opt("main"), items);
            collectMenuItems(bottom.optJSONObject("subapp").opt("menu"), items);
        }
        for (JSONObject item : items) {
            String action = item.optString("action", "");
            // A prefix test, so module "video" also matches an action such as "videoList".
            if (action.startsWith(module)) {
                return menuLabel(context, item.optJSONObject("label"));
            }
        }
        return "";
    }

    /**
     * Flattens nested arrays of any depth into out, in order; values that are neither an array nor
     * an object are dropped.
     */
    private static void collectMenuItems(Object node, ArrayList<JSONObject> out) {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                collectMenuItems(array.opt(i), out);
            }
        } else if (node instanceof JSONObject) {
            out.add((JSONObject) node);
        }
    }

    /**
     * Label in the device language; else a KEY through the branded strings, then the string
     * resource of that name; else the English label.
     */
    private static String menuLabel(Context context, JSONObject label) {
        if (label == null) {
            return "";
        }
        String lang = Lib.getLanguage();
        // isNull is true for a missing key as well, so a label without the device language moves
        // on to the KEY or English lookup.
        if (lang != null && !label.isNull(lang)) {
            return label.optString(lang, "");
        }
        if (label.has("KEY")) {
            String key = label.optString("KEY", "");
            String localized = LocString.getString(key);
            if (!localized.isEmpty()) {
                return localized;
            }
            if (context != null) {
                int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
                if (resId != 0) {
                    return LocString.getString(context, resId);
                }
            }
            // When neither the branded strings nor a resource of that name resolve, the key text
            // itself is shown.
            return key;
        }
        // E.g. {"en":"Home","fr":"Accueil"} with device language "de" and no KEY gives "Home".
        return label.optString("en", "");
    }

    /**
     * Stores the unread alert count (a number as text), updates the launcher badge and tells the
     * badge views (local broadcast MSG_ALERT_BADGE_CHANGE). A null or non-numeric count is ignored.
     */
    public static void setUnreadAlertCount(Context context, String count) {
        if (count == null) {
            return;
        }
        // Trimmed so " 5 " parses; e.g. "-3" is stored as "0", and "abc" returns before anything
        // changes.
        count = count.trim();
        int value;
        try {
            value = Integer.parseInt(count);
        } catch (NumberFormatException e) {
            return;
        }
        if (value < 0) {
            value = 0;
        }
        sUnreadAlerts = String.valueOf(value);
        // With no context the field is still updated, but nothing is stored, badged or broadcast.
        if (context == null) {
            return;
        }
        prefs(context).edit().putString("SharedPreferenceUnreadAlertCount", sUnreadAlerts).apply();
        updateBadge(context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MSG_ALERT_BADGE_CHANGE"));
    }

    private static void updateBadge(Context context) {
        try {
            // Any failure from the parse or the badge library is swallowed, so the call never
            // throws.
            ShortcutBadger.applyCount(context.getApplicationContext(), Integer.parseInt(sUnreadAlerts));
        } catch (Throwable e) {
            // Launchers without badge support
        }
    }

    /**
     * Null becomes "" in both the field and the file.
     */
    public static void setSessionId(Context context, String id) {
        sessionId = id != null ? id : "";
        prefs(context).edit().putString("SessionId", sessionId).apply();
    }

    public static void setAppMode(Context context, int mode) {
        appMode = Types.RoleType.of(mode);
        // The raw int is stored, so the next load maps the same value through RoleType.of again.
        prefs(context).edit().putInt("AppMode", mode).apply();
    }

    /**
     * Stores the instant as epoch milliseconds, which readCalendar reads back; null removes the
     * key so the next load sees it as missing.
     */
    private static void putCalendar(Context context, String key, Calendar cal) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (cal == null) {
            editor.remove(key);
        } else {
            editor.putLong(key, cal.getTimeInMillis());
        }
        editor.apply();
    }

    public static void setAutoLoginUntilDate(Context context, Calendar cal) {
        autoLoginUntilDate = cal;
        putCalendar(context, "AUTO_LOGIN_UNTIL_DATE", cal);
    }

    public static void setAutoLoggedDate(Context context, Calendar cal) {
        // Null sets the field to the epoch but removes the key; the next load also falls back to
        // the epoch, so both agree.
        autoLoggedDate = cal != null ? cal : calendarOf(0);
        putCalendar(context, "AUTO_LOGGED_DATE", cal);
    }

    public static void setAutoLoginDate(Context context, Calendar cal) {
        autoLoginDate = cal != null ? cal : calendarOf(0);
        putCalendar(context, "SharedPreferencesAutoLoginDate", cal);
    }

    public static void setRequiredLoginText(Context context, String text) {
        requiredLoginText = text != null ? text : "";
        prefs(context).edit().putString("REQUIRE_LOGIN_TEXT", requiredLoginText).apply();
    }

    public static void setGoogleAppStoreUrl(Context context, String url) {
        googleAppStoreUrl = url != null ? url : "";
        prefs(context).edit().putString("GOOGLE_APP_STORE_URL", googleAppStoreUrl).apply();
    }

    /**
     * Null removes all five stored keys through clearAcceptEula; otherwise each value is coerced
     * by intOf or stringOf, so a missing entry is stored as 0 or "".
     */
    public static void setAcceptEula(Context context, HashMap<String, Object> dict) {
        eulaDict = dict;
        if (dict == null) {
            clearAcceptEula(context);
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putInt("AcceptEULAVersion", intOf(dict.get("AcceptEULAVersion")));
        editor.putString("AcceptEULAText", stringOf(dict.get("AcceptEULAText")));
        editor.putString("AcceptEULALabel", stringOf(dict.get("AcceptEULALabel")));
        editor.putInt("AcceptEULALabelTopOffset", intOf(dict.get("AcceptEULALabelTopOffset")));
        editor.putString("AcceptEULAButtonLabel", stringOf(dict.get("AcceptEULAButtonLabel")));
        editor.apply();
    }

    public static void clearAcceptEula(Context context) {
        eulaDict = null;
        prefs(context).edit()
                .remove("AcceptEULAVersion")
                .remove("AcceptEULAText")
                .remove("AcceptEULALabel")
                .remove("AcceptEULALabelTopOffset")
                .remove("AcceptEULAButtonLabel")
                .apply();
    }

    /**
     * Numbers are truncated (2.7 gives 2); other values are parsed from their text ("3" gives 3);
     * null or unparsable text gives 0.
     */
    private static int intOf(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return o != null ? Integer.parseInt(o.toString()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String stringOf(Object o) {
        return o != null ? o.toString() : "";
    }

    public static void setStoredLan(Context context, String lan) {
        storedLan = lan;
        // With SharedPreferences, putting a null string removes the key.
        prefs(context).edit().putString("STORED_LANGUAGE", lan).apply();
    }

    public static void setStoredLanMedias(Context context, String lan) {
        storedLanMedias = lan;
        prefs(context).edit().putString("STORED_LANGUAGE_MEDIAS", lan).apply();
    }

    /**
     * These sample and per-type choices live only in the file; there is no cached field, so each
     * getter reads the file.
     */
    public static void setSelectedLanguageSample(Context context, String language) {
        prefs(context).edit().putString("SAMPLE_SELECTED_LANGUAGE", language).apply();
    }

    public static String getSelectedLanguageSample(Context context) {
        return prefs(context).getString("SAMPLE_SELECTED_LANGUAGE", null);
    }

    public static void setSelectedCountrySample(Context context, String country) {
        prefs(context).edit().putString("SAMPLE_SELECTED_COUNTRY", country).apply();
    }

    public static String getSelectedCountrySample(Context context) {
        return prefs(context).getString("SAMPLE_SELECTED_COUNTRY", null);
    }

    public static void setSelectedLanguageByType(Context context, String type, String language) {
        // The key is suffixed with type, e.g. type "video" uses "MEDIA_SELECTED_LANGUAGE_video";
        // the country methods follow the same pattern.
        prefs(context).edit().putString("MEDIA_SELECTED_LANGUAGE_" + type, language).apply();
    }

    public static String getSelectedLanguageByType(Context context, String type) {
        return prefs(context).getString("MEDIA_SELECTED_LANGUAGE_" + type, null);
    }

    public static void setSelectedCountryByType(Context context, String type, String country) {
        prefs(context).edit().putString("MEDIA_SELECTED_COUNTRY_" + type, country).apply();
    }

    public static String getSelectedCountryByType(Context context, String type) {
        return prefs(context).getString("MEDIA_SELECTED_COUNTRY_" + type, null);
    }

    public static void setEventListView(Context context, Types.ViewType viewType) {
        // Null becomes VIEW_LIST; the stored int is read back through ViewType.of.
        eventListViewType = viewType != null ? viewType : Types.ViewType.VIEW_LIST;
        prefs(context).edit().putInt("SharedPreferencesEventListViewIndex", eventListViewType.getValue()).apply();
    }

    public static void setInviteSendToKeyDefaultMethod(Context context, int tag) {
        inviteSendToKeyDefaultServerTag = tag;
        prefs(context).edit().putInt("SharedPreferenceInviteSendToKeyDefaultServerTag", tag).apply();
    }

    public static void setInviteReminderDefaultTag(Context context, int tag) {
        inviteReminderDefaultServerTag = tag;
        prefs(context).edit().putInt("SharedPreferenceInviteReminderDefaultTag", tag).apply();
    }

    public static void setInviteDripCampaignDefaultTag(Context context, int tag) {
        inviteDripCampaignDefaultServerTag = tag;
        prefs(context).edit().putInt("SharedPreferenceInviteDripCampaignDefaultTag", tag).apply();
    }

    public static void setGroupTextShowSendDialog(Context context, boolean show) {
        groupTextShowSendDialogB = show;
        prefs(context).edit().putBoolean("SharedPreferenceGroupTextShowSendDialog", show).apply();
    }

    public static void setCreditPurchaseTextDoNotShowDialog(Context context, boolean doNotShow) {
        creditPurchaseTextDoNotShowDialogB = doNotShow;
        prefs(context).edit().putBoolean("SharedPreferenceCreditPurchaseDoNotShow", doNotShow).apply();
    }

    public static void setShareToInstagramDoNotShowDialog(Context context, boolean doNotShow) {
        shareToInstagramDoNotShowDialogB = doNotShow;
        prefs(context).edit().putBoolean("SharedPreferenceShareToInstagramDoNotShow", doNotShow).apply();
    }

    public static void setAlreadyShowedInitialAction(Context context, boolean showed) {
        alreadyShowedInitialAction = showed;
        prefs(context).edit().putBoolean("ALREADY_SHOWED_INITIAL_ACTION", showed).apply();
    }

    /**
     * Stamps the current time in both the field and the file.
     */
    public static void setHourlyServerLog(Context context) {
        hourlyServerLogTime = Calendar.getInstance();
        putCalendar(context, "HOURLY_SERVER_LOG", hourlyServerLogTime);
    }

    public static void setMediaGridCellCacheSize(Context context, int size) {
        mediaGridCellCacheSize = size;
        prefs(context).edit().putInt("SharedPreferenceMediaGridCellCacheSize", size).apply();
    }

    /**
     * Send methods in the order the server lists them (SHARED_METHOD_SEQUENCE): items {Name, Sequence}.
     * Replies store them under "SharedPreferenceMethodsSequence" (ServiceApiHelper.processSharedData).
     */
    public static void setMethodsSequence(JSONArray sequence) {
        // Only replaces the field; nothing is written to the file here.
        methodsSequence = Lib.copyToJsonArrayList(sequence);
    }
}
