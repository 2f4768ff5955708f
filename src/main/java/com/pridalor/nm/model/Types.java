/*
 * Defines the app's enumerated codes as nested enums inside one holder class. Most enums pair each
 * constant with an int code kept in mValue. Their static of(int) turns a stored or received
 * integer back into a constant and falls back to a default constant for any value it does not
 * match; getValue() returns the code. Some enums also build display text from localized strings
 * through LocString, pick colors or drawables, or parse text with fromString.
 * MemberStateType.getColor reads the shared Globals.isDarkModeEnabled flag each time it is called.
 */
package com.pridalor.nm.model;

import android.app.Activity;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.LocString;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Holds only nested enum types and has no fields or methods of its own, so callers refer to
 * constants as Types.SomeEnum.CONSTANT.
 */
public class Types {

    /**
     * Progress display state with codes 0 to 3, matching the declaration order.
     */
    public enum ProgressViewType {
        PROGRESS_NONE(0),
        PROGRESS_UNKNOWN(1),
        PROGRESS_RETRY1(2),
        PROGRESS_RETRY2(3);
        /**
         * Numeric code for the constant, set by the constructor and returned unchanged by
         * getValue().
         */
        private int mValue;
        ProgressViewType(int value) { mValue = value; }
        /**
         * Codes 1 to 3 map to their constants; any other int, such as 0, -1 or 7, gives
         * PROGRESS_NONE, so out-of-range input never throws.
         */
        public static ProgressViewType of(int value) {
            if (1 == value) {
                return PROGRESS_UNKNOWN;
            } else if (2 == value) {
                return PROGRESS_RETRY1;
            } else if (3 == value) {
                return PROGRESS_RETRY2;
            }
            return PROGRESS_NONE;
        }
        public int getValue() { return mValue; }
    };

    /**
     * Has no numeric code and no of() mapping, so it is used only by its constants.
     */
    public enum SpecialOfferType {
        VIEW_NORMAL,
        VIEW_SPECIAL_OFFER,
        VIEW_SPECIAL_OFFER_PENDING
    }

    /**
     * Web view kinds with codes 0 to 5; of() maps 1 to 5 and returns NO_TYPE for anything else,
     * including 0.
     */
    public enum WebViewType {
        NO_TYPE(0),
        ENROLL_TYPE(1),
        SHOP_TYPE(2),
        SPECIAL_OFFER_TYPE(3),
        FREE_SAMPLE_TYPE(4),
        CONTACT_TYPE(5);
        private int mValue;
        WebViewType(int value) { mValue = value; }
        public static WebViewType of(int value) {
            if (1 == value) {
                return ENROLL_TYPE;
            } else if (2 == value) {
                return SHOP_TYPE;
            } else if (3 == value) {
                return SPECIAL_OFFER_TYPE;
            } else if (4 == value) {
                return FREE_SAMPLE_TYPE;
            } else if (5 == value) {
                return CONTACT_TYPE;
            }
            return NO_TYPE;
        }
        public int getValue() { return mValue; }
    };

    /**
     * Outcome states with no numeric code or lookup method.
     */
    public enum SuccessStatus {
        UNKNOWN,
        SUCCESS,
        PROGRESS,
        FAIL
    }

    public enum ImageType {
        NONE,
        PHOTO,
        VIDEO
    }

    /**
     * Alert read state with codes 0 to 2.
     */
    public enum AlertStatusType {
        UNREAD(0),
        READ(1),
        DELETED(2);
        private int mValue;
        AlertStatusType(int value) { mValue = value; }
        /**
         * Only 1 and 2 are matched, so an unknown code such as 5 is read as UNREAD rather than
         * rejected.
         */
        public static AlertStatusType of(int value) {
            if (1 == value) {
                return READ;
            } else if (2 == value) {
                return DELETED;
            }
            return UNREAD;
        }
        public int getValue() { return mValue; }
    }

    /**
     * Helper link state with two codes, 0 for PENDING and 1 for ACCEPTED.
     */
    public enum HelperStatusType {
        PENDING(0),
        ACCEPTED(1);
        private int mValue;
        HelperStatusType(int value) { mValue = value; }
        /**
         * Any value other than 1 gives PENDING, so a missing or bad code is treated as not yet
         * accepted.
         */
        public static HelperStatusType of(int value) {
            if (1 == value) {
                return ACCEPTED;
            }
            return PENDING;
        }
        public int getValue() { return mValue; }
        /**
         * Builds an upper-cased localized label: ACCEPTED (code 1) shows the ACTIVE_LBL_TAG string
         * and every other code shows PENDING_LBL_TAG.
         */
        public String toString(Context context) {
            if (1 == mValue) {
                return LocString.getString(context, R.string.ACTIVE_LBL_TAG).toUpperCase();
            }
            return LocString.getString(context, R.string.PENDING_LBL_TAG).toUpperCase();
        }
    }

