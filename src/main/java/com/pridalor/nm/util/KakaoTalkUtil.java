package com.pridalor.nm.util;

import android.app.Activity;
import android.content.Context;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Constants;

/**
 * Hands a text to KakaoTalk. The user picks the chat and sends it there; nothing is reported back.
 */
public class KakaoTalkUtil {

    public static boolean exists(Context context) {
        return context != null && Lib.isAppInstalled(context, Constants.sendToMethodTypeKakaoTalkTag) != null;
    }

    /**
     * Opens KakaoTalk's share screen with the text, or tells the user the app is not installed.
     */
    public static void sendMessage(Activity activity, String text) {
        Lib.sendTextToApp(activity, Constants.sendToMethodTypeKakaoTalkTag, R.string.KAKAO_TALK_LBL_TAG, text);
    }
}
