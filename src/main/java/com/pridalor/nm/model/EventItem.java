/*
 * Holds one event's data as read from JSON and derives richer values from the raw fields on first
 * use. The annotated fields keep raw values: dateString, lat/lon, typeInt and the 0/1 ints. The
 * getters turn these into a Calendar, a Location, an enum or booleans and cache the result in
 * separate fields. Setters write only the cached forms, so a non-null set value is returned
 * instead of being re-derived, except that a raw 1 always forces a boolean flag to true.
 * serializeObject and deserializeObject carry the transient location next to a Java-serialized
 * object, and getFormattedAddress joins the address parts into up to three lines.
 */
package com.pridalor.nm.model;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.libs.Lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class EventItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at -1 and keeps that value when no id is supplied; getEventItemById matches on this
     * field.
     */
    @Expose
    @SerializedName("EventId")
    public int eventId = -1;

    @Expose
    @SerializedName("Title")
    public String title;

    @Expose
    @SerializedName("CreatedByFirstName")
    public String createdByFirstName;

    @Expose
    @SerializedName("CreatedByLastName")
    public String createdByLastName;

    @Expose
    @SerializedName("Description")
    public String description;

    @Expose
    @SerializedName("NumberOfInvitees")
    public int numberOfInvitees = -1;

    @Expose
    @SerializedName("NumberOfAttendees")
    public int numberOfAttendees = -1;

    /**
     * Cache for getDate, filled from dateString on first call or by setDate.
     */
    private Calendar date;

    @Expose
    @SerializedName("DateTime")
    private String dateString;

    /**
     * Transient, so Java serialization drops it; serializeObject writes its coordinates after the
     * object, and getLocation can rebuild it from lat/lon.
     */
    private transient Location location = null;

    /**
     * -1 means no type: getType then returns null without calling Types.EventType.of.
     */
    @Expose
    @SerializedName("Type")
    private int typeInt = -1;

    private Types.EventType type = null;

    private Types.EventGlobalType globalType = null;

    @Expose
    @SerializedName("Attending")
    private int attendingInt;

    @Expose
    @SerializedName("Global")
    private int globalInt;

    @Expose
    @SerializedName("Corporate")
    private int corporateInt;

    @Expose
    @SerializedName("Category")
    public String category;

    @Expose
    @SerializedName("Lat")
    private Double lat;

    @Expose
    @SerializedName("Lon")
    private Double lon;

    @Expose
    @SerializedName("Reminder")
    private int reminderInt;

    @Expose
    @SerializedName("Street")
    public String street;

    @Expose
    @SerializedName("City")
    public String city;

    @Expose
    @SerializedName("State")
    public String state;

    @Expose
    @SerializedName("Country")
    public String country;

    @Expose
    @SerializedName("Telephone")
    public String telephone;

    @Expose
    @SerializedName("Owner")
    private int ownerInt;

    @Expose
    @SerializedName("ZipCode")
    public String zipCode;

    /**
     * Cached flags: each getter forces its flag to true when the matching raw int is 1, and
     * otherwise returns what the setter stored, false by default.
     */
    private boolean owner = false;
    private boolean attending = false;
    private boolean reminder = false;

    private boolean isCorporate;

    /**
     * isSelected and headerRow have no JSON annotations; EventItemComparator puts a headerRow item
     * ahead of an event at the same time.
     */
    public boolean isSelected;

    public boolean headerRow;

    /**
     * Parses dateString once through Lib.ApiStringToDate and caches the result, after which
     * dateString is not read again. A null or empty dateString leaves the result null, and
     * EventItemComparator needs it non-null.
     */
    public Calendar getDate() {
        if (date == null) {
            if (dateString != null && !dateString.isEmpty()) {
                date = Lib.ApiStringToDate(dateString);
            }
        }
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    /**
     * Builds a Location with an empty provider name once both lat and lon are present. Otherwise
     * it returns whatever setLocation or deserializeObject stored, possibly null.
     */
    public Location getLocation() {
        if (location == null && lat != null && lon != null) {
            location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lon);
        }

        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Maps typeInt through Types.EventType.of on the first call with a non-negative value and
     * caches it; a negative typeInt returns null.
     */
    public Types.EventType getType() {
        if (type == null && typeInt >= 0) {
            type = Types.EventType.of(typeInt);
        }

        return type;
    }

    public void setType(Types.EventType type) {
        this.type = type;
    }

    /**
     * globalInt 1 gives YES, and any other value, including the default 0, gives NO; the cached
     * result lets setGlobalType override it.
     */
    public Types.EventGlobalType getGlobalType() {
        if (globalType == null) {
            if (globalInt == 1)
                globalType = Types.EventGlobalType.YES;
            else
                globalType = Types.EventGlobalType.NO;
        }

        return globalType;
    }

    public void setGlobalType(Types.EventGlobalType globalType) {
        this.globalType = globalType;
    }

    /**
     * A raw ownerInt of 1 latches owner to true, so setOwner(false) has no effect on the result
     * while ownerInt stays 1; isAttending, isReminder and isCorporate follow the same rule.
     */
    public boolean isOwner() {
        if (ownerInt == 1)
            owner = true;
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isAttending() {
        if (attendingInt == 1)
            attending = true;
        return attending;
    }

    public void setAttending(boolean attending) {
        this.attending = attending;
    }

    public boolean isReminder() {
        if (reminderInt == 1)
            reminder = true;
        return reminder;
    }

    public void setReminder(boolean reminder) {
        this.reminder = reminder;
    }

    public boolean isCorporate() {
        if (corporateInt == 1)
            isCorporate = true;
        return isCorporate;
    }

    public void setCorporate(boolean corporate) {
        isCorporate = corporate;
    }

    /**
     * Scans the list in order and returns the first item whose eventId matches, or null when none
     * does or the list is empty; a null list throws NullPointerException.
     */
    public static EventItem getEventItemById(List<EventItem> list, int eventId) {
        for (EventItem eventItem : list) {
            if (eventItem.eventId == eventId)
                return eventItem;
        }
        return null;
    }

    /**
     * These raw accessors do not touch the cached flags, so setAttendingInt(0) does not clear a
     * flag that isAttending has already latched to true.
     */
    public int getAttendingInt() {
        return attendingInt;
    }

    public void setAttendingInt(int attendingInt) {
        this.attendingInt = attendingInt;
    }

    public int getReminderInt() {
        return reminderInt;
    }

    public void setReminderInt(int reminderInt) {
        this.reminderInt = reminderInt;
    }

    /**
     * Writes o with Java serialization, then this item's latitude and longitude as two doubles
     * into the same stream, which deserializeObject must read back in that order. Any IOException,
     * such as o not being serializable, returns null.
     */
    public byte[] serializeObject(Object o) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(o);
            // Calling getLocation first builds location from lat/lon if needed, so the direct
            // field reads below see it.
            if(this.getLocation() != null) {
                out.writeDouble(this.location.getLatitude());
                out.writeDouble(this.location.getLongitude());
            } else {
                // A missing location is stored as 0, 0, which deserializeObject turns into a
                // Location at latitude 0 and longitude 0 rather than null.
                out.writeDouble(0);
                out.writeDouble(0);
            }
            out.close();

            return bos.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Reads the object, then two doubles that replace this item's location, even when both are 0.
     * The coordinates go to this item, not to the returned object. A class that cannot be found or
     * a short stream returns null.
     */
    public Object deserializeObject(byte[] b) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
                    b));
            Object object = in.readObject();
            location = new Location("");
            location.setLatitude(in.readDouble());
            location.setLongitude(in.readDouble());
            in.close();

            return object;
        } catch (ClassNotFoundException classNotFound) {
            return null;
        } catch (IOException ioException) {
            return null;
        }

    }

    /**
     * Line one is the street, line two is city, state and zip, and line three is the country; null
     * or empty parts drop out along with their separators. Lines are joined with the system line
     * separator, and any exception yields "". For example, city "Springfield" with zip "62701" and
     * no state gives "Springfield, 62701", and state "IL" with a zip but no city gives "IL 62701".
     */
    public String getFormattedAddress() {
        try {
            StringBuilder sbld = new StringBuilder();
            if (street != null && !street.isEmpty()) {
                sbld.append(street);
            }

            StringBuilder sbld2 = new StringBuilder();
            if (city != null && !city.isEmpty()) {
                sbld2.append(city);
                // The comma follows the city only when a state or a zip comes after it.
                if ((state != null && !state.isEmpty()) || (zipCode != null && !zipCode.isEmpty()))
                    sbld2.append(", ");
            }
            if (state != null && !state.isEmpty()) {
                sbld2.append(state);
                if (zipCode != null && !zipCode.isEmpty())
                    sbld2.append(" ");
            }
            if (zipCode != null && !zipCode.isEmpty()) {
                sbld2.append(zipCode);
            }

            String s = sbld2.toString();
            if (!s.isEmpty()) {
                // A separator is added only after non-empty text, so the result never starts with
                // a line break.
                if (sbld.length() > 0)
                    sbld.append(System.getProperty("line.separator"));
                sbld.append(s);
            }

            if (country != null && !country.isEmpty()) {
                if (sbld.length() > 0)
                    sbld.append(System.getProperty("line.separator"));
                sbld.append(country);
            }

            return sbld.toString();
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Prints the cached fields directly, so type, owner, attending, reminder, globalType and
     * isCorporate show null or false until their getters have run; dateString, lat/lon and the raw
     * ints are left out.
     */
    @Override
    public String toString() {
        return "EventItem{" +
                "eventId=" + eventId +
                ", title='" + title + '\'' +
                ", createdByFirstName='" + createdByFirstName + '\'' +
                ", createdByLastName='" + createdByLastName + '\'' +
                ", description='" + description + '\'' +
                ", type=" + type +
                ", zipCode='" + zipCode + '\'' +
                ", numberOfInvitees=" + numberOfInvitees +
                ", numberOfAttendees=" + numberOfAttendees +
                ", location=" + location +
                ", isSelected=" + isSelected +
                ", category='" + category + '\'' +
                ", street='" + street + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", country='" + country + '\'' +
                ", telephone='" + telephone + '\'' +
                ", owner=" + owner +
                ", attending=" + attending +
                ", reminder=" + reminder +
                ", globalType=" + globalType +
                ", isCorporate=" + isCorporate +
                ", headerRow=" + headerRow +
                '}';
    }
}