    /**
     * Event location kinds; ALL (3) is a filter value kept beside the three concrete kinds.
     */
    public enum EventType {

        GEOGRAPHIC(0),
        TELEPHONE(1),
        WEB(2),
        ALL(3);

        private int mValue;

        EventType(int value) {
            mValue = value;
        }

        /**
         * Codes 1 to 3 map directly; 0 and any unmatched code give GEOGRAPHIC.
         */
        public static EventType of(int type) {
            if (1 == type) {
                return TELEPHONE;
            } else if (2 == type) {
                return WEB;
            } else if (3 == type) {
                return ALL;
            }
            return GEOGRAPHIC;
        }

        public int getValue() {
            return mValue;
        }
    };

    /**
     * Invitation list filter with codes 0 to 3 in declaration order.
     */
    public enum InvitationFilterType {

        ALL(0),
        ACTIVATED(1),
        NOTACTIVATED(2),
        UNDELIVERABLE(3);

        private int mValue;

        InvitationFilterType(int value) {
            mValue = value;
        }

        /**
         * Unmatched codes fall back to ALL, so an unknown filter shows the unfiltered list.
         */
        public static InvitationFilterType of(int type) {
            if (1 == type) {
                return ACTIVATED;
            } else if (2 == type) {
                return NOTACTIVATED;
            } else if (3 == type) {
                return UNDELIVERABLE;
            }
            return ALL;
        }

        public int getValue() {
            return mValue;
        }
    };

    /**
     * The codes do not follow declaration order: UNREAD is listed second but carries code 4, so
     * UNREAD.ordinal() is 1 while getValue() is 4. Store and compare the getValue() code, not the
     * ordinal.
     */
    public enum AlertFilterType {

        ALL(0),
        UNREAD(4),
        CORPORATE(1),
        READ(3),
        DELETED(2);

        private int mValue;

        AlertFilterType(int value) {
            mValue = value;
        }

        /**
         * Lookup is by code, not by position: of(1) is CORPORATE and of(4) is UNREAD; 0 and
         * unmatched codes give ALL.
         */
        public static AlertFilterType of(int type) {
            if (1 == type) {
                return CORPORATE;
            } else if (2 == type) {
                return DELETED;
            } else if (3 == type) {
                return READ;
            } else if (4 == type) {
                return UNREAD;
            }
            return ALL;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Codes 1 to 4 return their localized label as stored. ALL's label is passed through
         * WordUtils.capitalizeFully, which upper-cases the first letter of each word and
         * lower-cases the rest.
         */
        public String toString(Context context) {
            if (1 == mValue) {
                return LocString.getString(context, R.string.CORPORATE_LBL_TAG);
            } else if (2 == mValue) {
                return LocString.getString(context, R.string.DELETED_LBL_TAG);
            } else if (3 == mValue) {
                return LocString.getString(context, R.string.READ_LBL_TAG);
            } else if (4 == mValue) {
                return LocString.getString(context, R.string.UNREAD_LBL_TAG);
            }
            return WordUtils.capitalizeFully(LocString.getString(context, R.string.NO_FILTER_LBL_TAG));
        }
    };

    /**
     * Attendance state where NONE carries the negative code -1; the other three use 0 to 2.
     */
    public static enum EventAttendingType {
        NONE(-1),
        INVITED(0),
        ATTENDING(1),
        NOTINVITED(2);
        private int mValue;
        EventAttendingType(int value){ mValue = value; }
        /**
         * -1, 1 and 2 are matched explicitly; 0 and any other unmatched code give INVITED.
         */
        public static EventAttendingType of(int value) {
            if (-1 == value) {
                return NONE;
            } else if (1 == value) {
                return ATTENDING;
            } else if (2 == value) {
                return NOTINVITED;
            }
            return INVITED;
        }
        public int getValue() { return mValue; }
        /**
         * NONE returns an empty string so nothing is shown. ATTENDING and NOTINVITED get their own
         * labels, and INVITED falls through to the INVITED label.
         */
        public String toString(Context context) {
            String strText = "";
            if (-1 == mValue) {
                return strText;
            } else if (1 == mValue) {
                return LocString.getString(context, R.string.ATTENDING_LBL_TAG);
            } else if (2 == mValue) {
                return LocString.getString(context, R.string.NOT_INVITE_LBL_TAG);
            }
            return LocString.getString(context, R.string.INVITED_LBL_TAG);
        }
        /**
         * Black is looked up first and becomes the result for INVITED and ATTENDING. NOTINVITED
         * swaps it for dark red, and NONE returns the literal -2 instead of a resource color.
         */
        public int getColor(Context context) {
            int textColor = ContextCompat.getColor(context, R.color.black);
            if (-1 == mValue) {
                return -2;
            } else if (2 == mValue) {
                textColor = ContextCompat.getColor(context, R.color.darkRed);
            }
            return textColor;
        }
    }

