/*
 * Sends the device's Firebase token to the server as a push-data request and stores the unread
 * alert count from the reply. getToken fetches the token asynchronously and passes it to
 * handleToken, which FCMService also calls directly when the token is renewed. The optional
 * listener fires only after a successful reply.
 */
package com.pridalor.nm.util;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.message.PushDataMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;

import org.json.JSONObject;

public class FCMUtil {
    private static final String TAG = FCMUtil.class.getSimpleName();

    public static void getToken(FragmentActivity activity, FCMUtilListener listener) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            // On failure nothing is sent and the listener is never called.
            if (!task.isSuccessful()) {
                Log.e(TAG, "getInstanceId failed", task.getException());
                return;
            }

            // A completed task with no result still sends a request, with an empty token.
            String token = task.getResult() != null ? task.getResult().getToken() : "";
            handleToken(activity, listener, token);
        });
    }

    public static void handleToken(Context activity, FCMUtilListener listener, String deviceToken) {
        RequestObject request = new RequestObject(PushDataMessage.create(deviceToken, null),Constants.MsgTypePushData);

            ServiceApiHelper.getInstance(activity).enqueue(request, false, new ServiceApiHelper.CallBack<JSONObject>() {
                @Override
                public void onMsgReceive(JSONObject json) {
                    try {
                        int unreadCount = 0;
                        // A reply without UnreadAlertCount passes "0" to Globals.
                        if (json.has("UnreadAlertCount")) {
                            unreadCount = json.getInt("UnreadAlertCount");
                        }
                        Globals.setUnreadAlertCount(activity, String.valueOf(unreadCount));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (listener != null) {
                        listener.onCompleted();
                    }

                }

                @Override
                public void onHttpFailure() {
                }

                @Override
                public void onMsgFailure(String error) {
                }
            });


    }

    public interface FCMUtilListener {
        void onCompleted();
    }
}
