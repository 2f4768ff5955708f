package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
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
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.view.StartupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Single-choice list of labels, each with an optional sub-label and an optional icon (a tinted
 * drawable or an image URL). Sub-labels and icons are matched to labels by index; missing entries
 * show nothing. The selected row is drawn on the brand colour.
 *
 * Positions: the adapter may show a filtered part of the labels (filter). Selection and the first
 * argument of onItemClicked are positions in the shown list; the second argument is the index in
 * the full label list. Without a filter both are the same.
 */
public class SelectableListAdapter extends RecyclerView.Adapter<SelectableListAdapter.ViewHolderSelectable> {

    public interface OnItemClickListener {
        void onItemClicked(int position, int index);
    }

    /**
     * An icon from a drawable resource tinted with color, or an image loaded from a URL (not
     * tinted). useDarkModeFilter false keeps the tint as given in dark mode, for colours that are
     * already prepared for it (e.g. MemberStateType.getColor).
     */
    public static class ListItemIcons {
        private int drawableRes;
        private int color;
        private boolean useDarkModeFilter = true;
        private String imageUrl;

        public ListItemIcons(int drawableRes, int color) {
            this.drawableRes = drawableRes;
            this.color = color;
        }

        public ListItemIcons(int drawableRes, int color, boolean useDarkModeFilter) {
            this.drawableRes = drawableRes;
            this.color = color;
            this.useDarkModeFilter = useDarkModeFilter;
        }

        public ListItemIcons(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }

    /**
     * Second line under a label. color NO_COLOR (-2) uses the list's normal text colour.
     */
    public static class ListItemSubLabel {
        private static final int NO_COLOR = -2;

        private String text;
        private int color;

        public ListItemSubLabel(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }

    private List<String> items;
    private List<ListItemSubLabel> subLabels;
    private List<ListItemIcons> icons;
    /**
     * Indexes into items of the rows shown, in order.
     */
    private final ArrayList<Integer> shownIndexes = new ArrayList<>();
    private String filterKey = "";

    private int selectedPos;
    private OnItemClickListener listener;
    private boolean enableColorFilterDarkMode = false;

    // Layout
    private int leftMargin = -1;
    private int topBottomMargin = -1;
    private int iconSize = -1;
    private boolean isTextCentered = false;
    private boolean isTextBold = false;

    // Colours; customColors stays false until setNewColors, so icons keep their own tint.
    private boolean customColors = false;
    private int unselectedIconColor;
    private int selectedIconColor = Color.WHITE;
    private int selectedSubLabelColor = Color.WHITE;
    private int selectedBackgroundColor = 0;
    private int selectedTextColor = Color.WHITE;
    private int unselectedTextColor = Color.BLACK;
    private int unselectedBackgroundColor = Color.TRANSPARENT;

    /**
     * selectedPos -1 selects nothing. The lists are kept, not copied.
     */
    public SelectableListAdapter(List<String> items, List<ListItemSubLabel> subLabels, List<ListItemIcons> icons, int selectedPos) {
        this.items = items;
        this.subLabels = subLabels;
        this.icons = icons;
        this.selectedPos = selectedPos;
        rebuildShownIndexes();
    }

