/*
 * Shows the details of one sent sample and offers three actions: viewing its prospect, editing its
 * shipping address, and cancelling it. The sample and a states string arrive through the fragment
 * arguments and are held in fields. setDataToViews fills every view from sentSample, and it runs
 * again after a cancel response or an edit result so that the screen follows the changed object.
 * Each action is reported to the host listener with its kind and a credits count, which is -1 when
 * the count is unknown. A cancel needs a confirmation dialog before the server request is sent,
 * and onDestroyView stops that request if it was started.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.message.SampleHistoryCancelMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.SentSample;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class SamplesSentDetailFragment extends ExtFragment {
    private SamplesSentDetailFragmentListener listener;
    /**
     * Kinds of change reported to the listener. Only CANCELLED_SAMPLE carries a real credits
     * count.
     */
    public enum SentSampleAction { UPDATED_SAMPLE, CANCELLED_SAMPLE, VIEW_SAMPLE_PROSPECT }

    /**
     * Keys used by newInstance to write the arguments and by onCreate to read them back.
     */
    private static final String SENT_SAMPLE = "SENT_SAMPLE", STATES = "STATES";

    private ScrollView svContent;
    private LinearLayout toolbar, llTrackingInfo, llTrackingDate;
    private TextView tvTrackingNumber, tvTrackingEstDate, btnActionCancelSample, tvSampleDate, tvSampleStatus, tvSampleName, tvSampleSKU, tvSampleOrderId, tvSampleProspectName,
            tvSampleProspectEmail, tvSampleProspectTelephone, tvSampleStreet1, tvSampleStreet2, tvSampleCity, tvSampleState, tvSampleZipCode, tvSampleCountry,
            btnActionViewProspectDetails, btnActionEditShippingAddress;
    private RelativeLayout rlCancelSample, rlViewProspectDetails, rlEditShippingAddress;

    private SentSample sentSample;
    private String statesStr;
    private FragmentActivity activity;
    private ServiceApiHelper serviceApiHelperCancelSample;

    /**
     * Arguments are used instead of constructor parameters because the framework keeps a
     * fragment's arguments when it recreates the fragment.
     */
    public static SamplesSentDetailFragment newInstance(SentSample sentSample, String states){
        SamplesSentDetailFragment fragment = new SamplesSentDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(SENT_SAMPLE, sentSample);
        bundle.putString(STATES, states);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();

        if(bundle != null) {
            sentSample = bundle.getParcelable(SENT_SAMPLE);
            statesStr = bundle.getString(STATES);
            // The arguments are emptied once they are read. From here on the fields are the only
            // copy, and a later read of the arguments finds neither key.
            bundle.clear();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null when the context is not a FragmentActivity. LocString, the dialogs,
        // FragmentUtil and ServiceApiHelper all receive this field.
        if(context instanceof FragmentActivity)
            activity = (FragmentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // parentView is not declared here, so it comes from the base class. Inflating with a null
        // parent means the layout params of the root element are not applied.
        parentView = inflater.inflate(R.layout.fragment_samples_sent_detail, null);

        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        toolbar = parentView.findViewById(R.id.toolbar);
        svContent = parentView.findViewById(R.id.sv_content);

        rlCancelSample = parentView.findViewById(R.id.rl_cancel_sample);
        rlViewProspectDetails = parentView.findViewById(R.id.rl_view_prospect_details);
        rlEditShippingAddress = parentView.findViewById(R.id.rl_edit_shipping_address);
        llTrackingInfo = parentView.findViewById(R.id.ll_tracking_info);
        llTrackingDate = parentView.findViewById(R.id.ll_tracking_date);
        btnActionEditShippingAddress = parentView.findViewById(R.id.btn_action_edit_shipping_address);
        btnActionCancelSample = parentView.findViewById(R.id.btn_action_cancel_sample);
        btnActionViewProspectDetails = parentView.findViewById(R.id.btn_action_view_prospect_details);

        tvSampleDate = parentView.findViewById(R.id.tv_sample_date);
        tvSampleStatus = parentView.findViewById(R.id.tv_sample_status);
        tvSampleName = parentView.findViewById(R.id.tv_sample_name);
        tvSampleSKU = parentView.findViewById(R.id.tv_sample_SKU);
        tvSampleOrderId = parentView.findViewById(R.id.tv_sample_order_id);
        tvSampleProspectName = parentView.findViewById(R.id.tv_sample_prospect_name);
        tvSampleProspectEmail = parentView.findViewById(R.id.tv_sample_prospect_email);
        tvSampleProspectTelephone = parentView.findViewById(R.id.tv_sample_prospect_phone);
        tvSampleStreet1 = parentView.findViewById(R.id.tv_sample_street_1);
        tvSampleStreet2 = parentView.findViewById(R.id.tv_sample_street_2);
        tvSampleCity = parentView.findViewById(R.id.tv_sample_city);
        tvSampleState = parentView.findViewById(R.id.tv_sample_state);
        tvSampleZipCode = parentView.findViewById(R.id.tv_sample_zip_code);
        tvSampleCountry = parentView.findViewById(R.id.tv_sample_country);

        tvTrackingEstDate = parentView.findViewById(R.id.tv_tracking_date);
        tvTrackingNumber = parentView.findViewById(R.id.tv_tracking_number);

        ImageView hamburgerImage = parentView.findViewById(R.id.hamburgerImageId);

        TextView title = parentView.findViewById(R.id.tv_title_sample);
        // The localized label is lowercased and then only its first character is uppercased. For
        // example, "SAMPLE" becomes "Sample".
        String sampleLbl = LocString.getString(activity, R.string.SAMPLE_LBL_TAG);
        sampleLbl = sampleLbl.toLowerCase();
        StringBuilder sampleSb = new StringBuilder(sampleLbl);
        sampleSb.setCharAt(0, Character.toUpperCase(sampleSb.charAt(0)));
        title.setText(sampleSb.toString());

        toolbar.setBackgroundColor(Branding.appTopToolbarColor);

        ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));

        // This must come after every findViewById above, because setDataToViews writes into those
        // views.
        setDataToViews();

        return parentView;
    }

    @Override
    public void onDestroyView() {
        // Stops the cancel request if one was started. Its callbacks reach the views and the
        // activity that are nulled just below.
        if(serviceApiHelperCancelSample != null) serviceApiHelperCancelSample.stopCall();

        // The view references are dropped so the fragment holds nothing from the destroyed view
        // hierarchy. The listener and data are cleared too, so later callbacks report nothing.
        toolbar = null; svContent = null; btnActionCancelSample = null; tvSampleDate = null; tvSampleStatus = null; tvSampleName = null;
        tvSampleSKU = null; tvSampleOrderId = null; tvSampleProspectName = null; tvSampleProspectEmail = null; tvSampleProspectTelephone = null;
        tvSampleStreet1 = null; tvSampleStreet2 = null; tvSampleCity = null; tvSampleState = null; tvSampleZipCode = null; tvSampleCountry = null;
        btnActionViewProspectDetails = null; btnActionEditShippingAddress = null;

        rlCancelSample = null; rlViewProspectDetails = null; rlEditShippingAddress = null;

        sentSample = null; statesStr = null; activity = null; listener = null; serviceApiHelperCancelSample = null;

        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        FragmentUtil.remove(activity);
    }

    /**
     * Fills the views from sentSample and wires the action rows. It is safe to call again and is
     * rerun after a cancel or an edit. When sentSample is null, only onReady is called.
     */
    private void setDataToViews(){
        if(sentSample != null) {
            SimpleDateFormat sdf;
            // Dates use a month-first pattern for English and a day-first pattern otherwise. Both
            // use a 12-hour clock with an AM/PM marker.
            if(Lib.isLanguageEN())
                sdf = new SimpleDateFormat("M/d/yyyy hh:mm a", Lib.getLocale());
            else
                sdf = new SimpleDateFormat("d/M/yyyy hh:mm a", Lib.getLocale());

            // The optional rows are hidden first and then shown case by case. Because this method
            // reruns, a sample whose status code becomes "C" loses its cancel and edit rows.
            rlCancelSample.setVisibility(View.GONE);
            rlEditShippingAddress.setVisibility(View.GONE);
            llTrackingInfo.setVisibility(View.GONE);

            // Any status code other than "C" shows both the cancel row and the edit row. The code
            // is dereferenced directly, so it must not be null.
            if(!sentSample.getStatusCode().equals("C")) {
                rlCancelSample.setVisibility(View.VISIBLE);
                rlEditShippingAddress.setVisibility(View.VISIBLE);
            }
            // The tracking block appears only for a non-blank tracking number. The estimated-date
            // row needs a non-blank date that is not the literal "not available" and that
            // apiStringToDateIfValid parses; otherwise the row is hidden.
            if((sentSample.getTrackingNumber() != null) && !sentSample.getTrackingNumber().trim().isEmpty()){
                llTrackingInfo.setVisibility(View.VISIBLE);
                tvTrackingNumber.setText(sentSample.getTrackingNumber());
                if((sentSample.getTrackingExpectedDeliveryDate() != null) && !sentSample.getTrackingExpectedDeliveryDate().trim().isEmpty() && !sentSample.getTrackingExpectedDeliveryDate().equals("not available")){
                    Calendar cEstDate = Lib.apiStringToDateIfValid(sentSample.getTrackingExpectedDeliveryDate());
                    if(cEstDate != null){
                        llTrackingDate.setVisibility(View.VISIBLE);
                        tvTrackingEstDate.setText(sdf.format(cEstDate.getTime()));
                    }else llTrackingDate.setVisibility(View.GONE);
                }else llTrackingDate.setVisibility(View.GONE);

                // With a tracking URL, the number becomes a clickable link. An anchor is built,
                // parsed by HtmlCompat and made tappable by LinkMovementMethod, with a darker
                // shade of the accent colour. If this throws, the plain number set above stays.
                if((sentSample.getTrackingUrl() != null) && !sentSample.getTrackingUrl().isEmpty()) {
                    try{
                        tvTrackingNumber.setLinkTextColor(CustomColor.make(Branding.appAccentColor).getDarkColor());
                        String text = "<a href='" + sentSample.getTrackingUrl() + "'>" + sentSample.getTrackingNumber().trim() + "</a>";
                        tvTrackingNumber.setText(text);
                        tvTrackingNumber.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
                        tvTrackingNumber.setMovementMethod(LinkMovementMethod.getInstance());
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // The listeners are reassigned on every run, replacing the ones from the previous run.
            // Viewing the prospect reports -1 credits.
            rlViewProspectDetails.setOnClickListener(new OnOneClickListener() {
                public void onOneClick(View v){
                    if(listener != null)
                        listener.onActionSelected(sentSample, -1, SentSampleAction.VIEW_SAMPLE_PROSPECT);
                }
            });

            rlCancelSample.setOnClickListener(new OnOneClickListener() {
                public void onOneClick(View v){
                    cancelSample();
                }
            });

            rlEditShippingAddress.setOnClickListener(new OnOneClickListener() {
                public void onOneClick(View v){
                    editSampleAddress();
                }
            });

            // All three action buttons get white text on a black gradient background.
            btnActionCancelSample.setTextColor(Color.WHITE);
            btnActionViewProspectDetails.setTextColor(Color.WHITE);
            btnActionEditShippingAddress.setTextColor(Color.WHITE);
            Lib.setGradientDrawableColor(btnActionCancelSample, Color.BLACK);
            Lib.setGradientDrawableColor(btnActionEditShippingAddress, Color.BLACK);
            Lib.setGradientDrawableColor(btnActionViewProspectDetails, Color.BLACK);
            // The sample date is formatted without a null check, so getDate must parse.
            Calendar c = Lib.ApiStringToDate(sentSample.getDate());

            tvSampleDate.setText(sdf.format(c.getTime()));
            tvSampleStatus.setText(sentSample.getStatus());
            tvSampleName.setText(sentSample.getTitle());
            tvSampleSKU.setText(sentSample.getSKU());
            tvSampleOrderId.setText(sentSample.getOrderId());
            tvSampleProspectName.setText(sentSample.getProspectName());
            tvSampleProspectEmail.setText(sentSample.getEmail());
            tvSampleProspectTelephone.setText(sentSample.getTelephone());
            tvSampleStreet1.setText(sentSample.getStreet());
            tvSampleStreet2.setText(sentSample.getStreet2());
            tvSampleCity.setText(sentSample.getCity());
            tvSampleState.setText(sentSample.getStateAbbr());
            tvSampleZipCode.setText(sentSample.getPostalCode());
            tvSampleCountry.setText(sentSample.getCountryAbbr());
        }
        // Runs even when sentSample is null, passing the toolbar and scroll view to the inherited
        // onReady.
        onReady(toolbar, svContent);
    }

    /**
     * The Yes handler takes the Dialog from the clicked view's tag, cancels it, and only then
     * sends the request. No passes a null handler.
     */
    private void cancelSample(){
        Lib.ShowAlertDialog(activity, null, LocString.getString(activity, R.string.SURE_TO_CANCEL_LBL_TAG),
                LocString.getString(activity, R.string.YES_LBL_TAG), LocString.getString(activity, R.string.NO_LBL_TAG),
                new OnOneClickListener() {
                    public void onOneClick(View v){
                        ((Dialog)v.getTag()).cancel();
                        cancelSampleServerSide();
                    }
                }, null);
    }

    private void cancelSampleServerSide(){
        // The request carries only the sample history id and is tagged with the cancel message
        // type. The helper is kept in a field so onDestroyView can stop it.
        RequestObject requestObject = new RequestObject(SampleHistoryCancelMessage.create(sentSample.getSampleHistoryId()), Constants.MsgTypeSamplesCancel);
        serviceApiHelperCancelSample = ServiceApiHelper.getInstance(activity);
        serviceApiHelperCancelSample.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                onCancelSample(response);
            }

            @Override
            public void onMsgFailure(String msg) {
                onFailure(msg);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });
    }

    /**
     * Shows the server's Text if present and copies whichever status fields the response has onto
     * sentSample. It then re-renders and reports CANCELLED_SAMPLE. For example, StatusCode "C"
     * hides the cancel and edit rows, and a missing CreditsRemaining reports -1. A JSON error
     * skips the remaining steps.
     */
    private void onCancelSample(JSONObject response){
        try {
            if (response.has("Text"))
                Lib.ShowSimpleAlertDialog(activity, response.getString("Text"));
            int creditsRemaining = -1;
            if(response.has("CreditsRemaining")) creditsRemaining = response.getInt("CreditsRemaining");
            if(response.has("StatusLbl")) sentSample.setStatus(response.getString("StatusLbl"));
            if(response.has("StatusCode")) sentSample.setStatusCode(response.getString("StatusCode"));
            if(response.has("ButtonLbl")) sentSample.setButtonLbl(response.getString("ButtonLbl"));
            setDataToViews();
            if(listener != null)
                listener.onActionSelected(sentSample, creditsRemaining, SentSampleAction.CANCELLED_SAMPLE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes the progress indicator, then shows the error if the app is visible; otherwise it
     * sets the inherited pendingPop flag. msg is null when the failure is an HTTP failure.
     */
    private void onFailure(String msg){
        try {
            Lib.RemoveProgress();
            if(NmApplication.isActivityVisible())
                Lib.ShowErrorAlertDialog(activity, msg, false);
            else pendingPop = true;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the edit screen with the same sample and states string. Its result replaces
     * sentSample, re-renders the views and reports UPDATED_SAMPLE with -1 credits.
     */
    private void editSampleAddress(){
        SamplesSentDetailEditFragment samplesSentDetailEditFragment = SamplesSentDetailEditFragment.newInstance(sentSample, statesStr);
        samplesSentDetailEditFragment.setListener(sentSample -> {
            SamplesSentDetailFragment.this.sentSample = sentSample;
            setDataToViews();
            if(listener != null)
                listener.onActionSelected(SamplesSentDetailFragment.this.sentSample, -1, SentSampleAction.UPDATED_SAMPLE);
        });

        FragmentUtil.add(activity, samplesSentDetailEditFragment, true);
    }

    /**
     * Without a listener, the three actions still run, but nothing is reported to the host.
     * onDestroyView clears the listener.
     */
    public void setListener(SamplesSentDetailFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * creditsRemaining is -1 unless a cancel response supplied CreditsRemaining.
     */
    public interface SamplesSentDetailFragmentListener {
        void onActionSelected(SentSample sentSample, int creditsRemaining, SentSampleAction action);
    }
}
