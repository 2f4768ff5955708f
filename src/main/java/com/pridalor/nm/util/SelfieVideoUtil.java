/*
 * Uploads a recorded selfie video to an S3 bucket, registers it with the app's server, and deletes
 * a stored selfie's objects again. uploadWithTransferUtility starts a foreground TransferService
 * and initializes AWSMobileClient, then uploadSelfies runs a chain of callbacks: it cuts a short
 * preview clip if needed, uploads the clip, uploads the full video, and checks by HTTP HEAD
 * whether a thumbnail image already exists. If it doesn't, it scales the thumbnail, uploads it,
 * and posts the result to the server. Each run shares static state across these steps: the
 * notification builder, the transfer observers, the progress percentage and the resulting URLs.
 * Each step reports through one local broadcast action whose state extra is progress, complete or
 * error.
 */
package com.pridalor.nm.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.ProductTime;
import com.pridalor.nm.model.message.SelfieVideoNewMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Static-only helper; createNotification must run before any path that reaches onProgress,
 * onErrorMessage or onVideoUploadedToServerSuccess, because those dereference the notification and
 * manager fields it sets.
 */
public class SelfieVideoUtil {
    private static final String TAG = SelfieVideoUtil.class.getSimpleName();

    /**
     * Set at the start of each upload run and reused by the nested listeners for the full video
     * and thumbnail uploads.
     */
    private static TransferUtility transferUtility;
    private static TransferObserver observer10secondsVid;
    private static TransferObserver observerFullVideo;
    private static TransferObserver observerThumbnail;

    /**
     * Reports from scaleBitmap's worker thread, posted back through a Handler, whether the
     * thumbnail JPEG was written.
     */
    private interface ImageCreatedListener {
        void onImageCreated(File file);
        void onImageCreatedFailed();
    }

    /**
     * Receives the HEAD request result from fileExists; true only for an HTTP 200 response.
     */
    private interface FileExistsListener {
        void onFileChecked(boolean exists);
    }

    /**
     * CHANNEL_ID is both the channel created on API 26+ and the channel the builder posts to, so
     * the two must stay equal.
     */
    private static final String CHANNEL_ID = "ForegroundServiceChannel";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Built once per run in createNotification and then mutated in place by onProgress and the
     * final success or error handler, each of which re-posts it under NOTIFICATION_ID.
     */
    private static NotificationCompat.Builder notification;

    private static NotificationManagerCompat manager;

