/*
 * Builds a vertical list of media sections from the fragment's filteredMediaList. Each outer row
 * shows up to two category headers and a horizontal RecyclerView fed by a new MediaGridRowAdapter
 * on every bind. The row adapters call back into this adapter for selfie upload, delete, edit and
 * re-sort, which edit the section at the fragment's selfiePos and then refresh. Two maps record
 * each bound position's inner RecyclerView and row adapter. cleanup must be the last call, since
 * it nulls the state that every other method uses.
 */
package com.pridalor.nm.view.adapter;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.DotsIndicatorDecoration;
import com.pridalor.nm.helper.MarginItemDecoration;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.MediaCategoryItem;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.model.MediasItem;
import com.pridalor.nm.model.ProductTime;
import com.pridalor.nm.util.SelfieVideoUtil;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.StartupActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.CustomViewHolder> implements MediaGridRowAdapter.MediaGridRowAdapterListener {

    private FragmentActivity activity;

    private MediaGridFragment mediaGridFragment;

    /**
     * Keyed by outer position and overwritten on each bind. Entries are removed only in cleanup,
     * so after recycling the same RecyclerView can sit under more than one key.
     */
    public HashMap<Integer, RecyclerView> recyclerVM;

    public HashMap<Integer, MediaGridRowAdapter> mediaGridRowAdapterM;

    private Typeface categoryFont;
    private Typeface mastercategoryFont;

    /************* Pools & Caches here to share amongst all rows inside same parent class  ****************/
    private RecyclerView.RecycledViewPool viewPool;

    public MediaGridAdapter(FragmentActivity activity, MediaGridFragment mediaGridFragment) {
        this.activity = activity;
        this.mediaGridFragment = mediaGridFragment;

        recyclerVM = new HashMap<>();
        mediaGridRowAdapterM = new HashMap<>();

        categoryFont = Typeface.createFromAsset(activity.getAssets(), Branding.mediaGridCategoryFont);
        mastercategoryFont = Typeface.createFromAsset(activity.getAssets(), Branding.mediaGridSubCategoryFont);

        viewPool = new RecyclerView.RecycledViewPool();
    }

    /**
     * Initialize and return view for a particular cell
     */
    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int viewType) {
        // Holder-level setup happens here rather than in onBindViewHolder; adding the decorations
        // and the snap helper on every bind would stack duplicates on a recycled holder.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_item_media_grid, viewGroup, false);
        StartupActivity.setFontForContainer((ViewGroup) v);
        StartupActivity.setAlphaToImages((ViewGroup) v);

        final CustomViewHolder mediaGridViewHolder = new CustomViewHolder(v);

        // Configure indicator dots
        int dotSize = Lib.converDpToPixel(activity, 4.5f);
        int dotSpacing = Lib.converDpToPixel(activity, 40);
        int dotColor = ContextCompat.getColor(activity, R.color.ltGray7);
        int selectedDotColor = Branding.appAccentColor;

        // Define horizontal layout manager
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        ((LinearLayoutManager) layoutManager).setMeasurementCacheEnabled(false);

        mediaGridViewHolder.recyclerView.setLayoutManager(layoutManager);
        mediaGridViewHolder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                layoutManager.requestLayout();
            }
        });

        // Set to false so that the RecyclerView can resize itself as per contents
        mediaGridViewHolder.recyclerView.setHasFixedSize(false);
        mediaGridViewHolder.recyclerView.addItemDecoration(new MarginItemDecoration(activity));

        // Setup indicator dots decorator
        mediaGridViewHolder.recyclerView.addItemDecoration(new DotsIndicatorDecoration(dotSize, dotSize, dotSpacing, dotColor, selectedDotColor));

        // Snap helper for pagination behavior
        new LinearSnapHelper().attachToRecyclerView(mediaGridViewHolder.recyclerView);

        return mediaGridViewHolder;
    }

    /**
     * Define data count
     */
    @Override
    public int getItemCount() {
        // A null list shows as zero sections.
        return mediaGridFragment.filteredMediaList != null ? mediaGridFragment.filteredMediaList.size() : 0;
    }

    /**
     * Define the behaviour of each cell
     */
    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, final int position) {
        // Media item bind in each row
        final MediasItem mediasItem = mediaGridFragment.filteredMediaList.get(position);
        // The flag ends true only if every item has both share and post disabled. The first item
        // with either one enabled sets it false and stops the loop. Example: [both disabled, share
        // enabled] gives true, then false. An empty array leaves it false.
        boolean disableThisSubCategory = false;

        // Hide share and post buttons when every item in the row has both disabled
        if(mediasItem.mediasArray != null) {
            for (MediaItem mediaItem : mediasItem.mediasArray) {
                if(mediaItem.getShareDisabled() == 1 && mediaItem.getPostDisabled() == 1) {
                    disableThisSubCategory = true;
                }
                else {
                    disableThisSubCategory = false;
                    break;
                }
            }

            // Every item in the section gets the same section-wide result, so each item carries it
            // on its own.
            for (MediaItem mediaItem : mediasItem.mediasArray) {
                mediaItem.hideShareAndPost = disableThisSubCategory;
            }
        }

        // Categories item
        holder.recyclerView.setRecycledViewPool(viewPool);

        mediaGridFragment.getCellDimension(activity);
        holder.mastercategoryNameRL.setBackgroundColor(Branding.mediaGridCategoryBackgroundColor);
        holder.subCategoryNameRL.setBackgroundColor(Branding.mediaGridSubCategoryBackgroundColor);
        holder.mastercategoryNameTV.setTypeface(categoryFont);
        holder.mastercategoryNameTV.setTextSize(Branding.mediaGridCategoryFontSize.intValue());
        holder.mastercategoryNameTV.setTextColor(Branding.mediaGridCategoryLblColor);
        holder.mastercategoryNameBelowV.setBackgroundColor(Branding.mediaSectionHeaderBgColor);

        holder.categoryNameTV.setTextSize(Branding.mediaGridSubCategoryFontSize.intValue());
        holder.categoryNameTV.setTypeface(mastercategoryFont);
        holder.categoryNameTV.setBackgroundColor(Branding.mediaGridSubCategoryBackgroundColor);
        holder.mastercategoryNameTV.setBackgroundColor(Branding.mediaGridCategoryBackgroundColor);
        holder.categoryNameTV.setTextColor(Branding.mediaGridSubCategoryLblColor);
        holder.rl.setBackgroundColor(Branding.mediaSectionHeaderBgColor);
        // All header heights are reset to zero first, because the holder may have shown headers
        // for another section; the loop below expands only the headers this section has.
        Lib.setLayoutHeight(holder.recyclerView, ViewGroup.LayoutParams.WRAP_CONTENT);
        Lib.setLayoutHeight(holder.mastercategoryNameTV, 0);
        Lib.setLayoutHeight(holder.categoryNameTV, 0);
        Lib.setLayoutHeight(holder.mastercategoryNameBelowV, 0);
        holder.recyclerView.setBackgroundColor(Branding.mediaSectionHeaderBgColor);

        // An entry with a non-zero categoryId and a zero masterCategoryId fills the master header.
        // A non-zero categoryId with a non-zero masterCategoryId fills the sub header and a 5dp
        // spacer. Empty titles and a zero categoryId are ignored, and if several entries match,
        // the last one's title wins. title must be non-null, since equals is called on it.
        if (mediasItem.mediaCategories != null)
        for (MediaCategoryItem mediaCategoryItem : mediasItem.mediaCategories) {
            String title = mediaCategoryItem.title;
            if(title.equals("")) {
            }
            else {
                if (mediaCategoryItem.categoryId != 0 && mediaCategoryItem.masterCategoryId == 0) {
                    holder.mastercategoryNameTV.setText(title);
                    Lib.setLayoutHeight(holder.mastercategoryNameTV, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else if (mediaCategoryItem.categoryId != 0) {
                    holder.categoryNameTV.setText(title);
                    Lib.setLayoutHeight(holder.categoryNameTV, ViewGroup.LayoutParams.WRAP_CONTENT);
                    Lib.setLayoutHeight(holder.mastercategoryNameBelowV,
                            Lib.convertDpToPixel(activity, 5.0F));
                }
            }
        }

        // MediaItem set in scrolllViewRow
        MediaGridRowAdapter mediaGridRowAdapter = new MediaGridRowAdapter(activity, mediaGridFragment, position);

        // Handle the callback function
        mediaGridRowAdapter.setListener(this);
        holder.recyclerView.setAdapter(mediaGridRowAdapter);

        mediaGridRowAdapterM.put(position, mediaGridRowAdapter);
        recyclerVM.put(position, holder.recyclerView);

        mediaGridRowAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUploadSelfieVideo(Bitmap thumbBitmap, Uri uri, String previewName, String previewContentType, int duration, int sequence, ArrayList<ProductTime> times) {
        // Passes every argument unchanged to the upload utility, with this adapter's activity.
        SelfieVideoUtil.uploadWithTransferUtility(activity, thumbBitmap, uri, previewName, previewContentType, duration, sequence, times);
    }

    /**
     * Delete from the view
     */
    @Override
    public void onSelfieDeleted(MediaItem mediaItem) {
        // selfiePos is -1 when no selfie section exists; otherwise it indexes filteredMediaList.
        // remove drops the first element equal to mediaItem.
        if(mediaGridFragment.selfiePos != -1) {
            MediasItem mediasItem = mediaGridFragment.filteredMediaList.get(mediaGridFragment.selfiePos);
            mediasItem.mediasArray.remove(mediaItem);

            // A full refresh rebinds every section, so each gets a new row adapter.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onSelfieEdited(MediaItem mediaItem, int position) {
        // position is the index inside the selfie section's item list; only the selfie section is
        // rebound.
        if(mediaGridFragment.selfiePos != -1) {
            MediasItem mediasItem = mediaGridFragment.filteredMediaList.get(mediaGridFragment.selfiePos);
            mediasItem.mediasArray.set(position, mediaItem);

            notifyItemChanged(mediaGridFragment.selfiePos);
        }
    }

    @Override
    public void onSelfieReSorted(ArrayList<MediaItem> mediaItems) {
        if(mediaGridFragment.selfiePos != -1) {
            MediasItem mediasItem = mediaGridFragment.filteredMediaList.get(mediaGridFragment.selfiePos);
            // The list passed in becomes the section's list itself, so the caller's later changes
            // to it show up here.
            mediasItem.mediasArray = mediaItems;

            notifyDataSetChanged();
        }
    }

    /**
     * The last item of the selfie section is taken off, the new item is appended and the last item
     * is put back, so the new selfie lands second-to-last: [A, B, Last] becomes [A, B, New, Last].
     * The section must hold at least one item. Keys missing from the JSON leave the item's
     * defaults.
     */
    public void addSelfieToData(JSONObject jsonObject) {
        if(mediaGridFragment.selfiePos != -1) {
            MediasItem mediasItem = mediaGridFragment.filteredMediaList.get(mediaGridFragment.selfiePos);
            MediaItem lastMediaItem = mediasItem.mediasArray.get(mediasItem.mediasArray.size()-1);
            mediasItem.mediasArray.remove(lastMediaItem);

            MediaItem mediaItem = new MediaItem();
            mediaItem.isContent = true;

            try {
                if (jsonObject.has("MediaType"))
                    mediaItem.mediaType = jsonObject.getString("MediaType");

                if (jsonObject.has("PostText"))
                    mediaItem.postText = jsonObject.getString("PostText");

                if (jsonObject.has("PostUrl"))
                    mediaItem.postUrl = jsonObject.getString("PostUrl");

                if (jsonObject.has("PostDisabled"))
                    mediaItem.setPostDisabled(jsonObject.getInt("PostDisabled"));

                if (jsonObject.has("ShareDisabled"))
                    mediaItem.setShareDisabled(jsonObject.getInt("ShareDisabled"));

                if (jsonObject.has("Title"))
                    mediaItem.title = jsonObject.getString("Title");

                if (jsonObject.has("LengthInSec"))
                    mediaItem.lengthInSec = jsonObject.getInt("LengthInSec");

                if (jsonObject.has("Id"))
                    mediaItem.id = jsonObject.getString("Id");

                if (jsonObject.has("SelfieMediaId"))
                    mediaItem.selfieMediaId = jsonObject.getString("SelfieMediaId");

                if (jsonObject.has("ThumbnailUrl"))
                    mediaItem.thumbnailUrl = jsonObject.getString("ThumbnailUrl");

                if (jsonObject.has("Sequence"))
                    mediaItem.sequence = jsonObject.getInt("Sequence");

                if (jsonObject.has("PreviewUrl"))
                    mediaItem.previewUrl = jsonObject.getString("PreviewUrl");

                // Each time entry needs ProductId, StartTime and StopTime. A missing key throws
                // into the catch below, keeping the entries already added.
                if (jsonObject.has("Times")) {
                    if (mediaItem.times == null)
                        mediaItem.times = new ArrayList<>();

                    JSONArray timesJA = jsonObject.getJSONArray("Times");

                    for (int i = 0; i < timesJA.length(); i++) {
                        JSONObject timeJO = timesJA.getJSONObject(i);
                        ProductTime productTime = new ProductTime(timeJO.getString("ProductId")
                                , timeJO.getString("StartTime")
                                , timeJO.getString("StopTime"));
                        mediaItem.times.add(productTime);
                    }
                }
            } catch (Exception e) {
                // If parsing fails, fields read before the failure are kept and the item is still
                // inserted.
                e.printStackTrace();
            }

            mediasItem.mediasArray.add(mediaItem);
            mediasItem.mediasArray.add(lastMediaItem);

            notifyDataSetChanged();
        }
    }


    /**
     * Custom View Holder
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mastercategoryNameTV;
        View mastercategoryNameBelowV;
        TextView categoryNameTV;
        RecyclerView recyclerView;
        RelativeLayout rl;
        RelativeLayout mastercategoryNameRL, subCategoryNameRL;

        CustomViewHolder(View itemView) {
            super(itemView);
            mastercategoryNameTV = itemView.findViewById(R.id.masterCategoryNameTV);
            mastercategoryNameBelowV = itemView.findViewById(R.id.masterCategoryNameBelowV);
            categoryNameTV = itemView.findViewById(R.id.categoryNameTV);
            rl = itemView.findViewById(R.id.mediaListRowRL);
            recyclerView = itemView.findViewById(R.id.mediaRowRV);

            mastercategoryNameRL = itemView.findViewById(R.id.masterCategoryNameRL);
            subCategoryNameRL = itemView.findViewById(R.id.subCategoryNameRL);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }


    /**
     * Releases each row adapter, then nulls this adapter's references. After this,
     * onBindViewHolder, getItemCount and the selfie callbacks would dereference null, so call it
     * only once the adapter is detached.
     */
    public void cleanup() {
        for(MediaGridRowAdapter mediaGridRowAdapter : mediaGridRowAdapterM.values()) {
            mediaGridRowAdapter.cleanup();
        }

        recyclerVM.clear();
        mediaGridRowAdapterM.clear();

        recyclerVM = null;
        mediaGridRowAdapterM = null;
        categoryFont = null;
        mastercategoryFont = null;
        mediaGridFragment = null;
        activity = null;
        viewPool = null;
    }
}
