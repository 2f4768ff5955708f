/*
 * Downloads a PDF from the S3 bucket into an external cache folder and reports progress, a
 * viewable URI or an error to a PDFUtilListener. Each download gets its own PDFUtil instance
 * holding the listener and target file. downloadWithTransferUtility strips the bucket prefix and
 * initializes AWSMobileClient, then downloadPDF starts the TransferUtility download. Completion or
 * error notifies the listener, and clear then drops it so later progress callbacks do nothing.
 * showPdfViaIntent opens a URI in a PDF viewer, and cleanUp deletes the cache folder.
 */
package com.pridalor.nm.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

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

public class PDFUtil
{
    private static final String TAG = PDFUtil.class.getSimpleName();
    private static final String CACHE_FOLDER = "mkPDFs";
    /**
     * Per-download state; clear nulls both after completion or error.
     */
    private PDFUtilListener listener;
    private File savedFile;

    /**
     * Instances are created only by downloadWithTransferUtility, one per download.
     */
    private PDFUtil(PDFUtilListener listener)
    {
        this.listener = listener;
    }

    public static void downloadWithTransferUtility(final Context context, String pdfUrl, final PDFUtilListener listener)
    {
        // For example, "<BUCKET_NAME>/docs/a.pdf" gives key "docs/a.pdf".
        final String key = pdfUrl.replace(Globals.BUCKET_NAME + "/", "");
        final PDFUtil pdfUtil = new PDFUtil(listener);

        AWSMobileClient.getInstance().initialize(context, new Callback<UserStateDetails>()
        {
            @Override
            public void onResult(UserStateDetails result)
            {
                Log.i(PDFUtil.TAG, "AWSMobileClient initialized. User State is " + result.getUserState());
                pdfUtil.downloadPDF(context, key);
            }

            @Override
            public void onError(Exception e)
            {
                Log.e(TAG, "Initialization error.", e);
                // An initialization failure reaches the listener through notifyError, which also
                // clears the instance.
                pdfUtil.notifyError(e.getMessage());
            }
        });
    }

    public static void showPdfViaIntent(Context context, Uri uri)
    {
        Intent pdfViewerIntent = new Intent(Intent.ACTION_VIEW);

        pdfViewerIntent.setDataAndType(uri, "application/pdf");

        // The viewer opens only when Lib.isIntentAvailable accepts the intent for the package it
        // is given; otherwise the install-reader alert is shown.
        if (Lib.isIntentAvailable(context, pdfViewerIntent, "com.google.android.apps.docs"))
        {
            // NEW_TASK allows starting from a non-activity context, and the read grant lets the
            // viewer open a FileProvider content URI.
            pdfViewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pdfViewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try
            {
                context.startActivity(pdfViewerIntent);
            }
            catch (Exception ex)
            {
                // there is either no app to view pdfs, OR we have File URI Exposure issues....
                Lib.ShowSimpleAlertDialog(context, "", LocString.getString(context, R.string.INSTALL_PDF_READER_LBL), LocString.getString(context, R.string.OK_LBL_TAG));
            }
        }
        else
        {
            Lib.ShowSimpleAlertDialog(context, "", LocString.getString(context, R.string.INSTALL_PDF_READER_LBL), LocString.getString(context, R.string.OK_LBL_TAG));
        }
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
     * Tolerates a null file and a null listing, which listFiles returns on an I/O error.
     */
    private static void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory != null)
        {
            if (fileOrDirectory.isDirectory())
            {
                File[] directoryListing = fileOrDirectory.listFiles();

                if (directoryListing != null)
                {
                    for (File child : directoryListing)
                        deleteRecursive(child);
                }
            }

            fileOrDirectory.delete();
        }
    }

    private void downloadPDF(final Context context, String key)
    {
        try
        {
            TransferUtility transferUtility = AWSUtil.getTransferUtility(context);
            File cacheDir = null;

            try
            {
                // If this throws, cacheDir stays null and the file path becomes relative to the
                // working directory.
                cacheDir = context.getExternalCacheDir();
            }
            catch (Exception ex)
            {
            }

            // Kept on the instance so the completion callback can build the URI for this file.
            this.savedFile = new File(cacheDir, PDFUtil.CACHE_FOLDER + "/" + key);

            TransferObserver transferFileObserver = transferUtility.download(Globals.BUCKET_NAME, key, savedFile);
            transferFileObserver.setTransferListener(new TransferListener()
            {
                @Override
                public void onStateChanged(int id, TransferState state)
                {
                    if (TransferState.COMPLETED == state)
                    {
                        // A file URI is used only below Android N.
                        Uri uri = Uri.fromFile(savedFile);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            // This is needed for Android N and above. Otherwise we get a file://filename exposure exception.
                            uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), savedFile);
                        }

                        // After clear the listener is null, so completion is ignored.
                        if (PDFUtil.this.listener != null && uri != null)
                        {
                            PDFUtil.this.listener.onPDFDownloaded(uri);
                            PDFUtil.this.clear();
                        }
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
                {
                    // Skips callbacks with an unknown or zero total, which also avoids dividing by
                    // zero.
                    if (bytesCurrent > 0 && bytesTotal > 0)
                    {
                        // Multiplies in long before dividing: 512000 of 2048000 bytes gives 25.
                        int percentage = (int) (bytesCurrent * 100L / bytesTotal);

                        if (PDFUtil.this.listener != null)
                        {
                            PDFUtil.this.listener.onProgress(percentage);
                        }
                    }
                }

                @Override
                public void onError(int id, Exception ex)
                {
                    PDFUtil.this.notifyError(ex.getMessage());
                }
            });
        }
        catch (Exception e)
        {
            // Setup failures, such as building the TransferUtility, are reported the same way as
            // transfer errors.
            e.printStackTrace();
            this.notifyError(e.getMessage());
        }
    }

    private void notifyError(String errorMsg)
    {
        if (listener != null)
        {
            listener.onError(errorMsg);
        }

        // Clearing after notifying means a later error has no listener left to reach.
        this.clear();
    }

    private void clear()
    {
        this.listener = null;
        this.savedFile = null;
    }

    /**
     * Gets either onPDFDownloaded or onError for a download, after any number of integer
     * percentage updates.
     */
    public interface PDFUtilListener
    {
        void onPDFDownloaded(Uri uri);
        void onError(String errorMsg);
        void onProgress(int percentage);
    }
}
