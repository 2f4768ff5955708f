/*
 * Binds member rows that show a state icon, the member's name, history texts and a follow-up date,
 * and reports each user action to MemberListAdapterListener as a MemberActions value with the
 * member and its row position. The adapter keeps two UI states. selectedPos names the single row
 * whose extra panel is expanded. editModeEnabled turns every tap on a row or its icons into a
 * toggle of the member's checked flag instead of its normal action. Callers fill the list with
 * setMemberList and change state with enableEditMode, checkAll and setSelectedPos, each of which
 * rebinds the rows.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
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
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.ViewHolderMember> {
    private ArrayList<MemberItem> memberList = new ArrayList<>();
    private FragmentActivity activity;
    private MemberListAdapterListener listener;
    /**
     * -1 means no row is selected; any other value is the index of the row whose extra panel is
     * shown expanded and grayed.
     */
    private int selectedPos = -1;
    /**
     * When true, taps toggle checks and each row shows its check icon. Changing it through
     * enableEditMode also resets the checks or the selection.
     */
    private boolean editModeEnabled;

    public interface MemberListAdapterListener {
        void onMember(MemberItem member, int pos, MemberActions action);

    }

    /**
     * CHECK and CHANGED_SELECTED_POS are sent after the adapter has already changed its own state.
     * The other actions only report the request and leave the handling to the listener.
     */
    public enum MemberActions {
        CHANGE_STATE, DELETE_MEMBER, SHOW_DETAILS, SHOW_SHARE, CHECK, SET_FOLLOW_UP, CHANGED_SELECTED_POS
    }

    public MemberListAdapter(FragmentActivity activity, MemberListAdapterListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public ViewHolderMember onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_member, parent, false);
        StartupActivity.setFontForContainer((ViewGroup) itemView);
        StartupActivity.setAlphaToImages((ViewGroup) itemView);

        return new ViewHolderMember(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolderMember holder, final int position) {
        // Any exception while binding is printed and swallowed, so one bad item leaves its row
        // partly bound instead of stopping the list.
        try {
            final MemberItem memberItem = memberList.get(position);
            StartupActivity.setAlphaToImages((ViewGroup) holder.mainView);

            ImageViewCompat.setImageTintList(holder.ivMore, ColorStateList.valueOf(Branding.appDefaultColorDark));
            StartupActivity.setColorToImage(holder.ivMore);

            ImageViewCompat.setImageTintList(holder.ivDetails, ColorStateList.valueOf(Branding.appDefaultColorDark));
            StartupActivity.setColorToImage(holder.ivDetails);

            // Loads the state's white icon and then tints it with the state's color taken from the
            // activity.
            int imageId = memberItem.getState().getImageForStateWhite();
            int color = memberItem.getState().getColor(activity);

            Picasso.get().load(imageId).into(holder.ivState);
            ImageViewCompat.setImageTintList(holder.ivState, ColorStateList.valueOf(color));

            // Joins first and last name with a space; a null part is printed as the text null by
            // String.format.
            holder.tvName.setText(String.format("%s %s",memberItem.getFirstName(),memberItem.getLastName()));

            // A null or empty status text becomes an empty string, so a recycled row never keeps
            // the previous member's text. The two texts below follow the same rule, but only for
            // null.
            if (memberItem.getMemberHistoryStatusText() != null && memberItem.getMemberHistoryStatusText().length() > 0) {
                holder.tvHistoryStatus.setText(memberItem.getMemberHistoryStatusText());
            } else {
                holder.tvHistoryStatus.setText("");
            }
            if (memberItem.getMemberHistoryText() != null) {
                holder.historyTV.setText(memberItem.getMemberHistoryText());
            } else {
                holder.historyTV.setText("");
            }
            if (memberItem.getMemberHistoryDateText() != null) {
                holder.tvHistoryStatusDate.setText(memberItem.getMemberHistoryDateText());
            } else {
                holder.tvHistoryStatusDate.setText("");
            }

            // With a follow-up date the text is dark red, lightened by Lib.makeLightColor in dark
            // mode, and on Android 10 and later force dark is turned off so the system does not
            // recolor it again. Without a date the text is black and force dark is allowed to
            // adapt it.
            if (memberItem.getReminderScheduleDateTimeStr() != null) {
                holder.tvFollowUp.setText(String.format("%s %s",LocString.getString(activity,R.string.PROSPECT_FOLLOW_UP), memberItem.getReminderScheduleDateTimeStr()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    holder.tvFollowUp.setForceDarkAllowed(false);
                }
                if (Globals.isDarkModeEnabled) {
                    int colorTimeReturn = Lib.makeLightColor(ContextCompat.getColor(activity, R.color.darkRed));
                    holder.tvFollowUp.setTextColor(colorTimeReturn);
                } else {
                    holder.tvFollowUp.setTextColor(ContextCompat.getColor(activity, R.color.darkRed));
                }
            } else {
                holder.tvFollowUp.setText(String.format("%s %s",LocString.getString(activity,R.string.PROSPECT_FOLLOW_UP), LocString.getString(activity,R.string.PROSPECT_FOLLOW_UP_NONE_SET)));
                holder.tvFollowUp.setTextColor(Color.BLACK);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    holder.tvFollowUp.setForceDarkAllowed(true);
                }
            }

            // Color selected state
            if (selectedPos == position) {
                // The selected row gets a gray background and its extra panel height set to
                // WRAP_CONTENT. Every other row has that panel collapsed to height 0, so at most
                // one row is expanded.
                holder.mainView.setBackgroundColor(activity.getResources().getColor(R.color.selectGray));
                RelativeLayout.LayoutParams paramsMore = (RelativeLayout.LayoutParams) holder.parentViewMore.getLayoutParams();
                paramsMore.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.parentViewMore.setLayoutParams(paramsMore);
            } else {
                holder.mainView.setBackgroundColor(Color.WHITE);
                RelativeLayout.LayoutParams paramsMore = (RelativeLayout.LayoutParams) holder.parentViewMore.getLayoutParams();
                paramsMore.height = 0;

                holder.parentViewMore.setLayoutParams(paramsMore);
            }

            // In edit mode the check icon reflects the member's checked flag; outside edit mode
            // the icon is GONE and takes no space.
            if (editModeEnabled) {
                holder.ivEditCheck.setVisibility(View.VISIBLE);
                ImageViewCompat.setImageTintList(holder.ivEditCheck, ColorStateList.valueOf(Branding.appDefaultColorDark));
                StartupActivity.setColorToImage(holder.ivEditCheck);

                if (memberItem.isChecked()) {
                    holder.ivEditCheck.setImageResource(R.drawable.ic_active_checkmark);
                } else {
                    holder.ivEditCheck.setImageResource(R.drawable.ic_non_selected);
                }
            } else {
                holder.ivEditCheck.setVisibility(View.GONE);
            }

            // Each listener captures the member and the bind-time position. Every handler follows
            // one pattern: it toggles the check in edit mode and otherwise reports its own action.
            holder.ivState.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (editModeEnabled) {
                        setCheck(memberItem, position);
                    } else {
                        if (listener != null) {
                            listener.onMember(memberItem, position, MemberActions.CHANGE_STATE);
                        }
                    }
                }
            });

            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editModeEnabled) {
                        setCheck(memberItem, position);
                    } else {
                        // Tapping the selected row again clears the selection to -1.
                        // notifyDataSetChanged rebinds every row, so the previously expanded row
                        // collapses as well.
                        if (position == selectedPos) {
                            selectedPos = -1;
                        } else {
                            selectedPos = position;
                        }
                        notifyDataSetChanged();

                        if (listener != null) {
                            listener.onMember(memberItem, position, MemberActions.CHANGED_SELECTED_POS);
                        }
                    }
                }
            });

            holder.mainView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press asks for deletion only outside edit mode. Returning false
                    // reports the press as not consumed.
                    if (!editModeEnabled) {
                        if (listener != null) {
                            listener.onMember(memberItem, position, MemberActions.DELETE_MEMBER);
                        }
                    }
                    return false;
                }
            });

            holder.ivMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editModeEnabled) {
                        setCheck(memberItem, position);
                    } else {
                        if (listener != null) {
                            listener.onMember(memberItem, position, MemberActions.SHOW_SHARE);
                        }
                    }

                }
            });

            holder.ivDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editModeEnabled) {
                        setCheck(memberItem, position);
                    } else {
                        if (listener != null) {
                            listener.onMember(memberItem, position, MemberActions.SHOW_DETAILS);
                        }
                    }
                }
            });

            holder.tvFollowUp.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (editModeEnabled) {
                        setCheck(memberItem, position);
                    } else {
                        if (listener != null) {
                            listener.onMember(memberItem, position, MemberActions.SET_FOLLOW_UP);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (memberList != null) ? memberList.size() : 0;
    }

    /**
     * Caches the row's views. mainView is the whole row, and parentViewMore is the panel that
     * expands for the selected row.
     */
    static class ViewHolderMember extends RecyclerView.ViewHolder {
        RelativeLayout nonEditParentView;
        ImageView ivState;
        TextView tvName;
        TextView tvHistoryStatus;
        TextView tvHistoryStatusDate;
        TextView historyTV;
        TextView tvFollowUp;
        TextView tvHistoryTitleLabel;
        ImageView ivEditCheck;
        ImageView ivDetails;
        ImageView ivMore;
        RelativeLayout parentViewMore;
        View mainView;

        ViewHolderMember(View view) {
            super(view);
            ivState = view.findViewById(R.id.memberListPhotoIV);
            tvName = view.findViewById(R.id.memberListNameTV);
            tvHistoryStatus = view.findViewById(R.id.memberListHistoryStatusTV);
            tvHistoryStatusDate = view.findViewById(R.id.memberListHistoryStatusDateTV);
            tvFollowUp = view.findViewById(R.id.memberListFollowUpTV);
            tvHistoryTitleLabel = view.findViewById(R.id.memberListHistoryTitleTV);
            historyTV = view.findViewById(R.id.memberListHistoryHistoryTV);
            parentViewMore = view.findViewById(R.id.memberListSelectRL);
            ivMore = view.findViewById(R.id.memberListMoreIV);
            ivDetails = view.findViewById(R.id.memberListEditModeIV);
            ivEditCheck = view.findViewById(R.id.memberListRowEditModeIV);
            nonEditParentView = view.findViewById(R.id.memberListRowNonEditModeRL);

            mainView = itemView;
        }
    }

    /**
     * Flips the member's checked flag, writes the member back at position, and rebinds just that
     * row. It then reports CHECK, so the listener sees the new value.
     */
    private void setCheck(MemberItem member, int position) {
        if (member.isChecked()) {
            member.setChecked(false);
        } else {
            member.setChecked(true);
        }
        this.memberList.set(position, member);
        notifyItemChanged(position);

        if (listener != null) {
            listener.onMember(member, position, MemberActions.CHECK);
        }
    }

    /**
     * Turning edit mode off clears every check, and turning it on drops the selection. Leaving
     * edit mode therefore starts with nothing checked, and entering it starts with no row
     * expanded.
     */
    public void enableEditMode(boolean enabled) {
        this.editModeEnabled = enabled;

        if (!enabled) {
            for (MemberItem member : memberList) {
                member.setChecked(false);
            }
        } else {
            selectedPos = -1;
        }

        notifyDataSetChanged();
    }

    /**
     * Sets every check only in edit mode; outside edit mode the call just rebinds the rows without
     * changing any flag.
     */
    public void checkAll() {
        if (editModeEnabled) {
            for (MemberItem member : memberList) {
                member.setChecked(true);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * No range check is made; -1, or any index not in the list, leaves every row collapsed and
     * white.
     */
    public void setSelectedPos(int pos) {
        selectedPos = pos;
        notifyDataSetChanged();
    }

    /**
     * Replaces the adapter's items with copies of the given references; a null argument throws
     * from addAll. The MemberItem objects are shared, so checks set later also change the caller's
     * items.
     */
    public void setMemberList(ArrayList<MemberItem> memberList) {
        this.memberList.clear();
        this.memberList.addAll(memberList);
        notifyDataSetChanged();
    }

}
