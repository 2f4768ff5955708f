/*
 * Shows the group-text subscription details passed in as a JSON string under the
 * "groupTextSubscriptionInfoBundle" argument. The screen has six label/value rows: telephone,
 * subscription name, credits, next renewal, credits used and credits remaining. Each value is
 * filled only when its key exists. Below them it builds a message history from the "Messages"
 * array. The manage button opens the app's store page. If parsing fails or no arguments are given,
 * the object stays empty and every value and the history are left blank.
 */
package com.pridalor.nm.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.util.LocString;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupTextSubscriptionFragment extends ExtFragment {

    Typeface font;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_group_text_subscription, container, false);
        JSONArray jsonArray;

        Bundle bundle = this.getArguments();
        // The empty default means a missing bundle or bad JSON simply leaves all values unset
        // instead of failing the screen.
        JSONObject groupTextSubscriptionInfo = new JSONObject();
        if (bundle != null) {
            String data = bundle.getString("groupTextSubscriptionInfoBundle");
            try {
                groupTextSubscriptionInfo = new JSONObject(data);
            } catch (JSONException e) {}
        }

        parentView.findViewById(R.id.groupTextSubscriptionheader).setBackgroundColor(Branding.appDefaultColor);

        ImageView hamburgerImageId = parentView.findViewById(R.id.hamburgerImageId);
        Picasso.get().load(Branding.backgroundImgBaseUrl+"/icon_menu.png").into(hamburgerImageId);

        TextView nametv = parentView.findViewById(R.id.groupTextSubscriptionnameSubMainList2TV);
        nametv.setTextColor(Color.WHITE);
        nametv.setText(LocString.getString(getActivity(), R.string.SUBSCRIPTION2_TAG));
        font = Typeface.createFromAsset(getActivity().getAssets(), Branding.appFont);
        nametv.setTypeface(font);

        TextView tv1 = parentView.findViewById(R.id.groupTextSubscriptionInfoPhoneTV1);
        tv1.setTypeface(font);
        tv1.setTextColor(Branding.appListColor);
        tv1.setTextSize(13);
        TextView tv2 = parentView.findViewById(R.id.groupTextSubscriptionInfoPhoneTV2);
        tv2.setTypeface(font);
        tv2.setTextColor(Branding.appListColor);
        tv2.setTextSize(13);
        // A value that exists but cannot be read as a string is ignored, leaving that value view
        // with its layout default.
        if(groupTextSubscriptionInfo.has("Telephone")) {
            try {
                String telephone = groupTextSubscriptionInfo.getString("Telephone");
                tv2.setText(telephone);
            } catch(JSONException e) {}
        }

        tv1 = parentView.findViewById(R.id.groupTextSubscriptionInfoTypeTV1);
        tv1.setTypeface(font);
        tv1.setTextColor(Branding.appListColor);
        tv1.setTextSize(13);
        tv2 = parentView.findViewById(R.id.groupTextSubscriptionInfoTypeTV2);
        tv2.setTypeface(font);
        tv2.setTextColor(Branding.appListColor);
        tv2.setTextSize(13);
        if(groupTextSubscriptionInfo.has("SubscriptionName")) {
            try {
                String subscriptionName = groupTextSubscriptionInfo.getString("SubscriptionName");
                tv2.setText(subscriptionName);
            } catch(JSONException e) {}
        }

        tv1 = parentView.findViewById(R.id.groupTextSubscriptionInfoCreditsTV1);
        tv1.setTypeface(font);
        tv1.setTextColor(Branding.appListColor);
        tv1.setTextSize(13);
        tv2 = parentView.findViewById(R.id.groupTextSubscriptionInfoCreditsTV2);
        tv2.setTypeface(font);
        tv2.setTextColor(Branding.appListColor);
        tv2.setTextSize(13);
        if(groupTextSubscriptionInfo.has("SubscriptionCredits")) {
            try {
                String subscriptionCredits = groupTextSubscriptionInfo.getString("SubscriptionCredits");
                tv2.setText(subscriptionCredits);
            } catch(JSONException e) {}
        }

        tv1 = parentView.findViewById(R.id.groupTextSubscriptionInfoDateTV1);
        tv1.setTypeface(font);
        tv1.setTextColor(Branding.appListColor);
        tv1.setTextSize(13);
        tv2 = parentView.findViewById(R.id.groupTextSubscriptionInfoDateTV2);
        tv2.setTypeface(font);
        tv2.setTextColor(Branding.appListColor);
        tv2.setTextSize(13);
        if(groupTextSubscriptionInfo.has("DateNextRenewal")) {
            try {
                String dateNextRenewal = groupTextSubscriptionInfo.getString("DateNextRenewal");
                tv2.setText(dateNextRenewal);
            } catch(JSONException e) {}
        }

        tv1 = parentView.findViewById(R.id.groupTextSubscriptionInfoUsedTV1);
        tv1.setTypeface(font);
        tv1.setTextColor(Branding.appListColor);
        tv1.setTextSize(13);
        tv2 = parentView.findViewById(R.id.groupTextSubscriptionInfoUsedTV2);
        tv2.setTypeface(font);
        tv2.setTextColor(Branding.appListColor);
        tv2.setTextSize(13);
        if(groupTextSubscriptionInfo.has("CreditsUsed")) {
            try {
                String creditsUsed = groupTextSubscriptionInfo.getString("CreditsUsed");
                tv2.setText(creditsUsed);
            } catch(JSONException e) {}
        }

        tv1 = parentView.findViewById(R.id.groupTextSubscriptionInfoRemainingTV1);
        tv1.setTypeface(font);
        tv1.setTextColor(Branding.appListColor);
        tv1.setTextSize(13);
        tv2 = parentView.findViewById(R.id.groupTextSubscriptionInfoRemainingTV2);
        tv2.setTypeface(font);
        tv2.setTextColor(Branding.appListColor);
        tv2.setTextSize(13);
        if(groupTextSubscriptionInfo.has("CreditsRemaining")) {
            try {
                String creditsRemaining = groupTextSubscriptionInfo.getString("CreditsRemaining");
                tv2.setText(creditsRemaining);
            } catch(JSONException e) {}
        }

        Button buttonManage = parentView.findViewById(R.id.groupTextSubscriptionInfoManageB);
        Lib.setGradientDrawableColor(buttonManage, Branding.appDefaultColor);
        buttonManage.setTextColor(Color.WHITE);
        buttonManage.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + Branding.appPackage));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {}
            }
        });

        TextView tv = parentView.findViewById(R.id.groupTextSubscriptionInfoHistoryTV);
        tv.setTypeface(font);
        tv.setTextColor(Branding.appListColor);
        tv.setTextSize(13);

        StringBuilder sb = new StringBuilder();

        // With no "Messages" key, the builder stays empty and the history view is set to an empty
        // string.
        if(groupTextSubscriptionInfo.has("Messages")) {
            try {
                SimpleDateFormat df;
                // English uses day-first order and every other language uses month-first. Both use
                // a 12-hour clock with an AM/PM marker in the current locale.
                if (Lib.isLanguageEN()) {
                    df = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Lib.getLocale());
                } else {
                    df = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Lib.getLocale());
                }
                jsonArray = groupTextSubscriptionInfo.getJSONArray("Messages");
                // Each message becomes "date text" followed by a blank line. A message missing
                // either key contributes only the part it has.
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A read error in one message is caught per entry, so the remaining messages
                    // are still listed. A date already appended for the failed entry stays, but
                    // without its closing blank line.
                    try {
                        JSONObject jObject = jsonArray.getJSONObject(i);
                        if (jObject != null) {
                            if (jObject.has("DateTime")) {
                                String date = df.format(Lib.ApiStringToDate(jObject.getString("DateTime")).getTime());
                                sb.append(date + " ");
                            }
                            if (jObject.has("Text")) {
                                String text = jObject.getString("Text");
                                sb.append(text);
                            }
                            sb.append("\n\n");
                        }
                    } catch (JSONException e) {}
                }
            } catch (JSONException e) {}
        }
        // This final styling, using the default text colour and 11dp, is what the history view
        // ends up with.
        tv = parentView.findViewById(R.id.groupTextSubscriptionInfoHistoryTV);
        tv.setTypeface(font);
        tv.setTextColor(Branding.appDefaultTextColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

        tv.setText(sb.toString());

        return parentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
