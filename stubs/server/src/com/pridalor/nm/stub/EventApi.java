package com.pridalor.nm.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in backend, events: the list near a zip code (11), create (12), change (23), attend or
 * cancel attending (22), delete (31), invite people (32) and the invitee list (33). Events live in
 * the shared list "Events" (seed/events.json and the ones users create, OwnerUserId = creator),
 * each with its attendees (users) and invitees (the inviting user's members). A place is found
 * from the seed's zip-code table ("EventZipCodes"), and the list is filtered by the haversine
 * distance from the asked zip. Each reply shows the event as the asking user sees it (Owner,
 * Attending, Reminder).
 */
public class EventApi {

    static final double EARTH_RADIUS_MILES = 3958.8;
    static final String[] EDITABLE = {"Title", "Description", "DateTime", "Type", "Global", "Category", "Street", "City",
            "State", "ZipCode", "Country", "Telephone"};

    public static void register(StubServer s) throws JSONException {
        // seeded events are dated from today ("DaysFromNow" at "Time", UTC), so they stay upcoming
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray seeded = s.list("Events");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject e = seeded.getJSONObject(i);
            if (e.has("DaysFromNow")) {
                long at = System.currentTimeMillis() + e.getInt("DaysFromNow") * 86400000L;
                e.put("DateTime", day.format(new java.util.Date(at)) + " " + e.optString("Time", "12:00"));
                e.remove("DaysFromNow");
                e.remove("Time");
            }
        }
        s.on(11, r -> list(s, r));
        s.on(12, r -> create(s, r));
        s.on(23, r -> modify(s, r));
        s.on(22, r -> attend(s, r));
        s.on(31, r -> delete(s, r));
        s.on(32, r -> invite(s, r));
        s.on(33, r -> invitees(s, r));
    }

    static JSONObject settings(StubServer s) {
        JSONObject o = s.db.optJSONObject("EventSettings");
        return o == null ? new JSONObject() : o;
    }

    private static JSONObject list(StubServer s, StubServer.Request r) throws Exception {
        JSONObject settings = settings(s);
        String zip = r.message.optString("ZipCode", "").trim();
        int miles = r.message.optInt("DistanceInMile", 0);
        JSONObject place = null;
        if (!zip.isEmpty()) {
            place = zipPlace(s, zip);
            if (miles <= 0) {
                miles = settings.optInt("DefaultDistanceInMile", 25);
            }
        }
        JSONArray events = new JSONArray();
        JSONArray all = s.list("Events");
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (place == null || within(e, place, miles)) {
                events.put(view(s, e, r.userId()));
            }
        }
        JSONObject reply = new JSONObject()
                .put("Events", events)
                .put("DistanceInMile", place == null ? "" : String.valueOf(miles))
                .put("RemindersEnabled", settings.optInt("RemindersEnabled"))
                .put("ShowProspectConsent", settings.optInt("ShowProspectConsent"));
        for (String key : new String[]{"Categories", "Languages", "DefaultLanguage"}) {
            if (settings.has(key)) {
                reply.put(key, new JSONObject(settings.toString()).get(key));
            }
        }
        return reply;
    }

    /**
     * An event without a place (telephone or web) and a global one are shown at any distance;
     * one with a place only within the miles asked.
     */
    static boolean within(JSONObject event, JSONObject place, int miles) {
        if (event.optInt("Global") == 1 || !event.has("Lat") || !event.has("Lon")) {
            return true;
        }
        return distanceMiles(place.optDouble("Lat"), place.optDouble("Lon"), event.optDouble("Lat"),
                event.optDouble("Lon")) <= miles;
    }

    static double distanceMiles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    static JSONObject zipPlace(StubServer s, String zip) throws StubServer.Refused {
        JSONObject place = StubServer.find(s.db.optJSONArray("EventZipCodes"), "ZipCode", zip);
        if (place == null) {
            throw new StubServer.Refused("The zip code " + zip + " is not known.");
        }
        return place;
    }

    /** The event as the user sees it: a copy without the stored lists, with the user's own flags. */
    static JSONObject view(StubServer s, JSONObject e, int userId) throws JSONException {
        JSONObject v = StubServer.copy(e);
        v.remove("Attendees");
        v.remove("Invitees");
        v.remove("OwnerUserId");
        boolean owner = e.optInt("OwnerUserId") == userId;
        JSONObject attendee = StubServer.find(e.optJSONArray("Attendees"), "UserId", userId);
        v.put("Owner", owner ? 1 : 0);
        v.put("Attending", attendee != null ? 1 : 0);
        // an attendee's reminder, or the one the creator set on the form
        v.put("Reminder", attendee != null ? attendee.optInt("Reminder") : owner ? e.optInt("Reminder") : 0);
        v.put("NumberOfInvitees", e.optJSONArray("Invitees") == null ? 0 : e.getJSONArray("Invitees").length());
        v.put("NumberOfAttendees", e.optJSONArray("Attendees") == null ? 0 : e.getJSONArray("Attendees").length());
        return v;
    }

    static JSONObject event(StubServer s, int eventId) throws Exception {
        JSONObject e = StubServer.find(s.list("Events"), "EventId", eventId);
        if (e == null) {
            throw new StubServer.Refused("This event no longer exists.");
        }
        return e;
    }

    static JSONObject ownEvent(StubServer s, StubServer.Request r, int eventId) throws Exception {
        JSONObject e = event(s, eventId);
        if (e.optInt("OwnerUserId") != r.userId()) {
            throw new StubServer.Refused("Only the creator of an event can change it.");
        }
        return e;
    }

    /** Copies the editable fields of the request's Event into e, checking the title, date and zip code. */
    private static void fill(StubServer s, JSONObject e, JSONObject in) throws Exception {
        if (in == null) {
            throw new StubServer.Refused("No event was sent.");
        }
        for (String key : EDITABLE) {
            if (in.has(key)) {
                e.put(key, in.get(key));
            }
        }
        if (e.optString("Title").trim().isEmpty()) {
            throw new StubServer.Refused("An event needs a title.");
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        try {
            f.parse(e.optString("DateTime"));
        } catch (ParseException ex) {
            throw new StubServer.Refused("An event needs a date and time.");
        }
        String zip = e.optString("ZipCode").trim();
        if (zip.isEmpty()) {
            e.remove("Lat");
            e.remove("Lon");
        } else {
            JSONObject place = zipPlace(s, zip);
            e.put("Lat", place.getDouble("Lat")).put("Lon", place.getDouble("Lon"));
            if (e.optString("City").isEmpty()) {
                e.put("City", place.optString("City"));
            }
            if (e.optString("State").isEmpty()) {
                e.put("State", place.optString("State"));
            }
        }
        if (in.has("Reminder")) {
            e.put("Reminder", in.optInt("Reminder"));
        }
    }

    private static JSONObject create(StubServer s, StubServer.Request r) throws Exception {
        JSONObject e = new JSONObject()
                .put("EventId", s.nextId())
                .put("OwnerUserId", r.userId())
                .put("CreatedByFirstName", r.user.optString("FirstName"))
                .put("CreatedByLastName", r.user.optString("LastName"))
                .put("Corporate", 0)
                .put("Attendees", new JSONArray())
                .put("Invitees", new JSONArray());
        fill(s, e, r.message.optJSONObject("Event"));
        s.list("Events").put(e);
        JSONArray members = new JSONArray();
        for (JSONObject m : s.owned("Members", r.userId())) {
            members.put(new JSONObject().put("MemberId", m.optInt("MemberId")).put("FirstName", m.optString("FirstName"))
                    .put("LastName", m.optString("LastName")));
        }
        return new JSONObject()
                .put("Text", "Your event \"" + e.getString("Title") + "\" was created.")
                .put("Event", view(s, e, r.userId()))
                .put("Members", members);
    }

    private static JSONObject modify(StubServer s, StubServer.Request r) throws Exception {
        JSONObject in = r.message.optJSONObject("Event");
        JSONObject e = ownEvent(s, r, in == null ? -1 : in.optInt("EventId", -1));
        JSONObject changed = StubServer.copy(e);
        fill(s, changed, in);
        for (String key : new String[]{"Title", "Description", "DateTime", "Type", "Global", "Category", "Street", "City",
                "State", "ZipCode", "Country", "Telephone", "Lat", "Lon", "Reminder"}) {
            e.remove(key);
            if (changed.has(key)) {
                e.put(key, changed.get(key));
            }
        }
        return new JSONObject()
                .put("Text", "Your event was updated.")
                .put("Event", view(s, e, r.userId()));
    }

    /** Attending keeps the reminder asked for (Reminder 1/0); cancelling drops both. */
    private static JSONObject attend(StubServer s, StubServer.Request r) throws Exception {
        JSONObject in = r.message.optJSONObject("Event");
        JSONObject e = event(s, in == null ? -1 : in.optInt("EventId", -1));
        if (!e.has("Attendees")) {
            e.put("Attendees", new JSONArray());
        }
        JSONArray attendees = e.getJSONArray("Attendees");
        boolean attend = in.optInt("Attending") == 1;
        StubServer.remove(attendees, "UserId", r.userId());
        String text;
        if (attend) {
            attendees.put(new JSONObject().put("UserId", r.userId()).put("Reminder", in.optInt("Reminder")));
            text = "You are attending \"" + e.optString("Title") + "\".";
        } else {
            text = "You are no longer attending \"" + e.optString("Title") + "\".";
        }
        return new JSONObject().put("Text", text).put("Event", view(s, e, r.userId()));
    }

    private static JSONObject delete(StubServer s, StubServer.Request r) throws Exception {
        JSONObject in = r.message.optJSONObject("Event");
        JSONObject e = ownEvent(s, r, in == null ? -1 : in.optInt("EventId", -1));
        StubServer.remove(s.list("Events"), "EventId", e.getInt("EventId"));
        return new JSONObject().put("Events", new JSONArray().put(new JSONObject().put("EventId", e.getInt("EventId"))));
    }

    /**
     * Records each recipient as invited (a new person becomes one of the user's members) and
     * answers with what the app must do for the method (decoded as in type 5): SMS text for the SMS
     * or chat app, e-mail fields for the device's mail app; the server's own e-mail is kept in "SentEmails".
     */
    private static JSONObject invite(StubServer s, StubServer.Request r) throws Exception {
        JSONObject in = r.message.optJSONObject("Event");
        JSONObject e = event(s, in == null ? -1 : in.optInt("EventId", -1));
        JSONArray recipients = r.message.optJSONArray("Recipients");
        if (recipients == null || recipients.length() == 0) {
            throw new StubServer.Refused("Choose who to invite.");
        }
        if (!e.has("Invitees")) {
            e.put("Invitees", new JSONArray());
        }
        List<JSONObject> people = new ArrayList<>();
        int method = -1;
        int methodApp = 0;
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject rec = recipients.getJSONObject(i);
            JSONObject member;
            if (rec.has("MemberId")) {
                member = StubServer.find(new JSONArray(s.owned("Members", r.userId())), "MemberId", rec.optInt("MemberId"));
                if (member == null) {
                    throw new StubServer.Refused("That member is not in your list.");
                }
            } else {
                if (rec.optString("FirstName").trim().isEmpty()) {
                    throw new StubServer.Refused("The first name is required.");
                }
                JSONObject fields = new JSONObject();
                for (String key : new String[]{"FirstName", "LastName", "Email", "Telephone", "Language", "Country"}) {
                    if (rec.has(key)) {
                        fields.put(key, rec.get(key));
                    }
                }
                member = MemberApi.addMember(s, r.userId(), fields);
            }
            method = InviteApi.method(rec);
            methodApp = rec.optInt("MethodApp", methodApp);
            JSONArray invitees = e.getJSONArray("Invitees");
            JSONObject invitee = null;
            for (int j = 0; j < invitees.length(); j++) {
                JSONObject o = invitees.getJSONObject(j);
                if (o.optInt("MemberId") == member.optInt("MemberId")) {
                    invitee = o;
                }
            }
            if (invitee == null) {
                invitees.put(new JSONObject().put("MemberId", member.optInt("MemberId")).put("UserId", r.userId())
                        .put("Attending", 0));
                MemberApi.addHistory(s, member, "Invited", "Invited to the event " + e.optString("Title"), false);
            }
            people.add(member);
        }

        JSONObject v = view(s, e, r.userId());
        JSONObject reply = new JSONObject()
                .put("Event", new JSONObject().put("NumberOfInvitees", v.getInt("NumberOfInvitees"))
                        .put("NumberOfAttendees", v.getInt("NumberOfAttendees")))
                .put("OnFinishedAction", "");
        String text = inviteText(e, r.user);
        if (method == 1) {
            StringBuilder phones = new StringBuilder();
            for (JSONObject m : people) {
                if (!m.optString("Telephone").isEmpty()) {
                    phones.append(phones.length() > 0 ? "," : "").append(m.optString("Telephone"));
                }
            }
            reply.put("Sms", new JSONArray().put(new JSONObject().put("SmsText", text).put("SmsPhoneNumbers", phones.toString())));
            if (methodApp > 0) {
                reply.put("MethodApp", methodApp);
            } else {
                reply.put("SmsFirstTimeMsg", settings(s).optString("SmsFirstTimeMsg",
                        "Your messaging app opens with the invitation. Tap send there to send it."));
            }
            reply.put("Text", "The invitation is ready to send.");
        } else if (method == 0) {
            StringBuilder to = new StringBuilder();
            for (JSONObject m : people) {
                if (!m.optString("Email").isEmpty()) {
                    to.append(to.length() > 0 ? "," : "").append(m.optString("Email"));
                }
            }
            reply.put("Email", new JSONObject().put("EmailSubject", "Invitation: " + e.optString("Title"))
                    .put("EmailAddress", to.toString()).put("EmailText", text));
            reply.put("Text", "The invitation is ready to send.");
        } else {
            for (JSONObject m : people) {
                if (m.optString("Email").isEmpty()) {
                    throw new StubServer.Refused(m.optString("FirstName") + " has no e-mail address.");
                }
                s.list("SentEmails").put(new JSONObject().put("UserId", r.userId()).put("To", m.optString("Email"))
                        .put("Subject", "Invitation: " + e.optString("Title")).put("Text", text));
            }
            reply.put("Text", "The invitation was sent.");
        }
        return reply;
    }

    static String inviteText(JSONObject e, JSONObject user) {
        StringBuilder b = new StringBuilder();
        b.append(user.optString("FirstName")).append(" invites you to ").append(e.optString("Title"))
                .append(" on ").append(e.optString("DateTime")).append(" UTC");
        String where = e.optString("Street");
        if (!e.optString("City").isEmpty()) {
            where += (where.isEmpty() ? "" : ", ") + e.optString("City");
        }
        if (!where.isEmpty()) {
            b.append(" at ").append(where);
        }
        if (!e.optString("Telephone").isEmpty()) {
            b.append(", call ").append(e.optString("Telephone"));
        }
        return b.append('.').toString();
    }

    /** The user's members, each marked 2 not invited, 0 invited or 1 attending for this event. */
    private static JSONObject invitees(StubServer s, StubServer.Request r) throws Exception {
        JSONObject in = r.message.optJSONObject("Event");
        JSONObject e = event(s, in == null ? -1 : in.optInt("EventId", -1));
        JSONArray invitees = e.optJSONArray("Invitees");
        JSONArray members = new JSONArray();
        for (JSONObject m : s.owned("Members", r.userId())) {
            JSONObject copy = StubServer.copy(m);
            copy.remove("UserId");
            JSONObject invitee = null;
            for (int j = 0; invitees != null && j < invitees.length(); j++) {
                if (invitees.getJSONObject(j).optInt("MemberId") == m.optInt("MemberId")) {
                    invitee = invitees.getJSONObject(j);
                }
            }
            copy.put("Attending", invitee == null ? 2 : invitee.optInt("Attending"));
            members.put(copy);
        }
        return new JSONObject().put("Event", new JSONObject().put("Members", members));
    }
}
