/*
 * A ListView adapter with one credit package per row, using the holder-in-tag pattern: a row view
 * is inflated and its holder attached only once, and recycled views reuse that holder. Fonts and
 * sizes are read from the SamplesFragment fields on every getView call, so changes to them take
 * effect the next time rows are drawn. data is public so the ListView's item click can read the
 * package; getCount treats a null list as empty because data can be reassigned from outside.
 */
package com.pridalor.nm.view.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.view.SamplesFragment;
import com.pridalor.nm.view.StartupActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Credit packages for sale (PurchaseCredits.Credits, sorted by Sequence) in a ListView. Each row
 * shows Desc1 large and bold, Desc2 and Desc3 below it; empty lines are hidden. Fonts and sizes
 * are the fragment's. The ListView's item click reads the package from data.
 */
public class SamplesSendPurchaseCreditsListAdapter extends BaseAdapter {

    /**
     * Can be replaced by other code; getCount returns 0 when it is set to null.
     */
    public List<JSONObject> data;

    private FragmentActivity activity;
    private SamplesFragment samplesFragment;

    public SamplesSendPurchaseCreditsListAdapter(FragmentActivity activity, SamplesFragment samplesFragment, ArrayList<JSONObject> data) {
        this.activity = activity;
        this.samplesFragment = samplesFragment;
        // A null list becomes an empty one, so the adapter starts with zero rows instead of a null
        // list.
        this.data = data != null ? data : new ArrayList<JSONObject>();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new view is inflated only when the ListView has none to recycle; otherwise the holder
        // stored in the view's tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity != null ? activity : parent.getContext())
                    .inflate(R.layout.row_item_samples_purchase_credits, parent, false);
            StartupActivity.setFontForContainer((ViewGroup) convertView);
            holder = new ViewHolder();
            holder.tvDesc1 = convertView.findViewById(R.id.samplesPurchaseCreditsDesc1TV);
            holder.tvDesc2 = convertView.findViewById(R.id.samplesPurchaseCreditsDesc2TV);
            holder.tvDesc3 = convertView.findViewById(R.id.samplesPurchaseCreditsDesc3TV);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any exception while binding is printed, and the view is still returned so the ListView
        // always gets a row.
        try {
            JSONObject item = data.get(position);

            // Without a fragment the rows keep the fonts and sizes from the layout.
            if (samplesFragment != null) {
                if (samplesFragment.fontBold != null) {
                    holder.tvDesc1.setTypeface(samplesFragment.fontBold);
                }
                if (samplesFragment.font != null) {
                    holder.tvDesc2.setTypeface(samplesFragment.font);
                    holder.tvDesc3.setTypeface(samplesFragment.font);
                }
                // Sizes are matched in reverse order: Desc1 uses fontSize3, Desc2 fontSize2 and
                // Desc3 fontSize1.
                setTextSize(holder.tvDesc1, samplesFragment.fontSize3);
                setTextSize(holder.tvDesc2, samplesFragment.fontSize2);
                setTextSize(holder.tvDesc3, samplesFragment.fontSize1);
            }

            // Desc3's colour is never set here, so it keeps the layout's colour.
            holder.tvDesc1.setTextColor(CustomColor.make(Branding.appDefaultColorDark).getLightColor());
            holder.tvDesc2.setTextColor(CustomColor.make(Color.BLACK).getBlackColor());

            setLine(holder.tvDesc1, item.optString("Desc1", ""));
            setLine(holder.tvDesc2, item.optString("Desc2", ""));
            setLine(holder.tvDesc3, item.optString("Desc3", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * A size of zero or less leaves the current size unchanged, which for a recycled view may be a
     * size set at an earlier bind.
     */
    private static void setTextSize(TextView textView, int sp) {
        if (sp > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    /**
     * Empty lines are hidden with GONE, so the row shrinks to its filled lines.
     */
    private static void setLine(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    static class ViewHolder {
        TextView tvDesc1;
        TextView tvDesc2;
        TextView tvDesc3;
    }
}