    /**
     * Member role codes. The codes are not contiguous: DISTRIBUTOR2 carries code 9 and codes 4 to
     * 8 are unassigned.
     */
    public static enum RoleType {
        CUSTOMER(0),
        DISTRIBUTOR(1),
        PROSPECT(2),
        NONE(3),
        DISTRIBUTOR2(9);
        private int mValue;
        RoleType(int value){ mValue = value; }
        /**
         * Code 9 maps to DISTRIBUTOR, not DISTRIBUTOR2, so RoleType.of(DISTRIBUTOR2.getValue())
         * returns DISTRIBUTOR, whose code is 1. Codes 0 and 4 to 8, and any other unmatched code,
         * give CUSTOMER.
         */
        public static RoleType of(int value) {
            if (1 == value) {
                return DISTRIBUTOR;
            } else if (2 == value) {
                return PROSPECT;
            } else if (3 == value) {
                return NONE;
            } else if (9 == value) {
                return DISTRIBUTOR;
            }
            return CUSTOMER;
        }
        public int getValue() { return mValue; }
    }

    /**
     * Member list filter whose codes differ from RoleType's: here CUSTOMER is 2 and DISTRIBUTOR is
     * 3, so a role code cannot be passed straight into this of().
     */
    public static enum MemberFilterType {
        ALL(0),
        PROSPECT(1),
        CUSTOMER(2),
        DISTRIBUTOR(3),
        DISTRIBUTOR2(9);
        private int mValue;
        MemberFilterType(int value) { mValue = value; }
        /**
         * As in RoleType, code 9 resolves to DISTRIBUTOR (code 3) rather than DISTRIBUTOR2; 0 and
         * any other unmatched code give ALL.
         */
        public static MemberFilterType of(int value) {
            if (1 == value) {
                return PROSPECT;
            } else if (2 == value) {
                return CUSTOMER;
            } else if (3 == value) {
                return DISTRIBUTOR;
            } else if (9 == value) {
                return DISTRIBUTOR;
            }
            return ALL;
        }
        public int getValue() {
            return mValue;
        }
    };

    /**
     * Calendar display mode: list or month grid.
     */
    public enum ViewType {
        VIEW_LIST(0),
        VIEW_MONTH(1);
        private int mValue;
        ViewType(int value) { mValue = value; }
        /**
         * Here the fallback is reversed: only 0 gives VIEW_LIST, and every other int, including
         * negatives, gives VIEW_MONTH.
         */
        public static ViewType of(int value) {
            if (0 == value) {
                return VIEW_LIST;
            }
            return VIEW_MONTH;
        }
        public int getValue() { return mValue; }
    };

    /**
     * Three-way call list filter with codes 0 to 2.
     */
    public static enum ThreeWayCallFilterType {
        ALL(0),
        ACTIVE(1),
        PENDING(2);
        private int mValue;
        ThreeWayCallFilterType(int value) { mValue = value; }
        /**
         * Codes 1 and 2 pick ACTIVE and PENDING; anything else shows ALL.
         */
        public static ThreeWayCallFilterType of(int value) {
            if (1 == value) {
                return ACTIVE;
            } else if (2 == value) {
                return PENDING;
            }
            return ALL;
        }
        public int getValue() { return mValue; }
    }

    /**
     * Phases of an HTTP request listener; it has no numeric code.
     */
    public static enum HttpListenerState { START, RECEIVE, FINISH, FAILURE };

    /**
     * Yes/no flag for an event, with code 1 for YES and 0 for NO.
     */
    public static enum EventPublicType {
        NO(0),
        YES(1);

        private int mValue;

        EventPublicType(int value){
            mValue = value;
        }

