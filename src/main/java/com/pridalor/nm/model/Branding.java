/*
 * Holds the app's branding as static fields that other code reads directly. The static block sets
 * the host and the built-in defaults, so the fields hold usable values before init runs.
 * init(Context) resets the host and the defaults, then overlays the stored JSON through apply.
 * apply reads fields in an order where later fallbacks depend on values already branded. The
 * color, text and flag helpers turn missing, null or unreadable entries into the given default.
 */
package com.pridalor.nm.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.pridalor.nm.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The branded look: colours, fonts (asset paths), image base URLs, app texts, localized strings
 * and the server menus. init() loads the branding the server sent last (stored as JSON under
 * "SharedPreferenceBranding" in "Preferences"), each value falling back to the built-in default.
 * Keys of the branding JSON are the field names below; colours are "#RRGGBB"/"#AARRGGBB" text,
 * an int, or an [r,g,b(,a)] array; flags are true/false or 1/0.
 *
 * hostStr is the server address: Constants.host_str_prod, unless the system property nm.host is
 * set, which then wins. It is never taken from the branding JSON.
 */
public class Branding {

    /**
     * Asset paths used as the default fonts; branding may point the font fields elsewhere, but
     * these constants stay fixed.
     */
    public static final String FONT_REGULAR = "fonts/app_regular.ttf";
    public static final String FONT_BOLD = "fonts/app_bold.ttf";
    public static final String FONT_ITALIC = "fonts/app_italic.ttf";
    public static final String FONT_BOLD_ITALIC = "fonts/app_bold_italic.ttf";

    public static String hostStr;

    // Colours
    public static int appDefaultColor;
    public static int appDefaultColorDark;
    public static int appDefaultColorAlpha50;
    public static int appAccentColor;
    public static int appTopToolbarColor;
    public static int appToolbarColor;
    public static int appListColor;
    public static int appDefaultTextColor;
    public static int appWhiteColorPressed;
    public static int appMainViewLeftMenuColor;
    public static int appMainViewTextColor;
    public static int mainViewTopBackgroundColor;
    public static int mainViewBottomBackgroundColor;
    public static int mainViewGridColor;
    public static int mediaSectionHeaderBgColor;
    public static int mediaGridCategoryBackgroundColor;
    public static int mediaGridSubCategoryBackgroundColor;
    public static int mediaGridCategoryLblColor;
    public static int mediaGridSubCategoryLblColor;
    public static int mediaGridMediaTitleColor;

    // Fonts (asset paths for Typeface.createFromAsset) and sizes
    public static String appFont;
    public static String appFontBold;
    public static String appFontItalic;
    public static String appFontBoldItalic;
    public static String mainViewFont;
    public static String mediaGridCategoryFont;
    public static String mediaGridSubCategoryFont;
    public static int mainViewFontSize;
    public static Integer mediaGridCategoryFontSize;
    public static Integer mediaGridSubCategoryFontSize;

    // Images and paths
    public static String backgroundImgBaseUrl;
    public static String bannerImageBaseUrl;
    public static String appLogoMain;
    public static String appLogoLowerBackground;
    public static String apiDistro;

    // Texts
    public static String aboutAppName;
    public static String appPackage;
    public static JSONObject strings;
    public static JSONObject appMenus;

    // Flags and numbers
    public static boolean isDarkModeEnabled;
    public static int darkModePercentage;
    public static boolean appColorIsWhite;
    public static boolean ShowMainViewLines;
    public static boolean HideMenuLogout;
    public static int alertIconTopMargin;

    static {
        // The host is read first because setDefaults builds the image base URLs from it.
        hostStr = readHost();
        setDefaults(null);
    }

