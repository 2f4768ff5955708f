package com.pridalor.nm.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.message.MessageWrapper;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FCMUtil;
import com.pridalor.nm.util.LocString;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * First screen of a new install (and after logout or a failed login): the user activates the app
 * with distributor id and password (type 1). A refused activation shows the server's text. An
 * accepted one stores the user, session and app mode (branding, menus, banners and help bits are
 * taken from the same reply by ServiceApiHelper), registers the push token, and hands the reply to
 * StartupActivity.onLogin, which stores the login data and shows the home screen.
 */
public class ActivationFragment extends ExtFragment {

    private FragmentActivity activity;
    private ServiceApiHelper serviceApiHelperActivate;

    private EditText etDistributorId;
    private EditText etPassword;

    public ActivationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_activation, container, false);

        onReady(parentView.findViewById(R.id.ll_wrapper));

        initView();

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        if (serviceApiHelperActivate != null) {
            serviceApiHelperActivate.stopCall();
            serviceApiHelperActivate = null;
        }
        etDistributorId = null;
        etPassword = null;
        parentView = null;

        super.onDestroyView();
    }

    /**
     * Nothing lies under this screen, so back leaves the app instead of emptying the stack.
     */
    @Override
    public void onBackPressed() {
        if (activity != null)
            activity.finish();
    }

    private void initView() {
        ImageView ivLogo = parentView.findViewById(R.id.iv_logo);
        TextView tvTitle = parentView.findViewById(R.id.tv_title);
        TextView tvMessage = parentView.findViewById(R.id.tv_message);
        Button btnActivate = parentView.findViewById(R.id.btn_activate);
        etDistributorId = parentView.findViewById(R.id.et_distributor_id);
        etPassword = parentView.findViewById(R.id.PasswordET);

        if (Branding.backgroundImgBaseUrl != null && Branding.appLogoMain != null && !Branding.appLogoMain.isEmpty()) {
            Lib.loadImage(ivLogo, Branding.backgroundImgBaseUrl + Branding.appLogoMain);
        } else {
            ivLogo.setVisibility(View.GONE);
        }

        tvTitle.setTextColor(Branding.appDefaultColorDark);
        btnActivate.setBackgroundColor(Branding.appDefaultColorDark);

        tvTitle.setText(LocString.getString(activity, R.string.ACTIVATION_TITLE_TAG));
        tvMessage.setText(LocString.getString(activity, R.string.ACTIVATION_MSG_TAG));
        etDistributorId.setHint(LocString.getString(activity, R.string.DISTRIBUTOR_ID_LBL_TAG));
        etPassword.setHint(LocString.getString(activity, R.string.PASSWORD_LBL_TAG));
        btnActivate.setText(LocString.getString(activity, R.string.ACTIVATE_LBL_TAG));

        SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        etDistributorId.setText(settings.getString("LoginId", ""));

        Lib.setDarkModeTextColor(activity, etDistributorId, etPassword);
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        btnActivate.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                activate();
            }
        });

        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activate();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Both fields are required; the id is sent trimmed, the password as typed.
     */
    private void activate() {
        final String distributorId = etDistributorId.getText().toString().trim();
        String password = etPassword.getText().toString();

        if (distributorId.isEmpty() || password.isEmpty()) {
            Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.ERROR_LBL_TAG),
                    LocString.getString(activity, R.string.CREDENTIALS_REQUIRED_MSG_TAG),
                    LocString.getString(activity, R.string.OK_LBL_TAG));
            return;
        }

        Lib.hideSoftKeyboard(activity, etPassword);

        RequestObject requestObject = new RequestObject(createActivateMessage(distributorId, password), Constants.MsgTypeActivate);
        serviceApiHelperActivate = ServiceApiHelper.getInstance(activity);
        serviceApiHelperActivate.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject message) {
                onActivate(distributorId, message);
            }

            @Override
            public void onMsgFailure(String failedMessage) {
                onRefused(failedMessage);
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * A reply with a Status other than 1, or without UserId or SessionId, is a refusal. Otherwise
     * the user, session and mode are stored (file "Preferences", the keys Globals loads at start),
     * the daily login counts as done, the push token is sent, and StartupActivity takes the reply
     * as a login reply.
     */
    private void onActivate(String distributorId, JSONObject message) {
        Lib.RemoveProgress();
        try {
            if ((message.has("Status") && message.getInt("Status") != 1)
                    || !message.has("UserId") || message.optString("SessionId", "").isEmpty()) {
                onRefused(message.optString("Text", null));
                return;
            }

            int userId = message.getInt("UserId");
            String userName = message.optString("UserName", "");
            String signature = message.optString("Signature", "");

            Globals.userId = userId;
            Globals.userName = userName;
            Globals.userSignature = signature;
            Globals.activationComplete = true;

            SharedPreferences.Editor editor = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
            editor.putInt("UserId", userId);
            editor.putString("UserName", userName);
            editor.putString("UserSignature", signature);
            editor.putString("LoginId", distributorId);
            editor.putBoolean("ActivationComplete", true);
            editor.commit();

            Globals.setSessionId(activity, message.getString("SessionId"));
            if (message.has("AppMode"))
                Globals.setAppMode(activity, message.getInt("AppMode"));

            // Activation is this day's login: the next one is due in a day.
            Calendar now = Calendar.getInstance();
            Calendar nextLogin = Calendar.getInstance();
            nextLogin.add(Calendar.DAY_OF_MONTH, 1);
            Globals.setAutoLoginDate(activity, nextLogin);
            Globals.setAutoLoggedDate(activity, now);
        } catch (JSONException e) {
            e.printStackTrace();
            onRefused(null);
            return;
        }

        // The reply's branding may name other fonts.
        StartupActivity.setFonts(activity);

        registerPushToken();

        if (activity instanceof StartupActivity) {
            StartupActivity startupActivity = (StartupActivity) activity;
            startupActivity.setLeftMenuData();
            startupActivity.onLogin(message);
        }
    }

    /**
     * Sends the device's push token (type 6) in the background. Without Firebase on the device no
     * token is sent; activation does not wait for it.
     */
    private void registerPushToken() {
        try {
            FCMUtil.getToken(activity, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRefused(String text) {
        if (etPassword != null)
            etPassword.setText("");
        if (NmApplication.isActivityVisible()) {
            Lib.RemoveProgress();
            Lib.ShowErrorAlertDialog(activity, (text != null && !text.isEmpty()) ? text : null, false);
        } else {
            pendingPop = true;
        }
    }

    private void onFailure() {
        if (NmApplication.isActivityVisible()) {
            Lib.RemoveProgress();
            Lib.ShowErrorAlertDialog(activity, null, false);
        } else {
            pendingPop = true;
        }
    }

    /**
     * Builds the type 1 activation request. Like the login request it carries the id under
     * DistributorId and the password under Password.
     */
    static JSONObject createActivateMessage(String distributorId, String password) {
        JSONObject msg = new JSONObject();
        try {
            JSONObject jsonApi = new JSONObject();

            MessageWrapper builder = new MessageWrapper();
            jsonApi.put("Id", builder.create());

            JSONObject json = new JSONObject();
            json.put("Type", Constants.MsgTypeActivate);
            json.put("DistributorId", distributorId == null ? "" : distributorId);
            json.put("Password", password == null ? "" : password);

            jsonApi.put("Message", json);
            msg.put("pridaLorApi", jsonApi);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }
}
