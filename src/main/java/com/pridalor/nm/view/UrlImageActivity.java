/*
 * Displays one remote image full screen with Picasso and hides a progress view when the load ends.
 * onCreate reads the URL and either starts the load or goes straight to the error dialog.
 * onDestroy cancels a pending load so its callback does not touch a finished screen. The close
 * button and the error dialog's dismissal both end the screen through finish, which also sets the
 * transition animation.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.util.LocString;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Shows the image whose URL arrives in the "ImageUrl" extra, full screen. A missing URL or a failed
 * load shows the error dialog, and closing it closes the activity.
 */
public class UrlImageActivity extends AppCompatActivity {

    private ImageView imageView;
    private View progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The try ensures that a failing animation call cannot stop the screen from being
            // built.
            overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_url_image);

        imageView = findViewById(R.id.iv_image);
        progress = findViewById(R.id.progress);

        findViewById(R.id.ib_close).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                finish();
            }
        });

        String url = null;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("ImageUrl")) {
            url = intent.getStringExtra("ImageUrl");
        }

        // A blank or whitespace-only URL counts as missing, and the return skips the load.
        if (url == null || url.trim().isEmpty()) {
            onError();
            return;
        }

        // The URL is trimmed so surrounding spaces do not end up in the request.
        Picasso.get().load(url.trim()).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                progress.setVisibility(View.GONE);
                // The qualified call reaches the activity's onError, not the callback's own method
                // of that name.
                UrlImageActivity.this.onError();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (imageView != null)
            Picasso.get().cancelRequest(imageView);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        try {
            // Called after super.finish so the animation applies to leaving this screen.
            overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onError() {
        // Prevents a dialog on a closing screen, for example when close was tapped before a failed
        // load reported back.
        if (isFinishing())
            return;
        // OK cancels the Dialog stored in the button's tag; a cancel also dismisses it, so the
        // dismiss listener closes the screen either way.
        Lib.ShowAlertDialog(this, null, LocString.getString(this, R.string.ERROR_MSG),
                LocString.getString(this, R.string.OK_LBL_TAG), new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        ((Dialog) v.getTag()).cancel();
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
    }
}
