/*
 * Holds one group member's name, external id and phone number, and is Java-serializable.
 */
package com.pridalor.nm.model;

import java.io.Serializable;

public class GroupTextGroupMember implements Serializable {

	private static final long serialVersionUID = 1L;
	
    public String name;
    public String externalId;
    public String phoneNumber;

}
