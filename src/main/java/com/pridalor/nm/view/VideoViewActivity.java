/*
 * Plays a YouTube video with the android-youtube-player library's YouTubePlayerView. The video id,
 * loop flag and error method come from the launching intent's extras. onCreate reads the extras,
 * ties the view to the activity lifecycle, and initializes it with a listener that loads the
 * video, restarts it at the end when looping, and forwards player errors. A player error finishes
 * with RESULT_OK and a result intent carrying the error plus the original extras. A missing id or
 * a failed setup instead shows an alert dialog and backs out. Entry and exit use the same pair of
 * transition animations.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.util.LocString;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class VideoViewActivity extends AppCompatActivity {

    private YouTubePlayerView mPlayerView;
    private String mVideoId;
    private boolean continuousLoop = false;
    /**
     * Error method echoed back in the result intent. It defaults to YOUTUBE_PLAYER_API when the
     * extra is absent or empty, and stays null only when there is no intent at all.
     */
    private Types.YouTubePlayerType mMethodOnError;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_video_view);
        mPlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("YOUTUBE_VIDEO_ID")) {
                mVideoId = intent.getStringExtra("YOUTUBE_VIDEO_ID");
            }
            if (intent.hasExtra("YOUTUBE_CONTINUOUS_LOOP")) {
                continuousLoop = intent.getBooleanExtra("YOUTUBE_CONTINUOUS_LOOP",false);
            }
            if (intent.hasExtra("YOUTUBE_ERROR_METHOD")) {
                String method = intent.getStringExtra("YOUTUBE_ERROR_METHOD");
                if(method == null || method.isEmpty()) {
                    mMethodOnError = Types.YouTubePlayerType.YOUTUBE_PLAYER_API;
                }else {
                    mMethodOnError = Types.YouTubePlayerType.of(method);
                }
            }else{
                mMethodOnError = Types.YouTubePlayerType.YOUTUBE_PLAYER_API;
            }
        }

        // A null, empty or whitespace-only id never initializes the player and goes straight to
        // the dialog path. So onError(PlayerError) is reached only through the player listener,
        // after the fields have been read.
        if(mVideoId != null && !mVideoId.trim().isEmpty()){
            try {
                // Registering the view as a lifecycle observer lets it follow the activity's
                // lifecycle events without manual calls.
                getLifecycle().addObserver(mPlayerView);
                mPlayerView.initialize(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                        super.onReady(youTubePlayer);
                        // Starts at 0 seconds. loadOrCueVideo checks the lifecycle to decide
                        // whether to load and play the video, or only cue it when the activity is
                        // not resumed.
                        YouTubePlayerUtils.loadOrCueVideo(
                                youTubePlayer, VideoViewActivity.this.getLifecycle(),
                                mVideoId, 0f
                        );
                    }

                    @Override
                    public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                        super.onStateChange(youTubePlayer, state);
                        // Seeking to 0 after ENDED restarts playback, which gives an endless loop
                        // only when continuousLoop was set from the intent.
                        if(state == PlayerConstants.PlayerState.ENDED && continuousLoop){
                            youTubePlayer.seekTo(0f);
                        }
                    }

                    @Override
                    public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError error) {
                        super.onError(youTubePlayer, error);
                        VideoViewActivity.this.onError(error);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                onError();
            }
        }else{
            onError();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPlayerView.release();
    }

    @Override
    public void finish() {
        // The transition is overridden after super.finish, so leaving uses the same animation pair
        // that onCreate set for entry.
        super.finish();
        try {
            overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends back all three inputs, with mMethodOnError in its string form, so the caller receives
     * the extras it started with plus the error under "onError".
     */
    public void onError(PlayerConstants.PlayerError playerError){
        Intent intent = new Intent();
        intent.putExtra("onError", playerError);
        intent.putExtra("YOUTUBE_VIDEO_ID", mVideoId);
        intent.putExtra("YOUTUBE_CONTINUOUS_LOOP", continuousLoop);
        intent.putExtra("YOUTUBE_ERROR_METHOD", mMethodOnError.getString());
        setResult(RESULT_OK,intent);
        this.finish();
    }

    /**
     * Used when there is nothing to play or initialization threw. The OK button cancels the Dialog
     * read from the clicked view's tag, then leaves through onBackPressed; any other dismissal
     * also leaves through onBackPressed.
     */
    public void onError(){
        Lib.ShowAlertDialog(
                this, null, LocString.getString(this, R.string.ERROR_MSG),
                LocString.getString(this, R.string.OK_LBL_TAG), new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        ((Dialog) v.getTag()).cancel();
                        VideoViewActivity.this.onBackPressed();
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        VideoViewActivity.this.onBackPressed();
                    }
                });

    }

}
