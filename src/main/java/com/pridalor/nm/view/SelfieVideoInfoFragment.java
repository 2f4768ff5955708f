/*
 * Collects a title and message for the selfie video, prefilled from its arguments, and has the
 * server approve them before the parent wizard advances. onCreateView fills the two fields and
 * calls the listener's onReady. The parent's Next calls onValidateInfo, which stops at an alert
 * for an empty field and otherwise sends an approval request through ServiceApiHelper. A nonzero
 * Approved value passes the current texts to onValidInfo, while a zero value, a parse error or a
 * call failure shows an error dialog. The pending request is kept so it can be stopped on detach.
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
import com.pridalor.nm.model.message.SelfieVideoApproveMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.LocString;

import org.json.JSONObject;

public class SelfieVideoInfoFragment extends Fragment {
    private static final String TAG = SelfieVideoInfoFragment.class.getSimpleName();
    private static final String DEF_TITLE = "DEF_TITLE";
    private static final String DEF_MESSAGE = "DEF_MESSAGE";

    private FragmentActivity activity;
    private SelfieVideoInfoFragmentListener listener;
    /**
     * Kept so onDetach can stop a call that is still pending.
     */
    private ServiceApiHelper request;
    private String title;
    private String message;

    private EditText etMessage;
    private EditText etTitle;

    public static SelfieVideoInfoFragment newInstance(String title, String message){
        SelfieVideoInfoFragment fragment = new SelfieVideoInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString(DEF_TITLE, title);
        bundle.putString(DEF_MESSAGE, message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_selfie_video_info, container, false);

        StartupActivity.setFontForContainer((ViewGroup)parentView);
        StartupActivity.setAlphaToImages((ViewGroup)parentView);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys become empty strings, so setText never gets null from these.
            title = bundle.getString(DEF_TITLE, "");
            message = bundle.getString(DEF_MESSAGE, "");
        }

        etMessage = parentView.findViewById(R.id.et_message);
        etTitle = parentView.findViewById(R.id.et_title);

        setInfo();

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof FragmentActivity){
            activity = (FragmentActivity)context;
        }else{
            // Falls back to the hosting activity when the context is not a FragmentActivity.
            activity = getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (request != null){
            request.stopCall();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A switch to either light or dark mode reapplies the field colors; an undefined mode is
        // ignored.
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (uiMode) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }

        super.onConfigurationChanged(newConfig);
    }
    private void handleDarkMode(){
        Lib.setDarkModeTextColor(activity, etMessage, etTitle);
        Lib.setDarkModeBackgroundColor(activity, etMessage, etTitle);
    }

    public void setListener(SelfieVideoInfoFragmentListener listener) {
        this.listener = listener;
    }

    public SelfieVideoInfoFragment() {}

    private void setInfo(){
        String etTitleStr =  title;
        String etMessageStr =  message;

        etTitle.setText(etTitleStr);
        etMessage.setText(etMessageStr);

        // The listener must be set before the view is created for onReady to reach the parent;
        // SelfieVideoFragment sets it before committing the transaction.
        if (listener != null){
            listener.onReady();
        }
    }

    private String getTitle(){
        // Also stores the current field text in title, so later reads use the latest edit.
        title = etTitle.getText().toString();
        return title;
    }

    private String getMessage(){
        message = etMessage.getText().toString();
        return message;
    }

    private void onEmptyTitle(){
        // The message is fixed English text, while the OK button is localized.
        Lib.ShowAlertDialog(activity, null, "Title is required", LocString.getString(activity, R.string.OK_LBL_TAG), null);
    }

    private void onEmptyMessage(){
        Lib.ShowAlertDialog(activity, null,  "Message is required", LocString.getString(activity, R.string.OK_LBL_TAG), null);
    }

    public void onError(){
        Lib.ShowAlertDialog(activity, LocString.getString(activity, R.string.ERROR_LBL_TAG), LocString.getString(activity, R.string.ERROR_MSG), LocString.getString(activity, R.string.OK_LBL_TAG), null);
    }

    void onValidateInfo(){
        // The title is checked first, so a missing message is reported only once the title is
        // filled.
        if (getTitle().isEmpty()) {
            onEmptyTitle();
            return;
        }

        if (getMessage().isEmpty()) {
            onEmptyMessage();
            return;
        }

        JSONObject message = SelfieVideoApproveMessage.create(getTitle(), getMessage());
        RequestObject requestObject = new RequestObject(message, Constants.MsgTypeSelfieVideoApprove);
        request = ServiceApiHelper.getInstance(activity);
        request.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                // A response without Approved is ignored: no dialog appears and the step does not
                // advance.
                if (jsonObject.has("Approved")) {
                    try{
                        if (jsonObject.getInt("Approved") == 0) {
                            String defText = LocString.getString(activity, R.string.ERROR_MSG);

                            // Server-provided Text replaces the generic error message when
                            // present.
                            String errorMessage = jsonObject.has("Text") ? jsonObject.getString("Text") : defText;
                            Lib.ShowAlertDialog(activity, LocString.getString(activity, R.string.ERROR_LBL_TAG), errorMessage, LocString.getString(activity, R.string.OK_LBL_TAG), null);
                        } else {
                            if (listener != null){
                                // The fields are read again when the response arrives, so text
                                // edited while waiting is what the parent stores.
                                listener.onValidInfo(getTitle(), getMessage());
                            }
                        }
                    }catch (Exception ex){
                        // A non-integer Approved or any other JSON error ends in the generic error
                        // dialog.
                        onError();
                    }
                }
            }

            @Override
            public void onMsgFailure(String error) {

                Log.e(TAG, "Error: " + error);

                // The progress indicator is removed before the error dialog is shown.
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

    public interface SelfieVideoInfoFragmentListener {
        void onValidInfo(String title, String message);
        void onReady();
    }
}