    private static String readHost() {
        String host = null;
        try {
            host = System.getProperty("nm.host");
        } catch (SecurityException e) {
            // If reading the property is denied, the stack trace is printed and the built-in host
            // is used.
            e.printStackTrace();
        }
        if (host == null || host.trim().isEmpty()) {
            host = Constants.host_str_prod;
        }
        host = host.trim();
        // Trimming runs before stripping, and every trailing slash goes, so "abc/ " and "abc//"
        // both become "abc" before "/images/" is appended.
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * Loads the stored branding over the defaults. Safe after Globals.clearAll (gives the
     * defaults).
     */
    public static void init(Context context) {
        // Running setDefaults first means a stored JSON that lacks a key, or fails to parse,
        // leaves that field at its built-in default.
        hostStr = readHost();
        setDefaults(context);

        // Without a context, only the defaults are set, with the literal app name and package.
        if (context == null) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        String stored = settings.getString("SharedPreferenceBranding", null);
        if (stored != null && !stored.trim().isEmpty()) {
            try {
                apply(new JSONObject(stored));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every branding field except hostStr is assigned here, so each call replaces whatever earlier
     * branding set.
     */
    private static void setDefaults(Context context) {
        appDefaultColor = 0xFF00897B;
        appDefaultColorDark = 0xFF00695C;
        appDefaultColorAlpha50 = 0x8000897B;
        appAccentColor = 0xFFF57C00;
        appTopToolbarColor = Color.WHITE;
        appToolbarColor = 0xFF00897B;
        appListColor = 0xFF333333;
        appDefaultTextColor = 0xFF212121;
        appWhiteColorPressed = 0xFFDDDDDD;
        appMainViewLeftMenuColor = 0xFF00695C;
        appMainViewTextColor = 0;
        mainViewTopBackgroundColor = Color.WHITE;
        mainViewBottomBackgroundColor = 0xFFF2F2F2;
        mainViewGridColor = 0xFFCCCCCC;
        mediaSectionHeaderBgColor = 0xFFF2F2F2;
        mediaGridCategoryBackgroundColor = 0xFF00695C;
        mediaGridSubCategoryBackgroundColor = 0xFFE0F2F1;
        mediaGridCategoryLblColor = Color.WHITE;
        mediaGridSubCategoryLblColor = 0xFF00695C;
        mediaGridMediaTitleColor = 0xFF333333;

        appFont = FONT_REGULAR;
        appFontBold = FONT_BOLD;
        appFontItalic = FONT_ITALIC;
        appFontBoldItalic = FONT_BOLD_ITALIC;
        mainViewFont = FONT_REGULAR;
        mediaGridCategoryFont = FONT_BOLD;
        mediaGridSubCategoryFont = FONT_REGULAR;
        mainViewFontSize = 14;
        mediaGridCategoryFontSize = 16;
        mediaGridSubCategoryFontSize = 14;

        // Built from hostStr, so they follow the host chosen by readHost.
        backgroundImgBaseUrl = hostStr + "/images/";
        bannerImageBaseUrl = hostStr + "/banners/";
        appLogoMain = "logo_main.png";
        appLogoLowerBackground = "logo_lower_background.png";
        apiDistro = "nm";

        aboutAppName = "NM";
        appPackage = "com.pridalor.nm";
        // The resource and package lookups replace the literal fallbacks only when a context is
        // given; a failure keeps the fallbacks.
        if (context != null) {
            try {
                aboutAppName = context.getString(R.string.app_name);
                appPackage = context.getPackageName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // strings is never null after this; apply replaces it only with an object it is given.
        strings = new JSONObject();
        appMenus = null;

        isDarkModeEnabled = false;
        darkModePercentage = 20;
        appColorIsWhite = false;
        ShowMainViewLines = false;
        HideMenuLogout = false;
        alertIconTopMargin = 0;
    }

    private static void apply(JSONObject b) {
        // appDefaultColor and appDefaultColorDark are read first because later fallbacks use them.
        // If only appDefaultColor is given, as 0xFF123456, then appDefaultColorAlpha50 becomes
        // 0x80123456 and appToolbarColor becomes 0xFF123456.
        appDefaultColor = color(b, "appDefaultColor", appDefaultColor);
        appDefaultColorDark = color(b, "appDefaultColorDark", appDefaultColorDark);
        // Half-transparent variant of the default colour unless given.
        appDefaultColorAlpha50 = color(b, "appDefaultColorAlpha50", (appDefaultColor & 0x00FFFFFF) | 0x80000000);
        appAccentColor = color(b, "appAccentColor", appAccentColor);
        appTopToolbarColor = color(b, "appTopToolbarColor", appTopToolbarColor);
        // A missing appToolbarColor follows the branded appDefaultColor, not its own default.
        // Likewise the left menu, category background and subcategory label colours follow
        // appDefaultColorDark.
        appToolbarColor = color(b, "appToolbarColor", appDefaultColor);
        appListColor = color(b, "appListColor", appListColor);
        appDefaultTextColor = color(b, "appDefaultTextColor", appDefaultTextColor);
        appWhiteColorPressed = color(b, "appWhiteColorPressed", appWhiteColorPressed);
        appMainViewLeftMenuColor = color(b, "appMainViewLeftMenuColor", appDefaultColorDark);
        appMainViewTextColor = color(b, "appMainViewTextColor", appMainViewTextColor);
        mainViewTopBackgroundColor = color(b, "mainViewTopBackgroundColor", mainViewTopBackgroundColor);
        mainViewBottomBackgroundColor = color(b, "mainViewBottomBackgroundColor", mainViewBottomBackgroundColor);
        mainViewGridColor = color(b, "mainViewGridColor", mainViewGridColor);
        mediaSectionHeaderBgColor = color(b, "mediaSectionHeaderBgColor", mediaSectionHeaderBgColor);
        mediaGridCategoryBackgroundColor = color(b, "mediaGridCategoryBackgroundColor", appDefaultColorDark);
        mediaGridSubCategoryBackgroundColor = color(b, "mediaGridSubCategoryBackgroundColor", mediaGridSubCategoryBackgroundColor);
        mediaGridCategoryLblColor = color(b, "mediaGridCategoryLblColor", mediaGridCategoryLblColor);
        mediaGridSubCategoryLblColor = color(b, "mediaGridSubCategoryLblColor", appDefaultColorDark);
        mediaGridMediaTitleColor = color(b, "mediaGridMediaTitleColor", mediaGridMediaTitleColor);

        appFont = text(b, "appFont", appFont);
        appFontBold = text(b, "appFontBold", appFontBold);
        appFontItalic = text(b, "appFontItalic", appFontItalic);
        appFontBoldItalic = text(b, "appFontBoldItalic", appFontBoldItalic);
        // The three view fonts fall back to the branded appFont or appFontBold, so they must be
        // read after those.
        mainViewFont = text(b, "mainViewFont", appFont);
        mediaGridCategoryFont = text(b, "mediaGridCategoryFont", appFontBold);
        mediaGridSubCategoryFont = text(b, "mediaGridSubCategoryFont", appFont);
        // optInt keeps the current value when the entry is missing or not a number.
        mainViewFontSize = b.optInt("mainViewFontSize", mainViewFontSize);
        mediaGridCategoryFontSize = b.optInt("mediaGridCategoryFontSize", mediaGridCategoryFontSize);
        mediaGridSubCategoryFontSize = b.optInt("mediaGridSubCategoryFontSize", mediaGridSubCategoryFontSize);

        backgroundImgBaseUrl = text(b, "backgroundImgBaseUrl", backgroundImgBaseUrl);
        bannerImageBaseUrl = text(b, "bannerImageBaseUrl", bannerImageBaseUrl);
        // Unlike text(), optString is used here, so an empty string given for a logo replaces the
        // default.
        appLogoMain = b.optString("appLogoMain", appLogoMain);
        appLogoLowerBackground = b.optString("appLogoLowerBackground", appLogoLowerBackground);
        apiDistro = text(b, "apiDistro", apiDistro);

        aboutAppName = text(b, "aboutAppName", aboutAppName);
        appPackage = text(b, "appPackage", appPackage);
        // strings is replaced only by a JSON object. appMenus takes whatever optJSONObject
        // returns, so it becomes null when the key is missing or not an object.
        JSONObject s = b.optJSONObject("strings");
        if (s != null) {
            strings = s;
        }
        appMenus = b.optJSONObject("appMenus");

        isDarkModeEnabled = flag(b, "isDarkModeEnabled", isDarkModeEnabled);
        darkModePercentage = b.optInt("darkModePercentage", darkModePercentage);
        // Without the key, appColorIsWhite is true only when the branded appDefaultColor is
        // exactly opaque white, 0xFFFFFFFF.
        appColorIsWhite = flag(b, "appColorIsWhite", appDefaultColor == Color.WHITE);
        ShowMainViewLines = flag(b, "ShowMainViewLines", ShowMainViewLines);
        HideMenuLogout = flag(b, "HideMenuLogout", HideMenuLogout);
        alertIconTopMargin = b.optInt("alertIconTopMargin", alertIconTopMargin);
    }

    /**
     * A non-empty string value, else the default.
     */
    private static String text(JSONObject b, String key, String def) {
        // A missing key or JSON null gives the default. Any other value, including a number, is
        // taken in its string form, and an empty string also gives the default.
        if (!b.has(key) || b.isNull(key)) {
            return def;
        }
        String v = b.optString(key, "");
        return v.isEmpty() ? def : v;
    }

    private static boolean flag(JSONObject b, String key, boolean def) {
        if (!b.has(key) || b.isNull(key)) {
            return def;
        }
        // Booleans are used as they are. Numbers count as true when their int value is not 0, so 2
        // gives true and 0.5 gives false. Any other value is true only for "true" in any case or
        // for "1", so "yes" gives false.
        Object v = b.opt(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String str = v.toString().trim();
        return str.equalsIgnoreCase("true") || str.equals("1");
    }

    private static int color(JSONObject b, String key, int def) {
        if (!b.has(key) || b.isNull(key)) {
            return def;
        }
        Object v = b.opt(key);
        try {
            // A number is used as the ARGB int unchanged, so 16777215 (0x00FFFFFF) has alpha 0,
            // and intValue cuts larger values to 32 bits: 4294967295 becomes -1, that is
            // 0xFFFFFFFF.
            if (v instanceof Number) {
                return ((Number) v).intValue();
            }
            if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                // An array gives an opaque colour unless a fourth entry is present: [10, 20, 30]
                // becomes argb(255, 10, 20, 30). Fewer than three entries, or an entry that is not
                // a number, makes getInt throw, and the catch returns the default.
                int alpha = a.length() > 3 ? a.getInt(3) : 255;
                return Color.argb(alpha, a.getInt(0), a.getInt(1), a.getInt(2));
            }
            String str = v.toString().trim();
            if (str.isEmpty()) {
                return def;
            }
            // A string may omit the "#": "FF8800" is parsed as "#FF8800". Text that
            // Color.parseColor rejects throws IllegalArgumentException, which the catch turns into
            // the default.
            if (!str.startsWith("#")) {
                str = "#" + str;
            }
            return Color.parseColor(str);
        } catch (Exception e) {
            return def;
        }
    }
}
