package com.pridalor.nm.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in backend, members (the user's contacts and prospects): the list (9), modify (42), delete
 * (63), history list (57), add (87) and delete (88) a history line, ask the prospect for details
 * (98) and set a reminder (106, also sent from alerts). First data: seed/members.json.
 *
 * Store, shared with the other areas (the send flow's invitations, type 5, add members here too):
 * - "Members": one object per member, in the shape the 9 reply returns plus the owner:
 *   {UserId, MemberId, FirstName, LastName, Role, Telephone, Email, Notes, Language (abbr, "en"),
 *   Country (abbr, "US"), ProspectState (0 warm, 1 hot, 2 parked, 3 success, 4 new; always set),
 *   ReminderScheduleDateTime ("yyyy-MM-dd HH:mm" UTC; absent = none), JoinDate, ShippingAddress?
 *   {AddressStreet1, AddressStreet2, AddressCity, AddressState, AddressZipCode, AddressCountry},
 *   MemberHistoryDate/MemberHistoryStatus/MemberHistoryText (the newest history line; kept by
 *   summarize(), "0000-00-00 00:00"/""/"" when there is none)}. Use addMember() to create one;
 *   the 9 reply fills in the keys a member stored another way lacks (complete()).
 * - "MemberHistories": {UserId, MemberId, MemberHistoryId, HistoryTypeId (0 = made by the server),
 *   Status, Text, Date (UTC), IsEditable (1 = the user's own line, may be deleted)}. Use
 *   addHistory() so the member's summary follows.
 * - "MemberSettings", "MemberCountries", "MemberLanguages", "MemberAddHistories": what the 9 reply
 *   carries besides the members. "MemberInfoRequests": the 98 requests sent.
 */
public class MemberApi {

    static final String NO_DATE = "0000-00-00 00:00";

    public static void register(StubServer s) throws JSONException {
        JSONArray all = s.list("Members");
        for (int i = 0; i < all.length(); i++) {
            summarize(s, all.getJSONObject(i));
        }
        s.on(9, r -> members(s, r));
        s.on(42, r -> modify(s, r));
        s.on(63, r -> delete(s, r));
        s.on(57, r -> histories(s, r));
        s.on(87, r -> addHistoryLine(s, r));
        s.on(88, r -> deleteHistoryLine(s, r));
        s.on(98, r -> askForInfo(s, r));
        s.on(106, r -> setReminder(s, r));
    }

    /** A new member of the user, in the stored shape; fields holds the names, contact data etc. */
    public static JSONObject addMember(StubServer s, int userId, JSONObject fields) throws JSONException {
        JSONObject member = StubServer.copy(fields);
        member.put("UserId", userId);
        member.put("MemberId", s.nextId());
        member.put("JoinDate", utc(new Date()));
        s.list("Members").put(member);
        complete(s, member, "en", "US");
        return member;
    }

    /**
     * Gives a stored member every key of the shape above (a member another area stored without
     * some): empty texts, state new, the language and country given, and its history summary.
     */
    static void complete(StubServer s, JSONObject member, String language, String country) throws JSONException {
        for (String key : new String[]{"FirstName", "LastName", "Telephone", "Email", "Notes"}) {
            member.put(key, member.optString(key));
        }
        member.put("Role", member.optInt("Role"));
        member.put("ProspectState", member.optInt("ProspectState", 4));
        if (member.optString("Language").isEmpty()) {
            member.put("Language", language);
        }
        if (member.optString("Country").isEmpty()) {
            member.put("Country", country);
        }
        if (!member.has("MemberHistoryDate")) {
            summarize(s, member);
        }
    }

    /** Adds a history line to the member (dated now) and brings the member's summary up to date. */
    public static JSONObject addHistory(StubServer s, JSONObject member, String status, String text, boolean editable)
            throws JSONException {
        return addHistory(s, member, 0, status, text, utc(new Date()), editable);
    }

    static JSONObject addHistory(StubServer s, JSONObject member, int typeId, String status, String text, String date,
                                 boolean editable) throws JSONException {
        JSONObject line = new JSONObject()
                .put("UserId", member.getInt("UserId"))
                .put("MemberId", member.getInt("MemberId"))
                .put("MemberHistoryId", s.nextId())
                .put("HistoryTypeId", typeId)
                .put("Status", status)
                .put("Text", text == null ? "" : text)
                .put("Date", date)
                .put("IsEditable", editable ? 1 : 0);
        s.list("MemberHistories").put(line);
        summarize(s, member);
        return line;
    }

    /** The user's member with that id; refused when there is none. */
    static JSONObject member(StubServer s, StubServer.Request r, int memberId) throws Exception {
        for (JSONObject m : s.owned("Members", r.userId())) {
            if (m.optInt("MemberId") == memberId) {
                return m;
            }
        }
        throw new StubServer.Refused("This member is no longer in your list.");
    }

    // 9: the user's members, with the lists the member screens need.
    private static JSONObject members(StubServer s, StubServer.Request r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject m : s.owned("Members", r.userId())) {
            complete(s, m, r.language(), r.country().isEmpty() ? "US" : r.country());
            JSONObject item = StubServer.copy(m);
            item.remove("UserId");
            out.put(item);
        }
        JSONObject settings = s.db.optJSONObject("MemberSettings");
        if (settings == null) {
            settings = new JSONObject();
        }
        return new JSONObject()
                .put("Members", out)
                .put("SHOW_PROSPECT_TRANSPARENCY", settings.optInt("ShowProspectTransparency"))
                .put("FlagBaseUrl", settings.optString("FlagBaseUrl"))
                .put("RemindersEnabled", settings.optInt("RemindersEnabled"))
                .put("DefaultLanguage", settings.optJSONObject("DefaultLanguage"))
                .put("MemberHistoryFirstColumnWidth", settings.optInt("MemberHistoryFirstColumnWidth"))
                .put("MemberAllowEditType", settings.optInt("MemberAllowEditType"))
                .put("CustomMessageSmsMaxLen", settings.optInt("CustomMessageSmsMaxLen"))
                .put("ProfileExists", settings.optInt("ProfileExists"))
                .put("CountriesV2", new JSONArray(s.list("MemberCountries").toString()))
                .put("Languages", new JSONArray(s.list("MemberLanguages").toString()))
                .put("AddHistories", new JSONArray(s.list("MemberAddHistories").toString()));
    }

    // 42: new values for one member; a key the app leaves out keeps its value.
    private static JSONObject modify(StubServer s, StubServer.Request r) throws Exception {
        JSONObject in = r.message.optJSONObject("Member");
        if (in == null) {
            throw new StubServer.Refused("No member was sent.");
        }
        JSONObject member = member(s, r, in.optInt("MemberId"));
        String first = in.has("FirstName") ? in.optString("FirstName").trim() : member.optString("FirstName");
        String last = in.has("LastName") ? in.optString("LastName").trim() : member.optString("LastName");
        if (first.isEmpty() && last.isEmpty()) {
            throw new StubServer.Refused("A first or last name is required.");
        }
        if ((first.length() > 16 && !first.equals(member.optString("FirstName")))
                || (last.length() > 16 && !last.equals(member.optString("LastName")))) {
            throw new StubServer.Refused("Names may have at most 16 letters.");
        }
        String email = in.has("Email") ? in.optString("Email").trim() : member.optString("Email");
        if (!email.isEmpty() && !email.equals(member.optString("Email")) && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new StubServer.Refused(email + " is not a valid e-mail address.");
        }
        int state = in.optInt("ProspectState", member.optInt("ProspectState"));
        if (state < 0 || state > 4) {
            throw new StubServer.Refused("Unknown member state " + state + ".");
        }
        if (in.has("ReminderScheduleDateTime")) {
            member.put("ReminderScheduleDateTime", checkDate(in.getString("ReminderScheduleDateTime")));
        }
        // a new country or language must be one the 9 reply offers
        if (in.has("Country") && !in.optString("Country").equals(member.optString("Country"))
                && !known(s.list("MemberCountries"), in.optString("Country"))) {
            throw new StubServer.Refused("Unknown country " + in.optString("Country") + ".");
        }
        if (in.has("Language") && !in.optString("Language").equals(member.optString("Language"))
                && !known(s.list("MemberLanguages"), in.optString("Language"))) {
            throw new StubServer.Refused("Unknown language " + in.optString("Language") + ".");
        }

        // The contact details the edit screen changes; the reply tells which ones were saved.
        List<String> changed = new ArrayList<>();
        String[][] fields = {{"FirstName", first, "first name"}, {"LastName", last, "last name"},
                {"Telephone", null, "phone"}, {"Email", email, "e-mail"}, {"Country", null, "country"},
                {"Language", null, "language"}, {"Notes", null, "notes"}};
        for (String[] f : fields) {
            if (!in.has(f[0]) && f[1] == null) {
                continue;
            }
            String value = f[1] != null ? f[1] : in.optString(f[0]);
            if (!value.equals(member.optString(f[0]))) {
                changed.add(f[2]);
                member.put(f[0], value);
            }
        }
        member.put("Role", in.optInt("Role", member.optInt("Role")));
        member.put("ProspectState", state);

        JSONObject reply = new JSONObject().put("MemberId", member.getInt("MemberId"));
        if (!changed.isEmpty()) {
            reply.put("Text", "Saved the " + String.join(", ", changed) + " of " + name(member) + ".");
        }
        return reply;
    }

    // 63: deletes members (Members [{MemberId}]) with their histories; all ids must be the user's.
    private static JSONObject delete(StubServer s, StubServer.Request r) throws Exception {
        JSONArray ids = r.message.optJSONArray("Members");
        if (ids == null || ids.length() == 0) {
            throw new StubServer.Refused("No member was chosen.");
        }
        List<JSONObject> gone = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            gone.add(member(s, r, ids.getJSONObject(i).optInt("MemberId")));
        }
        JSONArray all = s.list("Members");
        JSONArray histories = s.list("MemberHistories");
        for (JSONObject m : gone) {
            for (int i = all.length() - 1; i >= 0; i--) {
                if (all.getJSONObject(i) == m) {
                    all.remove(i);
                }
            }
            StubServer.remove(histories, "MemberId", m.getInt("MemberId"));
        }
        return new JSONObject().put("Deleted", gone.size());
    }

    // 57: the member's history lines, newest first, each as one display line.
    private static JSONObject histories(StubServer s, StubServer.Request r) throws Exception {
        JSONObject member = member(s, r, memberId(r, "Member"));
        JSONArray out = new JSONArray();
        for (JSONObject h : lines(s, member)) {
            String text = h.optString("Text");
            out.put(new JSONObject()
                    .put("MemberHistoryId", h.getInt("MemberHistoryId"))
                    .put("Message", h.optString("Date") + " UTC  " + h.optString("Status") + (text.isEmpty() ? "" : ": " + text))
                    .put("IsEditable", h.optInt("IsEditable")));
        }
        return new JSONObject().put("MemberHistories", out);
    }

    // 87: adds a line of one of the AddHistories kinds, dated as the user chose.
    private static JSONObject addHistoryLine(StubServer s, StubServer.Request r) throws Exception {
        JSONObject in = r.message.optJSONObject("MemberHistory");
        if (in == null) {
            throw new StubServer.Refused("No history line was sent.");
        }
        JSONObject member = member(s, r, in.optInt("MemberId"));
        JSONObject kind = StubServer.find(s.list("MemberAddHistories"), "HistoryTypeId", in.optInt("HistoryTypeId"));
        if (kind == null) {
            throw new StubServer.Refused("Unknown kind of history line.");
        }
        String date = checkDate(in.optString("MemberHistoryDate"));
        if (date.isEmpty()) {
            throw new StubServer.Refused("The history line needs a date.");
        }
        addHistory(s, member, kind.getInt("HistoryTypeId"), kind.getString("Text"), "", date, true);
        return summaryReply(member);
    }

    // 88: deletes one of the user's own history lines.
    private static JSONObject deleteHistoryLine(StubServer s, StubServer.Request r) throws Exception {
        JSONObject in = r.message.optJSONObject("MemberHistory");
        if (in == null) {
            throw new StubServer.Refused("No history line was sent.");
        }
        JSONObject member = member(s, r, in.optInt("MemberId"));
        JSONObject line = null;
        for (JSONObject h : lines(s, member)) {
            if (h.optInt("MemberHistoryId") == in.optInt("MemberHistoryId")) {
                line = h;
            }
        }
        if (line == null) {
            throw new StubServer.Refused("This history line is no longer there.");
        }
        if (line.optInt("IsEditable") != 1) {
            throw new StubServer.Refused("Only lines you added can be deleted.");
        }
        StubServer.remove(s.list("MemberHistories"), "MemberHistoryId", line.getInt("MemberHistoryId"));
        summarize(s, member);
        return summaryReply(member);
    }

    // 98: sends the prospect a request to confirm their details (by e-mail, else by text).
    private static JSONObject askForInfo(StubServer s, StubServer.Request r) throws Exception {
        JSONObject settings = s.db.optJSONObject("MemberSettings");
        if (settings == null || settings.optInt("ShowProspectTransparency") != 1) {
            throw new StubServer.Refused("Asking prospects for their details is not offered.");
        }
        JSONObject member = member(s, r, memberId(r, "Member"));
        String email = member.optString("Email");
        String phone = member.optString("Telephone");
        if (email.isEmpty() && phone.isEmpty()) {
            throw new StubServer.Refused(name(member) + " has no e-mail address or phone number to send the request to.");
        }
        String via = email.isEmpty() ? "text to " + phone : "e-mail to " + email;
        s.list("MemberInfoRequests").put(new JSONObject().put("UserId", r.userId())
                .put("MemberId", member.getInt("MemberId")).put("Via", via).put("Date", utc(new Date())));
        addHistory(s, member, "Asked for details", "by " + via, false);
        return new JSONObject().put("Text", "We sent " + name(member) + " a request to confirm their details by " + via + ".");
    }

    // 106: sets (or with "" clears) the member's reminder.
    private static JSONObject setReminder(StubServer s, StubServer.Request r) throws Exception {
        JSONObject in = r.message.optJSONObject("Member");
        if (in == null || !in.has("ReminderScheduleDateTime")) {
            throw new StubServer.Refused("No reminder was sent.");
        }
        JSONObject member = member(s, r, in.optInt("MemberId"));
        String date = checkDate(in.getString("ReminderScheduleDateTime"));
        if (date.isEmpty()) {
            member.remove("ReminderScheduleDateTime");
            return new JSONObject().put("Text", "The reminder for " + name(member) + " is cleared.");
        }
        member.put("ReminderScheduleDateTime", date);
        return new JSONObject().put("Text", "You will be reminded of " + name(member) + " on " + date + " UTC.");
    }

    /** Sets the member's MemberHistoryDate/Status/Text from its newest history line. */
    static void summarize(StubServer s, JSONObject member) throws JSONException {
        List<JSONObject> lines = lines(s, member);
        if (lines.isEmpty()) {
            member.put("MemberHistoryDate", NO_DATE).put("MemberHistoryStatus", "").put("MemberHistoryText", "");
        } else {
            JSONObject newest = lines.get(0);
            member.put("MemberHistoryDate", newest.optString("Date"))
                    .put("MemberHistoryStatus", newest.optString("Status"))
                    .put("MemberHistoryText", newest.optString("Text"));
        }
    }

    /** The member's history lines, newest first (UTC dates in one format compare as text). */
    static List<JSONObject> lines(StubServer s, JSONObject member) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject h : s.owned("MemberHistories", member.optInt("UserId"))) {
            if (h.optInt("MemberId") == member.optInt("MemberId")) {
                out.add(h);
            }
        }
        out.sort((a, b) -> b.optString("Date").compareTo(a.optString("Date")));
        return out;
    }

    private static JSONObject summaryReply(JSONObject member) throws JSONException {
        return new JSONObject().put("MemberHistory", new JSONObject()
                .put("MemberId", member.getInt("MemberId"))
                .put("MemberHistoryDate", member.optString("MemberHistoryDate"))
                .put("MemberHistoryStatus", member.optString("MemberHistoryStatus"))
                .put("MemberHistoryText", member.optString("MemberHistoryText")));
    }

    private static int memberId(StubServer.Request r, String key) throws StubServer.Refused {
        JSONObject o = r.message.optJSONObject(key);
        if (o == null || !o.has("MemberId")) {
            throw new StubServer.Refused("No member was sent.");
        }
        return o.optInt("MemberId");
    }

    private static boolean known(JSONArray list, String abbr) {
        return StubServer.find(list, "Abbr", abbr) != null;
    }

    private static String name(JSONObject member) {
        return (member.optString("FirstName") + " " + member.optString("LastName")).trim();
    }

    /** The date as sent ("" stays ""), refused unless it is "yyyy-MM-dd HH:mm". */
    private static String checkDate(String date) throws StubServer.Refused {
        if (date.isEmpty()) {
            return date;
        }
        SimpleDateFormat f = format();
        f.setLenient(false);
        try {
            f.parse(date);
        } catch (ParseException e) {
            throw new StubServer.Refused("Unreadable date " + date + ".");
        }
        if (!date.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) {
            throw new StubServer.Refused("Unreadable date " + date + ".");
        }
        return date;
    }

    static String utc(Date date) {
        return format().format(date);
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }
}
