package com.pridalor.nm.util;

import android.app.Activity;
import android.content.Context;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Constants;

/**
 * Hands a text to Facebook Messenger. The user picks the chat and sends it there; nothing is reported back.
 */
public class FacebookMessengerUtil {

    public static boolean exists(Context context) {
        return context != null && Lib.isAppInstalled(context, Constants.sendToMethodTypeFacebookMessengerTag) != null;
    }

    /**
     * Opens Facebook Messenger's share screen with the text, or tells the user the app is not installed.
     */
    public static void sendMessage(Activity activity, String text) {
        Lib.sendTextToApp(activity, Constants.sendToMethodTypeFacebookMessengerTag, R.string.FB_MESSENGER_LBL_TAG, text);
    }
}
