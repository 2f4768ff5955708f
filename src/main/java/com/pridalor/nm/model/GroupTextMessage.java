/*
 * Holds one group text message: name, externalId, tempId, a Calendar time, text and a
 * Types.GroupTextMessageType.
 */
package com.pridalor.nm.model;

import java.io.Serializable;
import java.util.Calendar;

public class GroupTextMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String externalId;
	public String tempId;
	public Calendar date;
	public String text;
	public Types.GroupTextMessageType type;
}