        public static EventPublicType of(int value) {
            if (1 == value) {
                return YES;
            }
            return NO ;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Lower-cases the localized yes or no label and then passes it to
         * Lib.capitalizeFirstLetter. fromString rebuilds the same text to compare against.
         */
        public String toString(Context context) {

            if (1 == mValue) {
                String st = LocString.getString(context, R.string.YES_LBL_TAG);
                st = st.toLowerCase();
                return (Lib.capitalizeFirstLetter(st));
            }
            String st = LocString.getString(context, R.string.NO_LBL_TAG);
            st = st.toLowerCase();
            return (Lib.capitalizeFirstLetter(st));
        }

        /**
         * Matches value case-insensitively, first against the NO label and then the YES label.
         * Text that matches neither, including an empty string, gives YES. value must not be null,
         * because its equalsIgnoreCase is called.
         */
        public static EventPublicType fromString(Context context, String value) {
            String name = "";

            name = Lib.capitalizeFirstLetter(LocString.getString(context, R.string.NO_LBL_TAG).toLowerCase());
            if (value.equalsIgnoreCase(name)) {
                return NO;
            }

            name = Lib.capitalizeFirstLetter(LocString.getString(context, R.string.YES_LBL_TAG).toLowerCase());
            if (value.equalsIgnoreCase(name)) {
                return YES;
            }

            return YES;
        }
    };


    /**
     * Second yes/no event flag, built the same way as EventPublicType with code 1 for YES and 0
     * for NO.
     */
    public static enum EventGlobalType {
        NO(0),
        YES(1);

        private int mValue;

        EventGlobalType(int value){
            mValue = value;
        }

        public static EventGlobalType of(int value) {
            if (1 == value) {
                return YES;
            }
            return NO ;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Display text comes from the shared YES/NO labels, lower-cased and then passed to
         * Lib.capitalizeFirstLetter, so both flag enums show identical text.
         */
        public String toString(Context context) {

            if (1 == mValue) {
                String st = LocString.getString(context, R.string.YES_LBL_TAG);
                st = st.toLowerCase();
                return (Lib.capitalizeFirstLetter(st));
            }
            String st = LocString.getString(context, R.string.NO_LBL_TAG);
            st = st.toLowerCase();
            return (Lib.capitalizeFirstLetter(st));
        }

        /**
         * NO is tested first, and any unmatched text resolves to YES. A null value throws because
         * equalsIgnoreCase is called on it.
         */
        public static EventGlobalType fromString(Context context, String value) {
            String name = "";

            name = Lib.capitalizeFirstLetter(LocString.getString(context, R.string.NO_LBL_TAG).toLowerCase());
            if (value.equalsIgnoreCase(name)) {
                return NO;
            }

            name = Lib.capitalizeFirstLetter(LocString.getString(context, R.string.YES_LBL_TAG).toLowerCase());
            if (value.equalsIgnoreCase(name)) {
                return YES;
            }

            return YES;
        }
    };

    /**
     * Event audience with two codes; of() treats every code except 1 as EVERYONE.
     */
    public enum EventAudienceType {
        EVERYONE(0),
        DISTRIBUTOR_ONLY(1);
        private int mValue;
        EventAudienceType(int value) { mValue = value; }
        public static EventAudienceType of(int value) {
            if (1 == value) {
                return DISTRIBUTOR_ONLY;
            }
            return EVERYONE;
        }
        public int getValue() { return mValue; }
    };

