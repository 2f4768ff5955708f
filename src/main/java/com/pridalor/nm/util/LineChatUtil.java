package com.pridalor.nm.util;

import android.app.Activity;
import android.content.Context;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Constants;

/**
 * Hands a text to LINE. The user picks the chat and sends it there; nothing is reported back.
 */
public class LineChatUtil {

    public static boolean exists(Context context) {
        return context != null && Lib.isAppInstalled(context, Constants.sendToMethodTypeLineChatTag) != null;
    }

    /**
     * Opens LINE's share screen with the text, or tells the user the app is not installed.
     */
    public static void sendMessage(Activity activity, String text) {
        Lib.sendTextToApp(activity, Constants.sendToMethodTypeLineChatTag, R.string.LINE_CHAT_LBL_TAG, text);
    }
}
