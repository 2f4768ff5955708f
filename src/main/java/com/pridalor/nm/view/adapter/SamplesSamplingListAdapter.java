/*
 * Turns the sampling groups into one flat RecyclerView list of header and action rows, and sends a
 * tap on an action row to one of three listener callbacks according to its Type. The constructor
 * fills rows and rowTypes together, once. getItemViewType then picks the layout from rowTypes,
 * onBindViewHolder fills it from the matching JSON object, and ViewHolderAction's click handler
 * looks the row up again by adapter position before handing it to onActionSelected. Neither list
 * changes after construction, so a position means the same row for binding and for clicks.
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
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.view.StartupActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The sampling hub (Views.Sampling): groups, each with a "Title" shown as a header and its
 * actions in "Views" (both levels already sorted by Sequence). An action row has Title,
 * Desc (optional), Image (optional icon URL) and Type: a Type containing "transfer" transfers
 * credits, one containing "purchase" buys credits, any other sends or offers a sample.
 */
public class SamplesSamplingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnSamplesSamplingListener {
        void onSendOrOffer();

        void onTransferCredits();

        void onPurchaseCredits();
    }

    /**
     * View types stored in rowTypes, returned by getItemViewType and tested in onCreateViewHolder
     * to choose the layout.
     */
    private static final int ROW_HEADER = 0;
    private static final int ROW_ACTION = 1;

    private Typeface font;
    private OnSamplesSamplingListener listener;
    /**
     * The two levels flattened: a group's header (when it has a Title) followed by its actions.
     */
    private final ArrayList<JSONObject> rows = new ArrayList<>();
    /**
     * Parallel to rows: entry i is the view type of rows[i]; the constructor adds to both lists in
     * the same step, so their sizes always match.
     */
    private final ArrayList<Integer> rowTypes = new ArrayList<>();

    public SamplesSamplingListAdapter(ArrayList<JSONObject> samplingViews, Typeface font, OnSamplesSamplingListener listener) {
        this.font = font;
        this.listener = listener;

        // A null list gives an adapter with no rows.
        if (samplingViews != null) {
            for (JSONObject group : samplingViews) {
                // A group with a missing or empty Title gets no header, but its actions are still
                // added, so they follow the previous group's actions directly; for example
                // [{Title:"A", Views:[a1]}, {Views:[b1, b2]}] gives header A, a1, b1, b2.
                if (group.optString("Title", "").length() > 0) {
                    rows.add(group);
                    rowTypes.add(ROW_HEADER);
                }
                // A group without a "Views" array adds no action rows, and entries of the array
                // that are not objects are skipped.
                JSONArray actions = group.optJSONArray("Views");
                if (actions != null) {
                    for (int i = 0; i < actions.length(); i++) {
                        JSONObject action = actions.optJSONObject(i);
                        if (action != null) {
                            rows.add(action);
                            rowTypes.add(ROW_ACTION);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return rowTypes.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than ROW_HEADER gets the action layout.
        if (viewType == ROW_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_samples_sampling_header, parent, false);
            // The header layout's root is the TextView itself (ViewHolderHeader casts it), so the
            // font is applied to the view rather than to a container.
            StartupActivity.setFontToView(itemView);
            return new ViewHolderHeader(itemView);
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_samples_sampling, parent, false);
        StartupActivity.setFontForContainer((ViewGroup) itemView);
        return new ViewHolderAction(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Any exception while binding is printed and the row keeps whatever was set before the
        // failure.
        try {
            JSONObject row = rows.get(position);

            if (holder instanceof ViewHolderHeader) {
                TextView tvHeader = ((ViewHolderHeader) holder).tvHeader;
                if (font != null) {
                    tvHeader.setTypeface(font, Typeface.BOLD);
                }
                // The header colour is the light variant of the brand's dark colour.
                tvHeader.setTextColor(CustomColor.make(Branding.appDefaultColorDark).getLightColor());
                tvHeader.setText(row.optString("Title", ""));
                return;
            }

            ViewHolderAction actionHolder = (ViewHolderAction) holder;
            if (font != null) {
                actionHolder.tvTitle.setTypeface(font);
                actionHolder.tvDesc.setTypeface(font);
            }
            actionHolder.tvTitle.setTextColor(CustomColor.make(Color.BLACK).getBlackColor());
            actionHolder.tvTitle.setText(row.optString("Title", ""));
            String desc = row.optString("Desc", "");
            actionHolder.tvDesc.setText(desc);
            // GONE rather than INVISIBLE, so a row without a description collapses to the title's
            // height.
            actionHolder.tvDesc.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);

            String image = row.optString("Image", "");
            if (image.length() > 0) {
                // The tint is cleared first because a recycled holder may still carry the brand
                // tint from the bundled-icon branch below.
                ImageViewCompat.setImageTintList(actionHolder.ivIcon, null);
                Lib.loadImage(actionHolder.ivIcon, image);
            } else {
                // Lower-cased so "Transfer" or "PURCHASE" also match; transfer and purchase rows
                // share the purchase icon, and every other Type gets the send-sample icon.
                String type = row.optString("Type", "").toLowerCase();
                actionHolder.ivIcon.setImageResource(type.contains("purchase") || type.contains("transfer")
                        ? R.drawable.samples_view_icon_purchase : R.drawable.samples_view_icon_send_sample);
                ImageViewCompat.setImageTintList(actionHolder.ivIcon,
                        ColorStateList.valueOf(CustomColor.make(Branding.appDefaultColorDark).getLightColor()));
            }
            StartupActivity.setAlphaToImages((ViewGroup) holder.itemView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Taps are ignored when no listener was given. Transfer is tested before purchase, so a Type
     * such as "purchase_transfer" calls onTransferCredits.
     */
    private void onActionSelected(JSONObject action) {
        if (listener == null) {
            return;
        }

        String type = action.optString("Type", "").toLowerCase();
        if (type.contains("transfer")) {
            listener.onTransferCredits();
        } else if (type.contains("purchase")) {
            listener.onPurchaseCredits();
        } else {
            listener.onSendOrOffer();
        }
    }

    /**
     * The header row's root view is used as the TextView.
     */
    static class ViewHolderHeader extends RecyclerView.ViewHolder {
        TextView tvHeader;

        ViewHolderHeader(View view) {
            super(view);
            tvHeader = (TextView) view;
        }
    }

    /**
     * Not static, so the click handler can read rows and call onActionSelected.
     */
    class ViewHolderAction extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvDesc;

        ViewHolderAction(View view) {
            super(view);
            ivIcon = view.findViewById(R.id.samplesSamplingIV);
            tvTitle = view.findViewById(R.id.samplesSamplingTitleTV);
            tvDesc = view.findViewById(R.id.samplesSamplingDescTV);

            view.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // The position is read at click time because a holder is reused for different
                    // rows; NO_POSITION and out-of-range positions are ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && position < rows.size()) {
                        onActionSelected(rows.get(position));
                    }
                }
            });
        }
    }
}
