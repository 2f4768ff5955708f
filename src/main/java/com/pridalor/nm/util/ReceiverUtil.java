/*
 * Two static overloads accept either a Service or a Context, plus a title, body, numeric id and
 * tag.
 */
package com.pridalor.nm.util;

import android.app.Service;
import android.content.Context;

/**
 * Notification helpers; both methods currently do nothing.
 */
public class ReceiverUtil {
    public static void sendNotification(Service service, String title, String body, int id, String tag) {}

    public static void sendNotification(Context context, String title, String body, int id, String tag) {}
}
