/*
 * Shows a selectable list whose entries are Product or ProductTime objects. Each row gives a name
 * and a thumbnail, loaded with Picasso or taken from a bundled send icon. A row tap only reports
 * the current adapter position to OnItemClickListener. The highlighted row changes only when the
 * caller passes a position to setSelectedPos, which rebinds every row.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Product;
import com.pridalor.nm.model.ProductTime;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProductsListAdapter extends RecyclerView.Adapter<ProductsListAdapter.ViewHolderRecentSamplesSent> {
    /**
     * Raw list kept by reference from the constructor, not copied, so the caller's changes appear
     * after the next notify. Entries of any other type bind as rows with an empty name and no
     * image.
     */
    private ArrayList productTimes;
    private OnItemClickListener listener;

    private int selectedPos = -1;

    public ProductsListAdapter(ArrayList productTimes, OnItemClickListener _listener) {
        this.productTimes = productTimes;
        this.listener = _listener;
    }

    @NonNull
    @Override
    public ViewHolderRecentSamplesSent onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_products, parent, false);
        StartupActivity.setFontForContainer((ViewGroup) itemView);
        StartupActivity.setAlphaToImages((ViewGroup) itemView);
        return new ViewHolderRecentSamplesSent(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolderRecentSamplesSent holder, final int position) {
        try {
            StartupActivity.setAlphaToImages((ViewGroup) holder.itemView);
            String productThumb = "";
            String productTimeName = "";
            Product prod = null;
            ProductTime prodTime = null;
            // Decides which getters to use. ProductTime reads getProductImageUrl while Product
            // reads getThumbnailUrl, and both read getName.
            if (this.productTimes.get(position) instanceof ProductTime) {
                prodTime = (ProductTime) this.productTimes.get(position);
            } else if (this.productTimes.get(position) instanceof Product) {
                prod = (Product) this.productTimes.get(position);
            }

            if (prod != null) {
                productThumb = prod.getThumbnailUrl();
                productTimeName = prod.getName();
            } else if (prodTime != null) {
                productThumb = prodTime.getProductImageUrl();
                productTimeName = prodTime.getName();
            }

            // An exact match of that path uses the bundled drawable tinted with the brand color.
            // Any other URL clears the tint first, so a recycled row does not tint a loaded
            // picture.
            if (productThumb.length() > 0) {
                final String finalProductThumb = productThumb;
                if (finalProductThumb.equals("/SmallSend@3x.png")) {
                    holder.ivItem.setImageResource(R.drawable.ic_small_send);
                    ImageViewCompat.setImageTintList(holder.ivItem, ColorStateList.valueOf(Branding.appDefaultColorDark));
                } else {
                    ImageViewCompat.setImageTintList(holder.ivItem, null);
                    Picasso.get().load(finalProductThumb).into(holder.ivItem, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // When loading fails, a URL that only contains the path, such as a
                            // longer address ending in it, falls back to the same tinted drawable.
                            // Other failures leave the view as Picasso left it.
                            if (finalProductThumb.contains("/SmallSend@3x.png")) {
                                holder.ivItem.setImageResource(R.drawable.ic_small_send);
                                ImageViewCompat.setImageTintList(holder.ivItem, ColorStateList.valueOf(Branding.appDefaultColorDark));
                            }
                        }
                    });
                }
            }else{
                // Without a thumbnail, any pending load for this view is cancelled so it cannot
                // land later on a recycled row, and resource 0 clears the image.
                Picasso.get().cancelRequest(holder.ivItem);
                holder.ivItem.setImageResource(0);
            }

            // The selected row shows the check overlay on a lightened brand color, with white text
            // and a white check. Other rows hide the overlay and return to a transparent
            // background and black text.
            if (selectedPos > -1 && selectedPos == position) {
                holder.rlCheck.setVisibility(View.VISIBLE);
                holder.parentView.setBackgroundColor(CustomColor.make(Branding.appDefaultColorDark).getLightColor());
                holder.tvRecentName.setTextColor(Color.WHITE);
                ImageViewCompat.setImageTintList(holder.imgCheck, ColorStateList.valueOf(Color.WHITE));
            } else {
                holder.rlCheck.setVisibility(View.GONE);
                holder.parentView.setBackgroundColor(Color.TRANSPARENT);
                holder.tvRecentName.setTextColor(Color.BLACK);
            }

            holder.tvRecentName.setText(productTimeName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (productTimes != null) ? productTimes.size() : 0;
    }

    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    class ViewHolderRecentSamplesSent extends RecyclerView.ViewHolder {
        View parentView;
        ImageView ivItem;
        TextView tvRecentName;
        RelativeLayout rlCheck;
        ImageView imgCheck;

        ViewHolderRecentSamplesSent(View view) {
            super(view);
            this.parentView = view;
            ivItem = view.findViewById(R.id.sendSampleRecentItemIV);
            tvRecentName = view.findViewById(R.id.sendSampleRecentNameTV);
            rlCheck = view.findViewById(R.id.rl_check);
            imgCheck = view.findViewById(R.id.iv_check);

            // Reads getAdapterPosition at click time rather than the bind-time position, so the
            // index follows moves made since binding. It may be RecyclerView.NO_POSITION (-1) for
            // a row that is being removed.
            view.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (listener != null) {
                        listener.onItemClicked(getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Any value is accepted; -1, or an index outside the list, highlights no row, and every row is
     * rebound either way.
     */
    public void setSelectedPos(int pos) {
        selectedPos = pos;
        notifyDataSetChanged();
    }
}
