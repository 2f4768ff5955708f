package com.pridalor.nm.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Constants;

/**
 * Hands a text to WhatsApp. With one phone number the chat with that number opens with the text
 * typed in; otherwise the user picks the chat.
 */
public class WhatsAppUtil {
    public static boolean exists(Context context) {
        return context != null && Lib.isAppInstalled(context, Constants.sendToMethodTypeWhatsAppTag) != null;
    }

    /**
     * phone may be null, empty or a list of numbers separated by commas or semicolons. Only a
     * single number opens its chat directly, because a WhatsApp chat has one recipient.
     */
    public static void sendMessage(Activity activity, String text, String phone) {
        if (activity == null) {
            return;
        }

        String packageName = Lib.isAppInstalled(activity, Constants.sendToMethodTypeWhatsAppTag);
        if (packageName != null) {
            if (text == null) {
                text = "";
            }

            String number = singleNumber(phone);
            Intent intent;
            if (number != null) {
                // The number goes in international form without "+" or separators, e.g.
                // "+1 (555) 010-2000" becomes 15550102000.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone="
                        + number + "&text=" + Uri.encode(text)));
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            intent.setPackage(packageName);

            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        Lib.ShowSimpleAlertDialog(activity, String.format(LocString.getString(activity, R.string.APP_NOT_INSTALLED_MSG),
                LocString.getString(activity, R.string.WHATSAPP_LBL_TAG)));
    }

    /**
     * The digits of the only number in phone, or null when there is none or more than one.
     */
    private static String singleNumber(String phone) {
        if (phone == null) {
            return null;
        }

        String[] parts = phone.split("[,;]");
        String number = null;
        for (String part : parts) {
            String digits = part.replaceAll("[^0-9]", "");
            if (digits.length() > 0) {
                if (number != null) {
                    return null;
                }
                number = digits;
            }
        }
        return number;
    }
}
