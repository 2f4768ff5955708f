/*
 * Edits the contact and address details of one sent sample and saves them to the server. The
 * arguments bundle carries the sample and a JSON string of states per country: onCreate reads
 * them, onCreateView builds and wires the views, and setDataToViews fills the fields and builds a
 * state picker. On save, updateSentSample validates through errorsExist and hasSampleInfoChanged,
 * copies the trimmed field values into the held SentSample, and modifySampleServerSide enqueues
 * the request. onUpdateSample applies the reply and notifies the listener, while onDestroyView
 * unregisters the layout listener, stops the request and drops every reference.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.message.SampleHistoryEditInfoMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.SentSample;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Full-screen editor for a single SentSample; the host learns about a successful save only through
 * SamplesSentDetailEditFragmentListener.
 */
public class SamplesSentDetailEditFragment extends ExtFragment {
    private FragmentActivity activity;
    private View bottomNavToolbar;
    private TextView btnActionCancel;
    private TextView btnActionSave;
    private AppCompatEditText etSampleEmail;
    private AppCompatEditText etSampleFirstName;
    private AppCompatEditText etSampleLastName;
    private AppCompatEditText etSamplePhone;
    /**
     * Last field from the fields list that gained focus; losing focus never clears it, so it keeps
     * pointing at the most recent one for the keyboard toolbar buttons.
     */
    private AppCompatEditText fieldInFocus;
    /**
     * Ordered list that drives the Next button; the state and country fields are not in it.
     */
    private ArrayList<EditText> fields;
    /**
     * Remembers the last keyboard state seen so the toolbar is toggled only on a change, not on
     * every layout pass.
     */
    private boolean keyboardIsOpen;
    private SamplesSentDetailEditFragmentListener listener;
    private AppCompatEditText memberAddressCityET;
    private AppCompatEditText memberAddressCountryET;
    private AppCompatEditText memberAddressLine1ET;
    private AppCompatEditText memberAddressLine2ET;
    private AppCompatEditText memberAddressStateET;
    private AppCompatEditText memberAddressZipET;
    private View rlCancel;
    private View rlSave;
    /**
     * Map value for the chosen state, sent to the server as the state abbreviation; stays null
     * when no matching key was found.
     */
    private String selectedStateAbbr;
    private SentSample sentSample;
    private ServiceApiHelper serviceApiHelperUpdateSample;
    /**
     * Position of the current state in the sorted key list, used as the picker's preselected row.
     */
    private int stateIndex;
    /**
     * Keys are what the picker and the state field show; values are what is stored in
     * selectedStateAbbr.
     */
    private HashMap<String, String> states;
    /**
     * JSON object keyed by country abbreviation, read from the STATES argument.
     */
    private String statesStr;
    private ScrollView svContent;
    private View toolbar;
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;

    public interface SamplesSentDetailEditFragmentListener {
        void onSentSampleUpdated(SentSample sentSample);
    }

