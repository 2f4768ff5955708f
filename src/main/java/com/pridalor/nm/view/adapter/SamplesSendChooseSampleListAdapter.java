/*
 * Shows one row per sample JSON object and reports the tapped sample's SKU, title and picture URL
 * to the listener. Every value goes through getString, which tries the short key and then the
 * SendInfo-style key, so the bound row and the click callback see the same values. The samples
 * list is kept as given, and a null list counts as empty.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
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
 * The samples offered for the selected country and language (ChooseSample.Samples[country]
 * [language], sorted by Sequence). Row keys: SKU, Title, ImageUrl (picture, also shown on the
 * confirmation page), Desc (optional); SampleSKU, SampleTitle and SampleUrl, the names SendInfo
 * uses, are read when the short ones are absent. A tap hands SKU, title and picture URL to the
 * listener.
 */
public class SamplesSendChooseSampleListAdapter extends RecyclerView.Adapter<SamplesSendChooseSampleListAdapter.ViewHolderChooseSample> {

    public interface SamplesSendChooseSampleListAdapterListener {
        void onSampleSelected(String sampleSKU, String sampleTitle, String sampleUrl);
    }

    /**
     * Used only as the inflation context; when it is null the parent's context is used instead.
     */
    private FragmentActivity activity;
    /**
     * Held by reference, so the caller's later changes to the list show once the adapter is
     * notified.
     */
    private ArrayList<JSONObject> samples;
    private Typeface font;
    private SamplesSendChooseSampleListAdapterListener listener;

    public SamplesSendChooseSampleListAdapter(FragmentActivity activity, ArrayList<JSONObject> samples, Typeface font,
                                              SamplesSendChooseSampleListAdapterListener listener) {
        this.activity = activity;
        this.samples = samples;
        this.font = font;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolderChooseSample onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity != null ? activity : parent.getContext()).inflate(R.layout.row_item_samples_choose_sample, parent, false);
        StartupActivity.setFontForContainer((ViewGroup) itemView);
        return new ViewHolderChooseSample(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderChooseSample holder, int position) {
        // Any exception while binding is printed and the row keeps whatever was set before the
        // failure.
        try {
            JSONObject sample = samples.get(position);

            if (font != null) {
                holder.tvTitle.setTypeface(font);
                holder.tvDesc.setTypeface(font);
            }
            // Applied on every bind because holders are recycled between rows.
            holder.tvTitle.setTextColor(CustomColor.make(Color.BLACK).getBlackColor());

            holder.tvTitle.setText(getTitle(sample));
            String desc = sample.optString("Desc", "");
            holder.tvDesc.setText(desc);
            // GONE collapses the row when the sample has no description.
            holder.tvDesc.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);

            // A recycled row must not keep the previous sample's picture.
            String imageUrl = getImageUrl(sample);
            holder.ivSample.setImageDrawable(null);
            if (imageUrl.length() > 0) {
                Lib.loadImage(holder.ivSample, imageUrl);
            }

            // The arrow is re-tinted on each bind with the light variant of the brand's dark
            // colour.
            ImageViewCompat.setImageTintList(holder.ivArrow,
                    ColorStateList.valueOf(CustomColor.make(Branding.appDefaultColorDark).getLightColor()));
            StartupActivity.setAlphaToImages((ViewGroup) holder.itemView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return samples != null ? samples.size() : 0;
    }

    /**
     * An empty value counts as missing: {"SKU":"", "SampleSKU":"X1"} gives "X1". When neither key
     * has a value the result is "", never null. Values that are not strings are returned as text
     * by optString, so a numeric SKU 42 becomes "42".
     */
    private static String getString(JSONObject sample, String key, String otherKey) {
        String value = sample.optString(key, "");
        if (value.length() == 0) {
            value = sample.optString(otherKey, "");
        }
        return value;
    }

    private static String getSKU(JSONObject sample) {
        return getString(sample, "SKU", "SampleSKU");
    }

    private static String getTitle(JSONObject sample) {
        return getString(sample, "Title", "SampleTitle");
    }

    private static String getImageUrl(JSONObject sample) {
        return getString(sample, "ImageUrl", "SampleUrl");
    }

    /**
     * Not static, so the click handler can read samples and listener.
     */
    class ViewHolderChooseSample extends RecyclerView.ViewHolder {
        ImageView ivSample;
        ImageView ivArrow;
        TextView tvTitle;
        TextView tvDesc;

        ViewHolderChooseSample(View view) {
            super(view);
            ivSample = view.findViewById(R.id.samplesChooseSampleIV);
            ivArrow = view.findViewById(R.id.samplesChooseSampleArrowIV);
            tvTitle = view.findViewById(R.id.samplesChooseSampleTitleTV);
            tvDesc = view.findViewById(R.id.samplesChooseSampleDescTV);

            view.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // The position is read at click time; NO_POSITION or a position beyond
                    // getItemCount means the row is gone, and the tap is ignored.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION && position < getItemCount()) {
                        // The sample is read again at click time, so the callback gets the current
                        // list's values rather than those seen at bind time.
                        JSONObject sample = samples.get(position);
                        listener.onSampleSelected(getSKU(sample), getTitle(sample), getImageUrl(sample));
                    }
                }
            });
        }
    }
}
