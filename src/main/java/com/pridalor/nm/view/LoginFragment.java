/*
 * Shows a sign-in form and, when the server asks, a license-agreement panel, both taken from one
 * inflated layout. initLoginView fills the form from Branding, localized strings and the id stored
 * under "LoginId" in the "Preferences" store, and login reads that form back. Globals.eulaDict is
 * shared state: it decides whether changeToEULAView runs, supplies every text of the agreement
 * panel, and is cleared only after an accepted reply. acceptEula is the only place that starts a
 * network call here; its result reaches onEulaAccepted or onFailure, and onDestroyView cancels it
 * and releases the views.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen of an activated app: shown when the REQUIRE_LOGIN_DAYS window has ended, and when a
 * login reply asks for a new license agreement. The form hands the id and password to
 * StartupActivity.login, whose reply handling shows the home screen, or on failure clears
 * PasswordET in parentView and shows the error. The EULA view sends the acceptance (type 62) and
 * then shows the home screen.
 */
public class LoginFragment extends ExtFragment {

    /**
     * Set in onAttach only when the host is a FragmentActivity; it is the context for strings,
     * preferences, dialogs and the network helper.
     */
    private FragmentActivity activity;
    /**
     * Held only while an acceptance call may be running, so onDestroyView can stop it.
     */
    private ServiceApiHelper serviceApiHelperAcceptEula;

