package com.pridalor.nm.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Constants;

/**
 * Lets the user pick a contact from the device's address book.
 */
public class AddressBookUtil {

    /**
     * Without READ_CONTACTS only the permission is requested; its grant is broadcast as
     * "MSG_PERMISSION_GRANTED" (PermissionUtil) and the listener calls open again. With it, the
     * contacts app opens for one pick. The result comes back to the activity's onActivityResult
     * with request code Constants.PICK_CONTACT; StartupActivity reads the contact's phones,
     * e-mails and addresses from the ContentResolver there and broadcasts the Person.
     */
    public static void open(Activity activity) {
        if (activity == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.get(activity, Manifest.permission.READ_CONTACTS);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        try {
            activity.startActivityForResult(intent, Constants.PICK_CONTACT);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.NO_CONTACTS_APP_MSG));
        }
    }
}
