/*
 * Receives Firebase Cloud Messaging traffic: renewed device tokens go to FCMUtil once activation
 * is complete, and each incoming message is parsed into the instance fields, checked against a
 * process-wide record of recent alert ids, and then delivered. Delivery first tries an in-app
 * local broadcast, and only when no receiver takes it does displayNotification build a system
 * notification, asking createNotificationChannel for the channel id. Parsing must finish before
 * either path, since displayNotification reads only the fields, never the message itself.
 */
package com.pridalor.nm.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridalor.nm.R;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.CircularArray;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.util.FCMUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.StartupActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {
    private static final String TAG = FCMService.class.getSimpleName();

    /**
     * These fields live on the service instance. A key absent from a later message keeps the value
     * from the earlier one; only isReminderNotification, action and actionInfo are reset for each
     * message.
     */
    private String alertId = "";
    private String badge = "";
    private String title = "";
    private String body = "";
    private String channel_id = "";
    private String android_channel_id = "";
    private String sound = "";
    private JSONArray action = null;
    private JSONObject actionInfo = null;
    private boolean isReminderNotification = false;

    /**
     * Static, so it is shared by every service instance in the process; initCircularArray creates
     * it lazily with a capacity argument of 100.
     */
    private static CircularArray<String> alertIds = null;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "FCM token: " + token);
        // Before activation completes the token is only logged; the null listener means nothing is
        // notified when the server replies.
        if (Globals.activationComplete) {
            FCMUtil.handleToken(getApplicationContext(), null, token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Reset here so that a message without actions or actionInfo gets no buttons and is not
        // treated as a reminder because of an earlier message.
        isReminderNotification = false;
        action = null;
        actionInfo = null;

        Map data = message.getData();
        // Keys are copied only when present; the casts assume every data value is a String.
        if (data.size() > 0) {
            if (data.containsKey("AlertId")) {
                alertId = (String) data.get("AlertId");
            }
            if (data.containsKey("badge")) {
                badge = (String) data.get("badge");
            }
            if (data.containsKey("title")) {
                title = (String) data.get("title");
            }
            if (data.containsKey("body")) {
                body = (String) data.get("body");
            }
            if (data.containsKey("channel_id")) {
                channel_id = (String) data.get("channel_id");
            }
            if (data.containsKey("android_channel_id")) {
                android_channel_id = (String) data.get("android_channel_id");
            }
            if (data.containsKey("sound")) {
                sound = (String) data.get("sound");
            }
            if (data.containsKey("actions")) {
                try {
                    String actionsStr = (String) data.get("actions");
                    if (actionsStr != null && !actionsStr.isEmpty()) {
                        action = new JSONArray(actionsStr);
                        ArrayList<JSONObject> asList = new ArrayList<>();
                        for (int i = 0; i < action.length(); i++) {
                            JSONObject rec = action.getJSONObject(i);
                            // One SetReminder record is enough to mark the whole message as a
                            // reminder, which later reaches StartupActivity as
                            // IS_REMINDER_NOTIFICATION.
                            if (rec.has("identifier") && rec.getString("identifier").equals("SetReminder")) {
                                isReminderNotification = true;
                            }
                            asList.add(rec);
                        }
                        // sort the arraylist based on priority
                        Collections.sort(asList, (action1, action2) -> {
                            // Sorts by ascending priority, so priorities 3, 1, 2 end up as 1, 2,
                            // 3. If either record lacks an integer priority, getInt throws and the
                            // pair compares as equal; Collections.sort is stable, so such pairs
                            // keep their received order.
                            try {
                                int priority1 = action1.getInt("priority");
                                int priority2 = action2.getInt("priority");
                                if (priority1 > priority2) {
                                    return 1;
                                } else if (priority1 < priority2) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 0;
                        });
                        JSONArray actionSorted = new JSONArray();
                        for (Object obj : asList) {
                            actionSorted.put((JSONObject)obj);
                        }
                        action = actionSorted;
                    }
                } catch (Exception e) {
                    // If parsing fails partway through the records, action keeps the unsorted
                    // array parsed so far; if the string itself fails to parse, action stays null.
                    e.printStackTrace();
                }
            }
            if (data.containsKey("actionInfo")) {
                try {
                    String actionInfoStr = (String) data.get("actionInfo");
                    if (actionInfoStr != null && !actionInfoStr.isEmpty()) {
                        actionInfo = new JSONObject(actionInfoStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "FCM message: data -> " + data.toString());
        }

        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            // A notification payload overrides any title and body taken from the data map.
            title = notification.getTitle();
            body = notification.getBody();
            Log.d(TAG, "FCM message: notification -> " + notification.toString());
        }

        initCircularArray();

        // A blank alert id, or one alertIds already finds, stops everything below: nothing is
        // broadcast, counted or shown. The id is recorded before delivery, so a repeat is skipped
        // while alertIds still holds it.
        if (alertId != null && !alertId.trim().isEmpty() && !alertIds.find(alertId)) { // recent -> ignore
            alertIds.add(alertId);

            int unreadCount = 0;
            String msg = "";

            if (badge != null && !badge.trim().isEmpty()) {
                // badge must be a decimal integer string such as "5"; parseInt throws on anything
                // else.
                unreadCount = Integer.parseInt(badge);
            }
            // A null title gives just the body, a title equal to the body gives it once, and title
            // "A" with body "B" gives "A\nB".
            msg = title == null ? body : title.equals(body) ? title : title + "\n" + body;

            Intent intent = new Intent("MSG_FCM_RECEIVE");
            intent.putExtra("MESSAGE", msg);
            intent.putExtra("ALERT_ID", alertId);
            intent.putExtra("UNREAD_COUNT", unreadCount);
            if (action != null) {
                intent.putExtra("ACTIONS", action.toString());
            }
            if (actionInfo != null) {
                intent.putExtra("ACTION_INFO", actionInfo.toString());
            }

            try {
                // The raw badge string is passed on, not unreadCount; a failure here is logged and
                // delivery continues.
                Globals.setUnreadAlertCount(this, badge);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // sendBroadcast returns false when no registered receiver matches MSG_FCM_RECEIVE, and
            // only then is the system notification shown.
            if (!LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
                displayNotification();
            }

        }
    }

    // Display Notification
    private void displayNotification() {
        // Create an Intent for the activity you want to start
        Intent resultIntent = new Intent(this, StartupActivity.class);
        // PendingIntents are matched on action and component, not extras, so with request code 0
        // and FLAG_UPDATE_CURRENT every notification rewrites the extras of the one PendingIntent
        // that has the "Content" action.
        resultIntent.setAction("Content");
        resultIntent.putExtra("ALERT_ID", alertId);
        resultIntent.putExtra("IS_REMINDER_NOTIFICATION", isReminderNotification);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = createNotificationChannel(sound, android_channel_id, channel_id);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId).setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                .setContentTitle(title)
                .setColor(Color.GRAY)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Buttons are added only when both actions and actionInfo arrived, in the priority order
        // set in onMessageReceived. Each button uses its identifier as the Intent action, so
        // buttons with different identifiers keep separate extras.
        if (action != null && actionInfo != null) {
            for (int i = 0; i < action.length(); i++) {
                JSONObject rec = null;
                try {
                    rec = action.getJSONObject(i);
                    String identifier = rec.getString("identifier");
                    String btnLblTag = rec.getString("btnLblTag");
                    int btnlbl = getResources().getIdentifier(btnLblTag, "string", getPackageName());

                    // getIdentifier returns 0 when no string resource has this name, and then the
                    // LocString value is used as is. When a resource exists, a non-empty LocString
                    // value wins, then non-empty resource text, and the raw tag comes last; for
                    // example, an empty LocString value with resource text "Remind me" gives
                    // "Remind me".
                    String btnLbl = btnLblTag;
                    if (btnlbl < 1) {
                        btnLbl = LocString.getString(btnLblTag);
                    } else {
                        String locLbl = LocString.getString(btnLblTag);
                        if (!locLbl.equals("")) {
                            btnLbl = locLbl;
                        } else {
                            String resLbl = getString(btnlbl);
                            if (!resLbl.equals("")) {
                                btnLbl = resLbl;
                            }
                        }
                    }
                    // Create an Intent for the activity you want to start
                    Intent actionIntent = new Intent(this, StartupActivity.class);
                    actionIntent.setAction(identifier);
                    actionIntent.putExtra("ACTION", identifier);
                    actionIntent.putExtra("ACTION_LABEL", btnLbl);
                    actionIntent.putExtra("ACTION_INFO", actionInfo.toString());
                    actionIntent.putExtra("ALERT_ID", alertId);
                    actionIntent.putExtra("IS_REMINDER_NOTIFICATION", isReminderNotification);
                    PendingIntent pendingAction = PendingIntent.getActivity(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.addAction(new NotificationCompat.Action.Builder(0, btnLbl, pendingAction).build());

                } catch (Exception e) {
                    // A record without identifier or btnLblTag is skipped, and the other buttons
                    // are still added.
                    e.printStackTrace();
                }
            }
        }

        int notificationId = 0;
        // When called from onMessageReceived, alertId is already non-blank, but it must also parse
        // as an int. Because notify reuses this id, a later notification with the same alert id
        // replaces the earlier one.
        if (alertId != null && !alertId.trim().isEmpty()) {
            notificationId = Integer.parseInt(alertId);
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.notify(notificationId, builder.build());
    }

    private String createNotificationChannel(String sound, String androidChannelId, String channelId) {
        // Channels exist only from API 26; below that "" is returned and the builder's channel id
        // is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String NOTIFICATION_CHANNEL_ID = getString(R.string.default_notification_channel_id);
                String NOTIFICATION_CHANNEL_NAME = getString(R.string.custom_notification_channel_name, Branding.aboutAppName);
                boolean useSound = false;

                // Either channel value from the message can select the custom channel and its
                // tone; any other value gets the default channel.
                if (androidChannelId.equals(getString(R.string.custom_notification_channel_id)) || channelId.equals(getString(R.string.custom_notification_channel_id))) {
                    NOTIFICATION_CHANNEL_ID = getString(R.string.custom_notification_channel_id);
                    useSound = true;
                }

                // This is rebuilt for every notification, but Android keeps the sound and
                // importance of a channel id that already exists, so these settings apply only
                // when the id is first registered.
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                // Configure the notification channel.
                channel.enableLights(true);
                channel.enableVibration(true);
                if (useSound) {
                    String SoundPath = "android.resource://" +
                            getApplicationContext().getPackageName() + "/" + R.raw.notification_tone;
                    channel.setSound(Uri.parse(SoundPath), new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
                return NOTIFICATION_CHANNEL_ID;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Creates the array only on the first call, so later calls keep the ids already recorded.
     */
    public static void initCircularArray() {
        if (alertIds == null) {
            alertIds = new CircularArray<String>(100);
        }
    }
}
