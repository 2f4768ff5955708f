/*
 * Holds two unrelated helpers. One sends plain text to a single matched app through ACTION_SEND
 * and shows an alert dialog when that app cannot be found or launched. The other downloads one URL
 * on an AsyncTask into a fixed file, jpgs/1.jpg. It then records the resulting path, or null on
 * failure, in the static sFilePath once the task finishes. Callers that read sFilePath right after
 * DownloadFromUrl may still see the value left by an earlier download.
 */
package com.pridalor.nm.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Sharing and download helpers.
 */
public class ShareUtil {
    /**
     * Written only on the main thread by onPostExecute, and it keeps the last download's result
     * until the next one finishes.
     */
    public static String sFilePath;

    public static void shareToFacebook(final Activity activity, final String body, final String hashtag) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // Extract facebook packageNames from all Apps given in the Intent
        String packageName = "";
        // Counts every installed activity whose package name contains the target string, so
        // several matching activities raise the count above one.
        int packageCount = 0;
        List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(intent, 0);
        if(!activities.isEmpty()){
            for(ResolveInfo info:activities){
                if(info.activityInfo.packageName.toLowerCase().contains( "com.facebook.katana")){
                    packageName = info.activityInfo.packageName;
                    ++packageCount;
                }
            }
        }

        // Zero matches shows the not-installed dialog, and resolveActivity is then not consulted.
        if ( packageCount == 0 ) {
            // Facebook App not installed
            Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.FACEBOOK_NOT_INSTALLED_MSG));
        } else if ( intent.resolveActivity(activity.getPackageManager()) != null ) {
            // Open Facebook App
            if ( packageCount == 1 ) {
                // With two or more matches, the intent is left unpinned, so the system decides
                // which app handles the share.
                intent.setPackage(packageName);
            }
            intent.putExtra(Intent.EXTRA_TEXT, body);
            // Request code 2 is what the calling activity's result handler receives when the share
            // activity returns.
            activity.startActivityForResult(intent, 2);
        } else {
            Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.FACEBOOK_NOT_AVAILABLE_MSG));
        }
    }

    /**
     * Downloads the given URL in the background and stores it as 1.jpg.
     *
     * @param url Address of the file to download
     */
    public static void DownloadFromUrl(final String url) {
        (new DownloadTask()).execute(url);
    }

    public static class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            File root = null;

            // Storage location
            if ( Lib.isSDCardPresent() ) {
                // The SD-card check decides the base folder; in both cases the file goes into a
                // jpgs subfolder under it.
                root = Environment.getExternalStorageDirectory();
            } else {
                // Android points java.io.tmpdir at the app's own cache folder, which the app can
                // always write.
                root = new File(System.getProperty("java.io.tmpdir"));
            }

            try {
                File rootDirectory = new File(root.getAbsolutePath() + "/jpgs");
                if(!rootDirectory.exists()) {
                    rootDirectory.mkdirs();
                }

                long startTime = 0;
                URL url = new URL(urls[0]);
                // Every download reuses the same name, so each one overwrites the previous file.
                File file = new File(rootDirectory, "1.jpg");
                startTime = System.currentTimeMillis();
                Log.d("DownloadManager", "download begining");
                Log.d("DownloadManager", "download url:" + url);
                Log.d("DownloadManager", "downloaded file name:" + "1.jpg");
                URLConnection ucon = url.openConnection();

                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // The buffer starts at 5000 bytes and grows as bytes are appended, so the whole
                // response is held in memory before anything is written.
                ByteArrayBuffer baf = new ByteArrayBuffer(5000);

                int current = 0;
                try {
                    // Reads one byte per call from the buffered stream until end of stream (-1).
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }
                } finally {
                    bis.close();
                }

                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(baf.toByteArray());
                    fos.flush();
                } finally {
                    fos.close();
                }
                // Elapsed time is whole seconds by integer division, so 2500 ms logs as 2.
                Log.d("DownloadManager", "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
            } catch (IOException e) {
                // A malformed URL is also an IOException, so it too ends here and produces null.
                Log.d("DownloadManager", "Error: " + e);
                return null;
            }

            // This path is returned only when the download succeeded; on an IOException null is
            // returned instead.
            return root.getAbsolutePath() + "/jpgs/1.jpg";
        }

        @Override
        protected void onPostExecute(String filePath) {
            sFilePath = filePath;
        }
    }
}
