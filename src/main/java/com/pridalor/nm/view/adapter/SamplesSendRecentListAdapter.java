/*
 * Shows SentSample records with title, prospect, formatted date and status, and passes the tapped
 * record to the listener. Null fields are shown as "", and the date goes through formatDate.
 * setData swaps the list and notifies, so a replacement list shows at once. The listener can be
 * set after construction with setListener; the click handler reads it at tap time, so it applies
 * to holders that already exist.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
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
import com.pridalor.nm.model.rest.response.SentSample;
import com.pridalor.nm.view.StartupActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Recently sent samples: title, prospect, date and status. A tap opens the sample's details
 * through the listener.
 */
public class SamplesSendRecentListAdapter extends RecyclerView.Adapter<SamplesSendRecentListAdapter.ViewHolderRecentSamplesSent> {

    public interface SamplesSendRecentListAdapterListener {
        void onSentSampleViewEdit(SentSample sentSample);
    }

    /**
     * A null list gives zero rows; onBindViewHolder is not called in that case.
     */
    private ArrayList<SentSample> sentSamples;
    private SamplesSendRecentListAdapterListener listener;

    /**
     * Keeps the caller's list, so rows edited in place show after the next notify.
     */
    public SamplesSendRecentListAdapter(ArrayList<SentSample> sentSamples) {
        this.sentSamples = sentSamples;
    }

    public void setListener(SamplesSendRecentListAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list and redraws every row; null empties the adapter.
     */
    public void setData(ArrayList<SentSample> sentSamples) {
        this.sentSamples = sentSamples;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolderRecentSamplesSent onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_samples_send_recent, parent, false);
        StartupActivity.setFontForContainer((ViewGroup) itemView);
        return new ViewHolderRecentSamplesSent(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderRecentSamplesSent holder, int position) {
        // Any exception while binding is printed and the row keeps whatever was set before the
        // failure.
        try {
            SentSample sentSample = sentSamples.get(position);

            // Title and prospect share one colour; the date's colour is left as the layout sets
            // it.
            int textColor = CustomColor.make(Color.BLACK).getBlackColor();
            holder.tvTitle.setTextColor(textColor);
            holder.tvProspect.setTextColor(textColor);
            holder.tvStatus.setTextColor(CustomColor.make(Branding.appDefaultColorDark).getLightColor());
            ImageViewCompat.setImageTintList(holder.ivArrow,
                    ColorStateList.valueOf(CustomColor.make(Branding.appDefaultColorDark).getLightColor()));

            holder.tvTitle.setText(nonNull(sentSample.getTitle()));
            holder.tvProspect.setText(nonNull(sentSample.getProspectName()));
            holder.tvDate.setText(formatDate(sentSample.getDate()));
            holder.tvStatus.setText(nonNull(sentSample.getStatus()));

            StartupActivity.setAlphaToImages((ViewGroup) holder.itemView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return sentSamples != null ? sentSamples.size() : 0;
    }

    /**
     * Keeps null fields from reaching setText; they show as empty text instead.
     */
    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    /**
     * The server's UTC date in local time, month first for English ("3/14/2024"), day first
     * otherwise; text that is not a date is shown as it came.
     */
    private static String formatDate(String apiDate) {
        // A missing or empty date shows as empty text.
        if (apiDate == null || apiDate.length() == 0) {
            return "";
        }
        try {
            // Lib.ApiStringToDate parses the server's text; if it returns null or throws, the
            // method falls through and returns apiDate unchanged.
            Calendar date = Lib.ApiStringToDate(apiDate);
            if (date != null) {
                // The pattern is picked on each call from Lib.isLanguageEN and formatted with
                // Lib.getLocale; single-digit days and months get no leading zero.
                SimpleDateFormat sdf = new SimpleDateFormat(Lib.isLanguageEN() ? "M/d/yyyy" : "d/M/yyyy", Lib.getLocale());
                return sdf.format(date.getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apiDate;
    }

    /**
     * Not static, so the click handler can read sentSamples and listener.
     */
    class ViewHolderRecentSamplesSent extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvProspect;
        TextView tvDate;
        TextView tvStatus;
        ImageView ivArrow;

        ViewHolderRecentSamplesSent(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.sendSampleRecentNameTV);
            tvProspect = view.findViewById(R.id.sendSampleRecentProspectTV);
            tvDate = view.findViewById(R.id.sendSampleRecentDateTV);
            tvStatus = view.findViewById(R.id.sendSampleRecentStatusTV);
            ivArrow = view.findViewById(R.id.sendSampleRecentItemIV);

            view.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // The position is read at click time because holders are recycled; NO_POSITION
                    // or a position past the end is ignored.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION && position < getItemCount()) {
                        // The record itself is passed, so changes the listener makes to it show in
                        // this row after the next notify.
                        listener.onSentSampleViewEdit(sentSamples.get(position));
                    }
                }
            });
        }
    }
}
