package com.pridalor.nm.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.message.MessageWrapper;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First-visit help. On a screen's first visit the server is asked (type 94) for its help page;
 * the reply's FirstTimeHelpHtml reaches StartupActivity as the local broadcast FULL_SCREEN_HTML
 * (sent by ServiceApiHelper), which shows it and calls setViewAsSeen. A screen the server has no
 * help for is marked as seen at once. "Seen" is kept per screen (and type) in "Preferences".
 */
public class HelpViewFirstTimeUtil {

    private static final String SEEN_PREFIX = "HelpViewFirstTimeSeen_";
    private static final String PENDING_KEY = "HelpViewFirstTimePending";

    private static String pendingView = null;

    private static String viewKey(String viewName, String type) {
        return (type == null || type.isEmpty()) ? viewName : viewName + "_" + type;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    /**
     * Asks for the help of viewName (type: sub-screen such as a media grid type, or null) unless it
     * was seen before. The help button's tag, when numeric, is sent as the help id.
     */
    public static void showHelpView(Activity activity, String viewName, String type, View helpButton) {
        if (activity == null || viewName == null) {
            return;
        }
        if (Globals.sessionId == null || Globals.sessionId.isEmpty()) {
            return;
        }
        final Context context = activity.getApplicationContext();
        final String key = viewKey(viewName, type);
        if (prefs(context).getBoolean(SEEN_PREFIX + key, false)) {
            return;
        }

        int helpId = -1;
        if (helpButton != null && helpButton.getTag() != null) {
            try {
                helpId = Integer.parseInt(helpButton.getTag().toString());
            } catch (NumberFormatException e) {
                helpId = -1;
            }
        }

        pendingView = key;
        prefs(context).edit().putString(PENDING_KEY, key).apply();

        RequestObject requestObject = new RequestObject(createMessage(viewName, type, helpId), Constants.MsgTypeHelpViewFirstTime);
        ServiceApiHelper helper = ServiceApiHelper.getInstance(activity);
        helper.enableErrorAlerts(false);
        helper.enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject msg) {
                // No page for this screen: do not ask again.
                if (msg == null || msg.optString("FirstTimeHelpHtml", "").isEmpty()) {
                    markSeen(context, key);
                }
            }

            @Override
            public void onMsgFailure(String failure) {
            }

            @Override
            public void onHttpFailure() {
            }
        });
    }

    /**
     * Marks the screen whose help was last asked for as seen.
     */
    public static void setViewAsSeen(Context context) {
        if (context == null) {
            return;
        }
        String key = pendingView;
        if (key == null) {
            key = prefs(context).getString(PENDING_KEY, null);
        }
        if (key != null) {
            markSeen(context, key);
        }
    }

    private static void markSeen(Context context, String key) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean(SEEN_PREFIX + key, true);
        if (key.equals(pendingView)) {
            pendingView = null;
        }
        if (key.equals(prefs(context).getString(PENDING_KEY, null))) {
            editor.remove(PENDING_KEY);
        }
        editor.apply();
    }

    /**
     * Type 94: {ViewName, ViewType (when given), HelpId (when known)}.
     */
    private static JSONObject createMessage(String viewName, String type, int helpId) {
        JSONObject msg = new JSONObject();
        try {
            JSONObject jsonApi = new JSONObject();

            MessageWrapper builder = new MessageWrapper();
            jsonApi.put("Id", builder.create());

            JSONObject json = new JSONObject();
            json.put("Type", Constants.MsgTypeHelpViewFirstTime);
            json.put("ViewName", viewName);
            if (type != null && !type.isEmpty()) {
                json.put("ViewType", type);
            }
            if (helpId >= 0) {
                json.put("HelpId", helpId);
            }

            jsonApi.put("Message", json);
            msg.put("pridaLorApi", jsonApi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
