/*
 * Shows EventItem objects in a RecyclerView with two row types, day headers and events, chosen by
 * each item's headerRow flag. In the VIEW_LIST view type the constructor inserts header items into
 * the list it was given whenever an item's day value changes from the previous header, then sorts
 * that list with EventItemComparator; the caller's list is therefore changed in place. Event rows
 * show a time, an HTML-rendered title and an owner or attending icon, and report taps and long
 * presses to the listener with the item at the current adapter position. Header rows get no click
 * handlers.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.EventItemComparator;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.view.StartupActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType returns these, and onCreateViewHolder uses them to choose the header or
     * event layout.
     */
    private static final int VIEW_HEADER = 0;
    private static final int VIEW_ITEM = 1;
    /**
     * The same object the caller passed unless it was null, so headers added in the constructor
     * also appear in the caller's list.
     */
    private List<EventItem> list;
    private EventListAdapterListener listener;
    private FragmentActivity activity;

    private Typeface font;
    private Typeface fontB;

    /**
     * timeFormat gives a 12-hour time with AM/PM, such as "02:30 PM"; dayFormat gives the full
     * weekday, full month name, day of month and year.
     */
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dayFormat;

    public enum Gesture {
        SINGLE_CLICK, LONG_CLICK
    }

    public interface EventListAdapterListener {
        void onEventSelected(EventItem event, Gesture gesture);
    }

    public static class ViewHolderHeader extends RecyclerView.ViewHolder{
        View parentView;

        RelativeLayout eventListHeaderRowRL;
        TextView eventListTimeTV;

        ViewHolderHeader(View itemView) {
            super(itemView);

            parentView = itemView;

            eventListHeaderRowRL = itemView.findViewById(R.id.eventListHeaderRowRL);
            eventListTimeTV = itemView.findViewById(R.id.eventListHeaderRowDayTV);
        }
    }

    /**
     * Non-static so the click handlers can reach the adapter's listener and list.
     */
    public class ViewHolderList extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        View parentView;

        TextView eventListTimeTV;
        TextView eventListTitleTV;
        ImageView ivIcon;

        ViewHolderList(View itemView) {
            super(itemView);
            parentView = itemView;

            eventListTimeTV = itemView.findViewById(R.id.eventListTimeTV);
            eventListTitleTV = itemView.findViewById(R.id.eventListTitleTV);
            ivIcon = itemView.findViewById(R.id.eventListIconIV);

            // Handlers are attached once per holder, and the position is looked up when the click
            // happens, so recycled rows report the item they currently show.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int position = getAdapterPosition();
                // NO_POSITION occurs while the row is being removed or before a pending data
                // change is laid out; returning avoids calling list.get with -1.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                listener.onEventSelected(list.get(position), Gesture.SINGLE_CLICK);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onEventSelected(list.get(position), Gesture.LONG_CLICK);
            }

            // Returning true consumes the long press, so it does not also trigger onClick.
            return true;
        }
    }

    public EventListAdapter(FragmentActivity activity, List<EventItem> list, EventListAdapterListener listener){
        this.activity = activity;
        this.list = list;
        this.listener = listener;
        // A null list becomes an empty one, so getItemCount returns 0 and the header step adds
        // nothing.
        if(list == null){
            this.list = new ArrayList<>();
        }

        timeFormat = new SimpleDateFormat("hh:mm a", Lib.getLocale());
        dayFormat = new SimpleDateFormat("EEEE, MMMM d yyyy", Lib.getLocale());

        // Headers are only built in list view; in other view types every item is shown as an event
        // row unless its headerRow flag is already set.
        if(Globals.eventListViewType ==  Types.ViewType.VIEW_LIST) {
            List<EventItem> headerList = new ArrayList<>();

            boolean headerAlreadyExists = false;
            //check if the list already has a header row
            if (this.list.size() > 0) {
                EventItem tempItem = this.list.get(0);
                if (tempItem != null && !tempItem.headerRow)
                    headerAlreadyExists = false;
                else
                    headerAlreadyExists = true;
            }

            if (!headerAlreadyExists) {
                // Every flag is cleared first, so no event is treated as a header while headers
                // are rebuilt.
                for (EventItem item : this.list) {
                    item.headerRow = false;
                }

                Calendar lastHeaderDate = null;
                // Items are compared by their Lib.cloneOnlyDate values against the last header
                // made; for values D1, D1, D2 in that order, two headers are created, one for D1
                // and one for D2.
                for (EventItem item : this.list) {
                    if (lastHeaderDate != null && lastHeaderDate.compareTo(Lib.cloneOnlyDate(item.getDate())) == 0)
                        item.headerRow = false;
                    else {
                        EventItem headerItem = new EventItem();
                        headerItem.setDate(Lib.cloneOnlyDate(item.getDate()));
                        headerItem.headerRow = true;
                        headerList.add(headerItem);

                        // Cloned so the comparison value does not share a Calendar object with the
                        // header item.
                        lastHeaderDate = (Calendar) headerItem.getDate().clone();
                    }
                }

                // Headers are collected separately and appended after the loop because adding to
                // this.list while iterating it would throw ConcurrentModificationException; where
                // headers land after sorting depends on EventItemComparator.
                this.list.addAll(headerList);

                Collections.sort(this.list, new EventItemComparator());
            }
        }

        // Loaded once from the asset paths in Branding and reused in every bind.
        font = Typeface.createFromAsset(activity.getAssets(),  Branding.appFont);
        fontB = Typeface.createFromAsset(activity.getAssets(),  Branding.appFontBold);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        if (viewType == VIEW_HEADER) {
            itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_header_event, parent, false);

            //Change fonts
            StartupActivity.setFontForContainer((ViewGroup) itemView);
            StartupActivity.setAlphaToImages((ViewGroup) itemView);

            return new ViewHolderHeader(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_item_event, parent, false);

            //Change fonts
            StartupActivity.setFontForContainer((ViewGroup) itemView);
            StartupActivity.setAlphaToImages((ViewGroup) itemView);

            return new ViewHolderList(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder type always matches the item, because getItemViewType and onCreateViewHolder
        // both derive it from headerRow.
        EventItem eventItem = list.get(position);

        if (holder instanceof ViewHolderList) {

            StartupActivity.setAlphaToImages((ViewGroup)((ViewHolderList)holder).parentView);

            ((ViewHolderList)holder).eventListTitleTV.setTextColor(CustomColor.make(Branding.appDefaultColor).getLightColor());
            ((ViewHolderList)holder).eventListTimeTV.setTypeface(font, Typeface.NORMAL);

            if(eventItem.getDate() != null) {
                ((ViewHolderList) holder).eventListTimeTV.setText(timeFormat.format(eventItem.getDate().getTime()));
            }

            //Title
            if(eventItem.isCorporate()) {
                ((ViewHolderList) holder).eventListTitleTV.setTypeface(fontB, Typeface.BOLD);
            } else {
                ((ViewHolderList) holder).eventListTitleTV.setTypeface(font, Typeface.NORMAL);
            }

            // Html.fromHtml renders markup in the title, so "<b>Party</b>" appears bold rather
            // than showing the tags.
            if(eventItem.title != null) {
                ((ViewHolderList) holder).eventListTitleTV.setText(Html.fromHtml(eventItem.title));
            }

            //Status
            if(eventItem.isOwner()){
                ((ViewHolderList) holder).ivIcon.setVisibility(View.VISIBLE);
                ((ViewHolderList) holder).ivIcon.setImageResource(R.drawable.ic_dot);
                // Owner is checked before attending, so an owned event always gets the tinted dot
                // and a red-based title color even if it is also attended; rows with neither get a
                // GONE icon, which frees its space.
                ImageViewCompat.setImageTintList(((ViewHolderList) holder).ivIcon, ColorStateList.valueOf
                        (CustomColor.make(ContextCompat.getColor(activity, R.color.darkRed)).getLightColor()));
                ((ViewHolderList) holder).eventListTitleTV.setTextColor(CustomColor.make(Color.RED).getLightColor());
            } else if(eventItem.isAttending()){
                ((ViewHolderList) holder).ivIcon.setVisibility(View.VISIBLE);
                ((ViewHolderList) holder).ivIcon.setImageResource(R.drawable.ic_event_attending);
                ((ViewHolderList) holder).eventListTitleTV.setTextColor(CustomColor.make(Branding.appDefaultColor).getLightColor());
                ((ViewHolderList) holder).eventListTitleTV.setTypeface(font, Typeface.NORMAL);
            } else {
                ((ViewHolderList) holder).ivIcon.setVisibility(View.GONE);
            }
        } else {
            // Header rows show the item's date through dayFormat, or an empty string when the date
            // is null.
            StartupActivity.setAlphaToImages((ViewGroup)((ViewHolderHeader)holder).parentView);

            String str = "";
            if(eventItem.getDate() != null) {
                str = dayFormat.format(eventItem.getDate().getTime());
            }

            ((ViewHolderHeader) holder).eventListTimeTV.setTypeface(fontB);
            ((ViewHolderHeader) holder).eventListTimeTV.setText(str);
            ((ViewHolderHeader) holder).eventListTimeTV.setTextColor(CustomColor.make(Color.WHITE).getDarkColor());

            ((ViewHolderHeader) holder).eventListHeaderRowRL.setBackgroundColor(CustomColor.make(Branding.appDefaultColor).getDarkColor());
        }
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Called by RecyclerView before onCreateViewHolder, so a changed headerRow flag only takes
        // effect when that position is rebound.
        return list.get(position).headerRow ? VIEW_HEADER : VIEW_ITEM;
    }
}
