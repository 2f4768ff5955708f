/*
 * Renders a group text conversation in a RecyclerView with two row layouts, chosen per message by
 * its type. Binding a row sets the message text, a time label and a date header. The header is
 * shown only when the message falls on a different calendar day from the message above it, so rows
 * depend on their neighbour's date. The caller owns the message list: add appends to it and
 * notifies one insertion, and all other reads go through the same list.
 */
package com.pridalor.nm.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.GroupTextMessage;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.view.chatmessageview.ChatMessageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class GroupTextMessageListAdapter extends RecyclerView.Adapter<GroupTextMessageListAdapter.MessageHolder> {

    private final String TAG = "ChatMessageAdapter";

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int MY_MESSAGE = 0, OTHER_MESSAGE = 1;

    private Context mContext;
    /**
     * Shared with the caller, not copied; getItemCount tolerates null, but add, getItemViewType
     * and onBindViewHolder assume a non-null list.
     */
    private List<GroupTextMessage> mMessages;

    Typeface font;

    public GroupTextMessageListAdapter(Context context, List<GroupTextMessage> messages) {
        this.mContext = context;
        this.mMessages = messages;
        font = Typeface.createFromAsset(context.getAssets(), Branding.appFont);
    }

    @Override
    public int getItemCount() {
        return mMessages == null ? 0 : mMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the Receive type maps to the other-person layout; Sending and every other type use
        // the own-message layout.
        if (mMessages.get(position).type == Types.GroupTextMessageType.GroupTextMessageReceive) {
            return OTHER_MESSAGE;
        } else {
            return MY_MESSAGE;
        }
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == MY_MESSAGE) {
            return new MessageHolder(LayoutInflater.from(mContext).inflate(R.layout.row_item_mine_message, parent, false));
        } else {
            return new MessageHolder(LayoutInflater.from(mContext).inflate(R.layout.row_item_other_message, parent, false));
        }
    }

    /**
     * Notifies only the new last index: with 5 messages the new one lands at 5, and its date
     * header is worked out against message 4 when it binds.
     */
    public void add(GroupTextMessage object) {
        mMessages.add(object);
        notifyItemInserted(mMessages.size() - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        final GroupTextMessage message = mMessages.get(position);
        GroupTextMessage prewMessage = null;

        holder.tvMessage.setVisibility(View.VISIBLE);
        holder.tvMessage.setText(message.text);

        // Own messages get white text, which sits on the bubble color set for every row in
        // MessageHolder.
        if (message.type == Types.GroupTextMessageType.GroupTextMessageReceive) {
            holder.tvMessage.setTextColor(Branding.appDefaultTextColor);
        } else {
            holder.tvMessage.setTextColor(Color.WHITE);
        }

        // Messages still sending show no time, but date is still read below for the header, so
        // every message needs a non-null date.
        if (message.type != Types.GroupTextMessageType.GroupTextMessageSending) {
            String time = holder.timeFormat.format(message.date.getTime());
            if (message.type == Types.GroupTextMessageType.GroupTextMessageReceive) {
                // Received rows prefix the sender's name, giving a label such as "name, 03:07PM".
                holder.tvTime.setText(message.name + ", " + time);
            } else {
                holder.tvTime.setText(time);
            }
        } else {
            holder.tvTime.setText("");
        }

        if (position > 0) {
            prewMessage = mMessages.get(position - 1);
        }

        // The position == 0 check short-circuits before prewMessage is used, so the first row
        // never touches the null. A header shows when the day differs from the previous
        // message's day.
        if (position == 0 || message.date.get(Calendar.YEAR) != prewMessage.date.get(Calendar.YEAR)
                || message.date.get(Calendar.DAY_OF_YEAR) != prewMessage.date.get(Calendar.DAY_OF_YEAR)) {
            // Example: a message on day 61 after one on day 60 of the same year gets a header. The
            // year test matters when two messages share a day-of-year number in different years.
            String date = holder.dateFormat.format(message.date.getTime());
            holder.tvDate.setText(date);
            holder.vDate.setVisibility(View.VISIBLE);
            // Margins are set in both branches because holders are recycled, so a row that last
            // showed a header must lose its 8dp and 7dp offsets, and the reverse.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.rlDate.getLayoutParams();
            layoutParams.setMargins(0, Lib.convertDpToPixel(mContext, 8.0F), 0, 0);
            holder.rlDate.setLayoutParams(layoutParams);

            ViewGroup.MarginLayoutParams vParam = (ViewGroup.MarginLayoutParams) holder.vDate.getLayoutParams();
            vParam.setMargins(0, Lib.convertDpToPixel(mContext, 7.0F), 0, 0);
            holder.vDate.setLayoutParams(vParam);
        } else {
            holder.tvDate.setText("");
            // INVISIBLE still takes up layout space.
            holder.vDate.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.rlDate.getLayoutParams();
            // The negative 15dp top margin pulls the empty date block up, so that same-day
            // messages sit close together.
            layoutParams.setMargins(0, Lib.convertDpToPixel(mContext, -15.0F), 0, 0);
            holder.rlDate.setLayoutParams(layoutParams);

            ViewGroup.MarginLayoutParams vParam = (ViewGroup.MarginLayoutParams) holder.vDate.getLayoutParams();
            vParam.setMargins(0, 0, 0, 0);
            holder.vDate.setLayoutParams(vParam);
        }

        holder.chatMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Inner, not static, so the constructor can reach the adapter's font.
     */
    class MessageHolder extends RecyclerView.ViewHolder {

        public ChatMessageView chatMessageView;
        private TextView tvMessage, tvTime, tvDate;
        private RelativeLayout rlDate;
        View vDate;
        /**
         * Each holder gets its own formatters in the default locale. "hh:mmaa" gives a 12-hour
         * time with an AM/PM marker, and "MMMM dd, yyyy" spells out the month name.
         */
        SimpleDateFormat timeFormat;
        SimpleDateFormat dateFormat;

        MessageHolder(View itemView) {
            super(itemView);

            chatMessageView = itemView.findViewById(R.id.chatMessageView);
            // Both colors of the bubble are set to the same value for both view types; only the
            // text color differs by type.
            chatMessageView.setBackgroundColor(Color.parseColor("#4BCB54"), Color.parseColor("#4BCB54"));

            tvMessage = itemView.findViewById(R.id.tv_message);
            tvMessage.setTypeface(font);

            tvTime = itemView.findViewById(R.id.tv_time);
            tvTime.setTypeface(font);

            tvDate = itemView.findViewById(R.id.tv_date);
            tvDate.setTypeface(font);

            rlDate = itemView.findViewById(R.id.rl_date);
            vDate = itemView.findViewById(R.id.v_date);

            timeFormat = new SimpleDateFormat("hh:mmaa");
            dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
        }
    }
}
