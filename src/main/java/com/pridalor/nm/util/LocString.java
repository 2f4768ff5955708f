/*
 * Looks up UI text in Branding.strings, a JSON object keyed by string name and then by language
 * code, with English as the fallback. All three getString methods map the device language the same
 * way. They differ in where the key comes from and what they return on a miss: the app resource,
 * an empty string, or, with noEnglish set, nothing from English.
 */
package com.pridalor.nm.util;

import android.content.Context;

import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;

import org.json.JSONObject;

public class LocString
{
    /**
     * The device language as Branding.strings keys it: simplified Chinese is "zh-Hans" and
     * traditional Chinese "zh-Hant".
     */
    private static String brandingLanguage()
    {
        // Lib.getLanguage codes pass through unchanged except the two Chinese regions; for example
        // "zh-rTW" becomes "zh-Hant" and "fr" stays "fr".
        String lang = Lib.getLanguage();

        if (lang.equals("zh-rCN"))
        {
            lang = "zh-Hans";
        }

        if (lang.equals("zh-rTW"))
        {
            lang = "zh-Hant";
        }

        return lang;
    }

    /**
     * Turns the resource id into its entry name, so R.string.OK_LBL_TAG looks up key "OK_LBL_TAG".
     * It returns "" for a null context and the app resource when branding has no usable entry.
     */
    public static String getString(Context context, int resId)
    {
        if (context == null)
            return "";

        // Stays "" only if resolving the name or the resource throws.
        String retVal = "";

        try
        {
            if (Branding.strings != null)
            {
                String key = context.getResources().getResourceEntryName(resId);

                if (Branding.strings.has(key))
                {
                    try
                    {
                        JSONObject json = Branding.strings.getJSONObject(key);
                        String lang = brandingLanguage();

                        if (json.has(lang))
                        {
                            return json.getString(lang);
                        }

                        if (json.has("en"))
                        {
                            // Fall back to English if the language has no translation.
                            return json.getString("en");
                        }
                    }
                    catch (Exception ex)
                    {
                        // A malformed branding entry falls through to the app resource instead of
                        // failing.
                        ex.printStackTrace();
                    }
                }
            }

            // No branded translation available, use the app resource.
            retVal = context.getString(resId);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Returns "" when branding is absent, the key is missing, or the entry has neither the device
     * language nor English.
     */
    public static String getString(String key)
    {
        String retVal = "";

        if (Branding.strings != null && Branding.strings.has(key))
        {
            try
            {
                JSONObject json = Branding.strings.getJSONObject(key);
                String lang = brandingLanguage();

                if (json.has(lang))
                {
                    retVal = json.getString(lang);
                }
                else if (json.has("en"))
                {
                    // Fall back to English if the language has no translation.
                    retVal = json.getString("en");
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * With noEnglish true, only the device language is accepted, and a miss returns "" instead of
     * the English text.
     */
    public static String getString(String key, boolean noEnglish)
    {
        String retVal = "";

        if (Branding.strings != null && Branding.strings.has(key))
        {
            try
            {
                JSONObject json = Branding.strings.getJSONObject(key);
                String lang = brandingLanguage();

                if (json.has(lang))
                {
                    retVal = json.getString(lang);
                }
                else if (noEnglish == false && json.has("en"))
                {
                    // Fall back to English if the language has no translation.
                    retVal = json.getString("en");
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return retVal;
    }
}
