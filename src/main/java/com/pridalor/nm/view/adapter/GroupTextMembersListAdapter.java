/*
 * Shows the members in the fragment's filtered list, one row per member, with the name in a bold
 * face and the phone number in a regular face, both in the branding list color. The adapter reads
 * from the same list it hands to its superclass, so the fragment's edits to filteredMembersList
 * and the adapter's item count stay in step. A null name or phone number is shown as empty text.
 */
package com.pridalor.nm.view.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.GroupTextGroupMember;
import com.pridalor.nm.view.GroupTextMembersFragment;

public class GroupTextMembersListAdapter extends ArrayAdapter<GroupTextGroupMember> {
    /**
     * Both faces are loaded from assets once per adapter: font is used for the phone number and
     * fontB for the name.
     */
    Typeface font, fontB;
    int displayWidth;
    GroupTextMembersFragment groupTextMembersFragment;

    public GroupTextMembersListAdapter(GroupTextMembersFragment groupTextMembersFragment) {
        super(groupTextMembersFragment.getActivity(), R.layout.row_item_alert, groupTextMembersFragment.filteredMembersList);
        font = Typeface.createFromAsset(groupTextMembersFragment.getActivity().getAssets(), Branding.appFont);
        fontB = Typeface.createFromAsset(groupTextMembersFragment
                .getActivity()
                .getAssets(), Branding.appFontBold);
        displayWidth = Lib.getWidth(groupTextMembersFragment
                .getActivity()
                .getWindowManager()
                .getDefaultDisplay());
        this.groupTextMembersFragment = groupTextMembersFragment;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = groupTextMembersFragment.getActivity().getLayoutInflater();
        //ensure inflate is only ever called once
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_item_group_text_members_list, parent, false);
        }

        // The member is read straight from the fragment's list rather than through getItem, so
        // position must be valid for filteredMembersList at bind time.
        GroupTextGroupMember groupTextGroupMember = groupTextMembersFragment.filteredMembersList.get(position);
        TextView groupTextMembersName = convertView.findViewById(R.id.groupTextMembersNameRowTV);
        TextView groupTextMembersPhone = convertView.findViewById(R.id.groupTextMembersPhoneRowTV);

        groupTextMembersName.setTextColor(Branding.appListColor);
        groupTextMembersName.setTypeface(fontB);

        groupTextMembersPhone.setTypeface(font);
        groupTextMembersPhone.setTextColor(Branding.appListColor);

        // Empty text is set on null, not skipped, so a recycled row never keeps the previous
        // member's name or number.
        if (groupTextGroupMember.name != null) {
            groupTextMembersName.setText(groupTextGroupMember.name);
        } else {
            groupTextMembersName.setText("");
        }

        if (groupTextGroupMember.phoneNumber != null) {
            groupTextMembersPhone.setText(groupTextGroupMember.phoneNumber);
        } else {
            groupTextMembersPhone.setText("");
        }

        return convertView;
    }
}
