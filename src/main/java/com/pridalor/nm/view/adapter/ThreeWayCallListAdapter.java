/*
 * Shows the fragment's filteredThreeWayCallList as RecyclerView rows, reading that list on every
 * bind, count and long press instead of keeping a copy. Each row shows the person's name, status
 * and added date, plus a request button when the item is not PENDING. A button tap flips the
 * item's waitingForCallResponse flag and calls the fragment's callRequest or callCancelRequest. It
 * does not refresh the row itself. A row's look comes from the item fields waitingForCallResponse,
 * requestStatus and requestStatusStr, so it only changes when the row is bound again. A long press
 * hands the row's item to the ThreeWayCallListAdapterListener.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ThreeWayCallItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.ThreeWayCallListFragment;

import java.text.SimpleDateFormat;

public class ThreeWayCallListAdapter extends RecyclerView.Adapter<ThreeWayCallListAdapter.ViewHolderThreeWayCall> {

    private ThreeWayCallListAdapterListener listener;
    /**
     * The pattern is chosen once in the constructor: month first when Lib.isLanguageEN(),
     * otherwise day first. For example, day 3 of month 4 prints as 04/03/… in English and as
     * 03/04/… otherwise.
     */
    private SimpleDateFormat mdyFormat;
    private FragmentActivity activity;
    private ThreeWayCallListFragment threeWayCallListFragment;



    /**
     * Receives the item of a long-pressed row.
     */
    public interface ThreeWayCallListAdapterListener {

        void onThreeWayCallItemSelected(ThreeWayCallItem threeWayCallItem);

    }

    public ThreeWayCallListAdapter(FragmentActivity activity, ThreeWayCallListFragment threeWayCallListFragment, ThreeWayCallListAdapterListener listener) {
        this.activity = activity;
        this.threeWayCallListFragment = threeWayCallListFragment;
        this.listener = listener;
        if (Lib.isLanguageEN())
            mdyFormat = new SimpleDateFormat("MM/dd/yyyy", Lib.getLocale());
        else
            mdyFormat = new SimpleDateFormat("dd/MM/yyyy", Lib.getLocale());
    }

    @NonNull
    @Override
    public ViewHolderThreeWayCall onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_three_way_call, parent, false);
        ViewGroup vg = (ViewGroup) itemView;
        // Fonts and image alpha are applied once per inflated view, not on every bind, because
        // recycled views keep them.
        StartupActivity.setFontForContainer(vg);
        StartupActivity.setAlphaToImages(vg);
        return new ViewHolderThreeWayCall(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull final ViewHolderThreeWayCall holder, int position) {
        try {
            // The position indexes the fragment's filtered list. Any exception in this method,
            // such as an index past the list end, is printed and the row keeps whatever an earlier
            // bind set.
            final ThreeWayCallItem threeWayCallItem = threeWayCallListFragment.filteredThreeWayCallList.get(position);

            // The message area shows only while waiting. requestStatus 0 shows the attempt text,
            // "please wait" and the spinner. Any other value shows the HELPER_CALL_SUCCESS_MSG_TAG
            // text and requestStatusStr with no spinner.
            if (threeWayCallItem.waitingForCallResponse == true) {
                holder.tv1.setVisibility(View.VISIBLE);
                holder.tv2.setVisibility(View.VISIBLE);
                if (threeWayCallItem.requestStatus == 0) {
                    holder.tv1.setText(String.format("%s %s %s", LocString.getString(threeWayCallListFragment.getActivity(), R.string.HELPER_CALL_ATTEMPT_PART1_TAG), threeWayCallItem.firstName, threeWayCallItem.lastName));
                    holder.tv2.setText(LocString.getString(threeWayCallListFragment.getActivity(), R.string.PLEASE_WAIT_MSG_TAG));
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.tv1.setText(String.format("%s %s %s", LocString.getString(threeWayCallListFragment.getActivity(), R.string.HELPER_CALL_SUCCESS_MSG_TAG), threeWayCallItem.firstName, threeWayCallItem.lastName));
                    holder.tv2.setText(threeWayCallItem.requestStatusStr);
                    holder.progressBar.setVisibility(View.GONE);
                }
            } else {
                // Both messages and the spinner are hidden explicitly because a recycled holder
                // may still show them from another item.
                holder.tv1.setVisibility(View.GONE);
                holder.tv2.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            }

            holder.statusTV.setText(threeWayCallItem.getStatus().toString(activity));
            holder.nameTV.setText(String.format("%s %s", threeWayCallItem.firstName, threeWayCallItem.lastName));
            holder.dateTV.setText(String.format("%s %s", LocString.getString(threeWayCallListFragment.getActivity(), R.string.ADDED_LBL_TAG), mdyFormat.format(threeWayCallItem.getStatusDateTime().getTime())));
            holder.dateTV.setVisibility(View.VISIBLE);

            // The tint is recomputed on every bind from darkRed passed through
            // CustomColor.make(...).getDarkColor().
            ViewCompat.setBackgroundTintList(holder.btnVisible, ColorStateList.valueOf(CustomColor.make(ContextCompat.getColor(activity, R.color.darkRed)).getDarkColor()));

            if (threeWayCallItem.getStatus() != Types.HelperStatusType.PENDING) {
                // Recycled rows may have been hidden for a pending item
                holder.btnVisible.setVisibility(View.VISIBLE);
                holder.bottomLayout.setVisibility(View.VISIBLE);
                // A new listener replaces the old one on every bind, so a recycled row acts on the
                // item bound now. The first tap sets waiting with status 0 and requests a call.
                // The next tap, whether labelled cancel or clear, resets waiting and status and
                // calls callCancelRequest, which takes no item.
                holder.btnVisible.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        if (threeWayCallItem.waitingForCallResponse == false) {
                            threeWayCallItem.waitingForCallResponse = true;
                            threeWayCallItem.requestStatus = 0;
                            // Request call
                            threeWayCallListFragment.callRequest(threeWayCallItem);
                        } else {
                            threeWayCallItem.waitingForCallResponse = false;
                            threeWayCallItem.requestStatus = 0;
                            // Cancel request call
                            threeWayCallListFragment.callCancelRequest();
                        }
                    }
                });

                // The label follows the same state the tap handler checks. Not waiting shows
                // request. Waiting with status 0 shows cancel. Waiting with any other status shows
                // clear.
                if (threeWayCallItem.waitingForCallResponse == true) {
                    if (threeWayCallItem.requestStatus == 0) {
                        holder.btnVisible.setText(LocString.getString(activity, R.string.HELPER_CANCEL_CALL_LBL_TAG));
                    } else {
                        // we fill "CLEAR" tag
                        holder.btnVisible.setText(LocString.getString(activity, R.string.CLEAR_LBL_TAG));
                    }
                } else {
                    holder.btnVisible.setText(LocString.getString(activity, R.string.HELPER_REQUEST_CALL_LBL_TAG));
                }
            } else {
                // PENDING items lose both the button and the bottom area. The other branch
                // re-shows them on rebind.
                holder.btnVisible.setVisibility(View.GONE);
                holder.bottomLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so nothing is bound until the fragment fills it.
        return threeWayCallListFragment.filteredThreeWayCallList != null ? threeWayCallListFragment.filteredThreeWayCallList.size() : 0;
    }

    /**
     * Looks up the row's child views once per inflated view and registers itself as the row's
     * long-click handler.
     */
    class ViewHolderThreeWayCall extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        TextView tv1;
        TextView tv2;
        TextView nameTV;
        TextView statusTV;
        TextView dateTV;
        Button btnVisible;
        View bottomLayout;
        ProgressBar progressBar;


        ViewHolderThreeWayCall(View itemView) {
            super(itemView);

            tv1 = itemView.findViewById(R.id.threeWayCallListMsg1TV);
            tv2 = itemView.findViewById(R.id.threeWayCallListMsg2TV);
            nameTV = itemView.findViewById(R.id.threeWayCallListNameTV);
            statusTV = itemView.findViewById(R.id.threeWayCallListStatusTV);
            dateTV = itemView.findViewById(R.id.threeWayCallListDateTV);
            btnVisible = itemView.findViewById(R.id.requestBtn);
            bottomLayout = itemView.findViewById(R.id.threeWayCallListBottomRL);
            progressBar = itemView.findViewById(R.id.threeWayCallListMsgPB);

            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // getAdapterPosition returns NO_POSITION (-1) while the holder is not tied to an
            // adapter position. The check keeps get(-1) from running. Returning true consumes the
            // long press even when nothing is reported.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onThreeWayCallItemSelected(threeWayCallListFragment.filteredThreeWayCallList.get(position));
            }
            return true;
        }
    }


}
