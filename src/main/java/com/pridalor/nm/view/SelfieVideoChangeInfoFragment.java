/*
 * Lets the user change the title and message of a selfie video item. The fields are prefilled from
 * the MediaItem argument. The package-private onSaveChanges validates the input, then sends an
 * approval request with the new text. Only a nonzero Approved value in the response writes the
 * text into that same MediaItem and passes it to the listener. The listener hears onReady when the
 * view is built, so it must be set before the view is created for that call to reach it.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.model.message.SelfieVideoApproveMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.LocString;

import org.json.JSONObject;

public class SelfieVideoChangeInfoFragment extends Fragment {
    /**
     * onReady fires at the end of onCreateView. onSelfieEdited fires only after the server
     * approves the new text.
     */
    public interface SelfieVideoChangeEditFragmentListener {
        void onReady();
        void onSelfieEdited(MediaItem selfie);
    }

    private final static String MEDIA_ITEM = "MEDIA_ITEM";
    private static final String TAG = SelfieVideoChangeInfoFragment.class.getSimpleName();

    private FragmentActivity activity;
    private EditText etTitle, etMessage;
    private MediaItem selfie;

    private SelfieVideoChangeEditFragmentListener listener;
    /**
     * Kept so that onDetach can stop a save request that is still running.
     */
    private ServiceApiHelper request;

    public static SelfieVideoChangeInfoFragment newInstance(MediaItem selfie) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(MEDIA_ITEM, selfie);
        SelfieVideoChangeInfoFragment selfieVideoChangeInfoFragment = new SelfieVideoChangeInfoFragment();
        selfieVideoChangeInfoFragment.setArguments(bundle);
        return selfieVideoChangeInfoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfie_video_info, container, false);
        StartupActivity.setFontForContainer((ViewGroup) view);
        StartupActivity.setAlphaToImages((ViewGroup) view);

        // The arguments are read on every view creation and never cleared. A recreated view is
        // refilled from the item stored in the arguments.
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            selfie = bundle.getParcelable(MEDIA_ITEM);
        }
        etTitle = view.findViewById(R.id.et_title);
        etMessage = view.findViewById(R.id.et_message);

        if(selfie != null) {
            etTitle.setText(selfie.title);
            etMessage.setText(selfie.message);
        }

        // Fires only if setListener was called before the view was created.
        if(listener != null)
            listener.onReady();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For a context that is not a FragmentActivity, the host activity is used instead.
        if(context instanceof FragmentActivity)
            this.activity = (FragmentActivity) context;
        else activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(request != null) request.stopCall();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads uiMode from the fragment's current resources rather than from newConfig. Both
        // night and day modes reapply the Lib colours to the two fields, while an undefined mode
        // leaves them alone.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    private void handleDarkMode() {
        Lib.setDarkModeTextColor(activity, etMessage, etTitle);
        Lib.setDarkModeBackgroundColor(activity, etMessage, etTitle);
    }

    public void setListener(SelfieVideoChangeEditFragmentListener listener) { this.listener = listener; }

    /**
     * Both getters read the live field text, so they need the view to exist. The fields are only
     * assigned in onCreateView.
     */
    public String getTitle() {
        return etTitle.getText().toString();
    }

    public String getMessage() {
        return etMessage.getText().toString();
    }


    /**
     * The three validation alerts use literal messages with a localized title and OK label, and no
     * handler for OK.
     */
    private void onEmptyTitle() {
        Lib.ShowAlertDialog(activity,
                LocString.getString(activity, R.string.ERROR_LBL_TAG),
                "Title is required",
                LocString.getString(activity, R.string.OK_LBL_TAG),
                null
        );
    }

    private void onEmptyMessage() {
        Lib.ShowAlertDialog(activity,
                LocString.getString(activity, R.string.ERROR_LBL_TAG),
                "Message is required",
                LocString.getString(activity, R.string.OK_LBL_TAG),
                null
        );
    }

    private void onInfoDidNotChange() {
        Lib.ShowAlertDialog(activity,
                LocString.getString(activity, R.string.ERROR_LBL_TAG),
                "Selfie info is the same",
                LocString.getString(activity, R.string.OK_LBL_TAG),
                null
        );
    }

    /**
     * A generic localized error, also used for every failed or unreadable save response.
     */
    public void onError() {
        Lib.ShowAlertDialog(activity,
                LocString.getString(activity, R.string.ERROR_LBL_TAG),
                LocString.getString(activity, R.string.ERROR_MSG),
                LocString.getString(activity, R.string.OK_LBL_TAG),
                null
        );
    }

    /**
     * Checks run in this order: empty title, empty message, then both unchanged. A title of only
     * spaces counts as non-empty. For example, a changed title with the same message passes to the
     * request.
     */
    void onSaveChanges() {
        if (getTitle().isEmpty()) {
            onEmptyTitle();
        } else if (getMessage().isEmpty()) {
            onEmptyMessage();
        } else if (getTitle().equals(selfie.title) && getMessage().equals(selfie.message)) {
            onInfoDidNotChange();
        } else {
            RequestObject requestObject = new RequestObject(SelfieVideoApproveMessage.create(getTitle(), getMessage()), Constants.MsgTypeSelfieVideoApprove);
            request = ServiceApiHelper.getInstance(activity);
            request.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
                @Override
                public void onMsgReceive(JSONObject response) {
                    // A response without Approved does nothing. Approved 0 shows the server's
                    // Text, or the generic error when Text is missing. Any other value applies the
                    // edit, and a read error shows the generic error.
                    if(response.has("Approved")) {
                        try {
                            int approved = response.getInt("Approved");
                            if(approved == 0){
                                String text = LocString.getString(activity, R.string.ERROR_MSG);
                                if(response.has("Text"))
                                    text = response.getString("Text");
                                Lib.ShowAlertDialog(activity,
                                        LocString.getString(activity, R.string.ERROR_LBL_TAG),
                                        text,
                                        LocString.getString(activity, R.string.OK_LBL_TAG),
                                        null
                                );
                            } else {
                                editMedia();
                            }
                        } catch (Exception e) {
                            onError();
                        }
                    }
                }

                @Override
                public void onMsgFailure(String msg) {
                    // Both failure paths log, remove the progress indicator and show the generic
                    // error.
                    Log.e(TAG, "Error: " + msg);
                    Lib.RemoveProgress();
                    onError();
                }

                @Override
                public void onHttpFailure() {
                    Log.e(TAG, "Failure");
                    Lib.RemoveProgress();
                    onError();
                }
            });
        }
    }

    /**
     * Writes the approved text into the same MediaItem object that was passed in, then hands that
     * object to the listener.
     */
    private void editMedia() {
        selfie.title = getTitle();
        selfie.message = getMessage();
        if(listener != null)
            listener.onSelfieEdited(selfie);
    }
}