    /**
     * Entry point for an upload: the notification must exist before the service intent is built,
     * because notification.build() is put into the intent. AWS setup is asynchronous, so the real
     * work starts only in the initialize callback. Any failure along the way ends in
     * onErrorMessage.
     */
    public static void uploadWithTransferUtility(Context context, Bitmap videoThumbnail, Uri videoUri, String title, String message, int videoLength, int thumbnailVideoLengthInSec, ArrayList<ProductTime> productsWithTime) {
        try {
            createNotification(context);
            // Sends the value 101 without touching the notification; listeners treat any value
            // above 100 as indeterminate progress, as onProgress does for the notification itself.
            onProgress(context, 101, false);

            // The extras hand TransferService the built notification and its id, so the service
            // can run in the foreground under that notification.
            Intent intent = new Intent(context.getApplicationContext(), TransferService.class);
            intent.putExtra("notification", notification.build());
            intent.putExtra("ongoing-notification-id", NOTIFICATION_ID);
            intent.putExtra("remove-notification", true);
            ContextCompat.startForegroundService(context.getApplicationContext(), intent);

            // On success the callback passes every argument through unchanged to uploadSelfies;
            // thumbnailVideoLengthInSec becomes the maximum preview clip length.
            AWSMobileClient.getInstance().initialize(context, new Callback<UserStateDetails>() {
                @Override
                public void onResult(UserStateDetails result) {
                    Log.i(TAG, "AWSMobileClient initialized. User State is " + result.getUserState());
                    uploadSelfies(context, videoThumbnail, videoUri, title, message, videoLength, thumbnailVideoLengthInSec, productsWithTime);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Initialization error.", e);
                    onErrorMessage(context, e.getMessage());
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            onErrorMessage(context, e.getMessage());
        }
    }

    /**
     * Callback for deleteFromAWS, always invoked on the UI thread.
     */
    public interface SelfieVideoUtilDeleteListener {
        void onSuccess();
        void onError(String err);
    }
    private static SelfieVideoUtilDeleteListener listenerDelete = null;
    /**
     * The context must be a FragmentActivity, because both outcomes are delivered with
     * runOnUiThread after a cast. The S3 call runs on a new thread, since deleteObjects is a
     * blocking network call.
     */
    public static void deleteFromAWS(Context context, final String objectName, SelfieVideoUtilDeleteListener listenerDelete) {
        // The listener is also held in a static field, but each delete reports to the listener
        // passed with it.
        SelfieVideoUtil.listenerDelete = listenerDelete;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Turns a full URL or key into the shared base key. For example, bucket URL
                    // plus "selfie/a/7/selfie-7-T.mp4" becomes "selfie/a/7/selfie-7-T", which
                    // yields the three keys below. They match the paths uploadSelfies writes.
                    String objectNameVideo = objectName
                            .replace(AWSUtil.getBucketUrl(), "")
                            .replace(".mp4", "");
                    String objectNameFullVideo = objectNameVideo + ".mp4";
                    String objectNameTenSecVideo = objectNameVideo + "-thumbnail.mp4";
                    String objectNameThumbnail = objectNameVideo + "_thumbnail.jpg";

                    // All three keys go in one multi-object request, so a single failure reports
                    // once through onError.
                    DeleteObjectsRequest multiObjectDeleteRequest = new DeleteObjectsRequest(Globals.BUCKET_NAME)
                            .withKeys(objectNameFullVideo, objectNameTenSecVideo, objectNameThumbnail);
                    AWSUtil.getAmazonS3Client(context).deleteObjects(multiObjectDeleteRequest);

                    ((FragmentActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listenerDelete != null) listenerDelete.onSuccess();
                        }
                    });
                }
                catch (Exception e) {
                    ((FragmentActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listenerDelete != null) listenerDelete.onError(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Detaches the listeners from all three observers, so no further transfer events reach this
     * class, then stops the foreground TransferService. It is the last step of both the success
     * path and the error path.
     */
    private static void cleanMemory(Context context) {
        Log.d(TAG, "cleanMemory()");
        if (observer10secondsVid != null)
            observer10secondsVid.cleanTransferListener();
        if (observerFullVideo != null)
            observerFullVideo.cleanTransferListener();
        if (observerThumbnail != null)
            observerThumbnail.cleanTransferListener();

        // The intent is built with the given context but stopped through the application context,
        // matching how uploadWithTransferUtility started the service.
        context.getApplicationContext().stopService(new Intent(context, TransferService.class));
    }

    /**
     * On API 26+ the channel must exist before a notification can be posted to it; it is created
     * with low importance and no sound or badge. The builder starts with an indeterminate bar (max
     * 100, progress 0, indeterminate true).
     */
    private static void createNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel servChan = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            servChan.setSound(null, null);
            servChan.setShowBadge(false);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(servChan);
        }

        //Set Manager
        manager = NotificationManagerCompat.from(context);

        // setOnlyAlertOnce keeps the frequent progress re-posts from onProgress from alerting each
        // time.
        notification = new NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setContentTitle("Selfie upload started...")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), com.pridalor.nm.R.drawable.icon)) // notification icon
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, true)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    /**
     * Overall progress shared by all transfer listeners in a run: 0–10 while the preview clip
     * uploads, then up to 100 for the full video.
     */
    private static int percentage = 0;
    /**
     * Maximum preview clip length in seconds; overwritten at the start of each run and read by
     * genVideoUsingMp4Parser when trimming.
     */
    private static int thumbnailVideoLength = 10;
    /**
     * SneakyThrows lets checked exceptions escape this method without declaring them.
     */
    @SneakyThrows
    private static void uploadSelfies(Context context, Bitmap thumbnail, Uri videoUri, String title, String message, int videoLength, int thumbnailVideoLength, ArrayList<ProductTime> productTime) {
        // Resets the per-run statics so values from an earlier run don't leak into this one.
        percentage = 0;
        awsVideoURL = "";
        // The parameter shadows the static field, so the class name is needed to write the field.
        SelfieVideoUtil.thumbnailVideoLength = thumbnailVideoLength;

        transferUtility = AWSUtil.getTransferUtility(context);

        // Only the path part of the Uri is used, so the Uri is expected to point to a local file.
        final File videoFile = new File(videoUri.getPath());

        // Ends the run with an error when the video file is missing.
        if (!videoFile.exists()) {
            onErrorMessage(context, "");
            return;
        }

        // The UTC timestamp makes the three object keys unique per second and shared by this run.
        // For example, user 7 gets keys ending in "selfie-7-<ts>.mp4", "<ts>_thumbnail.jpg" and
        // "<ts>-thumbnail.mp4", which is the naming deleteFromAWS reconstructs.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Lib.getLocale());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = sdf.format(new Date());
        final String apiDistroUpdate = Branding.apiDistro.replace("/", "");
        final String pathToStore = "selfie/" + apiDistroUpdate + "/" + Globals.userId + "/selfie-" + Globals.userId + "-" + timestamp + ".mp4";
        final String pathThumbnail = "selfie/" + apiDistroUpdate + "/" + Globals.userId + "/selfie-" + Globals.userId + "-" + timestamp + "_thumbnail.jpg";
        final String pathToStore10Sec = "selfie/" + apiDistroUpdate + "/" + Globals.userId + "/selfie-" + Globals.userId + "-" + timestamp + "-thumbnail.mp4";

        int timeInMillis;
        // The duration metadata is in milliseconds. A missing or unparsable value throws, which
        // ends the run with an error before anything is uploaded.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(videoFile));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            timeInMillis = (int) Long.parseLong(time);
        }
        catch (Exception e) {
            Log.e(TAG, "Video duration error.", e);
            onErrorMessage(context, e.getMessage());
            return;
        }
        finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Integer division truncates: 10900 ms gives 10 seconds, which with the default length of
        // 10 is not greater, so the original file is uploaded as the preview.
        int seconds = timeInMillis / 1000;

        File videoFileTen;

        // Only videos longer than the preview length are trimmed; shorter ones reuse the full file
        // as the preview object.
        if (seconds > SelfieVideoUtil.thumbnailVideoLength) {
            // Falls back from the app-specific movies directory to the public one, and then to the
            // storage root, if the earlier choice is null or missing.
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);

            if (dir == null || !dir.exists())
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if (dir == null || !dir.exists())
                dir = Environment.getExternalStorageDirectory();

            File file = new File(dir.getAbsolutePath(), timestamp + ".mp4");
            videoFileTen = file;
            // A trim failure is logged and ends the run with an error.
            try {
                startTrim(videoFile, file);
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Video Trim error " + e.getMessage());
                onErrorMessage(context, e.getMessage());
                return;
            }
        }
        else {
            videoFileTen = videoFile;
        }

        // The preview upload goes first; the full video upload starts only from its COMPLETED
        // callback, so the transfers run one after another and never at the same time.
        observer10secondsVid = transferUtility.upload(pathToStore10Sec,videoFileTen, CannedAccessControlList.PublicRead);
        observer10secondsVid.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d(TAG, "10 sec vid state: " + state);

                if (state == TransferState.COMPLETED) {
                    String awsVideoURL10sec = AWSUtil.getBucketUrl() + pathToStore10Sec;
                    Log.e(TAG, "Video 10 sec uploaded here: " + awsVideoURL10sec);

                    // Starts the second transfer from inside the first listener; observerFullVideo
                    // is static so cleanMemory can detach its listener later.
                    observerFullVideo = transferUtility.upload(pathToStore,videoFile, CannedAccessControlList.PublicRead);
                    observerFullVideo.setTransferListener(new TransferListener() {
                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            Log.d(TAG, "full vid state: " + state);

                            if (state == TransferState.COMPLETED) {
                                // The URLs are stored in static fields so the nested thumbnail
                                // listeners, created later, can read them.
                                awsVideoURL = AWSUtil.getBucketUrl() + pathToStore;
                                awsThumbnailURL = AWSUtil.getBucketUrl() + pathThumbnail;

                                Log.e(TAG, "Video uploaded here: " + awsVideoURL);

                                // fileExists builds its Handler on the thread running this
                                // callback, so that thread needs a Looper. The HEAD check decides
                                // whether a thumbnail image is already in the bucket and can be
                                // reused without a new upload.
                                fileExists(context, awsThumbnailURL, new FileExistsListener() {
                                    @Override
                                    public void onFileChecked(boolean exists) {
                                        Log.e(TAG, "Image was created? " + exists);
                                        onProgress(context,100, true);

                                        // An existing thumbnail skips straight to registering the
                                        // video with the server.
                                        if (exists) {
                                            Log.e(TAG, "Thumbnail uploaded here: " + awsThumbnailURL);
                                            onVideosUploadedToAWSSuccess(context, awsVideoURL, awsThumbnailURL, title, message, videoLength, productTime);
                                        }
                                        else {
                                            onProgress(context, 101, true);
                                            // The JPEG is scaled and written on a worker thread;
                                            // only once it exists is it uploaded under
                                            // pathThumbnail.
                                            scaleBitmap(context, thumbnail, new ImageCreatedListener() {
                                                @Override
                                                public void onImageCreated(File file) {
                                                    // -- UPLOAD THUMBNAIL IMAGE ---------------------------------------------------------------------------------
                                                    observerThumbnail = transferUtility.upload(pathThumbnail, file, CannedAccessControlList.PublicRead);
                                                    observerThumbnail.setTransferListener(new TransferListener() {
                                                        @Override
                                                        public void onStateChanged(int id, TransferState state) {
                                                            Log.d(TAG, "thumb image state: " + state);

                                                            if (state == TransferState.COMPLETED) {
                                                                Log.e(TAG, "Thumbnail uploaded here: " + awsThumbnailURL);
                                                                onVideosUploadedToAWSSuccess(context, awsVideoURL, awsThumbnailURL, title, message, videoLength, productTime);
                                                            }
                                                            else if (state == TransferState.IN_PROGRESS) {

                                                            }
                                                        }

                                                        @Override
                                                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                                                        }

                                                        @Override
                                                        public void onError(int id, Exception ex) {
                                                            onErrorMessage(context, ex.getMessage());
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onImageCreatedFailed() {
                                                    onErrorMessage(context, "");
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            else if (state == TransferState.IN_PROGRESS) {
                                // IN_PROGRESS re-posts the last computed percentage, so the
                                // notification doesn't lag behind the state change.
                                onProgress(context, percentage, true);
                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            if (bytesCurrent > 0 && bytesTotal > 0) {
                                // Counts the whole preview clip as already sent and adds the full
                                // video's bytes so far. For example, a 10 MB clip with 45 of 90 MB
                                // sent gives (45+10)*100/(90+10) = 55.
                                percentage = (int)((observerFullVideo.getBytesTransferred() + observer10secondsVid.getBytesTotal()) * 100 / (observerFullVideo.getBytesTotal() + observer10secondsVid.getBytesTotal()));
                                onProgress(context, percentage, true);
                            }
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                            Log.e(TAG, "Initialization error.", ex);
                            onErrorMessage(context, ex.getMessage());
                        }
                    });
                }
                else if (state == TransferState.IN_PROGRESS) {
                    onProgress(context, percentage, true);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Whenever either byte count is 0, the previous percentage is re-sent unchanged.
                if (bytesCurrent > 0 && bytesTotal > 0) {
                    // the short video counts for the first 10% of the overall progress
                    percentage = (int)((10 * bytesCurrent) / bytesTotal);
                    onProgress(context, percentage, true);

                }
                else {
                    onProgress(context, percentage, true);
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "Initialization error.", ex);
                onErrorMessage(context, ex.getMessage());
            }
        });
    }

    /**
     * Static so the listener chain in uploadSelfies can fill them in and read them back in later
     * callbacks.
     */
    private static String awsThumbnailURL = "";
    private static String awsVideoURL = "";

    /**
     * Wraps the S3 URLs, text, length and product timings in a RequestObject of type
     * MsgTypeSelfieVideoNew and queues it. The server's reply decides between the complete
     * broadcast and the error broadcast.
     */
    private static void uploadVideoToServer(Context context, String awsVideoURL, String title, String message, String awsThumbnailURL, int videoLength, ArrayList<ProductTime> productTime) {
        RequestObject requestObject = new RequestObject(
                SelfieVideoNewMessage.create(
                        awsVideoURL,
                        title,
                        message,
                        awsThumbnailURL,
                        videoLength,
                        productTime
                ),
                Constants.MsgTypeSelfieVideoNew
        );

        // Both failure callbacks end the run through onErrorMessage, which also stops the transfer
        // service.
        ServiceApiHelper.getInstance(context).enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject msg) {
                Log.e(TAG, "Success: " + msg.toString());
                onVideoUploadedToServerSuccess(context, msg);
            }

            @Override
            public void onMsgFailure(String errMsg) {
                Log.e(TAG, "Error: " + errMsg);
                onErrorMessage(context, errMsg);
            }

            @Override
            public void onHttpFailure() {
                Log.e(TAG, "Failure");
                onErrorMessage(context, "");
            }
        });
    }

    /**
     * Marks the S3 part as done with an indeterminate bar (101), then registers the video.
     * awsMediaURL is passed in as the thumbnail URL argument of uploadVideoToServer.
     */
    private static void onVideosUploadedToAWSSuccess(Context context, String awsVideoURL, String awsMediaURL, String title, String message, int videoLength, ArrayList<ProductTime> productTime) {
        onProgress(context, 101, true);
        uploadVideoToServer(context, awsVideoURL, title, message, awsMediaURL, videoLength, productTime);
    }

    /**
     * Receivers tell the outcome apart by the BROADCAST_SELFIE_STATE extra; this one also carries
     * the server reply as a JSON string. The notification becomes dismissible and auto-cancelling
     * before the service is stopped.
     */
    private static void onVideoUploadedToServerSuccess(Context context, JSONObject msg) {
        Intent intent = new Intent("BROADCAST_SELFIE");
        intent.putExtra("BROADCAST_SELFIE_STATE", "BROADCAST_SELFIE_STATE_COMPLETE");
        intent.putExtra("BROADCAST_SELFIE_DATA_SELFIE",  msg.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        notification.setProgress(0, 0, false);
        notification.setContentTitle("Selfie video uploaded");
        notification.setContentText("");
        notification.setOngoing(false);
        notification.setAutoCancel(true);
        notification.setSmallIcon(android.R.drawable.stat_sys_upload_done);
        manager.notify(NOTIFICATION_ID, notification.build());

        cleanMemory(context);
    }

    /**
     * Ends a run on any failure: it broadcasts the error state, turns the notification into a
     * dismissible final message and stops the transfer service. Because it uses the notification
     * field, it can only work after createNotification.
     */
    private static void onErrorMessage(Context context, String errMsg) {
        Intent intent = new Intent("BROADCAST_SELFIE");
        intent.putExtra("BROADCAST_SELFIE_STATE", "BROADCAST_SELFIE_STATE_ERROR");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        notification.setProgress(0, 0, false);
        notification.setContentTitle("An error happened");
        notification.setContentText("");
        notification.setOngoing(false);
        notification.setAutoCancel(true);
        notification.setSmallIcon(android.R.drawable.stat_sys_upload_done);
        manager.notify(NOTIFICATION_ID, notification.build());

        cleanMemory(context);
    }

    /**
     * The broadcast always goes out. When showNotification is true, values 0–100 show a
     * determinate bar with a percent text, and larger values (the code uses 101) show an
     * indeterminate bar with no text.
     */
    private static void onProgress(Context context, int percentage, boolean showNotification) {
        Intent intent = new Intent("BROADCAST_SELFIE");
        intent.putExtra("BROADCAST_SELFIE_STATE", "BROADCAST_SELFIE_STATE_PROGRESS");
        intent.putExtra("BROADCAST_SELFIE_DATA_PROGRESS",  percentage);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if (showNotification) {
            if (percentage <= 100) {
                notification.setProgress(100, percentage, false);
                notification.setContentTitle("Uploading selfie video...");
                notification.setContentText(percentage + "%");
            }
            else {
                // With indeterminate set to true the bar ignores the value, so passing 101 against
                // a max of 100 only switches the bar style.
                notification.setProgress(100, percentage, true);
                notification.setContentTitle("Uploading selfie video...");
                notification.setContentText("");
            }
            manager.notify(NOTIFICATION_ID, notification.build());
        }
    }

    /**
     * Runs a blocking HEAD request on a new thread and posts the result back through a Handler
     * bound to the calling thread's Looper. Any exception, including a malformed URL or a network
     * error, reports false.
     */
    private static void fileExists(Context context, String stringURL, FileExistsListener listener) {
        Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This setting is static and applies to every HttpURLConnection in the
                    // process; with it, a redirect returns a 3xx code and so counts as not
                    // existing.
                    HttpURLConnection.setFollowRedirects(false);
                    final HttpURLConnection connection = (HttpURLConnection)new URL(stringURL).openConnection();
                    connection.setRequestMethod("HEAD");
                    System.out.println(connection.getResponseCode());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                try {
                                    // Only status 200 counts as existing; 403 or 404 from the
                                    // bucket lead to a fresh thumbnail upload.
                                    listener.onFileChecked(connection.getResponseCode() == 200);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    listener.onFileChecked(false);
                                }
                            }
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFileChecked(false);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fits the bitmap into a 400x225 white JPEG, centered, on a worker thread, and reports through
     * the listener on the calling thread. The listener gets onImageCreated only if the file exists
     * after writing.
     */
    private static void scaleBitmap(Context context, final Bitmap bitmap, ImageCreatedListener listener) {
        Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int maxWidth = 400;
                    int maxHeight = 225;
                    int width;
                    int height;

                    int realWidth = bitmap.getWidth();
                    int realHeight = bitmap.getHeight();

                    // Landscape images get width 400 and a proportional height. For example,
                    // 1920x1080 gives proportion 4.8 and height 225, which fills the box. For
                    // 1000x800, proportion 2.5 gives height 320, taller than the box.
                    if (realWidth > realHeight) {
                        float proportion = (float) realWidth / (float) maxWidth;
                        int calculatedHeight = (int) (realHeight / proportion);

                        height = calculatedHeight;
                        width = maxWidth;
                    }
                    else if (realHeight > realWidth) {
                        // Portrait images get height 225 and a proportional width. For example,
                        // 1080x1920 gives proportion 8.533 and width 126.
                        float proportion = (float)realHeight/(float)maxHeight;
                        int calculatedWidth = (int) (realWidth / proportion);

                        height = maxHeight;
                        width = calculatedWidth;
                    }

                    else {
                        // Square images are stretched to the full 400x225 box rather than kept
                        // square.
                        width = maxWidth;
                        height = maxHeight;
                    }

                    // The scaled image is built at the computed size, not the box size; the box
                    // comes from the white canvas below.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                    final int BACKGROUND = Color.WHITE;
                    // A white 400x225 background; eraseColor fills every pixel, so any area the
                    // image leaves uncovered stays white.
                    Bitmap mutableBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
                    mutableBitmap.eraseColor(BACKGROUND);

                    // center the scaled image on the white background
                    float positionW = 0;
                    float positionH = 0;
                    // The offsets use integer division. Width 126 gives (400-126)/2 = 137. Height
                    // 320 gives (225-320)/2 = -47, so the image overflows and is clipped at top
                    // and bottom.
                    if (maxHeight != height) {
                        positionH = (maxHeight-height) / 2;
                    }
                    if (maxWidth != width) {
                        positionW = (maxWidth-width) / 2;
                    }

                    // The result is drawn on a separate bitmap: first the white background, then
                    // the scaled image at its offsets.
                    Bitmap resultBitmap = Bitmap.createBitmap(mutableBitmap.getWidth(), mutableBitmap.getHeight(), mutableBitmap.getConfig());
                    Canvas canvas = new Canvas(resultBitmap);
                    canvas.drawBitmap(mutableBitmap, 0, 0, null);
                    canvas.drawBitmap(scaledBitmap, positionW, positionH, null);

                    // If compressing or writing fails, the partial file is deleted, so the
                    // exists() check below turns the failure into onImageCreatedFailed.
                    final File imgFile = getOutputMediaFile(context);
                    try (OutputStream outputStream = new FileOutputStream(imgFile)) {
                        if (!resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream))
                            throw new IOException("JPEG compression failed");
                        outputStream.flush();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        imgFile.delete();
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                if (imgFile.exists())
                                    listener.onImageCreated(imgFile);
                                else
                                    listener.onImageCreatedFailed();
                            }
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onImageCreatedFailed();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Picks the app-specific pictures directory and falls back to the public one, then to the
     * storage root. The name has second resolution, so two calls within the same second return the
     * same path.
     */
    private static File getOutputMediaFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (dir == null || !dir.exists())
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (dir == null || !dir.exists())
            dir = Environment.getExternalStorageDirectory();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        return new File(dir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }

    /**
     * The trimmed clip always starts at 0 and ends at or before thumbnailVideoLength seconds,
     * snapped to sync samples.
     */
    private static void startTrim(File src, File dst) throws Exception {
        genVideoUsingMp4Parser(src, dst);
    }

    /**
     * Rebuilds the movie from cropped copies of every track. Start and end times are first snapped
     * to the sync samples of the single track that has them, so the clip opens on a sync frame.
     * The data source is closed in finally, even if building or writing throws.
     */
    private static void genVideoUsingMp4Parser(File src, File dst) throws Exception {
        FileDataSourceViaHeapImpl dataSource = new FileDataSourceViaHeapImpl(src.getAbsolutePath());
        try {
        Movie movie = MovieCreator.build(dataSource);
        List<Track> tracks = movie.getTracks();
        // The original tracks stay in the local list; the movie is emptied so only the cropped
        // tracks added below end up in the output.
        movie.setTracks(new LinkedList<Track>());
        double startTime = 0.0;
        double endTime = thumbnailVideoLength;
        Log.e(TAG, "startTime " + startTime + ", endTime " + endTime);
        boolean timeCorrected = false;
        for (Track track : tracks) {
            // Only tracks with sync samples adjust the times. A second such track throws, because
            // the other tracks are cut with times chosen for the first one.
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                if (timeCorrected) {
                    throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                }
                // The start snaps back to the sync sample at or before it, and the end forward.
                // For example, with sync samples at 0, 4, 8 and 12 s and length 10, the start
                // stays 0 and the end becomes 12.
                startTime = correctTimeToSyncSample(track, startTime, false);
                endTime = correctTimeToSyncSample(track, endTime, true);

                // step back until the end sync sample is within the thumbnail length
                int i = (int) endTime;
                while (endTime > thumbnailVideoLength) {
                    endTime = correctTimeToSyncSample(track, --i, true);
                }

                timeCorrected = true;
            }
        }
        Log.e(TAG, "after correctTimeToSyncSample startTime " + startTime + ", endTime " + endTime);
        // The second pass turns the final start and end times into sample indices for each track,
        // including tracks without sync samples.
        for (Track track : tracks) {
            long currentSample = 0;
            double currentTime = 0;
            double lastTime = -1;
            long startSample1 = -1;
            long endSample1 = -1;

            // Sample start times come from summing durations in timescale units. The index kept is
            // the last sample starting at or before the time. The currentTime > lastTime test
            // skips zero-duration samples. At 25 samples per second, an end of 8 s lands near
            // sample 200.
            for (int i = 0; i < track.getSampleDurations().length; i++) {
                long delta = track.getSampleDurations()[i];

                if (currentTime > lastTime && currentTime <= startTime) {
                    // current sample is still before the new starttime
                    startSample1 = currentSample;
                }
                if (currentTime > lastTime && currentTime <= endTime) {
                    // current sample is after the new start time and still before the new endtime
                    endSample1 = currentSample;
                }
                lastTime = currentTime;
                currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                currentSample++;
            }
            Log.e(TAG, "startSample1 " + startSample1 + ", endSample1 " + endSample1);
            movie.addTrack(new AppendTrack(new CroppedTrack(track, startSample1, endSample1)));
        }


        // The file is created here and then fully written by the builder output through a
        // FileChannel.
        if (!dst.exists())
            dst.createNewFile();

        Container out = new DefaultMp4Builder().build(movie);
        try (FileOutputStream fos = new FileOutputStream(dst);
             FileChannel fc = fos.getChannel()) {
            out.writeContainer(fc);
        }
        Log.e(TAG, "startTrim success ");
        }
        finally {
            dataSource.close();
        }
    }

    /**
     * Returns, in seconds, the start time of the first sync sample later than cutHere if next is
     * true, or of the sync sample before that one if next is false (0 when there is none). If no
     * sync sample is later than cutHere, it returns the last one.
     */
    private static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        // One slot per sync sample, filled in the same order as getSyncSamples(); that array must
        // be sorted for binarySearch to work.
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];

            // Sync sample numbers start at 1 while currentSample starts at 0, hence the +1. The
            // search index is the slot where that sync sample's start time is stored.
            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                // samplenumbers are 1 based
                timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        // previous starts at 0, so cutting before the first later sync sample with next false
        // gives time 0. With sync samples at 0, 4, 8 and 12 and a cut at 5, the result is 8 for
        // next and 4 otherwise.
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        // Reached when every sync sample starts at or before cutHere. An empty sync array would
        // fail here, but the caller only passes tracks that have at least one sync sample.
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }
}
