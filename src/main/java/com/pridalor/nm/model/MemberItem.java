/*
 * Holds one member's record as exchanged with the server through Gson, keeping dates and state in
 * their wire form and building Calendar, enum and display-string views from them on first read.
 * Setters for the derived views write the wire form back, and the date setters clear any stale
 * display string so the next getter rebuilds it. Parcel support carries the wire fields, the two
 * display strings and the photo name, but no Calendar, enum or checked flag, so those are rebuilt
 * or reset after a round trip. Equality and hashing use memberId alone.
 */
package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.libs.Lib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * MemberItem
 *   Member Item to hold the member data
 *
 */
public class MemberItem implements Parcelable
{
    @Expose
    @SerializedName("MemberId") private int memberId;
    @Expose
    @SerializedName("FirstName") private String firstName;
    @Expose
    @SerializedName("LastName") private String lastName;
    @Expose
    @SerializedName("Role") private int role;
    /**
     * Stays null when the server sends no interests, and a null list written with writeStringList
     * comes back as null from createStringArrayList.
     */
    @Expose
    @SerializedName("Interests") private ArrayList<String> interestTypes = null;
    @Expose
    @SerializedName("JoinDate") private String joinDate;
    /**
     * Cache for getJoinDate, filled from the joinDate wire string on first read and replaced
     * directly by setJoinDate.
     */
    private Calendar joinDateCalendar = null;
    @Expose
    @SerializedName("MemberHistoryText") private String memberHistoryText = null;
    @Expose
    @SerializedName("MemberHistoryStatus") private String memberHistoryStatusText = null;
    /**
     * Printable history date built from memberHistoryDate on first read; setMemberHistoryDateTime
     * resets it to null so it is rebuilt.
     */
    private String memberHistoryDateStr = null;
    /**
     * Wire value in the form yyyy-MM-dd HH:mm; the all-zero placeholder "0000-00-00 00:00" is
     * treated as no date by both history getters.
     */
    @Expose
    @SerializedName("MemberHistoryDate") private String memberHistoryDate;
    private Calendar memberHistoryDateTimeCalendar = null;
    @Expose
    @SerializedName("Telephone") private String telephone = null;
    @Expose
    @SerializedName("Email") private String email = null;
    @Expose
    @SerializedName("Notes") private String notes = null;
    @Expose
    @SerializedName("ReminderScheduleDateTime") private String reminderScheduleDate;
    /**
     * Reminder wire value and its Calendar and printable caches follow the same lazy pattern as
     * the history date, without the placeholder check.
     */
    private Calendar reminderScheduleDateTimeCalendar = null;
    private String reminderScheduleDateTimeStr = null;
    @Expose
    @SerializedName("Language") private String language = null;
    @Expose
    @SerializedName("Country") private String country = null;
    /**
     * -1 marks an unset state; stateEnum is derived from this int on first getState and setState
     * keeps the two in step.
     */
    @Expose
    @SerializedName("ProspectState") private int stateInt = -1;
    private Types.MemberStateType stateEnum = null;
    /**
     * Passed through unchanged; -1 is only the default before the server or a setter supplies a
     * value.
     */
    @Expose
    @SerializedName("Attending") private int attendingInt = -1;
    /**
     * Selection flag that is neither parceled nor copied, so it reads false on an unparceled or
     * copied item.
     */
    private boolean checked = false;

    /**
     * Default photo name, also restored by getPhotoIVStr whenever the field has become null.
     */
    private String photoIVStr = "send_view_icon_verify_user.png";
    @Expose
    @SerializedName("ShippingAddress") private ShippingAddress shippingAddress;


    /**
     * Constructor
     */
    public MemberItem()
    {
        // memberId and role stay 0 and stateInt and attendingInt stay -1 from their initializers;
        // the assignments here repeat the field defaults.
        interestTypes = null;
        joinDateCalendar = null;
        memberHistoryText = null;
        memberHistoryStatusText = null;
        memberHistoryDateStr = null;
        memberHistoryDateTimeCalendar = null;
        telephone = null;
        email = null;
        notes = null;
        reminderScheduleDateTimeCalendar = null;
        reminderScheduleDateTimeStr = null;
        language = null;
        country = null;
        stateEnum = null;
        photoIVStr = "send_view_icon_verify_user.png";
        shippingAddress = null;
    }


