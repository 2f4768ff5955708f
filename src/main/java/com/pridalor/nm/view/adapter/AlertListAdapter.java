/*
 * Binds AlertItem objects into RecyclerView rows. Each row shows read status, title, text, a
 * relative creation time, an expiry label and an optional banner image sized to the screen; rows
 * flagged moreAlertsItem are cleared except for the "more" text. One edit-mode flag applies to
 * every row: it indents the content and banner by 36 dp and shows a per-row check icon, and taps
 * then flip the item's checked state instead of reaching the listener. setList copies items into
 * the adapter's own list, and enableEditMode and checkAll change the items in place before
 * rebinding every row.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Display;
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
import com.pridalor.nm.model.AlertItem;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class AlertListAdapter extends
        RecyclerView.Adapter<AlertListAdapter.ViewHolderAlert> {

    /**
     * Used to resolve colors and strings, convert dp to pixels and read the display size for
     * banners.
     */
    private FragmentActivity activity;
    private AlertListAdapterListener listener;
    /**
     * Read at bind time and again inside the click listeners at click time, so a tap follows the
     * current mode even on a row bound before the mode changed.
     */
    private boolean isEditMode;

    /**
     * Both formats are built once; getExpiredString uses the month-first one when
     * Lib.isLanguageEN() is true and the day-first one otherwise.
     */
    private SimpleDateFormat expireFormatUSA;
    private SimpleDateFormat expireFormatNonUSA;

    /**
     * Zero means not measured yet; getAlertRowBannerSize fills both on first use and reuses them
     * for every later banner.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    public enum Gesture {
        SINGLE_CLICK, LONG_CLICK
    }

    /**
     * position is the adapter position captured when the row was bound.
     */
    public interface AlertListAdapterListener {
        void onAlertSelected(AlertItem alert, int position, Gesture gesture);
    }

    /**
     * Owned by the adapter: setList copies references into it, so later adding or removing on the
     * caller's list does not change the rows, though the AlertItem objects themselves are shared.
     */
    private ArrayList<AlertItem> list = new ArrayList<>();

    public AlertListAdapter(FragmentActivity activity, AlertListAdapterListener listener) {
        this.activity = activity;
        this.listener = listener;

        // The locale is read once here, so both formats keep the locale from the time the adapter
        // was created.
        expireFormatUSA = new SimpleDateFormat("M/d", Lib.getLocale());
        expireFormatNonUSA = new SimpleDateFormat("d/M", Lib.getLocale());
    }

    @Override
    public ViewHolderAlert onCreateViewHolder
            (ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_alert, parent, false);

        // Fonts and image alpha are applied once per inflated row; recycled rows keep them.
        StartupActivity.setFontForContainer((ViewGroup) itemView);
        StartupActivity.setAlphaToImages((ViewGroup) itemView);

        return new ViewHolderAlert(itemView);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onBindViewHolder(final ViewHolderAlert holder, final int position) {
        try {
            final AlertItem alertItem = list.get(position);

            StartupActivity.setAlphaToImages((ViewGroup) holder.mainView);

            ImageViewCompat.setImageTintList(holder.ivRow, ColorStateList.valueOf
                    (Branding.appDefaultColorDark));

            StartupActivity.setColorToImage(holder.ivRow);

            // A more-alerts row shows only moreTV; a tap on it asks the listener for the next page.
            if(!alertItem.moreAlertsItem) {
                holder.moreTV.setVisibility(View.GONE);
                //Unread
                if (alertItem.getStatus() == Types.AlertStatusType.UNREAD) {
                    holder.iconStatusIV.setVisibility(View.VISIBLE);
                } else {
                    holder.iconStatusIV.setVisibility(View.INVISIBLE);
                }
                StartupActivity.setColorToImage(holder.iconStatusIV);


                //Title
                holder.titleTV.setText(alertItem.title);
                //Text
                holder.descTV.setText(alertItem.text);

                //Date
                if (alertItem.isPinToTopInApp()) {
                    holder.dateTV.setText("");
                    holder.dateTV.setVisibility(View.INVISIBLE);
                } else {
                    // A new PrettyTime uses the moment of binding as its reference, so the phrase
                    // only updates when the row is bound again.
                    PrettyTime p = new PrettyTime();
                    holder.dateTV.setText(p.format(alertItem.getCreateDate()));
                    holder.dateTV.setVisibility(View.VISIBLE);
                }

                //Expire
                Calendar oneHourBack = (Calendar) Calendar.getInstance().clone();
                oneHourBack.add(Calendar.HOUR, 1);
                // Only a non-null expire date gets a label; getExpiredString returns "" for a date
                // already past, so an expired alert also shows nothing.
                if (alertItem.getExpireDate() != null) {
                    String expired = getExpiredString(alertItem.getExpireDate());
                    holder.expireTV.setText(expired);
                    holder.expireTV.setTextColor(CustomColor.make(ContextCompat.getColor(activity, R.color.darkRed)).getLightColor());
                } else {
                    // Cleared explicitly because a recycled holder may still show the label of an
                    // earlier alert.
                    holder.expireTV.setText("");
                }

                //Edit
                RelativeLayout.LayoutParams matrix = (RelativeLayout.LayoutParams) holder.alertListRowNonEditModeRL
                        .getLayoutParams();
                // Both branches set the margin and icon visibility explicitly, because a recycled
                // holder keeps the layout params and visibility from its previous bind.
                if (isEditMode) {
                    //Plus margin
                    holder.alertListRowEditModeIV
                            .setVisibility(View.VISIBLE);
                    ImageViewCompat.setImageTintList(holder.alertListRowEditModeIV, ColorStateList.valueOf
                            (Branding.appDefaultColorDark));
                    StartupActivity.setColorToImage(holder.alertListRowEditModeIV);

                    // The icon mirrors the item's checked flag; setCheck flips the flag and
                    // rebinds only this position, which swaps the drawable.
                    if (alertItem.isChecked()) {
                        holder.alertListRowEditModeIV
                                .setImageResource(R.drawable.ic_active_checkmark);
                    } else {
                        holder.alertListRowEditModeIV
                                .setImageResource(R.drawable.ic_non_selected);
                    }
                    matrix.leftMargin = Lib.convertDpToPixel(activity, 36);
                } else {
                    //Minus margin
                    matrix.leftMargin = 0;
                    holder.alertListRowEditModeIV
                            .setVisibility(View.INVISIBLE);
                }

                //Apply margin
                holder.alertListRowNonEditModeRL
                        .setLayoutParams(matrix);

                //Change position image if edit mode
                RelativeLayout.LayoutParams matrixBanner = (RelativeLayout.LayoutParams) holder.bannerIV
                        .getLayoutParams();

                // The banner gets the same 36 dp shift as the row content, so both line up in edit
                // mode.
                if (isEditMode) {
                    matrixBanner.leftMargin = Lib.convertDpToPixel(activity, 36);
                } else {
                    matrixBanner.leftMargin = 0;
                }

                holder.bannerIV.setLayoutParams(matrixBanner);

                //Images & text
                if (alertItem.bannerFilename != null && alertItem.bannerWidth > 0 && alertItem.bannerHeight > 0) {
                    // The first three bannerRowColor entries become red, green and blue hex pairs;
                    // for example [255, 128, 0] gives "#ff8000". An entry above 255 yields more
                    // than two digits, so Color.parseColor throws and the outer catch stops the
                    // bind at this point.
                    String hex = String.format("#%02x%02x%02x", alertItem.getBannerRowColor().get(0),
                            alertItem.getBannerRowColor().get(1), alertItem.getBannerRowColor().get(2));

                    holder.mainView.setBackgroundColor(Color.parseColor(hex));

                    // Holds width then height in pixels, and is used both for the view's layout
                    // params and for Picasso's resize.
                    List<Integer> values = getAlertRowBannerSize(alertItem);

                    RelativeLayout.LayoutParams matrixBanner2 = (RelativeLayout.LayoutParams) holder.bannerIV
                            .getLayoutParams();
                    matrixBanner2.width = values.get(0);
                    matrixBanner2.height = values.get(1);

                    holder.bannerIV.setLayoutParams(matrixBanner2);

                    // Picasso decodes the image at the size computed for the view above.
                    Picasso
                            .get()
                            .load(alertItem.bannerFilename)
                            .resize(values.get(0), values.get(1))
                            .into(holder.bannerIV);
                } else {
                    // A row without a banner gets a white background and a zero-size banner view,
                    // so a recycled row shows neither an earlier image nor its space.
                    holder.mainView.setBackgroundColor(Color.WHITE);
                    holder.bannerIV.setImageBitmap(null);
                    //Hide size
                    RelativeLayout.LayoutParams matrixBanner2 = (RelativeLayout.LayoutParams) holder.bannerIV
                            .getLayoutParams();
                    matrixBanner2.width = 0;
                    matrixBanner2.height = 0;

                    holder.bannerIV.setLayoutParams(matrixBanner2);
                }

                /*
                 * Click toggles the check in edit mode, otherwise notifies the listener
                 */
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the bind-time position; outside edit mode the item is read
                        // from the list again at click time and passed to the listener.
                        if (isEditMode) {
                            setCheck(alertItem, position);
                        } else {
                            if (listener != null) {
                                listener.onAlertSelected(list.get(position), position, Gesture.SINGLE_CLICK);
                            }
                        }
                    }
                });

                /*
                 * Long click notifies the listener outside edit mode
                 */
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!isEditMode) {
                            if (listener != null) {
                                listener.onAlertSelected(list.get(position), position, Gesture.LONG_CLICK);
                            }
                        }

                        // Returning true consumes the long press in both modes, so a long press
                        // never also fires the click listener.
                        return true;
                    }
                });
            } else {
                //More alerts row
                holder.moreTV.setVisibility(View.VISIBLE);
                // Every field is reset because this holder may have shown a regular alert before
                // being recycled.
                holder.iconStatusIV.setVisibility(View.INVISIBLE);
                holder.titleTV.setText("");
                holder.descTV.setText("");
                holder.dateTV.setText("");
                holder.expireTV.setText("");
                holder.alertListRowEditModeIV.setVisibility(View.INVISIBLE);
                holder.mainView.setBackgroundColor(Color.WHITE);
                // Cancelling stops a pending Picasso load from an earlier bind from filling this
                // recycled view after it has been cleared.
                Picasso.get().cancelRequest(holder.bannerIV);
                holder.bannerIV.setImageBitmap(null);
                RelativeLayout.LayoutParams matrixBanner = (RelativeLayout.LayoutParams) holder.bannerIV
                        .getLayoutParams();
                matrixBanner.width = 0;
                matrixBanner.height = 0;
                holder.bannerIV.setLayoutParams(matrixBanner);
                // Outside edit mode, a tap hands the captured more-alerts item to the listener; in
                // edit mode the tap does nothing.
                holder.itemView.setOnClickListener(v -> {
                    if (!isEditMode && listener != null) {
                        listener.onAlertSelected(alertItem, position, Gesture.SINGLE_CLICK);
                    }
                });
                // Removes any long-click handler left from a regular alert bound earlier to this
                // holder.
                holder.itemView.setOnLongClickListener(null);
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, leaving the row with whatever was set before
            // the failure.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    /**
     * Looks up the row's child views once per inflated layout; mainView is the row's root view.
     */
    static class ViewHolderAlert extends RecyclerView.ViewHolder {

        ImageView ivRow;
        ImageView iconStatusIV;
        TextView titleTV;
        TextView descTV;
        TextView dateTV;
        TextView expireTV;
        TextView moreTV;
        ImageView alertListRowEditModeIV;
        RelativeLayout alertListRowNonEditModeRL;
        ImageView bannerIV;

        View mainView;

        ViewHolderAlert(View itemView) {
            super(itemView);

            ivRow = itemView.findViewById(R.id.ic_small_arrow_iv);
            iconStatusIV = itemView.findViewById(R.id.alertListIconStatusIV);
            titleTV = itemView.findViewById(R.id.alertListTitleTV);
            descTV = itemView.findViewById(R.id.alertListDescTV);
            dateTV = itemView.findViewById(R.id.alertListDateTV);
            expireTV = itemView.findViewById(R.id.alertListExpireTV);
            moreTV = itemView.findViewById(R.id.alertListMoreTV);
            alertListRowEditModeIV = itemView.findViewById(R.id.alertListRowEditModeIV);
            alertListRowNonEditModeRL = itemView.findViewById(R.id.alertListRowNonEditModeRL);
            bannerIV = itemView.findViewById(R.id.alertListBannerIV);

            mainView = itemView;
        }
    }

    /**
     * The item is changed in place, so list.set stores the same object; notifyItemChanged rebinds
     * only this position to redraw its check icon.
     */
    private void setCheck(AlertItem alertItem, int position){
        if(alertItem.isChecked()) {
            alertItem.setChecked(false);
        } else {
            alertItem.setChecked(true);
        }
        list.set(position, alertItem);
        notifyItemChanged(position);
    }

    /**
     * Leaving edit mode clears every check, so nothing stays selected when edit mode is entered
     * again; notifyDataSetChanged rebinds all rows to add or remove the margins and icons.
     */
    public void enableEditMode(boolean b) {
        isEditMode = b;

        if (!b) {
            //Deselect all
            for(AlertItem item: list){
                item.setChecked(false);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Items are only checked in edit mode, but all rows are rebound in either case.
     */
    public void checkAll() {
        if(isEditMode){
            //Select all
            for(AlertItem item: list){
                item.setChecked(true);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * The old items are cleared first, so a null argument makes addAll throw after the list has
     * already been emptied.
     */
    public void setList(ArrayList<AlertItem> list){
        this.list.clear();
        this.list.addAll(list);

        notifyDataSetChanged();
    }

    /**
     * A date before now gives ""; otherwise the short expire tag and the date are joined by a
     * space, so a fifth-of-March expiry shows the tag plus "3/5" in English and "5/3" in other
     * languages.
     */
    private String getExpiredString(Calendar calendar) {
        String expiredString = "";

        Calendar current = Calendar.getInstance();

        if (calendar.getTime().before(current.getTime())) {
            expiredString = "";
        } else {
            SimpleDateFormat sdf;
            if (Lib.isLanguageEN()) {
                sdf = expireFormatUSA;
            } else {
                sdf = expireFormatNonUSA;
            }

            expiredString = LocString.getString(activity, R.string.EXPIRE_SHORT_LBL_TAG) + " " + sdf.format(calendar.getTime());
        }

        return expiredString;
    }

    /**
     * Fits the banner to the screen width, then caps its height at 1/5 of the screen height and
     * keeps the aspect ratio. For example, with a 1080x1920 screen and a 600x400 banner, the
     * height is 400*1080/600 = 720. That exceeds 384, so the height becomes 384 and the width
     * 384*600/400 = 576. A zero bannerWidth or bannerHeight throws ArithmeticException, so
     * onBindViewHolder treats such banners as absent.
     */
    private List<Integer> getAlertRowBannerSize(AlertItem item) {
        // Both values are still zero only before the first measurement, so the display is queried
        // once per adapter.
        if (screenHeight == 0 && screenWidth == 0) {
            Display display = activity.getWindowManager().getDefaultDisplay();

            screenWidth = Lib.getWidth(display);
            screenHeight = Lib.getHeight(display);
        }

        //initial size
        int width = screenWidth;
        int height = item.bannerHeight*screenWidth/item.bannerWidth;

        if (height > screenHeight * 0.2f){
            //over 1/5 screen's height
            height = (int)(screenHeight * 0.2f);
            width = height*item.bannerWidth/item.bannerHeight;
        }

        return new ArrayList<>(Arrays.asList(width,
                height));
    }
}