    /**
     * Prospect temperature states with codes 0 to 4. MEMBER_STATE_MAX_VALUE (5) counts the real
     * states and is never returned by of(): of(5) gives MEMBER_STATE_WARM.
     */
    public static enum MemberStateType {
        MEMBER_STATE_WARM(0),
        MEMBER_STATE_HOT(1),
        MEMBER_STATE_PARKED(2),
        MEMBER_STATE_SUCCESS(3),
        MEMBER_STATE_NEW(4),
        MEMBER_STATE_MAX_VALUE(5);
        private int mValue;
        MemberStateType(int value) { mValue = value; }
        public static MemberStateType of(int value) {
            if (1 == value) {
                return MEMBER_STATE_HOT;
            } else if (2 == value) {
                return MEMBER_STATE_PARKED;
            } else if (3 == value) {
                return MEMBER_STATE_SUCCESS;
            } else if (4 == value) {
                return MEMBER_STATE_NEW;
            }
            return MEMBER_STATE_WARM;
        }
        public int getValue() { return mValue; }
        /**
         * Returns the localized filter label for the state. Only NEW is upper-cased, and WARM and
         * MEMBER_STATE_MAX_VALUE both fall through to the warm label.
         */
        public String getString(Context context) {
            if (1 == mValue) {
                return LocString.getString(context, R.string.PROSPECT_FILTER_HOT);
            } else if (2 == mValue) {
                return LocString.getString(context, R.string.PROSPECT_FILTER_PARKED);
            } else if (3 == mValue) {
                return LocString.getString(context, R.string.PROSPECT_FILTER_SUCCESS);
            } else if (4 == mValue) {
                return LocString.getString(context, R.string.PROSPECT_FILTER_NEW).toUpperCase();
            }
            return LocString.getString(context, R.string.PROSPECT_FILTER_WARM);
        }
        /**
         * Resolves each state's color resource. When Globals.isDarkModeEnabled is set at call
         * time, the color is passed through Lib.makeLightColor. The result is not cached, so it
         * follows later changes to the flag. Code 0, MEMBER_STATE_MAX_VALUE and any other
         * unmatched code end in the warm branch.
         */
        public int getColor(Context context) {
            if (1 == mValue) {
                if (Globals.isDarkModeEnabled) {
                    return Lib.makeLightColor(ContextCompat.getColor(context, R.color.color_state_hot));
                } else {
                    return ContextCompat.getColor(context, R.color.color_state_hot);
                }
            } else if (2 == mValue) {
                if (Globals.isDarkModeEnabled) {
                    return Lib.makeLightColor(ContextCompat.getColor(context, R.color.color_state_parked));
                } else {
                    return ContextCompat.getColor(context, R.color.color_state_parked);
                }
            } else if (3 == mValue) {
                if (Globals.isDarkModeEnabled) {
                    return Lib.makeLightColor(ContextCompat.getColor(context, R.color.color_state_success));
                } else {
                    return ContextCompat.getColor(context, R.color.color_state_success);
                }
            } else if (4 == mValue) {
                if (Globals.isDarkModeEnabled) {
                    return Lib.makeLightColor(ContextCompat.getColor(context, R.color.color_state_new));
                } else {
                    return ContextCompat.getColor(context, R.color.color_state_new);
                }
            }
            if (Globals.isDarkModeEnabled) {
                return Lib.makeLightColor(ContextCompat.getColor(context, R.color.color_state_warm));
            } else {
                return ContextCompat.getColor(context, R.color.color_state_warm);
            }
        }
        /**
         * Returns a drawable resource id rather than a Drawable. WARM and MEMBER_STATE_MAX_VALUE
         * both get the warm icon.
         */
        public int getImageForStateWhite() {
            if (1 == mValue) {
                return R.drawable.ic_hot_icon_white;
            } else if (2 == mValue) {
                return R.drawable.ic_parked_icon_white;
            } else if (3 == mValue) {
                return R.drawable.ic_success_icon_white;
            } else if (4 == mValue) {
                return R.drawable.ic_new_person_icon_white;
            }
            return R.drawable.ic_warm_white;
        }
    };