    /**
     * The keys SENT_SAMPLE and STATES must match the ones read back in onCreate.
     */
    public static SamplesSentDetailEditFragment newInstance(SentSample sample, String statesJson) {
        SamplesSentDetailEditFragment fragment = new SamplesSentDetailEditFragment();
        Bundle args = new Bundle();
        args.putParcelable("SENT_SAMPLE", sample);
        args.putString("STATES", statesJson);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is not kept in the arguments bundle, and onDestroyView clears it.
     */
    public void setListener(SamplesSentDetailEditFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, sentSample stays null and setDataToViews fills nothing and wires no
        // buttons; it only calls onReady.
        if (args != null) {
            this.sentSample = (SentSample) args.getParcelable("SENT_SAMPLE");
            this.statesStr = args.getString("STATES");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is assigned only for a FragmentActivity context; it is later used for dialogs,
        // localized strings, the service helper and FragmentUtil.remove.
        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated root is kept in the inherited parentView, which the layout listener and
        // onDestroyView rely on.
        this.parentView = inflater.inflate(R.layout.fragment_samples_sent_detail_edit, null);
        StartupActivity.setFontForContainer((ViewGroup) this.parentView);
        StartupActivity.setAlphaToImages((ViewGroup) this.parentView);
        this.svContent = (ScrollView) this.parentView.findViewById(R.id.sv_content);
        this.etSampleFirstName = (AppCompatEditText) this.parentView.findViewById(R.id.et_sample_first_name);
        this.etSampleLastName = (AppCompatEditText) this.parentView.findViewById(R.id.et_sample_last_name);
        this.etSampleEmail = (AppCompatEditText) this.parentView.findViewById(R.id.et_sample_email);
        this.etSamplePhone = (AppCompatEditText) this.parentView.findViewById(R.id.et_sample_phone);
        this.memberAddressLine1ET = (AppCompatEditText) this.parentView.findViewById(R.id.memberAddressLine1ET);
        this.memberAddressLine2ET = (AppCompatEditText) this.parentView.findViewById(R.id.memberAddressLine2ET);
        this.memberAddressCityET = (AppCompatEditText) this.parentView.findViewById(R.id.memberAddressCityET);
        this.memberAddressStateET = (AppCompatEditText) this.parentView.findViewById(R.id.memberAddressStateET);
        this.memberAddressZipET = (AppCompatEditText) this.parentView.findViewById(R.id.memberAddressZipET);
        this.memberAddressCountryET = (AppCompatEditText) this.parentView.findViewById(R.id.memberAddressCountryET);
        this.toolbar = this.parentView.findViewById(R.id.toolbar);
        this.btnActionCancel = (TextView) this.parentView.findViewById(R.id.btn_action_cancel);
        this.btnActionSave = (TextView) this.parentView.findViewById(R.id.btn_action_save);
        this.rlSave = this.parentView.findViewById(R.id.rl_save);
        this.rlCancel = this.parentView.findViewById(R.id.rl_cancel);
        this.bottomNavToolbar = this.parentView.findViewById(R.id.rl_search_toolbar);
        ImageView hamburgerImageId = (ImageView) this.parentView.findViewById(R.id.hamburgerImageId);
        Button btnLeft = (Button) this.parentView.findViewById(R.id.btn_left);
        Button btnRight = (Button) this.parentView.findViewById(R.id.btn_right);
        this.toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        ImageViewCompat.setImageTintList(hamburgerImageId, ColorStateList.valueOf(Branding.appAccentColor));
        // Insertion order is the Next order: first name, last name, email, phone, address lines,
        // city, zip.
        this.fields = new ArrayList<>();
        this.fields.add(this.etSampleFirstName);
        this.fields.add(this.etSampleLastName);
        this.fields.add(this.etSampleEmail);
        this.fields.add(this.etSamplePhone);
        this.fields.add(this.memberAddressLine1ET);
        this.fields.add(this.memberAddressLine2ET);
        this.fields.add(this.memberAddressCityET);
        this.fields.add(this.memberAddressZipET);
        Iterator<EditText> it = this.fields.iterator();
        while (it.hasNext()) {
            // Each listener only records focus gain, casting the view back to AppCompatEditText.
            it.next().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        SamplesSentDetailEditFragment.this.fieldInFocus = (AppCompatEditText) v;
                    }
                }
            });
        }
        // Shows the keyboard toolbar while the soft keyboard takes up more than 500 px
        this.treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Returns early if parentView is null.
                if (SamplesSentDetailEditFragment.this.parentView != null) {
                    Rect r = new Rect();
                    SamplesSentDetailEditFragment.this.parentView.getWindowVisibleDisplayFrame(r);
                    // Example: root height 2000 px with a visible frame from top 0 to bottom 1300
                    // gives 700 px, which is more than 500, so the keyboard counts as open; a
                    // bottom of 1700 gives 300 px, which counts as closed.
                    if (((double) (SamplesSentDetailEditFragment.this.parentView.getRootView().getHeight() - (r.bottom - r.top))) > 500.0d) {
                        if (!SamplesSentDetailEditFragment.this.keyboardIsOpen) {
                            SamplesSentDetailEditFragment.this.shouldHideBottomToolbar(true, SamplesSentDetailEditFragment.this);
                            // 0 is View.VISIBLE, and 8 below is View.GONE.
                            SamplesSentDetailEditFragment.this.bottomNavToolbar.setVisibility(0);
                            SamplesSentDetailEditFragment.this.keyboardIsOpen = true;
                        }
                    } else if (SamplesSentDetailEditFragment.this.keyboardIsOpen) {
                        SamplesSentDetailEditFragment.this.bottomNavToolbar.setVisibility(8);
                        SamplesSentDetailEditFragment.this.shouldHideBottomToolbar(false, SamplesSentDetailEditFragment.this);
                        SamplesSentDetailEditFragment.this.keyboardIsOpen = false;
                    }
                }
            }
        };
        // The same listener object is kept in treeObserver because onDestroyView must pass this
        // exact instance to remove it.
        this.parentView.getViewTreeObserver().addOnGlobalLayoutListener(this.treeObserver);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SamplesSentDetailEditFragment.this.keyboardToolbarEntryCloseCB();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SamplesSentDetailEditFragment.this.keyboardToolbarEntryNextCB();
            }
        });
        setDataToViews();
        return this.parentView;
    }

    @Override
    public void onDestroyView() {
        // Removal must happen before treeObserver is nulled further down, or the listener could
        // not be removed.
        this.parentView.getViewTreeObserver().removeOnGlobalLayoutListener(this.treeObserver);
        // The helper is non-null only after a save was sent, so stopCall is skipped when nothing
        // was enqueued.
        ServiceApiHelper serviceApiHelper = this.serviceApiHelperUpdateSample;
        if (serviceApiHelper != null) {
            serviceApiHelper.stopCall();
        }
        this.bottomNavToolbar = null;
        this.fields = null;
        this.fieldInFocus = null;
        this.svContent = null;
        this.etSampleFirstName = null;
        this.etSampleLastName = null;
        this.etSampleEmail = null;
        this.etSamplePhone = null;
        this.memberAddressLine1ET = null;
        this.memberAddressLine2ET = null;
        this.memberAddressCityET = null;
        this.memberAddressStateET = null;
        this.memberAddressZipET = null;
        this.memberAddressCountryET = null;
        this.btnActionCancel = null;
        this.btnActionSave = null;
        this.rlSave = null;
        this.rlCancel = null;
        this.toolbar = null;
        this.sentSample = null;
        this.statesStr = null;
        this.activity = null;
        this.states = null;
        this.listener = null;
        this.serviceApiHelperUpdateSample = null;
        this.selectedStateAbbr = null;
        this.treeObserver = null;
        // The super call comes last, after every local reference has been cleared.
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
    }

    private void onBack() {
        FragmentUtil.remove(this.activity);
    }

    /**
     * Nothing happens until some field in the list has been focused at least once.
     */
    private void keyboardToolbarEntryCloseCB() {
        AppCompatEditText appCompatEditText = this.fieldInFocus;
        if (appCompatEditText != null) {
            Lib.hideSoftKeyboard(getActivity(), appCompatEditText);
        }
    }

    // Moves focus to the field after the focused one, or closes the keyboard after the last field
    private void keyboardToolbarEntryNextCB() {
        // Example with 8 fields and focus on city: nextIndex counts each non-matching field,
        // reaching 6 at city, then becomes 7, so zip gets focus. With focus on zip it becomes 8,
        // which equals the size, so the keyboard is closed instead. If the focused field is not in
        // the list, the loop ends with no action. If fields is null, the exception is logged.
        try {
            Iterator<EditText> it = this.fields.iterator();
            int nextIndex = 0;
            while (it.hasNext()) {
                if (it.next() == this.fieldInFocus) {
                    nextIndex++;
                    if (nextIndex >= this.fields.size()) {
                        keyboardToolbarEntryCloseCB();
                    } else {
                        this.fields.get(nextIndex).requestFocus();
                    }
                    return;
                }
                nextIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDataToViews() {
        if (this.sentSample != null) {
            // The raw stored value is shown first; it is replaced only when a non-empty states map
            // exists for the sample's country.
            this.memberAddressStateET.setText(this.sentSample.getStateAbbr());
            try {
                // The states map is built only when both the states JSON and the country
                // abbreviation are non-empty.
                if (!(this.statesStr == null || this.statesStr.isEmpty() || this.sentSample.getCountryAbbr() == null || this.sentSample.getCountryAbbr().isEmpty())) {
                    String countryEntryKey = this.sentSample.getCountryAbbr();
                    final JSONObject res = new JSONObject(this.statesStr);
                    // A missing country entry, or one whose value is a plain string, yields an
                    // empty map, so no picker is attached and the raw value stays in the field.
                    if (!res.has(countryEntryKey) || (res.get(countryEntryKey) instanceof String)) {
                        this.states = new HashMap<>();
                    } else {
                        // The country entry must be an object holding a "States" array; a parse
                        // failure is caught below and leaves the field as plain text.
                        this.states = SamplesFragment.getHashMap(res.getJSONObject(countryEntryKey).getJSONArray("States"));
                    }
                    if (this.states != null && this.states.size() > 0) {
                        // Stored values of two characters or fewer are treated as map values and
                        // turned back into their key; longer ones are used as the key directly.
                        // For example, "TX" is looked up by value, while a full state name is used
                        // as is.
                        String selectedStateAbbreviation = this.sentSample.getStateAbbr().length() <= 2 ? SamplesFragment.getKeyFromValue(this.states, this.sentSample.getStateAbbr()) : this.sentSample.getStateAbbr();
                        final ArrayList<String> statesArr = new ArrayList<>(this.states.keySet());
                        // Sorting makes the picker list alphabetical, and stateIndex always refers
                        // to a position in this sorted list.
                        Collections.sort(statesArr);
                        // If the key is not in the map, selectedStateAbbr stays null, and
                        // errorsExist then reports the state as missing.
                        if (this.states.containsKey(selectedStateAbbreviation)) {
                            this.selectedStateAbbr = this.states.get(selectedStateAbbreviation);
                        }
                        int indexOf = statesArr.indexOf(selectedStateAbbreviation);
                        this.stateIndex = indexOf;
                        // A key that was not found falls back to the first entry for the picker's
                        // preselection.
                        if (indexOf == -1) {
                            this.stateIndex = 0;
                        }
                        this.memberAddressStateET.setText(selectedStateAbbreviation);
                        // The click handler exists only on this path, so without a states map
                        // tapping the state field opens nothing.
                        this.memberAddressStateET.setOnClickListener(new OnOneClickListener() {
                            @Override
                            public void onOneClick(View v) {
                                if (statesArr.size() > 0) {
                                    // The current stateIndex is passed as the preselected row; the
                                    // lambda receives the chosen position in statesArr.
                                    new CustomBottomSheetListDialogFragment(SamplesSentDetailEditFragment.this.activity, null,
                                            LocString.getString(SamplesSentDetailEditFragment.this.activity, R.string.STATE_LBL_TAG),
                                            statesArr, null, null, false, true, false,
                                            SamplesSentDetailEditFragment.this.stateIndex, index -> {
                                        // Updates the shown name, the index for the next opening,
                                        // and the stored value, which is looked up from the map by
                                        // the chosen key.
                                        String stateName = statesArr.get(index);
                                        SamplesSentDetailEditFragment.this.memberAddressStateET.setText(stateName);
                                        SamplesSentDetailEditFragment.this.stateIndex = index;
                                        try {
                                            SamplesSentDetailEditFragment.this.selectedStateAbbr = SamplesSentDetailEditFragment.this.states.get(statesArr.get(index));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }).show();
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cancel and save are wired only when a sample is present.
            this.rlCancel.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    SamplesSentDetailEditFragment.this.onBack();
                }
            });
            this.rlSave.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // true takes the path that asks for confirmation before anything is changed.
                    SamplesSentDetailEditFragment.this.updateSentSample(true);
                }
            });
            // -1 is ARGB 0xFFFFFFFF, opaque white; MEASURED_STATE_MASK is 0xFF000000, used below
            // as an opaque black fill.
            this.btnActionSave.setTextColor(-1);
            this.btnActionCancel.setTextColor(-1);
            Lib.setGradientDrawableColor(this.btnActionSave, ViewCompat.MEASURED_STATE_MASK);
            Lib.setGradientDrawableColor(this.btnActionCancel, ViewCompat.MEASURED_STATE_MASK);
            this.etSampleFirstName.setText(this.sentSample.getFirstName());
            this.etSampleLastName.setText(this.sentSample.getLastName());
            this.etSampleEmail.setText(this.sentSample.getEmail());
            this.etSamplePhone.setText(this.sentSample.getTelephone());
            this.memberAddressLine1ET.setText(this.sentSample.getStreet());
            this.memberAddressLine2ET.setText(this.sentSample.getStreet2());
            this.memberAddressCityET.setText(this.sentSample.getCity());
            this.memberAddressZipET.setText(this.sentSample.getPostalCode());
            // The country is shown but disabled; it is not in fields and is never read back, so
            // the stored country is what gets saved.
            this.memberAddressCountryET.setText(this.sentSample.getCountryAbbr());
            this.memberAddressCountryET.setEnabled(false);
        }
        // onReady runs whether or not a sample was loaded.
        onReady(this.toolbar, this.svContent);
    }

    /**
     * With isRequiered true, the values are applied only after the user confirms; with false, they
     * are applied at once. Within this class, only true is passed.
     */
    private void updateSentSample(boolean isRequiered) {
        String firstName = this.etSampleFirstName.getText().toString().trim();
        String lastName = this.etSampleLastName.getText().toString().trim();
        String email = this.etSampleEmail.getText().toString().trim();
        String phone = this.etSamplePhone.getText().toString().trim();
        String addressLine1 = this.memberAddressLine1ET.getText().toString().trim();
        String addressLine2 = this.memberAddressLine2ET.getText().toString().trim();
        String city = this.memberAddressCityET.getText().toString().trim();
        String zip = this.memberAddressZipET.getText().toString().trim();
        // The state comes from selectedStateAbbr, not from the state field, because the field
        // shows the map key.
        String stateAbbr = this.selectedStateAbbr;
        // errorsExist shows its own error dialog. If the values are valid but unchanged, nothing
        // happens and no message is shown.
        if (!errorsExist(firstName, lastName, email, phone, addressLine1, city, stateAbbr, zip) && hasSampleInfoChanged()) {
            if (isRequiered) {
                Lib.ShowAlertDialog(this.activity, null, LocString.getString(this.activity, R.string.SURE_TO_EDIT_SAMPLE_LBL_TAG), LocString.getString(this.activity, R.string.YES_LBL_TAG), LocString.getString(this.activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        ((Dialog) v.getTag()).cancel();
                        // The held sample is changed in place before the request, so it keeps the
                        // new values even if the server call fails.
                        SentSample sample = SamplesSentDetailEditFragment.this.sentSample;
                        sample.setFirstName(firstName);
                        sample.setLastName(lastName);
                        // For example, "Ann" and "Lee" give a prospect name of "Ann Lee".
                        sample.setProspectName(String.format("%s %s", new Object[]{firstName, lastName}));
                        Object[] args = new Object[3];
                        args[0] = city;
                        args[1] = SamplesSentDetailEditFragment.this.selectedStateAbbr;
                        args[2] = sample.getCountryAbbr();
                        // For example, city "Austin", state "TX" and country "US" give "Austin TX
                        // US"; a ProspectAddress in the server reply replaces it.
                        sample.setProspectAddress(String.format("%s %s %s", args));
                        sample.setEmail(email);
                        sample.setTelephone(phone);
                        sample.setStreet(addressLine1);
                        sample.setStreet2(addressLine2);
                        sample.setCity(city);
                        sample.setStateAbbr(SamplesSentDetailEditFragment.this.selectedStateAbbr);
                        sample.setPostalCode(zip);
                        SamplesSentDetailEditFragment.this.modifySampleServerSide();
                    }
                }, null);
            } else {
                // Same updates as the confirmed branch, applied without asking.
                this.sentSample.setFirstName(firstName);
                this.sentSample.setLastName(lastName);
                this.sentSample.setProspectName(String.format("%s %s", new Object[]{firstName, lastName}));
                SentSample sample = this.sentSample;
                Object[] args = new Object[3];
                args[0] = city;
                args[1] = this.selectedStateAbbr;
                args[2] = sample.getCountryAbbr();
                sample.setProspectAddress(String.format("%s %s %s", args));
                this.sentSample.setEmail(email);
                this.sentSample.setTelephone(phone);
                this.sentSample.setStreet(addressLine1);
                this.sentSample.setStreet2(addressLine2);
                this.sentSample.setCity(city);
                this.sentSample.setStateAbbr(this.selectedStateAbbr);
                this.sentSample.setPostalCode(zip);
                modifySampleServerSide();
            }
            // On the confirmation path this runs as soon as the dialog opens, before the user
            // answers; any exception is only logged.
            try {
                Lib.hideSoftKeyboard(this.activity, this.activity.getCurrentFocus());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void modifySampleServerSide() {
        // The request is built from the already updated sentSample, with the edit-info message
        // type.
        RequestObject requestObject = new RequestObject(SampleHistoryEditInfoMessage.create(this.sentSample), Constants.MsgTypeSamplesEditInfo);
        // Kept in a field so onDestroyView can stop the call.
        this.serviceApiHelperUpdateSample = ServiceApiHelper.getInstance(this.activity);
        // Success goes to onUpdateSample; both a message failure and an HTTP failure go to
        // onFailure, the latter with a null message.
        this.serviceApiHelperUpdateSample.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                SamplesSentDetailEditFragment.this.onUpdateSample(jsonObject);
            }

            @Override
            public void onMsgFailure(String message) {
                SamplesSentDetailEditFragment.this.onFailure(message);
            }

            @Override
            public void onHttpFailure() {
                SamplesSentDetailEditFragment.this.onFailure(null);
            }
        });
    }

    private void onUpdateSample(JSONObject jsonObject) {
        try {
            // Only a non-empty "Text" shows an alert, and its OK button closes the screen through
            // onBack; without it the screen stays open.
            if (jsonObject.has("Text")) {
                String message = jsonObject.getString("Text");
                if (!message.isEmpty()) {
                    Lib.ShowAlertDialog(this.activity, null, message, LocString.getString(this.activity, R.string.OK_LBL_TAG), null, dialogInterface -> onBack());
                }
            }
            // The server's address replaces the one built locally in updateSentSample.
            if (jsonObject.has("ProspectAddress")) {
                this.sentSample.setProspectAddress(jsonObject.getString("ProspectAddress"));
            }
            // The listener is notified even when no text was shown; a JSON read exception skips
            // this step and is only logged.
            if (this.listener != null) {
                this.listener.onSentSampleUpdated(this.sentSample);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onFailure(String message) {
        try {
            // The progress indicator is removed before either the error dialog or the deferred
            // case.
            Lib.RemoveProgress();
            if (NmApplication.isActivityVisible()) {
                Lib.ShowErrorAlertDialog(this.activity, message, false);
            } else {
                // When the activity is not visible, no dialog is shown and the inherited
                // pendingPop flag is set instead.
                this.pendingPop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if any trimmed field differs from the sample or the chosen state differs from
     * the stored one; the country is not compared, since it cannot be edited.
     */
    private boolean hasSampleInfoChanged() {
        String firstName = this.etSampleFirstName.getText().toString().trim();
        String lastName = this.etSampleLastName.getText().toString().trim();
        String email = this.etSampleEmail.getText().toString().trim();
        String phone = this.etSamplePhone.getText().toString().trim();
        String addressLine1 = this.memberAddressLine1ET.getText().toString().trim();
        String addressLine2 = this.memberAddressLine2ET.getText().toString().trim();
        String city = this.memberAddressCityET.getText().toString().trim();
        String zip = this.memberAddressZipET.getText().toString().trim();
        return !this.sentSample.getFirstName().equals(firstName) || !this.sentSample.getLastName().equals(lastName) || !this.sentSample.getEmail().equals(email) || !this.sentSample.getTelephone().equals(phone) || !this.sentSample.getStreet().equals(addressLine1) || !this.sentSample.getStreet2().equals(addressLine2) || !this.sentSample.getCity().equals(city) || !this.sentSample.getPostalCode().equals(zip) || !this.sentSample.getStateAbbr().equals(this.selectedStateAbbr);
    }

    /**
     * Returns true and shows one error dialog when anything is wrong. Missing fields are joined
     * with commas, followed by a singular or plural "required" phrase, and any email problem is
     * added after a blank line.
     */
    private boolean errorsExist(String firstName, String lastName, String email, String phone, String addressLine1, String city, String state, String zip) {
        // result collects the labels of missing fields, counterR counts them, and emailErr holds a
        // separate format message for email.
        String result = "";
        boolean isError = false;
        String emailErr = "";
        int counterR = 0;
        try {
            if (firstName == null || firstName.length() == 0) {
                isError = true;
                result = result + LocString.getString(this.activity, R.string.FIRST_NAME_LBL_TAG);
                // This is the first check, so the count always starts at one here.
                counterR = 0 + 1;
            }
            if (lastName == null || lastName.length() == 0) {
                isError = true;
                if (result.length() != 0) {
                    result = result + ", ";
                }
                result = result + LocString.getString(this.activity, R.string.LAST_NAME_LBL_TAG);
                counterR++;
            }
            // The email checks are exclusive: empty counts as missing, otherwise more than 128
            // characters is too long, otherwise a failed format check is invalid.
            if (email == null || email.length() <= 0) {
                isError = true;
                if (result.length() != 0) {
                    result = result + ", ";
                }
                result = result + LocString.getString(this.activity, R.string.EMAIL_LBL_TAG);
                counterR++;
            } else if (email.length() > 128) {
                isError = true;
                emailErr = LocString.getString(this.activity, R.string.EMAIL_LBL_TAG) + " " + LocString.getString(this.activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
            } else if (!Lib.IsEmailValid(email)) {
                isError = true;
                // The invalid message starts with the typed address itself.
                emailErr = email + " " + LocString.getString(this.activity, R.string.SEND_INVIATION_EMAIL_INVALID_TAG) + " ";
            }
            if (phone == null || phone.length() == 0) {
                isError = true;
                if (result.length() != 0) {
                    result = result + ", ";
                }
                result = result + LocString.getString(this.activity, R.string.EVENT_TELEPHONE_LBL_TAG);
                counterR++;
            }
            if (addressLine1 == null || addressLine1.length() == 0) {
                isError = true;
                if (result.length() != 0) {
                    result = result + ", ";
                }
                result = result + LocString.getString(this.activity, R.string.EVENT_STREET_LBL_TAG);
                counterR++;
            }
            if (city == null || city.length() == 0) {
                isError = true;
                if (result.length() != 0) {
                    result = result + ", ";
                }
                result = result + LocString.getString(this.activity, R.string.CITY_LBL_TAG);
                counterR++;
            }
            // Only the state is trimmed here, since it comes from selectedStateAbbr rather than
            // from trimmed field text.
            if (state == null || state.trim().length() == 0) {
                isError = true;
                if (result.length() != 0) {
                    result = result + ", ";
                }
                result = result + LocString.getString(this.activity, R.string.STATE_LBL_TAG);
                counterR++;
            }
            if (zip == null || zip.length() == 0) {
                isError = true;
                if (result.length() != 0) {
                    result = result + ", ";
                }
                result = result + LocString.getString(this.activity, R.string.EVENT_ZIPCODE_LBL_TAG);
                counterR++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If an exception occurs while collecting, the flag gathered so far is returned and no
            // dialog is shown.
            return isError;
        }
        // With no errors, false is returned and no dialog is shown.
        if (!isError) {
            return isError;
        }
        try {
            if (counterR > 0) {
                // Example: if only the first name is missing, counterR is 1 and the singular
                // phrase is used; if first name and city are missing, result is "<first>, <city>"
                // plus the plural phrase. With only an email problem, counterR is 0 and no phrase
                // is added.
                if (counterR == 1) {
                    result = result + " " + LocString.getString(this.activity, R.string.ADD_HELPER_DIST_ID_REQUIRED_TAG);
                } else {
                    result = result + " " + LocString.getString(this.activity, R.string.VALIDATE_ARE_REQUIRED_STR);
                }
            }
            if (emailErr.length() > 0) {
                result = result + "\n\n" + emailErr;
            }
            // The assembled message is shown under the localized error title, with a single OK
            // button.
            Lib.ShowSimpleAlertDialog(this.activity, LocString.getString(this.activity, R.string.ERROR_LBL_TAG), result, LocString.getString(this.activity, R.string.OK_LBL_TAG));
            return isError;
        } catch (Exception exception) {
            exception.printStackTrace();
            return isError;
        }
    }
}