    private EditText etDistributorId;
    private EditText etPassword;
    /**
     * Sibling panels of fragment_login; changeToEULAView hides loginView and shows eulaView, and
     * nothing here switches back.
     */
    private View loginView;
    private View eulaView;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_login, container, false);

        loginView = parentView.findViewById(R.id.sv_login);
        eulaView = parentView.findViewById(R.id.ll_eula);

        onReady(loginView);

        // Must run before changeToEULAView, which passes etPassword, assigned here, to
        // hideSoftKeyboard.
        initLoginView();

        // A reply that asked for the agreement put its texts in Globals before this screen was
        // created.
        if (Globals.eulaDict != null)
            changeToEULAView();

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
        // Stops the acceptance call before the views go; a later acceptEula fetches a fresh
        // helper.
        if (serviceApiHelperAcceptEula != null) {
            serviceApiHelperAcceptEula.stopCall();
            serviceApiHelperAcceptEula = null;
        }
        // With parentView null, a late changeToEULAView call returns at its first check instead of
        // touching released views.
        etDistributorId = null;
        etPassword = null;
        loginView = null;
        eulaView = null;
        parentView = null;

        super.onDestroyView();
    }

    /**
     * Nothing lies under this screen, so back leaves the app instead of emptying the stack.
     */
    @Override
    public void onBackPressed() {
        // activity is null when the host was not a FragmentActivity; back then does nothing.
        if (activity != null)
            activity.finish();
    }

    private void initLoginView() {
        ImageView ivLogo = parentView.findViewById(R.id.iv_logo);
        TextView tvTitle = parentView.findViewById(R.id.tv_title);
        TextView tvMessage = parentView.findViewById(R.id.tv_message);
        Button btnLogin = parentView.findViewById(R.id.btn_login);
        etDistributorId = parentView.findViewById(R.id.et_distributor_id);
        etPassword = parentView.findViewById(R.id.PasswordET);

        // The logo loads only when both the base URL and a non-empty file name are set; the URL is
        // their plain concatenation. Otherwise the image is removed from the layout.
        if (Branding.backgroundImgBaseUrl != null && Branding.appLogoMain != null && !Branding.appLogoMain.isEmpty()) {
            Lib.loadImage(ivLogo, Branding.backgroundImgBaseUrl + Branding.appLogoMain);
        } else {
            ivLogo.setVisibility(View.GONE);
        }

        tvTitle.setTextColor(Branding.appDefaultColorDark);
        btnLogin.setBackgroundColor(Branding.appDefaultColorDark);

        tvTitle.setText(LocString.getString(activity, R.string.LOGIN_LBL_TAG));
        // The same store and key that login writes, so the id saved on the last attempt comes back
        // here.
        SharedPreferences settings = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        String requiredLoginText = Globals.requiredLoginText;
        // Server text, when it is present and non-empty, replaces the localized default message.
        if (requiredLoginText == null || requiredLoginText.isEmpty())
            requiredLoginText = LocString.getString(activity, R.string.LOGIN_MSG_TAG);
        tvMessage.setText(requiredLoginText);

        etDistributorId.setHint(LocString.getString(activity, R.string.DISTRIBUTOR_ID_LBL_TAG));
        etPassword.setHint(LocString.getString(activity, R.string.PASSWORD_LBL_TAG));
        // Empty field when no id was ever saved.
        etDistributorId.setText(settings.getString("LoginId", ""));
        btnLogin.setText(LocString.getString(activity, R.string.LOGIN_LBL_TAG));

        // Styling runs after every text is set.
        Lib.setDarkModeTextColor(activity, etDistributorId, etPassword);
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        btnLogin.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                login();
            }
        });
    }

    /**
     * Both fields are required. The distributor id is remembered for the next time this screen
     * shows.
     */
    private void login() {
        // Only the id is trimmed, so "  ab12 " becomes "ab12" and an id of only spaces counts as
        // empty; spaces in the password are kept.
        String distributorId = etDistributorId.getText().toString().trim();
        String password = etPassword.getText().toString();

        if (distributorId.isEmpty() || password.isEmpty()) {
            Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.ERROR_LBL_TAG),
                    LocString.getString(activity, R.string.CREDENTIALS_REQUIRED_MSG_TAG),
                    LocString.getString(activity, R.string.OK_LBL_TAG));
            return;
        }

        Lib.hideSoftKeyboard(activity, etPassword);

        // The id is stored before the login result is known, so a failed attempt still keeps it;
        // apply writes in the background.
        SharedPreferences.Editor editor = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
        editor.putString("LoginId", distributorId);
        editor.apply();

        // Under any other host the click only saves the id.
        if (activity instanceof StartupActivity) {
            ((StartupActivity) activity).login(distributorId, password, Globals.sessionId, null);
        }
    }

    /**
     * Switches to the license agreement held in Globals.eulaDict: its text, the checkbox label
     * placed LabelTopOffset dp below the text, and the button, which works once the box is
     * checked.
     */
    public void changeToEULAView() {
        // No-op after onDestroyView or when no agreement is pending.
        if (parentView == null || Globals.eulaDict == null)
            return;

        Lib.hideSoftKeyboard(activity, etPassword);

        TextView tvText = parentView.findViewById(R.id.tv_eula_text);
        final CheckBox cbAccept = parentView.findViewById(R.id.cb_eula);
        final Button btnAccept = parentView.findViewById(R.id.btn_eula_accept);
        View acceptBlock = parentView.findViewById(R.id.ll_eula_accept);

        // Values are read as plain Objects; labels use toString, so a number would be shown as its
        // digits.
        Object text = Globals.eulaDict.get("AcceptEULAText");
        Object label = Globals.eulaDict.get("AcceptEULALabel");
        Object topOffset = Globals.eulaDict.get("AcceptEULALabelTopOffset");
        Object buttonLabel = Globals.eulaDict.get("AcceptEULAButtonLabel");

        // The agreement text is rendered as HTML; when it is missing the view is cleared.
        tvText.setText(text != null ? Html.fromHtml(text.toString()) : "");

        // A missing or empty label falls back to the localized default; the button label below
        // follows the same rule.
        if (label != null && !label.toString().isEmpty())
            cbAccept.setText(label.toString());
        else
            cbAccept.setText(LocString.getString(activity, R.string.EULA_ACCEPT_LBL_TAG));

        if (buttonLabel != null && !buttonLabel.toString().isEmpty())
            btnAccept.setText(buttonLabel.toString());
        else
            btnAccept.setText(LocString.getString(activity, R.string.CONTINUE_LBL_TAG));

        // Only an Integer offset is applied, clamped at zero and converted from dp to pixels: -8
        // gives 0, 12 gives 12 dp in pixels. Any other type keeps the layout's margin. The cast
        // expects ll_eula_accept to sit in a LinearLayout.
        if (topOffset instanceof Integer) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) acceptBlock.getLayoutParams();
            params.topMargin = Lib.converDpToPixel(activity, Math.max(0, (Integer) topOffset));
            acceptBlock.setLayoutParams(params);
        }

        btnAccept.setBackgroundColor(Branding.appDefaultColorDark);
        // Every time the panel is shown it starts unchecked, with the button disabled and at half
        // opacity.
        cbAccept.setChecked(false);
        btnAccept.setEnabled(false);
        btnAccept.setAlpha(0.5f);
        // Keeps the button's enabled state and opacity in step with the box.
        cbAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btnAccept.setEnabled(isChecked);
                btnAccept.setAlpha(isChecked ? 1f : 0.5f);
            }
        });
        btnAccept.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The request goes out only while the box is checked.
                if (cbAccept.isChecked())
                    acceptEula();
            }
        });

        StartupActivity.setFontForContainer((ViewGroup) eulaView);

        // The swap comes last, once the panel is filled.
        loginView.setVisibility(View.GONE);
        eulaView.setVisibility(View.VISIBLE);
    }

    private void acceptEula() {
        // Version 0 is sent when the entry is missing or not an Integer.
        int version = 0;
        Object v = Globals.eulaDict != null ? Globals.eulaDict.get("AcceptEULAVersion") : null;
        if (v instanceof Integer)
            version = (Integer) v;

        RequestObject requestObject = new RequestObject(createEulaAcceptMessage(version), Constants.MsgTypeEULAUpdateAccept);
        serviceApiHelperAcceptEula = ServiceApiHelper.getInstance(activity);
        // A reply goes to onEulaAccepted; a server failure text or an HTTP failure (null text)
        // goes to onFailure.
        serviceApiHelperAcceptEula.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject message) {
                onEulaAccepted(message);
            }

            @Override
            public void onMsgFailure(String failedMessage) {
                onFailure(failedMessage);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });
    }

    /**
     * A reply with a Status other than 1 is a refusal and shows its Text. Otherwise the pending
     * agreement is cleared and the home screen replaces the stack, as after a normal login.
     */
    private void onEulaAccepted(JSONObject message) {
        // Progress is removed for every reply, refusals included.
        Lib.RemoveProgress();
        try {
            // A null reply, or one without Status, counts as accepted: {"Status":0,"Text":"x"}
            // calls onFailure("x"), {"Status":1} goes on. A Status that is not an int throws, is
            // logged, and also goes on as accepted.
            if (message != null && message.has("Status") && message.getInt("Status") != 1) {
                onFailure(message.optString("Text", null));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Clears the agreement both in memory and in whatever Globals stores for the activity, so
        // it is not shown again.
        Globals.eulaDict = null;
        Globals.clearAcceptEula(activity);
        FragmentUtil.replace(activity, MainViewFragment.newInstance(), true);
    }

    /**
     * When the app is visible the progress is removed and the error shown; an empty text is passed
     * as null. Otherwise only the inherited pendingPop flag is set.
     */
    private void onFailure(String errorMsg) {
        if (NmApplication.isActivityVisible()) {
            Lib.RemoveProgress();
            Lib.ShowErrorAlertDialog(activity, (errorMsg != null && !errorMsg.isEmpty()) ? errorMsg : null, false);
        } else {
            pendingPop = true;
        }
    }

    /**
     * Builds the type 62 request that accepts the license agreement of the given version.
     */
    static JSONObject createEulaAcceptMessage(int version) {
        // Shape: outer key -> {"Id": ..., "Message": {"Type": ..., "Version": version}}. On a
        // JSONException the partly filled object is returned as is.
        JSONObject msg = new JSONObject();
        try {
            JSONObject jsonApi = new JSONObject();

            MessageWrapper builder = new MessageWrapper();
            jsonApi.put("Id", builder.create());

            JSONObject json = new JSONObject();
            json.put("Type", Constants.MsgTypeEULAUpdateAccept);
            json.put("Version", version);

            jsonApi.put("Message", json);
            msg.put("pridaLorApi", jsonApi);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }
}