    @NonNull
    @Override
    public ViewHolderSelectable onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_selectable_list, parent, false);
        StartupActivity.setFontForContainer((ViewGroup) itemView);
        return new ViewHolderSelectable(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderSelectable holder, int position) {
        try {
            int index = shownIndexes.get(position);
            boolean selected = selectedPos > -1 && selectedPos == position;

            // Layout
            int padStart = leftMargin >= 0 ? leftMargin : holder.defaultPaddingStart;
            int padVertical = topBottomMargin >= 0 ? topBottomMargin : holder.defaultPaddingTop;
            holder.parentView.setPaddingRelative(padStart, padVertical, holder.parentView.getPaddingEnd(), padVertical);

            holder.tvLabel.setGravity(isTextCentered ? Gravity.CENTER_HORIZONTAL : Gravity.START);
            holder.tvSubLabel.setGravity(isTextCentered ? Gravity.CENTER_HORIZONTAL : Gravity.START);
            int style = isTextBold ? Typeface.BOLD : Typeface.NORMAL;
            Typeface current = holder.tvLabel.getTypeface();
            if (current == null || current.getStyle() != style) {
                holder.tvLabel.setTypeface(Typeface.create(current, style));
                // The branded face for that style, once branding fonts are loaded.
                StartupActivity.setFontToView(holder.tvLabel);
            }

            // Colours
            int background = selected ? selectedBackground() : unselectedBackgroundColor;
            int textColor = selected ? selectedTextColor : unselectedTextColor;
            if (enableColorFilterDarkMode) {
                background = selected ? CustomColor.make(background).getLightColor() : darkModeBackground(background);
                textColor = selected ? textColor : CustomColor.make(textColor).getBlackColor();
            }
            holder.parentView.setBackgroundColor(background);
            holder.tvLabel.setTextColor(textColor);

            // Label and sub-label
            String label = items.get(index);
            holder.tvLabel.setText(label != null ? label : "");

            ListItemSubLabel subLabel = (subLabels != null && index < subLabels.size()) ? subLabels.get(index) : null;
            if (subLabel != null && subLabel.text != null && subLabel.text.length() > 0) {
                int subColor;
                if (selected) {
                    subColor = selectedSubLabelColor;
                } else if (subLabel.color != ListItemSubLabel.NO_COLOR) {
                    subColor = subLabel.color;
                } else {
                    subColor = textColor;
                }
                holder.tvSubLabel.setText(subLabel.text);
                holder.tvSubLabel.setTextColor(subColor);
                holder.tvSubLabel.setVisibility(View.VISIBLE);
            } else {
                holder.tvSubLabel.setText("");
                holder.tvSubLabel.setVisibility(View.GONE);
            }

            // Icon
            ListItemIcons icon = (icons != null && index < icons.size()) ? icons.get(index) : null;
            if (iconSize > 0) {
                ViewGroup.LayoutParams params = holder.ivIcon.getLayoutParams();
                params.width = iconSize;
                params.height = iconSize;
                holder.ivIcon.setLayoutParams(params);
            }
            if (icon == null) {
                holder.ivIcon.setImageDrawable(null);
                // An icon-less list keeps its labels aligned, so the icon space is dropped.
                holder.ivIcon.setVisibility(View.GONE);
            } else if (icon.imageUrl != null) {
                ImageViewCompat.setImageTintList(holder.ivIcon, null);
                holder.ivIcon.setImageDrawable(null);
                holder.ivIcon.setVisibility(View.VISIBLE);
                if (icon.imageUrl.length() > 0) {
                    Lib.loadImage(holder.ivIcon, icon.imageUrl);
                }
            } else {
                int tint;
                if (selected) {
                    tint = selectedIconColor;
                } else if (customColors) {
                    tint = unselectedIconColor;
                } else {
                    tint = icon.color;
                }
                if (!selected && enableColorFilterDarkMode && icon.useDarkModeFilter) {
                    tint = CustomColor.make(tint).getLightColor();
                }
                holder.ivIcon.setImageResource(icon.drawableRes);
                ImageViewCompat.setImageTintList(holder.ivIcon, ColorStateList.valueOf(tint));
                holder.ivIcon.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return shownIndexes.size();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Position in the shown list; -1 clears the selection.
     */
    public void setSelectedPos(int pos) {
        selectedPos = pos;
        notifyDataSetChanged();
    }

    /**
     * Replaces labels, sub-labels and icons; an active filter is applied to the new labels.
     */
    public void setItems(List<String> items, List<ListItemSubLabel> subLabels, List<ListItemIcons> icons) {
        this.items = items;
        this.subLabels = subLabels;
        this.icons = icons;
        rebuildShownIndexes();
        notifyDataSetChanged();
    }

    public void setItemIcons(List<ListItemIcons> icons) {
        this.icons = icons;
        notifyDataSetChanged();
    }

    /**
     * Shows only labels containing key, ignoring case; an empty or null key shows all.
     */
    public void filter(String key) {
        filterKey = key != null ? key.trim() : "";
        rebuildShownIndexes();
        notifyDataSetChanged();
    }

    /**
     * true passes the colours through CustomColor, so they follow Globals.isDarkModeEnabled;
     * also redraws, so it is called again after a day/night switch.
     */
    public void setEnableColorFilterDarkMode(boolean enable) {
        enableColorFilterDarkMode = enable;
        notifyDataSetChanged();
    }

    /**
     * Replaces the default colours. Until this is called, unselected icons keep their own tint.
     */
    public void setNewColors(int unselectedIconColor, int selectedIconColor, int selectedSubLabelColor,
                             int selectedBackgroundColor, int selectedTextColor,
                             int unselectedTextColor, int unselectedBackgroundColor) {
        this.customColors = true;
        this.unselectedIconColor = unselectedIconColor;
        this.selectedIconColor = selectedIconColor;
        this.selectedSubLabelColor = selectedSubLabelColor;
        this.selectedBackgroundColor = selectedBackgroundColor;
        this.selectedTextColor = selectedTextColor;
        this.unselectedTextColor = unselectedTextColor;
        this.unselectedBackgroundColor = unselectedBackgroundColor;
        notifyDataSetChanged();
    }

    /**
     * Start padding of each row in pixels.
     */
    public void setLeftMargin(int px) {
        leftMargin = px;
        notifyDataSetChanged();
    }

    /**
     * Top and bottom padding of each row in pixels.
     */
    public void setTopBottomMargin(int px) {
        topBottomMargin = px;
        notifyDataSetChanged();
    }

    public void setIconSize(int px) {
        iconSize = px;
        notifyDataSetChanged();
    }

    public void setIsTextCentered(boolean centered) {
        isTextCentered = centered;
        notifyDataSetChanged();
    }

    public void setIsTextBold(boolean bold) {
        isTextBold = bold;
        notifyDataSetChanged();
    }

    private void rebuildShownIndexes() {
        shownIndexes.clear();
        if (items == null) {
            return;
        }
        String key = filterKey.toLowerCase(Locale.getDefault());
        for (int i = 0; i < items.size(); i++) {
            String label = items.get(i);
            if (key.length() == 0 || (label != null && label.toLowerCase(Locale.getDefault()).contains(key))) {
                shownIndexes.add(i);
            }
        }
    }

    private int selectedBackground() {
        return selectedBackgroundColor != 0 ? selectedBackgroundColor : Branding.appDefaultColorDark;
    }

    /**
     * White rows turn dark in dark mode; a transparent row stays transparent.
     */
    private int darkModeBackground(int color) {
        if (Color.alpha(color) == 0) {
            return color;
        }
        if (color == Color.WHITE) {
            return CustomColor.make(color).getWhiteColor();
        }
        return CustomColor.make(color).getDarkColor();
    }

    class ViewHolderSelectable extends RecyclerView.ViewHolder {
        View parentView;
        ImageView ivIcon;
        TextView tvLabel;
        TextView tvSubLabel;
        int defaultPaddingStart;
        int defaultPaddingTop;

        ViewHolderSelectable(View view) {
            super(view);
            parentView = view;
            ivIcon = view.findViewById(R.id.iv_selectable_icon);
            tvLabel = view.findViewById(R.id.tv_selectable_label);
            tvSubLabel = view.findViewById(R.id.tv_selectable_sub_label);
            defaultPaddingStart = view.getPaddingStart();
            defaultPaddingTop = view.getPaddingTop();

            // The listener decides the selection, through setSelectedPos.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION && position < shownIndexes.size()) {
                        listener.onItemClicked(position, shownIndexes.get(position));
                    }
                }
            });
        }
    }
}