    /**
     * Constructor for Parcel
     * @param source
     */
    protected MemberItem(Parcel source) {
        // Reads must follow exactly the order and types used in writeToParcel; reordering or
        // adding a field on only one side shifts every later value. Calendars and stateEnum are
        // not read and are rebuilt by their getters from the wire strings and stateInt.
        memberId = source.readInt();
        firstName = source.readString();
        lastName = source.readString();
        role = source.readInt();
        interestTypes = source.createStringArrayList();
        joinDate = source.readString();
        memberHistoryDate = source.readString();
        memberHistoryDateStr = source.readString();
        reminderScheduleDate = source.readString();
        reminderScheduleDateTimeStr = source.readString();
        memberHistoryText = source.readString();
        memberHistoryStatusText = source.readString();
        telephone = source.readString();
        email = source.readString();
        notes = source.readString();
        language = source.readString();
        country = source.readString();
        stateInt = source.readInt();
        shippingAddress = source.readParcelable(ShippingAddress.class.getClassLoader());
        attendingInt = source.readInt();
        photoIVStr = source.readString();
    }


    /**
     * Copy constructor (shallow copy, references are shared)
     */
    public MemberItem(MemberItem memberOriginal)
    {
        // Shares the interest list, the Calendars and the shippingAddress object with the
        // original, so mutating one of them through a getter changes both items. photoIVStr is not
        // copied and starts at its default name, and checked starts false.
        interestTypes = memberOriginal.interestTypes;
        joinDateCalendar = memberOriginal.joinDateCalendar;
        memberHistoryText = memberOriginal.memberHistoryText;
        memberHistoryStatusText = memberOriginal.memberHistoryStatusText;
        memberHistoryDateStr = memberOriginal.memberHistoryDateStr;
        memberHistoryDateTimeCalendar = memberOriginal.memberHistoryDateTimeCalendar;
        telephone = memberOriginal.telephone;
        email = memberOriginal.email;
        notes = memberOriginal.notes;
        stateEnum = memberOriginal.stateEnum;
        stateInt = memberOriginal.stateInt;
        reminderScheduleDateTimeCalendar = memberOriginal.reminderScheduleDateTimeCalendar;
        reminderScheduleDateTimeStr = memberOriginal.reminderScheduleDateTimeStr;
        memberId = memberOriginal.memberId;
        firstName = memberOriginal.firstName;
        lastName = memberOriginal.lastName;
        role = memberOriginal.role;
        language = memberOriginal.language;
        country = memberOriginal.country;
        shippingAddress = memberOriginal.shippingAddress;

        joinDate = memberOriginal.joinDate;
        memberHistoryDate = memberOriginal.memberHistoryDate;
        reminderScheduleDate = memberOriginal.reminderScheduleDate;
        attendingInt = memberOriginal.attendingInt;
    }


    /**
     * getMemberId()
     * @return memberId
     */
    public int getMemberId()
    {
        return memberId;
    }


    /**
     * setMemberId()
     * @param memberId
     */
    public void setMemberId(int memberId)
    {
        this.memberId = memberId;
    }


    /**
     * getFirstName()
     * @return firstName
     */
    public String getFirstName()
    {
        return firstName;
    }


