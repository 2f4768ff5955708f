package com.pridalor.nm.model;

/**
 * A member row in the send flows: the member plus the row's check mark and its event attendance.
 */
public class MemberSendItem extends MemberItem {

    public boolean checked = false;
    public Types.EventAttendingType attending = Types.EventAttendingType.NONE;

    public MemberSendItem() {
        super();
    }

    /**
     * Copies the member (shallow, as MemberItem's copy constructor); checked starts false and
     * attending follows the member's Attending value.
     */
    public MemberSendItem(MemberItem member) {
        super(member);
        attending = Types.EventAttendingType.of(member.getAttendingInt());
    }

    /**
     * The row's check mark is the public field, so the inherited accessors use it too.
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