    /**
     * Enrollment screen steps with codes 0 to 11 in declaration order.
     */
    public static enum EnrollViewType {
        ENROLL_TYPE(0),
        ENROLL_PACKAGELIST(1),
        ENROLL_PACKAGEDETAIL(2),
        ENROLL_LICENSE(3),
        ENROLL_CONTACTINFO(4),
        ENROLL_ADDRESSINFO(5),
        ENROLL_DISTRIBUTORINFO(6),
        ENROLL_PAYMENTINFO(7),
        ENROLL_SIGNATURE(8),
        ENROLL_PACKAGEOPTION(9),
        ENROLL_ENROLLER(10),
        ENROLL_BILLING_ADDRESSINFO(11);
        private int mValue;
        EnrollViewType(int value) { mValue = value; }
        /**
         * The switch covers 1 to 11; 0 and any other int leave it and return ENROLL_TYPE.
         */
        public static EnrollViewType of(int value) {
            switch (value) {
                case 1: return ENROLL_PACKAGELIST;
                case 2: return ENROLL_PACKAGEDETAIL;
                case 3: return ENROLL_LICENSE;
                case 4: return ENROLL_CONTACTINFO;
                case 5: return ENROLL_ADDRESSINFO;
                case 6: return ENROLL_DISTRIBUTORINFO;
                case 7: return ENROLL_PAYMENTINFO;
                case 8: return ENROLL_SIGNATURE;
                case 9: return ENROLL_PACKAGEOPTION;
                case 10: return ENROLL_ENROLLER;
                case 11: return ENROLL_BILLING_ADDRESSINFO;
            }
            return ENROLL_TYPE;
        }
        public int getValue() { return mValue; }
        /**
         * Returns text identical to the constant's name, so ENROLL_SIGNATURE (code 8) gives
         * "ENROLL_SIGNATURE". fromString reads this text back into the same constant.
         */
        public String toString(Context context) {
            switch (mValue) {
                case 1: return "ENROLL_PACKAGELIST";
                case 2: return "ENROLL_PACKAGEDETAIL";
                case 3: return "ENROLL_LICENSE";
                case 4: return "ENROLL_CONTACTINFO";
                case 5: return "ENROLL_ADDRESSINFO";
                case 6: return "ENROLL_DISTRIBUTORINFO";
                case 7: return "ENROLL_PAYMENTINFO";
                case 8: return "ENROLL_SIGNATURE";
                case 9: return "ENROLL_PACKAGEOPTION";
                case 10: return "ENROLL_ENROLLER";
                case 11: return "ENROLL_BILLING_ADDRESSINFO";
            }
            return "ENROLL_TYPE";
        }
        /**
         * Inverse of toString(Context), matched case-insensitively; "enroll_license" gives
         * ENROLL_LICENSE. Unknown text returns ENROLL_TYPE, and a null value throws because
         * equalsIgnoreCase is called on it.
         */
        public static EnrollViewType fromString(Context context, String value) {
            if (value.equalsIgnoreCase("ENROLL_TYPE")) {
                return ENROLL_TYPE;
            } else if (value.equalsIgnoreCase("ENROLL_PACKAGELIST")) {
                return ENROLL_PACKAGELIST;
            } else if (value.equalsIgnoreCase("ENROLL_PACKAGEDETAIL")) {
                return ENROLL_PACKAGEDETAIL;
            } else if (value.equalsIgnoreCase("ENROLL_LICENSE")) {
                return ENROLL_LICENSE;
            } else if (value.equalsIgnoreCase("ENROLL_CONTACTINFO")) {
                return ENROLL_CONTACTINFO;
            } else if (value.equalsIgnoreCase("ENROLL_ADDRESSINFO")) {
                return ENROLL_ADDRESSINFO;
            } else if (value.equalsIgnoreCase("ENROLL_DISTRIBUTORINFO")) {
                return ENROLL_DISTRIBUTORINFO;
            } else if (value.equalsIgnoreCase("ENROLL_PAYMENTINFO")) {
                return ENROLL_PAYMENTINFO;
            } else if (value.equalsIgnoreCase("ENROLL_SIGNATURE")) {
                return ENROLL_SIGNATURE;
            } else if (value.equalsIgnoreCase("ENROLL_PACKAGEOPTION")) {
                return ENROLL_PACKAGEOPTION;
            } else if (value.equalsIgnoreCase("ENROLL_ENROLLER")) {
                return ENROLL_ENROLLER;
            } else if (value.equalsIgnoreCase("ENROLL_BILLING_ADDRESSINFO")) {
                return ENROLL_BILLING_ADDRESSINFO;
            }
            return ENROLL_TYPE;
        }
    };

    /**
     * Screen transition direction with codes 0 to 2.
     */
    public static enum AnimationDirectionType {
        NO_ANIMATION(0),
        IN_FROM_RIGHT(1),
        IN_FROM_LEFT(2);
        private int mValue;
        AnimationDirectionType(int value) { mValue = value; }
        public static AnimationDirectionType of(int value) {
            switch (value) {
                case 1: return IN_FROM_RIGHT;
                case 2: return IN_FROM_LEFT;
            }
            return NO_ANIMATION;
        }
        public int getValue() { return mValue; }
        /**
         * Returns the constant's name text, so fromString(context, IN_FROM_LEFT.toString(context))
         * gives IN_FROM_LEFT again.
         */
        public String toString(Context context) {
            switch (mValue) {
                case 1: return "IN_FROM_RIGHT";
                case 2: return "IN_FROM_LEFT";
            }
            return "NO_ANIMATION";
        }
        /**
         * Case-insensitive inverse of toString(Context); unmatched text gives NO_ANIMATION, and
         * value must be non-null.
         */
        public static AnimationDirectionType fromString(Context context, String value) {
            if (value.equalsIgnoreCase("NO_ANIMATION")) {
                return NO_ANIMATION;
            } else if (value.equalsIgnoreCase("IN_FROM_RIGHT")) {
                return IN_FROM_RIGHT;
            } else if (value.equalsIgnoreCase("IN_FROM_LEFT")) {
                return IN_FROM_LEFT;
            }
            return NO_ANIMATION;
        }
    };

