/*
 * Lets the user choose between recording a video and picking one from storage, then delivers the
 * chosen video as a file Uri. showSources builds a two-row list whose row index maps to
 * VideoSource, and a tap only marks the row and informs the listener. The parent later calls
 * openSourceSelection, and the answer comes back in onActivityResult. A file Uri is passed on
 * directly; any other Uri is copied into the cache on a worker thread and reported from the main
 * thread. The listener and the activity field, set in onAttach, must be in place before the view
 * is created.
 */
package com.pridalor.nm.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.SelectableListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * First step of the new selfie flow. Lists the video sources; picking one only reports it, and the
 * parent's Next calls openSourceSelection, which starts the camera or the gallery. The chosen video
 * is handed back as a file Uri, because the trimmer and the upload read it by path.
 */
public class SelfieVideoSourceFragment extends Fragment {
    /**
     * Bundle key written by newInstance and read in onCreateView.
     */
    private static final String PRESELECTED_INDEX = "PRESELECTED_INDEX";
    /**
     * These codes tell this fragment's results apart from others routed through onActivityResult,
     * which checks them before anything else.
     */
    private static final int REQUEST_VIDEO_CAMERA = 3001;
    private static final int REQUEST_VIDEO_GALLERY = 3002;

    private FragmentActivity activity;
    private SelfieVideoSourceFragmentListener listener;
    private SelectableListAdapter adapter;
    private RecyclerView rvSources;
    /**
     * Stays -1 when the arguments are missing or carry no index.
     */
    private int preselectedIndex = -1;

    /**
     * The order of the values is the order of the rows, so a row index maps to a source through
     * values()[index].
     */
    public enum VideoSource {
        CAMERA,
        GALLERY
    }

    public interface SelfieVideoSourceFragmentListener {
        void onVideoSourceSelected(VideoSource source, int index);

        void onVideoReady(Uri videoUri);

        void onReady();
    }

    public SelfieVideoSourceFragment() {
    }

    /**
     * -1 means nothing is selected yet.
     */
    public static SelfieVideoSourceFragment newInstance(int preselectedIndex) {
        SelfieVideoSourceFragment fragment = new SelfieVideoSourceFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PRESELECTED_INDEX, preselectedIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfie_video_source, container, false);

        StartupActivity.setFontForContainer((ViewGroup) view);
        StartupActivity.setAlphaToImages((ViewGroup) view);

        Bundle args = getArguments();
        if (args != null) {
            preselectedIndex = args.getInt(PRESELECTED_INDEX, -1);
        }

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(LocString.getString(activity, R.string.SELECT_AN_OPTION_LBL_TAG));

