/*
 * Prepares a picture or video for posting to Instagram from a file name in the launch intent, or
 * shows a not-allowed message and closes. onCreate picks the path: it checks for external storage,
 * asks for write permission if missing, and otherwise shows the instructions dialog, whose OK
 * button or stored "do not show again" choice leads to onCreateContinue and
 * InstagramUtil.downloadWithTransferUtility. Two local broadcasts drive the rest:
 * MSG_PERMISSION_GRANTED naming the write permission resumes at the instructions dialog, and
 * MSG_INSTAGRAM_ACTIVITY_STARTED finishes the activity. onDestroy unregisters each receiver under
 * the same conditions that registered it.
 */
package com.pridalor.nm.view;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.util.InstagramUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.util.PermissionUtil;

public class InstagramActivity extends AppCompatActivity {

  /**
   * Records whether onPermissionGranted was registered, so onDestroy unregisters it only in that
   * case.
   */
  private boolean isOnPermissionGrantedRegistered = false;

  private String instagramNotAllowed;
  private String instagramFileName = null;
  private InstagramUtil.InstagramType type = null;
  /**
   * Set only by the OK button, so the dismiss listener can tell OK from any other way the dialog
   * closed.
   */
  private boolean posting = false;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Lock to portrait, except on API 26
    if(Build.VERSION.SDK_INT!= Build.VERSION_CODES.O){
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    Bundle b = getIntent().getExtras();
    if (b != null) {
      // The not-allowed message takes precedence over any file name, and a graphic file name takes
      // precedence over a video one.
      if (b.containsKey("INSTAGRAM_NOT_ALLOWED")) {
        instagramNotAllowed = b.getString("INSTAGRAM_NOT_ALLOWED");

        onShowDialogInstagramNotAllowed();
      } else {
        if (b.containsKey("INSTAGRAM_GRAPHIC_FILENAME")) {
          instagramFileName = getIntent().getStringExtra("INSTAGRAM_GRAPHIC_FILENAME");
          type = InstagramUtil.InstagramType.PICTURE;
        } else if (b.containsKey("INSTAGRAM_VIDEO_FILENAME")) {
          instagramFileName = getIntent().getStringExtra("INSTAGRAM_VIDEO_FILENAME");
          type = InstagramUtil.InstagramType.VIDEO;
        }

        // Without either file-name extra no receiver is registered and no dialog is shown.
        if (instagramFileName != null) {
          // Registered whenever a file name exists, which matches the check onDestroy uses before
          // unregistering.
          IntentFilter ifilter = new IntentFilter("MSG_INSTAGRAM_ACTIVITY_STARTED");
          LocalBroadcastManager.getInstance(this).registerReceiver(onInstagramStarted, ifilter);

          if (!Lib.isSDCardPresent()) {
            onShowDialogForMissingExternalStorage();
          } else {

            // Without write permission the flow waits for the MSG_PERMISSION_GRANTED broadcast
            // after PermissionUtil.get asks for it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
              IntentFilter onPermissionGrantedIntent = new IntentFilter("MSG_PERMISSION_GRANTED");
              LocalBroadcastManager.getInstance(this).registerReceiver(onPermissionGranted, onPermissionGrantedIntent);
              isOnPermissionGrantedRegistered = true;

              PermissionUtil.get(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
              onShowDialogForInstructions();
            }
          }
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (instagramFileName != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(onInstagramStarted);

      if (isOnPermissionGrantedRegistered) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPermissionGranted);
        isOnPermissionGrantedRegistered = false;
      }
    }
  }

  private BroadcastReceiver onInstagramStarted = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      finish();
    }
  };

  private BroadcastReceiver onPermissionGranted = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only a broadcast whose MSG_PERMISSION_NAME array contains WRITE_EXTERNAL_STORAGE continues
      // to the instructions dialog.
      if (intent.hasExtra("MSG_PERMISSION_NAME")) {
        String[] permissions = intent.getStringArrayExtra("MSG_PERMISSION_NAME");
        for (String permission : permissions) {
          if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            onShowDialogForInstructions();
          }
        }
      }
    }
  };

  private void onShowDialogInstagramNotAllowed() {
    Lib.ShowAlertDialog(
            this,
            null,
            instagramNotAllowed,
            LocString.getString(this, R.string.OK_LBL_TAG),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                ((Dialog) v.getTag()).dismiss();

                finish();
              }});
  }

  private void onShowDialogForMissingExternalStorage() {
    Lib.ShowAlertDialog(
            this,
            "",
            LocString.getString(this, R.string.INSTAGRAM_NO_EXTERNAL_STORAGE),
            LocString.getString(this, R.string.OK_LBL_TAG),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                finish();
              }});
  }

  private void onShowDialogForInstructions() {
    // A stored "do not show again" choice skips the dialog and continues straight to the download.
    if(Globals.shareToInstagramDoNotShowDialogB){
      onCreateContinue();
    }else{
      // Reset each time the dialog is shown, so a cancel after an earlier OK still finishes the
      // activity.
      posting = false;//the flag to track canceling.
      Lib.ShowAlertDialogWithCheckbox(
              null,
              this,
              LocString.getString(this, R.string.POST_CONTINUE_TO_INSTAGRAM_ANDROID_MSG),
              LocString.getString(this, R.string.DIALOG_DO_NOT_SHOW_AGAIN),
              LocString.getString(this, R.string.OK_LBL_TAG),
              null,
              null,
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                  posting = true;//set the flag to choose that cancel did not happen (ok clicked)

                  Dialog dialog = (Dialog)v.getTag();
                  CheckBox cb = dialog.findViewById(R.id.generalDialogMsgCB);

                  // The checkbox choice is saved through Globals so later launches take the skip
                  // branch above.
                  if(cb.isChecked()){
                    Globals.setShareToInstagramDoNotShowDialog(InstagramActivity.this, true);
                  }

                  onCreateContinue();

                  // Cancelling also fires the dismiss listener below, which leaves the activity
                  // open because posting is now true.
                  dialog.cancel();
                }
              },
              null,
              new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  // Closing the dialog any way but OK ends the activity, since nothing else would
                  // continue the flow.
                  if(!posting){
                    InstagramActivity.this.finish();
                  }
                }}
      );


    }
  }

  public void onCreateContinue() {
    // Guards against a missing file name; with one, a progress indicator is shown and
    // InstagramUtil.downloadWithTransferUtility receives the file name and its picture or video
    // type.
    if (this.instagramFileName != null) {
      Lib.ShowProgress(this);

      InstagramUtil.downloadWithTransferUtility(InstagramActivity.this, instagramFileName, type);
    }
  }

}
