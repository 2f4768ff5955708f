package com.pridalor.nm.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Constants;

/**
 * Hands a text to Telegram. The user picks the chat and sends it there; nothing is reported back.
 */
public class TelegramAppUtil {

    public static boolean exists(Context context) {
        return context != null && Lib.isAppInstalled(context, Constants.sendToMethodTypeTelegramTag) != null;
    }

    /**
     * Opens Telegram's share screen with the text, or tells the user the app is not installed.
     */
    public static void sendMessage(Activity activity, String text) {
        if (activity == null) {
            return;
        }

        String packageName = Lib.isAppInstalled(activity, Constants.sendToMethodTypeTelegramTag);
        if (packageName != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text != null ? text : "");
            intent.setPackage(packageName);
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        Lib.ShowSimpleAlertDialog(activity, String.format(LocString.getString(activity, R.string.APP_NOT_INSTALLED_MSG),
                LocString.getString(activity, R.string.TELEGRAM_APP_LBL_TAG)));
    }
}