    /**
     * setFirstName()
     * @param firstName
     */
    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }


    /**
     * getLastName()
     * @return lastName
     */
    public String getLastName()
    {
        return lastName;
    }


    /**
     * setLastName()
     * @param lastName
     */
    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }


    /**
     * getRole()
     * @return role
     */
    public int getRole()
    {
        return role;
    }


    /**
     * setRole()
     * @param role
     */
    public void setRole(int role)
    {
        this.role = role;
    }


    /**
     * getInterestTypes()
     * @return interestTypes
     */
    public ArrayList<String> getInterestTypes()
    {
        return interestTypes;
    }


    /**
     * setInterestTypes()
     * @param interestTypes
     */
    public void setInterestTypes(ArrayList<String> interestTypes)
    {
        this.interestTypes = interestTypes;
    }


    /**
     * getJoinDate()
     * @return joinDateCalendar
     */
    public Calendar getJoinDate() {

        // Parses the wire string once through Lib.ApiStringToDate and keeps the result; with a
        // null wire string nothing is cached and null is returned on every call.
        if (joinDateCalendar == null && joinDate != null) {

            joinDateCalendar = Lib.ApiStringToDate(joinDate);
        }

        return joinDateCalendar;
    }


    /**
     * setJoinDate()
     * @param joinDate
     */
    public void setJoinDate(Calendar joinDate)
    {
        // Rewrites the wire string in UTC so that later serialization sends the new value; a null
        // Calendar clears both fields.
        joinDateCalendar = joinDate;
        this.joinDate = toApiDateString(joinDate);
    }


    /**
     * getMemberHistoryText()
     * @return memberHistoryText
     */
    public String getMemberHistoryText()
    {
        return memberHistoryText;
    }


    /**
     * setMemberHistoryText()
     * @param memberHistoryText
     */
    public void setMemberHistoryText(String memberHistoryText)
    {
        this.memberHistoryText = memberHistoryText;
    }


    /**
     * getMemberHistoryStatusText()
     * @return memberHistoryStatusText
     */
    public String getMemberHistoryStatusText()
    {
        return memberHistoryStatusText;
    }


    /**
     * setMemberHistoryStatusText()
     * @param memberHistoryStatusText
     */
    public void setMemberHistoryStatusText(String memberHistoryStatusText)
    {
        this.memberHistoryStatusText = memberHistoryStatusText;
    }


    /**
     * getMemberHistoryDateText()
     * @return memberHistoryDateStr
     */
    public String getMemberHistoryDateText()
    {
        // Builds the text once as the Lib date part, a space and the Lib time part, both taken
        // from the wire string; a null wire date or the placeholder leaves it null. Text stored
        // through setMemberHistoryDateText is returned as is and never rebuilt until the date
        // setter clears it.
        if (memberHistoryDateStr == null && memberHistoryDate != null && !memberHistoryDate.equals("0000-00-00 00:00")) {
            memberHistoryDateStr = Lib.DateTimeStringToLocalPrintable3(memberHistoryDate) + " " +
                    Lib.DateTimeStringToLocalTime(memberHistoryDate);
        }

        return memberHistoryDateStr;
    }


    /**
     * setMemberHistoryDateText()
     * @param memberHistoryDateStr
     */
    public void setMemberHistoryDateText(String memberHistoryDateStr)
    {
        this.memberHistoryDateStr = memberHistoryDateStr;
    }


    /**
     * getMemberHistoryDateTime()
     * @return memberHistoryDateTimeCalendar
     */
    public Calendar getMemberHistoryDateTime() {

        // Same lazy parse as getJoinDate, except that the all-zero placeholder also yields null
        // instead of being parsed.
        if (memberHistoryDateTimeCalendar == null && memberHistoryDate != null && !memberHistoryDate.equals("0000-00-00 00:00")) {

            memberHistoryDateTimeCalendar = Lib.ApiStringToDate(memberHistoryDate);
        }

        return memberHistoryDateTimeCalendar;
    }


    /**
     * setMemberHistoryDateTime()
     * @param memberHistoryDateCalendar
     */
    public void setMemberHistoryDateTime(Calendar memberHistoryDateCalendar)
    {
        memberHistoryDateTimeCalendar = memberHistoryDateCalendar;
        memberHistoryDate = toApiDateString(memberHistoryDateCalendar);
        // Clearing the display string makes getMemberHistoryDateText rebuild it from the new wire
        // value; without this the previous date's text would still be shown.
        memberHistoryDateStr = null;
    }


    /**
     * Server value of a Calendar in UTC, or null for a null Calendar.
     */
    private static String toApiDateString(Calendar calendar)
    {
        if (calendar == null) {

            return null;
        }

        // Locale.US keeps the digits ASCII whatever the device locale, and UTC makes the string
        // independent of the device zone: a Calendar at 09:15 in a UTC+2 zone is written with the
        // time 07:15.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf1.format(calendar.getTime());
    }


    /**
     * getTelephone()
     * @return telephone
     */
    public String getTelephone()
    {
        return telephone;
    }


    /**
     * setTelephone()
     * @param telephone
     */
    public void setTelephone(String telephone)
    {
        this.telephone = telephone;
    }


    /**
     * getEmail()
     * @return email
     */
    public String getEmail()
    {
        return email;
    }


    /**
     * setEmail()
     * @param email
     */
    public void setEmail(String email)
    {
        this.email = email;
    }


    /**
     * getNotes()
     * @return notes
     */
    public String getNotes()
    {
        return notes;
    }


    /**
     * setNotes()
     * @param notes
     */
    public void setNotes(String notes)
    {
        this.notes = notes;
    }


    /**
     * getLanguage()
     * @return language
     */
    public String getLanguage()
    {
        return language;
    }


    /**
     * setLanguage()
     * @param language
     */
    public void setLanguage(String language)
    {
        this.language = language;
    }


    /**
     * getCountry()
     * @return country
     */
    public String getCountry()
    {
        return country;
    }


    /**
     * setCountry()
     * @param country
     */
    public void setCountry(String country)
    {
        this.country = country;
    }


    /**
     * getReminderScheduleDateTime()
     * @return reminderScheduleDateTimeCalendar
     */
    public Calendar getReminderScheduleDateTime() {

        // Same lazy parse as getJoinDate; the reminder has no placeholder check, so any non-null
        // wire string is handed to Lib.ApiStringToDate.
        if (reminderScheduleDateTimeCalendar == null && reminderScheduleDate != null) {

            reminderScheduleDateTimeCalendar = Lib.ApiStringToDate(reminderScheduleDate);
        }

        return reminderScheduleDateTimeCalendar;
    }


    /**
     * setReminderScheduleDateTime()
     * @param reminderScheduleDateTimeCalendar
     */
    public void setReminderScheduleDateTime(Calendar reminderScheduleDateTimeCalendar)
    {
        this.reminderScheduleDateTimeCalendar = reminderScheduleDateTimeCalendar;

        //update
        if (this.reminderScheduleDateTimeCalendar != null) {

            //server value
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            // Same conversion as toApiDateString done inline; both branches also clear the
            // printable string so getReminderScheduleDateTimeStr rebuilds it.
            sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
            reminderScheduleDate = sdf1.format(this.reminderScheduleDateTimeCalendar.getTime());
            reminderScheduleDateTimeStr = null;
        }
        else {

            reminderScheduleDate = null;
            reminderScheduleDateTimeStr = null;
        }
    }


    /**
     * getReminderScheduleDateTimeStr()
     * @return reminderScheduleDateTimeStr
     */
    public String getReminderScheduleDateTimeStr()
    {
        if (reminderScheduleDateTimeStr == null && reminderScheduleDate != null) {

            // Built as Lib date part, a space and Lib time part, like the history text; a value
            // set through setReminderScheduleDateTimeStr is kept until setReminderScheduleDateTime
            // clears it.
            reminderScheduleDateTimeStr = Lib.DateTimeStringToLocalPrintable3(reminderScheduleDate) + " " +
                    Lib.DateTimeStringToLocalTime(reminderScheduleDate);
        }

        return reminderScheduleDateTimeStr;
    }


    /**
     * setReminderScheduleDateTimeStr()
     * @param reminderScheduleDateTimeStr
     */
    public void setReminderScheduleDateTimeStr(String reminderScheduleDateTimeStr)
    {
        this.reminderScheduleDateTimeStr = reminderScheduleDateTimeStr;
    }


    /**
     * getState()
     * @return stateEnum
     */
    public Types.MemberStateType getState() {

        // Converts stateInt through Types.MemberStateType.of on first read and caches the enum; -1
        // returns null.
        if (stateEnum == null && stateInt != -1) {

            stateEnum = Types.MemberStateType.of(stateInt);
        }

        return stateEnum;
    }


    /**
     * setState()
     * @param stateEnum
     */
    public void setState(Types.MemberStateType stateEnum)
    {
        this.stateEnum = stateEnum;
        // Keeping stateInt in step matters because only the int is exposed to Gson and written to
        // the Parcel; null maps back to -1.
        this.stateInt = stateEnum == null ? -1 : stateEnum.getValue();
    }


    /**
     * getPhotoIVStr()
     * @return photoIVStr
     */
    public String getPhotoIVStr()
    {
        // Covers a null that came from setPhotoIVStr or from the Parcel, so callers always get a
        // file name.
        if (photoIVStr == null) {

            photoIVStr = "send_view_icon_verify_user.png";
        }

        return photoIVStr;
    }


    /**
     * setPhotoIVStr()
     * @param photoIVStr
     */
    public void setPhotoIVStr(String photoIVStr)
    {
        this.photoIVStr = photoIVStr;
    }


    /**
     * getShippingAddress()
     * @return shippingAddress
     */
    public ShippingAddress getShippingAddress()
    {
        return shippingAddress;
    }


    /**
     * setShippingAddress()
     * @param shippingAddress
     */
    public void setShippingAddress(ShippingAddress shippingAddress)
    {
        this.shippingAddress = shippingAddress;
    }


    /**
     * getAttendingInt()
     * @return attendingInt
     */
    public int getAttendingInt()
    {
        return attendingInt;
    }


    /**
     * setAttendingInt()
     * @param attendingInt
     */
    public void setAttendingInt(int attendingInt)
    {
        this.attendingInt = attendingInt;
    }


    /**
     * isChecked()
     * @return checked
     */
    public boolean isChecked()
    {
        return checked;
    }


    /**
     * setChecked()
     * @param checked
     */
    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }


    /**
     * Parcelable
     */
    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }


    /**
     * Parcelable
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // This order defines the Parcel layout read back by the Parcel constructor; both must
        // change together.
        dest.writeInt(memberId);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(role);
        dest.writeStringList(interestTypes);
        dest.writeString(joinDate);
        dest.writeString(memberHistoryDate);
        dest.writeString(memberHistoryDateStr);
        dest.writeString(reminderScheduleDate);
        dest.writeString(reminderScheduleDateTimeStr);
        dest.writeString(memberHistoryText);
        dest.writeString(memberHistoryStatusText);
        dest.writeString(telephone);
        dest.writeString(email);
        dest.writeString(notes);
        dest.writeString(language);
        dest.writeString(country);
        dest.writeInt(stateInt);
        // Written with writeParcelable, so the Parcel constructor reads it back with
        // ShippingAddress's class loader; a null address round-trips as null.
        dest.writeParcelable(shippingAddress, flags);
        dest.writeInt(attendingInt);
        dest.writeString(photoIVStr);
    }


    /**
     * This generates the MemberItem objects from the Parcel
     */
    public static final Parcelable.Creator<MemberItem> CREATOR =
            new Parcelable.Creator<MemberItem>() {

                // Android looks up this static field by the name CREATOR to rebuild items and
                // arrays of items from a Parcel.
                @Override
                public MemberItem createFromParcel(Parcel source) {

                    return new MemberItem(source);
                }

                @Override
                public MemberItem[] newArray(int size) {

                    return new MemberItem[size];
                }
            };


    /**
     * hashCode()
     * @return memberId
     */
    @Override
    public int hashCode()
    {
        // Uses memberId alone, matching equals, so a copy or an unparceled item equals its source
        // and two items with the same id collapse into one entry in a hash set even if other
        // fields differ.
        return memberId;
    }


    /**
     * equals
     * @param otherObject
     * @return true if both items have the same memberId
     */
    @Override
    public boolean equals(Object otherObject)
    {
        //check for reference equality
        if (otherObject == this) {

            return true;
        }

        //check for type
        if (!(otherObject instanceof MemberItem)) {

            return false;
        }

        //cast
        MemberItem other = (MemberItem)otherObject;

        //compare
        return this.memberId == other.memberId;
    }
}