        rvSources = view.findViewById(R.id.rv_video_source);
        showSources();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        } else {
            activity = getActivity();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    public void setListener(SelfieVideoSourceFragmentListener listener) {
        this.listener = listener;
    }

    private void showSources() {
        // One label per VideoSource, in the same order.
        ArrayList<String> sources = new ArrayList<>();
        sources.add(LocString.getString(activity, R.string.SELFIE_VIDEO_RECORD_LBL_TAG));
        sources.add(LocString.getString(activity, R.string.SELFIE_VIDEO_GALLERY_LBL_TAG));

        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
        if (dividerDrawable != null)
            ((DividerItemDecoration) dividerItemDecoration).setDrawable(dividerDrawable);

        // An out-of-range index such as 5 or -3 becomes -1, so no row is marked. With two rows, 1
        // marks the gallery row.
        int selected = (preselectedIndex >= 0 && preselectedIndex < sources.size()) ? preselectedIndex : -1;

        rvSources.setHasFixedSize(true);
        rvSources.setLayoutManager(new LinearLayoutManager(activity));
        // The bounded index is passed in so the preselected row is marked from the first bind.
        adapter = new SelectableListAdapter(sources, null, null, selected);
        adapter.setListener(new SelectableListAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int pos, int oldPos) {
                // The bound is the enum's length, so values()[pos] cannot go out of range; oldPos
                // is not used here.
                if (pos < 0 || pos >= VideoSource.values().length)
                    return;
                // The row is marked first so the highlight matches the source reported next.
                adapter.setSelectedPos(pos);
                if (listener != null)
                    listener.onVideoSourceSelected(VideoSource.values()[pos], pos);
            }
        });

        rvSources.addItemDecoration(dividerItemDecoration);
        rvSources.setAdapter(adapter);

        // Ends the parent's fade-out and progress.
        if (listener != null)
            listener.onReady();
    }

    /**
     * Starts the camera app or the gallery. The answer arrives in onActivityResult.
     */
    public void openSourceSelection(VideoSource source) {
        Intent intent;
        int requestCode;
        // Any value other than CAMERA, including null, opens the content picker.
        if (source == VideoSource.CAMERA) {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            requestCode = REQUEST_VIDEO_CAMERA;
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            requestCode = REQUEST_VIDEO_GALLERY;
        }

        // If no installed app handles the intent, the error dialog is shown instead and no result
        // will arrive.
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            onError();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go to the superclass untouched.
        if (requestCode != REQUEST_VIDEO_CAMERA && requestCode != REQUEST_VIDEO_GALLERY) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // A cancelled pick leaves the step as it is.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;

        Uri picked = data.getData();
        // A file Uri already carries a path, so it is passed on as is; any other scheme, such as
        // content, is first copied to a real file.
        if ("file".equals(picked.getScheme())) {
            if (listener != null)
                listener.onVideoReady(picked);
        } else {
            copyToLocalFile(picked);
        }
    }

    /**
     * Copies a content Uri into the app's cache, off the main thread, and reports the copy's file
     * Uri.
     */
    private void copyToLocalFile(final Uri source) {
        // The worker thread uses the application context, so the copy does not depend on the
        // fragment's activity.
        final Context appContext = activity.getApplicationContext();
        // Main-looper handler, so removing the progress and calling the listener run on the UI
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The runnable posted below removes this progress on both success and failure.
        Lib.ShowProgress(activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = null;
                try {
                    // If the folder cannot be made, the FileOutputStream below throws and the
                    // catch block reports an error.
                    File dir = new File(appContext.getCacheDir(), "selfie");
                    if (!dir.exists())
                        dir.mkdirs();
                    // The timestamp keeps file names apart between picks; the .mp4 extension is
                    // used whatever the source format is.
                    target = new File(dir, "selfie_" + System.currentTimeMillis() + ".mp4");

                    // openInputStream may return null; turning that into an exception sends it
                    // down the same cleanup path.
                    InputStream in = appContext.getContentResolver().openInputStream(source);
                    if (in == null)
                        throw new Exception("No input stream for " + source);
                    OutputStream out = new FileOutputStream(target);
                    try {
                        // The buffer is 64 * 1024 = 65536 bytes, and only the bytes actually read
                        // are written in each pass, so the last short chunk is not padded.
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        // Both streams are closed whether the copy finishes or throws.
                        in.close();
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partly written file is deleted and target is cleared, so the main thread
                    // sees null and shows the error.
                    if (target != null)
                        target.delete();
                    target = null;
                }

                // A final copy is needed for the inner Runnable to read it.
                final File result = target;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Lib.RemoveProgress();
                        // If the fragment was detached during the copy, the result is dropped,
                        // because onError and the listener need an attached fragment.
                        if (!isAdded())
                            return;
                        if (result == null) {
                            onError();
                        } else if (listener != null) {
                            listener.onVideoReady(Uri.fromFile(result));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Error alert with title, message and an OK button; the null last argument passes no OK
     * callback.
     */
    private void onError() {
        Lib.ShowAlertDialog(activity, LocString.getString(activity, R.string.ERROR_LBL_TAG), LocString.getString(activity, R.string.ERROR_MSG), LocString.getString(activity, R.string.OK_LBL_TAG), null);
    }
}
