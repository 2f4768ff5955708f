/*
 * Lists the groups in the fragment's filteredGroupInfoList, one row per group, with the group
 * name, its member count and a comma-separated list of member names. The adapter and the fragment
 * share that list object: it is passed to the base ArrayAdapter, and getView reads it again
 * directly by position.
 */
package com.pridalor.nm.view.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.GroupTextGroupInfo;
import com.pridalor.nm.model.GroupTextGroupMember;
import com.pridalor.nm.view.GroupTextListFragment;

public class GroupTextGroupInfoListAdapter extends ArrayAdapter<GroupTextGroupInfo> {
    /**
     * Typefaces are loaded once in the constructor and applied to every row in getView.
     */
    Typeface font;
    Typeface fontB;
    int displayWidth;
    GroupTextListFragment groupTextListFragment;

    public GroupTextGroupInfoListAdapter(GroupTextListFragment groupTextListFragment) {
        super(groupTextListFragment.getActivity(), R.layout.row_item_alert, groupTextListFragment.filteredGroupInfoList);
        font = Typeface.createFromAsset(groupTextListFragment.getActivity().getAssets(), Branding.appFont);
        fontB = Typeface.createFromAsset(groupTextListFragment.getActivity().getAssets(), Branding.appFontBold);
        displayWidth = Lib.getWidth(groupTextListFragment.getActivity().getWindowManager().getDefaultDisplay());

        this.groupTextListFragment = groupTextListFragment;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = groupTextListFragment.getActivity().getLayoutInflater();

        // A recycled view is reused as is, which is why every text, color and typeface is set
        // again below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_item_group_text_group_info_list, parent, false);
        }

        GroupTextGroupInfo group = groupTextListFragment.filteredGroupInfoList.get(position);

        TextView groupTextGroupInfoRowNameTV = convertView.findViewById(R.id.groupTextGroupInfoRowNameTV);
        TextView groupTextGroupInfoRowMembersTV = convertView.findViewById(R.id.groupTextGroupInfoRowMembersTV);

        groupTextGroupInfoRowNameTV.setTextColor(Branding.appListColor);
        groupTextGroupInfoRowNameTV.setTypeface(fontB);
        groupTextGroupInfoRowMembersTV.setTypeface(font);
        groupTextGroupInfoRowMembersTV.setTextColor(Branding.appListColor);

        // The count is appended only for a non-empty member list, so a group of three shows "Team
        // (3)", while a null or empty list shows the name alone.
        if (group.members == null || group.members.size() == 0) {
            groupTextGroupInfoRowNameTV.setText(group.name);
        } else {
            groupTextGroupInfoRowNameTV.setText(group.name + " (" + group.members.size() + ")");
        }

        // i counts the names already appended, and the loop breaks right after the name at i ==
        // 20; with 25 members the text shows the first 21 names and nothing marks the other 4.
        int i = 0;
        StringBuilder stringBuilder = new StringBuilder();

        if (group.members != null) {
            for (GroupTextGroupMember item : group.members) {
                // A separator goes before every name except the first, so the text never ends with
                // a comma.
                if (i != 0) {
                    stringBuilder.append(", ");
                }

                stringBuilder.append(item.name);

                //Max 21 names
                if (i == 20) {
                    break;
                }

                i++;
            }
        }

        groupTextGroupInfoRowMembersTV.setText(stringBuilder.toString());

        return convertView;
    }
}
