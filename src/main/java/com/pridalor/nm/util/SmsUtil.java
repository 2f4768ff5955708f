/*
 * Opens the device's SMS app with a prefilled number and text. It then queues a receipt to the
 * server describing what happened, with a 1 or 0 success flag and a StatusCode. An empty or null
 * number or message shows an alert and sends no receipt. A missing SMS handler and a launch
 * exception each send a failure receipt and show an alert. A successful receipt records only that
 * the SMS app was launched, since nothing here observes whether the user actually sends it.
 */
package com.pridalor.nm.util;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.message.SmsReceiptMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;

/**
 * Opens the SMS app and reports the outcome to the server.
 */
public class SmsUtil {
    private static final String TAG = "SmsUtil";

    /**
     * The numeric values travel in the receipt through getValue, so they must stay stable.
     */
    public enum StatusCode {
        SMSFailureNotUsed(0),    // No failure
        SMSFailureNotCapable(1), // "Your device is not capable of sending SMS messages."
        SMSFailureCanceled(2),   // "The SMS was canceled."
        SMSFailureFailed(3);     // "The SMS failed to send."

        private int value;
        private StatusCode(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    };

    public static void sendSmsMsg(final FragmentActivity activity, final String phoneNumber, final String message) {

        // The null checks come first, so the short-circuit stops length() from ever running on a
        // null string.
        if ( phoneNumber == null || message == null || phoneNumber.length() <= 0 || message.length() <= 0 ) {
            Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.SMS_FAILED_MSG_TAG));
        } else {
            // Hand the message to the SMS app
            Uri abc = Uri.parse("smsto:" + phoneNumber);
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, abc);
            smsIntent.putExtra("sms_body", message);

            // Without a matching handler, the intent is never started, and the receipt is sent
            // with the not-capable code.
            if ( Lib.isIntentAvailable(activity, smsIntent) ) {
                smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    activity.startActivity(smsIntent);

                    // The receipt is queued only after startActivity returns normally.
                    sendSMS(activity, 1, StatusCode.SMSFailureNotUsed, phoneNumber, message);
                } catch (Exception e) {
                    e.printStackTrace();

                    // On failure the receipt's message is the original text with " : " and the
                    // exception text appended, for example "hello : reason".
                    sendSMS(activity, 0, StatusCode.SMSFailureFailed, phoneNumber, message + " : " + e.getLocalizedMessage());
                    Lib.ShowSimpleAlertDialog(activity,
                            null,
                            LocString.getString(activity, R.string.SMS_FAILED_MSG_TAG) + " " + e.getLocalizedMessage(),
                            LocString.getString(activity, R.string.OK_LBL_TAG));
                }
            } else {
                sendSMS(activity, 0, StatusCode.SMSFailureNotCapable, phoneNumber, message);
                Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.SMS_FAILED_MSG_TAG));
            }
        }
    }

    private static void sendSMS(final FragmentActivity activity, final int success, StatusCode code, final String phoneNumber, final String message) {
        // Pairs the receipt payload with the receipt message type so the request helper can route
        // it.
        RequestObject requestObject = new RequestObject(SmsReceiptMessage.create(success, code, phoneNumber, message), Constants.MsgTypeSmsReceipt);

        ServiceApiHelper helper = ServiceApiHelper.getInstance(activity);
        helper.enableErrorAlerts(false);
        // Enqueues with alerts switched off just before, and passes null, so nothing here observes
        // the upload's result.
        helper.enqueue(requestObject, false, null);
    }
}
