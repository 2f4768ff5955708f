/*
 * Downloads a picture or video from the S3 bucket and offers it through a share chooser aimed at
 * the app package found by exists(). exists() must run first, because the share intent takes its
 * package from the static field it sets. downloadWithTransferUtility initializes AWSMobileClient
 * and then downloads the object into an external cache subfolder. On completion it opens an
 * ACTION_SEND chooser and sends a local broadcast. Lib.RemoveProgress runs after a completed
 * download or on an error, and cleanUp deletes the cache subfolder.
 */
package com.pridalor.nm.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Globals;

import java.io.File;

public class InstagramUtil
{
    private static final String CACHE_FOLDER = "mkInstagram";
    private static final String TAG = InstagramUtil.class.getSimpleName();
    /**
     * Holds the package returned by Lib.isAppInstalled, which becomes the share intent's target
     * package.
     */
    private static String INSTAGRAM_URL = null;

    /**
     * True when Lib.isAppInstalled returned a package; that package is stored for later shares.
     */
    public static boolean exists(Context context)
    {
        INSTAGRAM_URL = Lib.isAppInstalled(context, 11);
        return INSTAGRAM_URL != null;
    }

    public static void downloadWithTransferUtility(final Context context, final String imageUrl, final InstagramType myType)
    {
        AWSMobileClient.getInstance().initialize(context, new Callback<UserStateDetails>()
        {
            @Override
            public void onResult(UserStateDetails result)
            {
                Log.i(TAG, "AWSMobileClient initialized. User State is " + result.getUserState());

                downloadFile(context, imageUrl, myType);
            }

            @Override
            public void onError(Exception e)
            {
                Log.e(TAG, "Initialization error.", e);
                // An initialization failure only logs and removes progress; nothing is downloaded.
                Lib.RemoveProgress();
            }
        });
    }

    private static void downloadFile(Context context, String imageUrl, final InstagramType myType)
    {
        // Strips every occurrence of the bucket prefix to get the object key:
        // "<BUCKET_NAME>/media/a.jpg" becomes "media/a.jpg".
        String key = imageUrl.replace(Globals.BUCKET_NAME + "/", "");
        TransferUtility transferUtility = AWSUtil.getTransferUtility(context);

        // If reading the cache dir throws, cacheDir stays null, and new File(null, path) yields a
        // path relative to the working directory.
        File cacheDir = null;
        try
        {
            cacheDir = context.getExternalCacheDir();
        }
        catch (Exception ex)
        {
        }

        // The local copy mirrors the key under the cache folder, for example <external
        // cache>/mkInstagram/media/a.jpg.
        final File file = new File(cacheDir, CACHE_FOLDER + "/" + key);

        final TransferObserver observer = transferUtility.download(Globals.BUCKET_NAME, key, file);

        observer.setTransferListener(new TransferListener()
        {
            @Override
            public void onStateChanged(int id, TransferState state)
            {
                // Only COMPLETED is acted on; other states are ignored until an error or
                // completion removes the listener.
                if (TransferState.COMPLETED == state)
                {
                    try
                    {
                        String mimeType = "";

                        // With only two enum values, mimeType stays empty only for a null type.
                        if (myType == InstagramType.PICTURE)
                            mimeType = "image/*";
                        else if (myType == InstagramType.VIDEO)
                            mimeType = "video/*";

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // If exists() found nothing, setPackage(null) leaves the intent
                        // unrestricted, so the chooser lists every matching app.
                        shareIntent.setPackage(INSTAGRAM_URL);
                        shareIntent.setType(mimeType);
                        // A file:// URI can't leave the app from Android 7 on, so the file goes
                        // out through the app's FileProvider.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file));
                        Lib.RemoveProgress();
                        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.CHOOSE_INSTAGRAM_FEED_APP_MSG)));

                        // Notify listeners that the Instagram activity has been started.
                        Intent instagramFeedRefreshIntent = new Intent("MSG_INSTAGRAM_ACTIVITY_STARTED");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(instagramFeedRefreshIntent);
                        // Removing the listener stops any later state change from sharing the file
                        // a second time.
                        observer.cleanTransferListener();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
            {
            }

            @Override
            public void onError(int id, Exception ex)
            {
                observer.cleanTransferListener();
                Lib.RemoveProgress();
            }

        });
    }

    /**
     * Deletes nothing unless external storage is present and write permission is granted.
     */
    public static void cleanUp(Context context)
    {
        if (Lib.isSDCardPresent() && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                File cacheDir = new File(context.getExternalCacheDir() + "/" + CACHE_FOLDER + "/");

                deleteRecursive(cacheDir);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory.
     */
    private static void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }

    /**
     * Selects the MIME type of the share intent.
     */
    public enum InstagramType
    {
        PICTURE,
        VIDEO
    }
}
