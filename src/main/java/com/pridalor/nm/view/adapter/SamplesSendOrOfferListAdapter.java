/*
 * Lists the send and offer rows and turns a tap into a callback: onOfferSampleSelected with the
 * row's SKU, Title and Url for an offer, onSendSampleSelected for anything else. isOffer decides
 * both the bundled icon at bind time and the callback at click time, so a row's icon always
 * matches the action it triggers. Fonts, the title size and colours are applied again on every
 * bind because holders are recycled.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.view.StartupActivity;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The two ways of using a sample: send one to a prospect, or offer it (share its media). Rows come
 * from Views.SendOrOffer, already sorted by Sequence. A row is an offer when its "Type" contains
 * "offer" (any case), or, without a Type, when it names a "SKU"; every other row sends.
 * Row keys: Type, Title, Desc (optional), Image (optional icon URL), and for offers SKU and Url.
 */
public class SamplesSendOrOfferListAdapter extends RecyclerView.Adapter<SamplesSendOrOfferListAdapter.ViewHolderSendOrOffer> {

    public interface OnSamplesSendOrOfferListener {
        void onSendSampleSelected();

        void onOfferSampleSelected(String sampleSKU, String sampleTitle, String sampleUrl);
    }

    /**
     * Kept as given; a null list gives zero items.
     */
    private ArrayList<JSONObject> rows;
    private Typeface font;
    /**
     * Zero or less keeps the sizes set in the row layout.
     */
    private int fontSize;
    private OnSamplesSendOrOfferListener listener;

    /**
     * fontSize is the title size in sp; the description is 2 sp smaller.
     */
    public SamplesSendOrOfferListAdapter(ArrayList<JSONObject> rows, Typeface font, int fontSize, OnSamplesSendOrOfferListener listener) {
        this.rows = rows;
        this.font = font;
        this.fontSize = fontSize;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolderSendOrOffer onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_samples_send_or_offer, parent, false);
        StartupActivity.setFontForContainer((ViewGroup) itemView);
        return new ViewHolderSendOrOffer(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderSendOrOffer holder, int position) {
        // Any exception while binding is printed and the row keeps whatever was set before the
        // failure.
        try {
            JSONObject row = rows.get(position);
            boolean offer = isOffer(row);

            if (font != null) {
                // The title is drawn bold in the given font; the description uses the plain font.
                holder.tvTitle.setTypeface(font, Typeface.BOLD);
                holder.tvDesc.setTypeface(font);
            }
            if (fontSize > 0) {
                holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                // The description is floored at 10 sp: fontSize 14 gives 12, while fontSize 11
                // gives 10 rather than 9.
                holder.tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(fontSize - 2, 10));
            }
            holder.tvTitle.setTextColor(CustomColor.make(Branding.appDefaultColorDark).getLightColor());
            holder.tvDesc.setTextColor(CustomColor.make(Color.BLACK).getBlackColor());

            holder.tvTitle.setText(row.optString("Title", ""));
            String desc = row.optString("Desc", "");
            holder.tvDesc.setText(desc);
            // GONE collapses the row when there is no description.
            holder.tvDesc.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);

            // A server icon replaces the bundled one, which is tinted with the brand colour.
            String image = row.optString("Image", "");
            if (image.length() > 0) {
                // The tint is cleared because a recycled holder may still carry the brand tint
                // from the other branch.
                ImageViewCompat.setImageTintList(holder.ivIcon, null);
                Lib.loadImage(holder.ivIcon, image);
            } else {
                // Offer rows get ic_small_send; send rows get the send-sample icon.
                holder.ivIcon.setImageResource(offer ? R.drawable.ic_small_send : R.drawable.samples_view_icon_send_sample);
                ImageViewCompat.setImageTintList(holder.ivIcon,
                        ColorStateList.valueOf(CustomColor.make(Branding.appDefaultColorDark).getLightColor()));
            }
            StartupActivity.setAlphaToImages((ViewGroup) holder.itemView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return rows != null ? rows.size() : 0;
    }

    /**
     * A non-empty Type decides by itself: {"Type":"Send", "SKU":"A"} is not an offer, while
     * {"Type":"OFFER_NOW"} is. Only when Type is missing or empty does a non-empty SKU make the
     * row an offer, so {"SKU":"A"} is an offer and {} is not.
     */
    private static boolean isOffer(JSONObject row) {
        String type = row.optString("Type", "");
        if (type.length() > 0) {
            return type.toLowerCase().contains("offer");
        }
        return row.optString("SKU", "").length() > 0;
    }

    class ViewHolderSendOrOffer extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvDesc;

        ViewHolderSendOrOffer(View view) {
            super(view);
            ivIcon = view.findViewById(R.id.samplesSendOrOfferIV);
            tvTitle = view.findViewById(R.id.samplesSendOrOfferTitleTV);
            tvDesc = view.findViewById(R.id.samplesSendOrOfferDescTV);

            view.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    int position = getAdapterPosition();
                    // Taps are ignored without a listener, or when the holder's position is
                    // NO_POSITION or outside the list.
                    if (listener == null || position == RecyclerView.NO_POSITION || position >= getItemCount()) {
                        return;
                    }

                    JSONObject row = rows.get(position);
                    if (isOffer(row)) {
                        // Missing keys are passed as "". Unlike the choose-sample list, Title and
                        // Url have no fallback keys here.
                        listener.onOfferSampleSelected(row.optString("SKU", ""), row.optString("Title", ""), row.optString("Url", ""));
                    } else {
                        listener.onSendSampleSelected();
                    }
                }
            });
        }
    }
}