    /**
     * Kind of item being sent, with codes 0 to 3. MEMBER (0) is also the fallback for unknown
     * codes and text.
     */
    public static enum SendType {
        MEMBER(0),
        VIDEO(1),
        EVENT(2),
        NONE(3);
        private int mValue;
        SendType(int value) { mValue = value; }
        public static SendType of(int value) {
            switch (value) {
                case 1: return VIDEO;
                case 2: return EVENT;
                case 3: return NONE;
            }
            return MEMBER;
        }
        public int getValue() { return mValue; }
        /**
         * Returns the constant's name text for codes 1 to 3, and "MEMBER" for code 0.
         */
        public String toString(Context context) {
            switch (mValue) {
                case 1: return "VIDEO";
                case 2: return "EVENT";
                case 3: return "NONE";
            }
            return "MEMBER";
        }
        /**
         * Parses the name text case-insensitively, so "video" gives VIDEO. Unmatched text gives
         * MEMBER rather than NONE.
         */
        public static SendType fromString(Context context, String value) {
            if (value.equalsIgnoreCase("MEMBER")) {
                return MEMBER;
            } else if (value.equalsIgnoreCase("VIDEO")) {
                return VIDEO;
            } else if (value.equalsIgnoreCase("EVENT")) {
                return EVENT;
            } else if (value.equalsIgnoreCase("NONE")) {
                return NONE;
            }
            return MEMBER;
        }
    };

    /**
     * Share flow screens with codes 0 to 6; of() returns SHARE_NAME_VIEW for 0 and any unmatched
     * code.
     */
    public static enum ShareViewType {
        SHARE_NAME_VIEW(0),
        SHARE_TEMPLATE_LIST_VIEW(1),
        SHARE_SEND_BY_VIEW(2),
        SHARE_REMINDER_VIEW(3),
        SHARE_TEMPLATE_PREVIEW_VIEW(4),
        SHARE_TEMPLATE_PREVIEW_EDIT(5),
        SHARE_NAME_VERIFY_VIEW(6);
        private int mValue;
        ShareViewType(int value) { mValue = value; }
        public static ShareViewType of(int value) {
            switch (value) {
                case 1: return SHARE_TEMPLATE_LIST_VIEW;
                case 2: return SHARE_SEND_BY_VIEW;
                case 3: return SHARE_REMINDER_VIEW;
                case 4: return SHARE_TEMPLATE_PREVIEW_VIEW;
                case 5: return SHARE_TEMPLATE_PREVIEW_EDIT;
                case 6: return SHARE_NAME_VERIFY_VIEW;
            }
            return SHARE_NAME_VIEW;
        }
        public int getValue() { return mValue; }
    };

    /**
     * Install versus upgrade; any code other than 1 counts as a fresh install.
     */
    public static enum UpgradeType {
        UPGRADE_TYPE_INSTALL(0),
        UPGRADE_TYPE_UPGRADE(1);
        private int mValue;
        UpgradeType(int value) { mValue = value; }
        public static UpgradeType of(int value) {
            if (1 == value) {
                return UPGRADE_TYPE_UPGRADE;
            }
            return UPGRADE_TYPE_INSTALL;
        }
        public int getValue() { return mValue; }
    };

    /**
     * Video playback method with both an int code (0 to 3) and a one-letter text code ("A", "Y",
     * "B", "W").
     */
    public static enum YouTubePlayerType {
        YOUTUBE_PLAYER_API(0),
        YOUTUBE_PLAYER_EXT_APP(1),
        YOUTUBE_PLAYER_EXT_HTML(2),
        YOUTUBE_PLAYER_INT_HTML(3);
        private int mValue;
        YouTubePlayerType(int value) { mValue = value; }
        public static YouTubePlayerType of(int value) {
            if (1 == value) {
                return YOUTUBE_PLAYER_EXT_APP;
            } else if (2 == value) {
                return YOUTUBE_PLAYER_EXT_HTML;
            } else if (3 == value) {
                return YOUTUBE_PLAYER_INT_HTML;
            }
            return YOUTUBE_PLAYER_API;
        }
        /**
         * Maps the letter code back to a constant with a case-sensitive string switch, so "y"
         * gives YOUTUBE_PLAYER_API. "A" and any unmatched letter also give YOUTUBE_PLAYER_API, and
         * a null value throws NullPointerException from the switch.
         */
        public static YouTubePlayerType of(String value) {
            switch (value) {
                case "Y" : return YOUTUBE_PLAYER_EXT_APP;
                case "B" : return YOUTUBE_PLAYER_EXT_HTML;
                case "W" : return YOUTUBE_PLAYER_INT_HTML;
            }
            return YOUTUBE_PLAYER_API;
        }
        /**
         * Letter code for the constant; of(String) reverses it, e.g. YOUTUBE_PLAYER_EXT_HTML gives
         * "B", which maps back to YOUTUBE_PLAYER_EXT_HTML.
         */
        public String getString() {
            switch (mValue) {
                case 1: return "Y";
                case 2: return "B";
                case 3: return "W";
            }
            return "A";
        }
        public int getValue() { return mValue; }
    };

