package com.pridalor.nm.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;

import java.util.ArrayList;

/**
 * Opens the device's e-mail app with a prepared message; the user sends it from there.
 */
public class EmailUtil {

    /**
     * to may hold several addresses separated by commas or semicolons; null or empty leaves the
     * recipient for the user to fill in. Only apps that handle mailto: are offered; with several the
     * system asks which one.
     */
    public static void sendMessageOther(Activity activity, String to, String subject, String body) {
        if (activity == null) {
            return;
        }

        ArrayList<String> addresses = new ArrayList<>();
        if (to != null) {
            for (String address : to.split("[,;]")) {
                if (address.trim().length() > 0) {
                    addresses.add(address.trim());
                }
            }
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses.toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject != null ? subject : "");
        intent.putExtra(Intent.EXTRA_TEXT, body != null ? body : "");

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.NO_EMAIL_APP_MSG));
        }
    }
}
