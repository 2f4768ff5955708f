/*
 * Holds a text group's name, external id, members and messages; the no-arg constructor starts with
 * empty strings and empty lists.
 */
package com.pridalor.nm.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupTextGroupInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String externalId;
	public List<GroupTextGroupMember> members;
	public List<GroupTextMessage> messages;

	public GroupTextGroupInfo() {
		this.name = "";
		this.externalId = "";
		this.members = new ArrayList<>();
		this.messages = new ArrayList<>();
	}

	/**
	 * Copies into new lists that share the same member and message objects, so editing an element
	 * changes it in both groups.
	 */
	public GroupTextGroupInfo(GroupTextGroupInfo other) {
		this.name = other.name;
		this.externalId = other.externalId;
		this.members = new ArrayList<>(other.members);
		this.messages = new ArrayList<>(other.messages);
	}
}
