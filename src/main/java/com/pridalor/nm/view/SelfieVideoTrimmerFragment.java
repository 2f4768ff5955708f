/*
 * Hosts a video in a VideoView. In its two trimming modes, the user picks a start and end time
 * with a range slider over a strip of frame thumbnails; in the player mode it only plays the video
 * with a stock media controller. The factory's arguments pick the mode in onCreateView, onStart
 * prepares the player, and once the slider has a width a background task pulls frames to fill the
 * strip. Video preparation and thumbnail loading each set a flag, and the listener's onReady fires
 * only when both are set. Times are kept in milliseconds and converted to seconds for the labels
 * and for onTimeSelected, while a one-millisecond timer drives the seek bar during playback and
 * stops it at the selected end.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.graphics.drawable.DrawableWrapper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.ProductTime;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.rangeslider.RangeSlider;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SelfieVideoTrimmerFragment extends Fragment {

    /**
     * Chosen in onCreateView from which argument key is present; PLAYER hides the trim controls
     * and uses a MediaController, the other two show the slider and thumbnail strip.
     */
    public enum ViewType {
        TRIMER_LOCAL, TRIMER_URL, PLAYER
    }


    /**
     * Argument and saved-state keys; the factory used decides which of VIDEO_URI, VIDEO_URL or
     * SELFIE_URL is set, and onCreateView checks them in that order.
     */
    private static final String VIDEO_URI = "VIDEO_URI";
    private static final String VIDEO_URL = "VIDEO_URL";
    private static final String SELFIE_URL = "SELFIE_URL";
    private static final String SELFIE_THUMBNAIL = "SELFIE_THUMBNAIL";
    private static final String SELFIE_LENGTH = "SELFIE_LENGTH";
    private static final String SELFIE_PRODUCT = "SELFIE_PRODUCT";
    private static final String PLAYBACK_TIME = "PLAYBACK_TIME";

    /**
     * Playback position in milliseconds, taken in onPause, saved under PLAYBACK_TIME and used as
     * the seek target when the player is prepared again.
     */
    private int mCurrentPosition = 0;
    /**
     * Measured width of the range slider in pixels; thumbnails are only requested once it is above
     * zero.
     */
    private int sliderWidth = 0;

    private RangeSlider slider;
    /**
     * Second range slider that follows playback: its lower handle tracks the current position and
     * its upper one the selected end.
     */
    private RangeSlider seekBar;
    private RecyclerView rvThumbs;
    private ProgressBar progressBar;
    private ProgressBar progressBarThumbs;
    private VideoView mVideoView;
    private MediaController controller;

    private TextView timeElapsed;
    private TextView txtMin;
    private TextView txtMax;

    private ImageView btnPlay;

    /**
     * Selected range in milliseconds, matching the slider's tick count, which is set to the video
     * duration.
     */
    private int minSelected = 0;
    private int maxSelected = 0;
    private int videoLength = 0;
    /**
     * The same selection in seconds, computed as milliseconds times 0.001, so 2350 ms gives 2.35.
     */
    private double minSec = 0;
    private double maxSec = 0;
    /**
     * Video length in milliseconds from VideoView.getDuration, valid only after onPrepared;
     * onDoneSelected passes it divided by 1000 as whole seconds.
     */
    private int duration;

    private Uri videoUri = null;
    private String videoURL = "";
    private String thumbnail;
    private ProductTime productTime;

    /**
     * Frame at 250 ms from the background task, filled only for local videos and passed back with
     * the selected range.
     */
    private Bitmap videThumb;

    /**
     * Set by onPrepared and by the thumbnail callback respectively; viewIsReady needs both.
     */
    private boolean isVideoReady;
    private boolean areThumbnailsReady;

    /**
     * Null while no playback tick is scheduled; every stop path cancels and nulls it so
     * timerCounter can create a fresh one.
     */
    private Timer timer;
    private SelfieVideoTrimmerFragmentListener listener;
    private FragmentActivity activity;

    private ArrayList<Bitmap> thumbnailList;

    private ViewType viewType;

    /**
     * Local video to trim, stored as a Parcelable Uri; selects TRIMER_LOCAL.
     */
    public static SelfieVideoTrimmerFragment newInstance(Uri uri) {
        SelfieVideoTrimmerFragment fragment = new SelfieVideoTrimmerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(VIDEO_URI, uri);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Remote video to play without trimming; selects PLAYER.
     */
    public static SelfieVideoTrimmerFragment newInstance(String uri) {
        SelfieVideoTrimmerFragment fragment = new SelfieVideoTrimmerFragment();
        Bundle bundle = new Bundle();
        bundle.putString(VIDEO_URL, uri);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Remote video to trim, with an existing product's start and stop times preloaded into the
     * selection; selects TRIMER_URL.
     */
    public static SelfieVideoTrimmerFragment newInstance(String selfieURL, String selfieThumbnail, int selfieLength, ProductTime product) {
        SelfieVideoTrimmerFragment fragment = new SelfieVideoTrimmerFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SELFIE_URL, selfieURL);
        bundle.putString(SELFIE_THUMBNAIL, selfieThumbnail);
        bundle.putInt(SELFIE_LENGTH, selfieLength);
        bundle.putParcelable(SELFIE_PRODUCT, product);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Remote video to trim with the full length selected at first; selects TRIMER_URL.
     */
    public static SelfieVideoTrimmerFragment newInstance(String selfieURL, String selfieThumbnail, int selfieLength) {
        SelfieVideoTrimmerFragment fragment = new SelfieVideoTrimmerFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SELFIE_URL, selfieURL);
        bundle.putString(SELFIE_THUMBNAIL, selfieThumbnail);
        bundle.putInt(SELFIE_LENGTH, selfieLength);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Holder whose item view is the ImageView built by the thumbnail adapter, which is why the
     * cast in setImage holds.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private ViewHolder(View itemView) {
            super(itemView);
        }

        private void setImage(Bitmap frame) {
            ((ImageView) this.itemView).setImageBitmap(frame);
        }
    }

    /**
     * Extracts evenly spaced frames off the UI thread for the thumbnail strip and hands them back
     * in onPostExecute on the UI thread. The Context is held through a WeakReference so the task
     * does not keep it reachable.
     */
    public static class BackgroundExecutor extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> context;
        private Uri videoUri;
        private String videoURL;
        private int viewHeight;
        private int viewWidth;
        private BackgroundExecutorListener listener;
        private ArrayList<Bitmap> thumbnailList;
        private Bitmap thumbnail;

        /**
         * Local source; videoURL stays null, which makes doInBackground read the Uri and also grab
         * a cover frame.
         */
        BackgroundExecutor(Context context, Uri videoUri, int viewHeight, int viewWidth, BackgroundExecutorListener
                listener) {
            this.context = new WeakReference<>(context);
            this.videoUri = videoUri;
            this.viewHeight = viewHeight;
            this.viewWidth = viewWidth;
            this.listener = listener;
        }

        /**
         * Remote source; a non-null videoURL routes doInBackground to the URL data source and
         * skips the cover frame.
         */
        BackgroundExecutor(Context context, String videoURL, int viewHeight, int viewWidth, BackgroundExecutorListener
                listener) {
            this.context = new WeakReference<>(context);
            this.videoURL = videoURL;
            this.viewHeight = viewHeight;
            this.viewWidth = viewWidth;
            this.listener = listener;
        }

        public interface BackgroundExecutorListener {
            void onThumbnailsReady(ArrayList<Bitmap> thumbnailList, Bitmap thumbnail);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Released in the finally block whatever happens; an exception part way leaves the
            // list with the frames gathered so far and the cover frame possibly null.
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                Context context = this.context.get();
                thumbnailList = new ArrayList<Bitmap>();
                if (videoURL != null) { //Getting frames from URL
                    // Empty header map, passed to the two-argument setDataSource form used for
                    // network URLs.
                    Map<String, String> headers = new HashMap<String, String>();
                    mediaMetadataRetriever.setDataSource(videoURL, headers);
                } else {
                    mediaMetadataRetriever.setDataSource(context, videoUri);
                }
                // Metadata duration is in milliseconds; multiplying by 1000 gives microseconds,
                // the unit getFrameAtTime takes.
                long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                int height = viewHeight;
                int width = height;
                // Square thumbnails of the view's height are tiled across its width, so the count
                // is the width-to-height ratio rounded up: a 1000 by 120 strip needs ceil(8.33) =
                // 9 frames, and a 30000 ms video then gives an interval of 30,000,000 / 9 =
                // 3,333,333 microseconds.
                float separator = (float) viewWidth / (float) viewHeight;
                int numThumbs = (int) Math.ceil(separator);
                long interval = duration / numThumbs;
                for (int i = 0; i < numThumbs; ++i) {
                    // OPTION_CLOSEST_SYNC returns the nearest sync frame, so a frame can come from
                    // a slightly different time than requested.
                    Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(i * interval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // If scaling throws, the frame is added unscaled, so the list still gets one
                    // entry per requested frame.
                    try {
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    thumbnailList.add(bitmap);
                }
                if (videoURL == null) { //Getting thumbnail only from local video
                    // 250 ms converted to 250000 microseconds for getFrameAtTime.
                    long timeInMicroseconds = TimeUnit.MICROSECONDS.convert(250, TimeUnit.MILLISECONDS); //250 milliseconds
                    thumbnail = mediaMetadataRetriever.getFrameAtTime(timeInMicroseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread, so the listener may touch views directly.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (listener != null) {
                listener.onThumbnailsReady(thumbnailList, thumbnail);
            }
        }
    }

    /**
     * Host callbacks: onReady once video and thumbnails are both ready, and onTimeSelected with
     * the cover frame, length in seconds, the selected range in seconds and whether the dialog's
     * yes button was chosen.
     */
    public interface SelfieVideoTrimmerFragmentListener {
        void onReady();

        void onTimeSelected(Bitmap videoThumb, int duration, double minSec, double maxSec, boolean closeAll);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfie_video_trimmer, container, false);
        StartupActivity.setFontForContainer((ViewGroup) view);
        StartupActivity.setAlphaToImages((ViewGroup) view);

        // The first matching key wins; if none is present, viewType stays null and the code below
        // follows the trimming branch.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(VIDEO_URI)) {
                videoUri = args.getParcelable(VIDEO_URI);
                viewType = ViewType.TRIMER_LOCAL;
            } else if (args.containsKey(VIDEO_URL)) {
                // PLAYER mode plays this parsed Uri; videoURL stays empty.
                videoUri = Uri.parse(args.getString(VIDEO_URL, ""));
                viewType = ViewType.PLAYER;
            } else if (args.containsKey(SELFIE_URL)) {
                videoURL = args.getString(SELFIE_URL, "");
                thumbnail = args.getString(SELFIE_THUMBNAIL, "");
                videoLength = args.getInt(SELFIE_LENGTH, 0);
                productTime = args.getParcelable(SELFIE_PRODUCT);
                // The URL is both parsed for the VideoView and kept as a string, so
                // onSliderMeasured sends it to the URL constructor of BackgroundExecutor.
                videoUri = Uri.parse(videoURL);
                viewType = ViewType.TRIMER_URL;
            }
        }

        mVideoView = (VideoView) view.findViewById(R.id.video_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        progressBarThumbs = (ProgressBar) view.findViewById(R.id.progressbar_thumbs);
        timeElapsed = (TextView) view.findViewById(R.id.txt_time_elapsed);
        btnPlay = (ImageView) view.findViewById(R.id.btn_play);
        slider = (RangeSlider) view.findViewById(R.id.range_slider);
        rvThumbs = (RecyclerView) view.findViewById(R.id.rv_thumbs);
        txtMin = (TextView) view.findViewById(R.id.txt_min);
        txtMax = (TextView) view.findViewById(R.id.txt_max);
        seekBar = (RangeSlider) view.findViewById(R.id.seekBar);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rl_trim_view);

        // Both flags start false on every view creation, so onReady waits for this view's own
        // video and thumbnails.
        isVideoReady = false;
        areThumbnailsReady = false;

        int color = Branding.appDefaultColor;
        // Before API 21 the spinner is tinted through DrawableCompat, and the same unwrapped
        // drawable is then set on both progress bars; later versions apply an SRC_IN color filter
        // to each bar's own drawable.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, color);
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
            progressBarThumbs.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            progressBarThumbs.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        progressBar.setVisibility(View.VISIBLE);
        progressBarThumbs.setVisibility(View.VISIBLE);

        // Restores the position saved in onSaveInstanceState so onPrepared can seek back to it.
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(PLAYBACK_TIME);
        }

        // activity is set in onAttach, which runs before onCreateView, so the MediaController gets
        // a context here.
        if (viewType == ViewType.PLAYER) {
            layout.setVisibility(View.GONE);
            controller = new MediaController(activity);
            controller.setMediaPlayer(mVideoView);
            mVideoView.setMediaController(controller);
        } else {
            // The button's tag string holds the play state; range changes, completion and updateUI
            // reset it to Play. Clicks before onPrepared are ignored.
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isVideoReady) {
                        if (btnPlay.getTag().equals("Play")) {
                            btnPlay.setTag("Pause");
                            btnPlay.setImageResource(R.drawable.ic_pause);

                            // Starting the timer alongside playback lets updateUI stop at
                            // maxSelected; timerCounter ignores the call while a timer is already
                            // running.
                            mVideoView.start();
                            timerCounter();

                        } else {
                            btnPlay.setTag("Play");
                            btnPlay.setImageResource(R.drawable.ic_play);
                            mVideoView.pause();
                        }
                    }
                }
            });

            // Slider values are milliseconds. Moving a handle seeks to the new start, copies the
            // range to the seek bar, pauses playback and rewrites both labels; start 1500 and end
            // 4250 show 1.5 sec. and 4.25 sec.
            slider.setRangeChangeListener(new RangeSlider.OnRangeChangeListener() {
                @Override
                public void onRangeChange(RangeSlider v, int start, int end) {
                    if (isVideoReady) {
                        minSelected = start;
                        maxSelected = end;
                        mVideoView.seekTo(minSelected);
                        seekBar.setRangeIndex(minSelected, maxSelected);
                        if (mVideoView.isPlaying()) {
                            mVideoView.pause();
                            btnPlay.setTag("Play");
                            btnPlay.setImageResource(R.drawable.ic_play);
                        }
                        minSec = minSelected * 0.001;
                        maxSec = maxSelected * 0.001;

                        DecimalFormat df = new DecimalFormat("####.####");
                        String formattedMin = df.format(minSec);
                        String formattedMax = df.format(maxSec);
                        String min = formattedMin + " sec.";
                        String max = formattedMax + " sec.";
                        txtMin.setText(min);
                        txtMax.setText(max);

                        Log.e("Video", "Seek to: " + minSelected);
                    }
                }
            });

            // The width is only known after layout, so it is read in a posted runnable; a zero
            // width means the thumbnails are never requested.
            slider.post(new Runnable() {
                @Override
                public void run() {
                    sliderWidth = slider.getWidth();
                    if (sliderWidth > 0) {
                        onSliderMeasured();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    /**
     * The player is set up on every start and torn down in onStop, so each return to the
     * foreground prepares the video again.
     */
    @Override
    public void onStart() {
        super.onStart();
        initializePlayer();
    }

    /**
     * Keeps the current position for the next onPrepared and for saved state; below API 24 the
     * video is also paused here.
     */
    @Override
    public void onPause() {
        super.onPause();
        mCurrentPosition = mVideoView.getCurrentPosition();
        if (Build.VERSION.SDK_INT < 24) {
            mVideoView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PLAYBACK_TIME, mCurrentPosition);
    }

    public void setListener(SelfieVideoTrimmerFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Asks whether to add another product, or to edit another when a product time was supplied,
     * then reports the selection: yes passes closeAll true, no passes false. Each button dismisses
     * the Dialog stored in the clicked view's tag. duration / 1000 is integer division, so 12999
     * ms reports 12 seconds.
     */
    public void onDoneSelected() {
        String msg = LocString.getString(activity, R.string.ADD_ANOTHER_PRODUCT_LBL_TAG);
        if (productTime != null) {
            msg = "Edit another product?";
        }
        Lib.ShowAlertDialog(
                activity,
                "",
                msg,
                LocString.getString(activity, R.string.YES_LBL_TAG),
                LocString.getString(activity, R.string.NO_LBL_TAG),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onTimeSelected(videThumb, duration / 1000, minSec, maxSec, true);
                        }
                        final Dialog dialog = (Dialog) view.getTag();
                        dialog.dismiss();
                    }
                },
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        if (listener != null) {
                            listener.onTimeSelected(videThumb, duration / 1000, minSec, maxSec, false);
                        }
                        final Dialog dialog = (Dialog) view.getTag();
                        dialog.dismiss();
                    }
                }
        );
    }

    private void onSliderMeasured() {
        // The frame height dimension sets both the thumbnail size and, together with sliderWidth,
        // how many frames are fetched.
        final int viewHeight = (int) getResources().getDimension(R.dimen.frames_video_height);
        BackgroundExecutor backgroundExecutor;
        // A non-empty videoURL means TRIMER_URL and the URL source; otherwise the local Uri is
        // used. Both callbacks store the frames and cover frame, build the strip and then mark the
        // thumbnails ready.
        if (!videoURL.isEmpty()) {
            backgroundExecutor = new BackgroundExecutor(activity, videoURL, viewHeight, sliderWidth, new
                    BackgroundExecutor.BackgroundExecutorListener() {

                        @Override
                        public void onThumbnailsReady(ArrayList<Bitmap> thumbnailList, Bitmap thumbnail) {
                            SelfieVideoTrimmerFragment.this.thumbnailList = thumbnailList;
                            SelfieVideoTrimmerFragment.this.videThumb = thumbnail;
                            setRangeThumbs(viewHeight);
                            areThumbnailsReady = true;
                            viewIsReady();
                        }
                    });
        } else {
            backgroundExecutor = new BackgroundExecutor(activity, videoUri, viewHeight, sliderWidth, new BackgroundExecutor
                    .BackgroundExecutorListener() {
                @Override
                public void onThumbnailsReady(final ArrayList<Bitmap> thumbnailList, Bitmap thumbnail) {
                    SelfieVideoTrimmerFragment.this.thumbnailList = thumbnailList;
                    SelfieVideoTrimmerFragment.this.videThumb = thumbnail;
                    setRangeThumbs(viewHeight);
                    areThumbnailsReady = true;
                    viewIsReady();
                }
            });
        }
        backgroundExecutor.execute();
    }

    /**
     * Builds a horizontal strip with one square ImageView per frame, viewHeight pixels wide and
     * full height; the item count is fixed when the adapter is created and is zero if the task
     * produced no list.
     */
    private void setRangeThumbs(final int viewHeight) {
        int size = thumbnailList != null ? thumbnailList.size() : 0;
        final int itemCount = size;
        rvThumbs.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        rvThumbs.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                ImageView imageView = new ImageView(viewGroup.getContext());
                imageView.setLayoutParams(new ViewGroup.LayoutParams(viewHeight, ViewGroup.LayoutParams.MATCH_PARENT));
                return new ViewHolder(imageView);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
                ((ViewHolder) holder).setImage(thumbnailList.get(i));
            }

            @Override
            public int getItemCount() {
                return itemCount;
            }
        });
        progressBarThumbs.setVisibility(View.GONE);
    }

    /**
     * Called from onStart. Sets the source and listeners; the rest of the setup waits for
     * onPrepared, which fires once the video can be played.
     */
    private void initializePlayer() {
        progressBar.setVisibility(View.VISIBLE);
        mVideoView.setVideoURI(videoUri);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                Log.e("Video", "onPrepared");

                isVideoReady = true;
                progressBar.setVisibility(View.GONE);

                // Landscape and square videos fill the width, while portrait videos fill the
                // height, with the other side wrapping content.
                duration = mVideoView.getDuration();
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                        mVideoView.getLayoutParams();
                if (videoWidth > videoHeight) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else if (videoHeight > videoWidth) {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                mVideoView.setLayoutParams(lp);

                // PLAYER: tint the controller, show the spinner while buffering, resume at the
                // saved position or at 1 ms, and start playing.
                if (viewType == ViewType.PLAYER) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        styleMediaController(controller);
                    }

                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                            return false;
                        }
                    });

                    if (mCurrentPosition > 0) {
                        mVideoView.seekTo(mCurrentPosition);
                    } else {
                        mVideoView.seekTo(1);
                    }
                    mVideoView.start();

                } else {
                    // After each seek, wait a second and then take the player's actual position as
                    // the new start, pushing it to both sliders and the start label; errors in
                    // this step are only logged.
                    mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(final MediaPlayer mp) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int currentPosition;
                                    try {
                                        minSelected = mp.getCurrentPosition();
                                        slider.setRangeIndex(minSelected, maxSelected);
                                        seekBar.setRangeIndex(minSelected, maxSelected);

                                        currentPosition = minSelected;
                                        double seconds = (currentPosition * 0.001);
                                        minSec = seconds;
                                        DecimalFormat df = new DecimalFormat("####.####");
                                        String formatted = df.format(seconds);
                                        String min = formatted + " sec.";
                                        txtMin.setText(min);

                                        Log.e("Video", "onSeekComplete: " + minSelected);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, 1000);
                        }
                    });

                    // Both sliders get one tick per millisecond of video, so handle values are
                    // positions in milliseconds.
                    slider.setTickCount(duration);
                    seekBar.setTickCount(duration);

                    // With a product, the stored stop and start times are seconds held as strings,
                    // so a stop time of "12.5" becomes 12500 ms. The start time is used only when
                    // no position was restored, so a saved position takes priority.
                    if (productTime != null) {
                        maxSelected = (int) (Double.parseDouble(productTime.getStopTime()) * 1000);
                        if (mCurrentPosition == 0) {
                            mCurrentPosition = (int) (Double.parseDouble(productTime.getStartTime()) * 1000);
                            minSec = mCurrentPosition * 0.001;
                        }
                    } else {
                        maxSelected = duration;
                    }

                    mVideoView.requestFocus();

                    // Seek to the restored or product start, else to 0, and show the range on the
                    // seek bar; minSelected itself is updated afterwards by the seek-complete
                    // handler.
                    if (mCurrentPosition > 0) {
                        mVideoView.seekTo(mCurrentPosition);
                        seekBar.setRangeIndex(mCurrentPosition, maxSelected);
                    } else {
                        mVideoView.seekTo(0);
                        seekBar.setRangeIndex(0, maxSelected);
                    }
                    maxSec = maxSelected * 0.001;

                    DecimalFormat df = new DecimalFormat("####.####");
                    String formattedMin = df.format(minSec);
                    String formattedMax = df.format(maxSec);
                    String min = formattedMin + " sec.";
                    String max = formattedMax + " sec.";
                    txtMin.setText(min);
                    txtMax.setText(max);

                    // isVideoReady was set earlier in this callback; onReady fires here if the
                    // thumbnails already arrived, otherwise from the thumbnail callback.
                    viewIsReady();
                }
            }
        });

        // On reaching the end, the player rewinds to 1 ms, while the trimmer returns to the
        // selected start, stops the timer and shows the play icon.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (viewType == ViewType.PLAYER) {
                    mVideoView.seekTo(1);
                } else {
                    mVideoView.seekTo(minSelected);
                    seekBar.setRangeIndex(minSelected, maxSelected);
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        Log.e("Video", "timer stopped");
                    }
                    btnPlay.setTag("Play");
                    btnPlay.setImageResource(R.drawable.ic_play);
                }
            }
        });
    }

    /**
     * Schedules updateUI every millisecond on the UI thread through the activity; only one timer
     * exists at a time because creation is skipped while timer is non-null.
     */
    private void timerCounter() {
        if (timer == null) {
            Log.e("Video", "timer created");
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateUI();
                        }
                    });
                }
            };
            timer.schedule(timerTask, 0, 1);
        }
    }

    /**
     * Walks the controller's LinearLayout children recursively and tints each SeekBar found.
     * mutate gives the drawables their own state so the tint does not spread to other views
     * sharing them; the thumb uses setTint when it is a DrawableWrapper and a color filter
     * otherwise.
     */
    private void styleMediaController(View view) {
        if (view instanceof MediaController) {
            MediaController controller = (MediaController) view;
            for (int n = 0; n < controller.getChildCount(); n++) {
                styleMediaController(controller.getChildAt(n));
            }
        } else if (view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) view;
            for (int n = 0; n < layout.getChildCount(); n++) {
                styleMediaController(layout.getChildAt(n));
            }
        } else if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            int color = Branding.appDefaultColor;
            Drawable progressDrawable = seekBar.getProgressDrawable();
            progressDrawable = progressDrawable.mutate();
            progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable thumbDrawable = seekBar.getThumb();
            thumbDrawable = thumbDrawable.mutate();
            if (thumbDrawable instanceof DrawableWrapper) {
                ((DrawableWrapper) thumbDrawable).setTint(color);
            } else {
                thumbDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Runs on each timer tick, moving the seek bar with playback and ending playback at the
     * selected end. With a range of 1000 to 5000, a tick at 5003 ms cancels the timer, pauses the
     * video and seeks back to 1000.
     */
    private void updateUI() {
        int time = (int) mVideoView.getCurrentPosition();
        Log.e("Video", "Timer says: " +
                "time =" + time + ", minSelected =" +
                minSelected + ", maxSelected =" + maxSelected);
        // The two tests together mean time < maxSelected; the seek bar's lower handle only follows
        // positions at or after minSelected.
        if (time != maxSelected && time <= maxSelected) {
            if (time >= minSelected) {
                seekBar.setRangeIndex(time, maxSelected);
            }
            timeElapsed.setText(Integer.toString(time));
        } else {
            // At or past the end the timer is always cancelled, even if the video already stopped,
            // so no further ticks run.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (time >= minSelected) {
                seekBar.setRangeIndex(time, maxSelected);
            }
            timeElapsed.setText(Integer.toString(time));
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                mVideoView.seekTo(minSelected);
                seekBar.setRangeIndex(minSelected, maxSelected);
                btnPlay.setTag("Play");
                btnPlay.setImageResource(R.drawable.ic_play);
            }
            Log.e("Video", "timer stopped 2");
        }
    }

    /**
     * Called from onStop; stopping playback frees the player, and cancelling the timer keeps ticks
     * from reading a stopped VideoView.
     */
    private void releasePlayer() {
        mVideoView.stopPlayback();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called from onPrepared in trimming modes and from the thumbnail callback, so whichever
     * finishes last triggers onReady; PLAYER mode never calls it.
     */
    private void viewIsReady() {
        if (isVideoReady && areThumbnailsReady) {
            if (listener != null) {
                listener.onReady();
            }
        }
    }
}