    /**
     * Toggle state with a third HIDDEN value next to checked and not checked.
     */
    public static enum ToggleStateType {
        NOT_CHECKED(0),
        CHECKED(1),
        HIDDEN(2);
        private int mValue;
        ToggleStateType(int value) { mValue = value; }
        /**
         * Codes 1 and 2 map to CHECKED and HIDDEN; 0 and any unmatched code give NOT_CHECKED.
         */
        public static ToggleStateType of(int value) {
            switch (value) {
                case 1: return CHECKED;
                case 2: return HIDDEN;
            }
            return NOT_CHECKED;
        }
        public int getValue() { return mValue; }
    };

    /**
     * In-app purchase item kind: one-off product or subscription.
     */
    public static enum InAppPurchaseType {
        PRODUCT(0),
        SUBSCRIPTION(1);
        private int mValue;
        InAppPurchaseType(int value) { mValue = value; }
        public static InAppPurchaseType of(int value) {
            if (1 == value) {
                return SUBSCRIPTION;
            }
            return PRODUCT;
        }
        public int getValue() { return mValue; }
        /**
         * Case-insensitive match on "Product" or "Subscription"; other text gives PRODUCT, and
         * value must be non-null.
         */
        public static InAppPurchaseType fromString(Context context, String value) {
            if (value.equalsIgnoreCase("Product")) {
                return PRODUCT;
            } else if (value.equalsIgnoreCase("Subscription")) {
                return SUBSCRIPTION;
            }
            return PRODUCT;
        }
    };

    /**
     * Action taken on a purchase, with code 0 for PURCHASE and 1 for CONSUME.
     */
    public static enum InAppPurchaseAction {
        PURCHASE(0),
        CONSUME(1);
        private int mValue;
        InAppPurchaseAction(int value) { mValue = value; }
        public static InAppPurchaseAction of(int value) {
            if (1 == value) {
                return CONSUME;
            }
            return PURCHASE;
        }
        public int getValue() { return mValue; }
        /**
         * Case-insensitive, so the upper-case text from toString(Context) parses back: "CONSUME"
         * gives CONSUME. Unmatched text gives PURCHASE.
         */
        public static InAppPurchaseAction fromString(Context context, String value) {
            if (value.equalsIgnoreCase("Purchase")) {
                return PURCHASE;
            } else if (value.equalsIgnoreCase("Consume")) {
                return CONSUME;
            }
            return PURCHASE;
        }
        public String toString(Context context) {
            if (1 == mValue) {
                return "CONSUME";
            }
            return "PURCHASE";
        }
    };

    /**
     * Member list sort order with codes 0 to 2. MEMBER_SORT_MAX_VALUE (3) counts the real orders,
     * and of(3) returns MEMBER_SORT_LAST_NAME.
     */
    public static enum MemberSortType {
        MEMBER_SORT_LAST_NAME(0),
        MEMBER_SORT_FIRST_NAME(1),
        MEMBER_SORT_ACTIVITY(2),
        MEMBER_SORT_MAX_VALUE(3);
        private int mValue;
        MemberSortType(int value) { mValue = value; }
        public static MemberSortType of(int value) {
            if (1 == value) {
                return MEMBER_SORT_FIRST_NAME;
            } else if (2 == value) {
                return MEMBER_SORT_ACTIVITY;
            }
            return MEMBER_SORT_LAST_NAME;
        }
        public int getValue() { return mValue; }
        /**
         * Looks up the sort label through the given Activity. MEMBER_SORT_MAX_VALUE misses the
         * switch and gets the last-name label.
         */
        public String getString(Activity activity) {
            switch (mValue) {
                case 0 : return LocString.getString(activity, R.string.LAST_NAME_LBL_TAG);
                case 1 : return LocString.getString(activity, R.string.FIRST_NAME_LBL_TAG);
                case 2 : return LocString.getString(activity, R.string.RECENT_ACTIVITY_LBL);
            }
            return LocString.getString(activity, R.string.LAST_NAME_LBL_TAG);
        }
    }

    /**
     * Direction or progress of a group text message, with codes 0 to 2.
     */
    public static enum GroupTextMessageType {
        GroupTextMessageSent(0),
        GroupTextMessageReceive(1),
        GroupTextMessageSending(2);
        private int mValue;
        GroupTextMessageType(int value) { mValue = value; }
        /**
         * Codes 1 and 2 give received and sending; 0 and any unmatched code give sent.
         */
        public static GroupTextMessageType of(int value) {
            if (1 == value) {
                return GroupTextMessageReceive;
            } else if (2 == value) {
                return GroupTextMessageSending;
            }
            return GroupTextMessageSent;
        }
        public int getValue() { return mValue; }
    }
}
