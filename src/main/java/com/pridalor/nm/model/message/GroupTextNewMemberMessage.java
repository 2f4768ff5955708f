/*
 * Builds the request that adds someone to a text group, under Message.Member together with the
 * group's externalId. An item with a nonzero member id is sent by MemberId alone. Otherwise it is
 * treated as a contact and sent as FirstName, LastName and Telephone. The result is wrapped in
 * pridaLorApi with the shared Id header.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.GroupTextGroupInfo;
import com.pridalor.nm.model.MemberSendItem;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupTextNewMemberMessage {

	public static JSONObject create(GroupTextGroupInfo group, MemberSendItem item) {
		
		JSONObject msg = new JSONObject();
		try {
			// Build JSON api element
			JSONObject jsonApi = new JSONObject();
			
			// Build Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// Build Message element
			JSONObject message = new JSONObject();
			message.put("Type", Constants.MsgTypeGroupTextNewMember);
			
			// Build Member element
			JSONObject jsonMember = new JSONObject();
			// Member is attached before it is filled; the message holds a reference to the same
			// object, so the later puts still appear in it.
			message.put("Member", jsonMember);
			
			jsonMember.put("GroupExternalId", group.externalId);
			
			// Zero means no existing member. For example, an item with id 42 sends
			// {GroupExternalId, MemberId:42}, while id 0 sends the three contact fields instead.
			if (item.getMemberId() != 0) {
				// Existing member, use member id
				jsonMember.put("MemberId", item.getMemberId());
			} else {
				// Contact
				if (item.getFirstName() != null) {
					jsonMember.put("FirstName", item.getFirstName());
				} else {
					// Null contact fields become empty strings, so all three keys are always
					// present for a contact, unlike put's usual dropping of null values.
					jsonMember.put("FirstName", "");
				}
				
				if (item.getLastName() != null) {
					jsonMember.put("LastName", item.getLastName());
				} else {
					jsonMember.put("LastName", "");
				}
				
				if (item.getTelephone() != null) {
					jsonMember.put("Telephone", item.getTelephone());
				} else {
					jsonMember.put("Telephone", "");
				}
			}

			jsonApi.put("Message", message);
			
			msg.put("pridaLorApi", jsonApi);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return msg;
	}
}
