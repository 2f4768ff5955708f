package com.pridalor.nm.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in backend, invitations: invite/share (5), address check (96), profile fields (24),
 * template preview (45) and the SMS receipt (60, kept in "SmsReceipts"). An invitation is stored
 * in the top-level "Invitations" list (UserId); a recipient who is not yet one of the user's
 * members is added to "Members" as a new prospect (MemberApi.addMember) and every recipient gets
 * the invitation as a history line. The reply carries what the app hands on: the text for the SMS
 * or chat app, the e-mail for the e-mail app, or a note that the server sent it itself (e-mail
 * server; a text when the request does not say SmsCapable 1). Templates, profile fields, address
 * rules and texts come from seed/invite.json.
 */
public class InviteApi {

    public static void register(StubServer s) {
        s.on(5, r -> invite(s, r));
        s.on(96, r -> verifyAddress(s, r));
        s.on(24, r -> profileFields(s, r));
        s.on(45, r -> templatePreview(s, r));
        s.on(60, r -> {
            JSONObject receipt = r.message.optJSONObject("SmsReceipt");
            if (receipt == null) {
                throw new StubServer.Refused("No receipt was sent.");
            }
            s.list("SmsReceipts").put(StubServer.copy(receipt).put("UserId", r.userId()).put("Date", now()));
            return new JSONObject();
        });
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String text(StubServer s, String key) {
        JSONObject texts = s.db.optJSONObject("InviteTexts");
        return texts == null ? key : texts.optString(key, key);
    }

    /** The seed template that serves templateId (its TemplateIds hold it; 0 = a selfie without a template). */
    private static JSONObject template(StubServer s, int templateId) throws StubServer.Refused {
        JSONArray all = s.db.optJSONArray("Templates");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONArray ids = all.optJSONObject(i).optJSONArray("TemplateIds");
            for (int j = 0; ids != null && j < ids.length(); j++) {
                if (ids.optInt(j) == templateId) {
                    return all.optJSONObject(i);
                }
            }
        }
        throw new StubServer.Refused(text(s, "UnknownTemplate"));
    }

    /** What the template shows: the media card with that TemplateId, or the user's selfie video. */
    private static JSONObject content(StubServer s, int userId, int templateId, int selfieMediaId) throws JSONException {
        if (selfieMediaId > 0) {
            for (JSONObject selfie : s.owned("Selfies", userId)) {
                if (selfie.optInt("SelfieMediaId") == selfieMediaId) {
                    return selfie;
                }
            }
        }
        JSONObject card = templateId > 0 ? card(s.db.opt("MediaGrids"), templateId) : null;
        return card != null ? card : new JSONObject();
    }

    private static JSONObject card(Object node, int templateId) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            if (o.optInt("TemplateId", -1) == templateId && o.has("MediaType")) {
                return o;
            }
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                JSONObject found = card(o.opt(it.next()), templateId);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                JSONObject found = card(((JSONArray) node).opt(i), templateId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String senderName(JSONObject user) {
        return (user.optString("FirstName") + " " + user.optString("LastName")).trim();
    }

    // ---- 5: invite / share ----

    private static JSONObject invite(StubServer s, StubServer.Request r) throws Exception {
        JSONArray recipients = r.message.optJSONArray("Recipients");
        if (recipients == null || recipients.length() == 0) {
            throw new StubServer.Refused(text(s, "NoName"));
        }
        JSONObject to = recipients.getJSONObject(0);
        // the template is checked before anything is stored
        // a card without a template of its own (a selfie video) goes out in the selfie template
        JSONObject template = template(s, Math.max(0, r.message.optInt("TemplateId", 0)));
        JSONObject custom = r.message.optJSONObject("CustomTemplate");
        int method = method(to);
        int methodApp = to.optInt("MethodApp", 0);
        boolean emailServer = method == 7;

        JSONObject member = null;
        if (to.has("MemberId")) {
            member = StubServer.find(new JSONArray(s.owned("Members", r.userId())), "MemberId", to.getInt("MemberId"));
            if (member == null) {
                throw new StubServer.Refused(text(s, "UnknownMember"));
            }
        } else {
            if (to.optString("FirstName").trim().isEmpty() && to.optString("LastName").trim().isEmpty()) {
                throw new StubServer.Refused(text(s, "NoName"));
            }
            // a new person already in the list (same e-mail or phone) is not added twice
            member = sameContact(s, r.userId(), to.optString("Email"), to.optString("Telephone"));
        }
        // what the chosen way needs, checked before anything is stored
        JSONObject who = member != null ? member : to;
        String phone = who.optString("Telephone");
        String email = who.optString("Email");
        if (method == 1 && methodApp == 0 && phone.isEmpty()) {
            throw new StubServer.Refused(text(s, "NoPhone"));
        }
        if (method != 1 && email.isEmpty()) {
            throw new StubServer.Refused(text(s, "NoEmail"));
        }
        boolean added = member == null;
        if (added) {
            JSONObject fields = new JSONObject()
                    .put("FirstName", to.optString("FirstName").trim())
                    .put("LastName", to.optString("LastName").trim())
                    .put("Telephone", phone)
                    .put("Email", email)
                    .put("Language", to.optString("Language", r.language()))
                    .put("ProspectState", 4);
            if (!r.country().isEmpty()) {
                fields.put("Country", r.country());
            }
            member = MemberApi.addMember(s, r.userId(), fields);
        }

        int invitationId = s.nextId();
        JSONObject invitation = new JSONObject()
                .put("UserId", r.userId())
                .put("InvitationId", invitationId)
                .put("MemberId", member.getInt("MemberId"))
                .put("NewMember", added)
                .put("TemplateId", r.message.optInt("TemplateId", -1))
                .put("Method", method)
                .put("MethodApp", methodApp)
                .put("MethodEmailServer", emailServer)
                .put("ReminderScheduleDateTime", to.optString("ReminderScheduleDateTime"))
                .put("DripCampaign", to.optString("DripCampaign", "-1"))
                .put("Date", now());
        if (custom != null) {
            invitation.put("CustomTemplate", StubServer.copy(custom));
        }
        s.list("Invitations").put(invitation);

        // the member shows the invitation as its latest history, and the reminder if one was set
        if (!to.optString("ReminderScheduleDateTime").isEmpty()) {
            member.put("ReminderScheduleDateTime", to.getString("ReminderScheduleDateTime"));
        }
        MemberApi.addHistory(s, member, text(s, "HistoryStatus"), custom != null ? custom.optString("Title")
                : content(s, r.userId(), r.message.optInt("TemplateId", 0), 0).optString("Title", template.optString("Title")), false);

        String link = String.format(Locale.US, text(s, "Link"), invitationId);
        JSONObject shown = content(s, r.userId(), r.message.optInt("TemplateId", -1), 0);
        String smsText = fill(custom != null ? custom.optString("SMS") : template.optString("SmsText"),
                member, r.user, link, shown);
        invitation.put("Text", smsText);

        JSONObject reply = new JSONObject().put("InvitationId", invitationId).put("MemberId", member.getInt("MemberId"));
        if (method == 1 && methodApp == 0 && r.message.optInt("SmsCapable") != 1) {
            // a device that cannot send texts: the server sends it
            s.list("SentSms").put(new JSONObject().put("UserId", r.userId()).put("InvitationId", invitationId)
                    .put("To", phone).put("Text", smsText));
            reply.put("Text", String.format(text(s, "SmsServerSent"), phone));
        } else if (method == 1) {
            // text: by SMS (the app opens the SMS app) or through a chat app (MethodApp)
            reply.put("Sms", new JSONArray().put(new JSONObject().put("SmsText", smsText).put("SmsPhoneNumbers", phone)));
            if (methodApp != 0) {
                reply.put("MethodApp", methodApp);
            } else {
                reply.put("SmsFirstTimeMsg", text(s, "SmsFirstTimeMsg"));
            }
        } else if (emailServer) {
            // the server sends the e-mail itself
            s.list("SentEmails").put(new JSONObject().put("UserId", r.userId()).put("InvitationId", invitationId)
                    .put("To", email).put("Subject", fill(subject(template, custom), member, r.user, link, shown))
                    .put("Text", fill(body(template, custom, link), member, r.user, link, shown)));
            reply.put("Text", String.format(text(s, "EmailServerSent"), email));
        } else {
            // e-mail through the device's e-mail app
            reply.put("Email", new JSONObject().put("EmailAddress", email)
                    .put("EmailSubject", fill(subject(template, custom), member, r.user, link, shown))
                    .put("EmailText", fill(body(template, custom, link), member, r.user, link, shown)));
        }
        return reply;
    }

    /**
     * A recipient's send method in types 5 and 32: 1 a text (the SMS app, or the chat app in
     * MethodApp), 7 the server's e-mail (MethodEmailServer "1"), else 0 the device's e-mail app.
     */
    static int method(JSONObject to) {
        return "1".equals(to.optString("MethodEmailServer")) ? 7 : to.optInt("Method", -1) == 1 ? 1 : 0;
    }

    private static String subject(JSONObject template, JSONObject custom) {
        return custom != null ? custom.optString("Title") : template.optString("EmailSubject");
    }

    private static String body(JSONObject template, JSONObject custom, String link) {
        return custom != null ? custom.optString("Body") : template.optString("EmailText");
    }

    /** One of the user's members with the same e-mail (any case) or the same phone digits, or null. */
    private static JSONObject sameContact(StubServer s, int userId, String email, String phone) throws JSONException {
        String digits = phone.replaceAll("[^0-9]", "");
        for (JSONObject m : s.owned("Members", userId)) {
            if (!email.isEmpty() && email.equalsIgnoreCase(m.optString("Email"))) {
                return m;
            }
            if (!digits.isEmpty() && digits.equals(m.optString("Telephone").replaceAll("[^0-9]", ""))) {
                return m;
            }
        }
        return null;
    }

    private static String fill(String text, JSONObject member, JSONObject user, String link, JSONObject shown) {
        return text.replace("@TITLE", shown.optString("Title")).replace("@FIRST_NAME", member.optString("FirstName"))
                .replace("@LAST_NAME", member.optString("LastName"))
                .replace("@SENDER_NAME", senderName(user))
                .replace("{LINK}", link);
    }

    // ---- 45: template preview ----

    private static JSONObject templatePreview(StubServer s, StubServer.Request r) throws Exception {
        JSONObject t = r.message.optJSONObject("Template");
        if (t == null) {
            throw new StubServer.Refused(text(s, "UnknownTemplate"));
        }
        int selfie = t.optInt("SelfieMediaId", 0);
        int templateId = t.optInt("TemplateId", -1);
        // a selfie video without a template of its own is shown in the selfie template
        JSONObject template = template(s, templateId <= 0 && selfie > 0 ? 0 : templateId);
        // MemberId is the signed-in user (the sender); any other id must be one of the user's members
        int memberId = t.optInt("MemberId");
        JSONObject sender = r.user;
        if (memberId != r.userId()) {
            sender = StubServer.find(new JSONArray(s.owned("Members", r.userId())), "MemberId", memberId);
            if (sender == null) {
                throw new StubServer.Refused(text(s, "UnknownMember"));
            }
        }
        JSONObject shown = content(s, r.userId(), templateId, selfie);
        if (selfie > 0 && !shown.has("SelfieMediaId")) {
            throw new StubServer.Refused(text(s, "UnknownTemplate"));
        }
        // @FIRST_NAME and @LAST_NAME stay for the app, which fills in the recipient
        String html = template.optString("Html").replace("@SENDER_NAME", senderName(sender))
                .replace("@TITLE", shown.optString("Title"))
                .replace("@IMAGE", shown.optString("ThumbnailUrl", "{HOST}/images/thumb_template.png"));
        return new JSONObject().put("Template", new JSONObject().put("TemplateId", templateId).put("Html", html));
    }

    // ---- 24: profile fields ----

    private static JSONObject profileFields(StubServer s, StubServer.Request r) throws Exception {
        JSONObject seed = s.db.optJSONObject("ProfileFields");
        if (seed == null) {
            seed = new JSONObject();
        }
        JSONObject countries = seed.optJSONObject("Countries") == null ? new JSONObject() : StubServer.copy(seed.getJSONObject("Countries"));
        JSONArray languages = new JSONArray(String.valueOf(seed.optJSONArray("Languages") == null ? "[]" : seed.getJSONArray("Languages")));
        // the defaults are the user's own country and language when the lists hold them
        String country = r.country().toUpperCase(Locale.US);
        String language = r.language().toLowerCase(Locale.US);
        boolean knownLanguage = false;
        for (int i = 0; i < languages.length(); i++) {
            knownLanguage |= languages.getJSONObject(i).optString("language").equals(language);
        }
        JSONObject reply = new JSONObject()
                .put("DefaultCountry", countries.has(country) ? country : seed.optString("DefaultCountry"))
                .put("Countries", countries)
                .put("DefaultLanguage", knownLanguage ? language : seed.optString("DefaultLanguage"))
                .put("Languages", languages);
        // the distributor's own profile fields, unless the caller skips them
        if (!"1".equals(r.message.optString("SkipMLMApi"))) {
            JSONArray fields = new JSONArray();
            JSONArray defs = seed.optJSONArray("Fields");
            for (int i = 0; defs != null && i < defs.length(); i++) {
                JSONObject d = defs.getJSONObject(i);
                fields.put(new JSONObject().put(d.getString("Key"), r.user.optString(d.optString("From"))));
            }
            reply.put("Fields", fields);
        }
        return reply;
    }

    // ---- 96: address check ----

    private static JSONObject verifyAddress(StubServer s, StubServer.Request r) throws Exception {
        JSONObject a = r.message.optJSONObject("Address");
        if (a == null) {
            a = new JSONObject();
        }
        String street1 = a.optString("AddressStreet1").trim();
        String street2 = a.optString("AddressStreet2").trim();
        String city = a.optString("AddressCity").trim();
        String state = a.optString("AddressState").trim();
        String zip = a.optString("AddressZipCode").trim();
        String country = a.optString("AddressCountry").trim();
        JSONObject texts = s.db.optJSONObject("AddressTexts") == null ? new JSONObject() : s.db.getJSONObject("AddressTexts");
        JSONObject rules = s.db.optJSONObject("AddressRules") == null ? new JSONObject() : s.db.getJSONObject("AddressRules");

        // the country and state may come as names or abbreviations
        String cc = abbreviation(rules, country, "Name");
        JSONObject rule = cc == null ? null : rules.getJSONObject(cc);
        String st = rule == null ? null : abbreviation(rule.getJSONObject("States"), state, null);
        String normZip = zip.toUpperCase(Locale.US).replaceAll("\\s+", " ");
        if ("CA".equals(cc) && normZip.matches("^[A-Z][0-9][A-Z][0-9][A-Z][0-9]$")) {
            normZip = normZip.substring(0, 3) + " " + normZip.substring(3);
        }
        boolean complete = !street1.isEmpty() && !city.isEmpty() && rule != null && st != null
                && normZip.matches(rule.getString("Zip"));

        JSONObject reply = new JSONObject()
                .put("Street1", street1).put("Street2", street2).put("City", city)
                .put("State", st != null ? st : state).put("PostalCode", zip).put("Country", cc != null ? cc : country)
                .put("TitleExisting", texts.optString("TitleExisting"))
                .put("UseExistingButtonLabel", texts.optString("UseExistingButtonLabel"))
                .put("EnterNewButtonLabel", texts.optString("EnterNewButtonLabel"));
        if (!complete) {
            // nothing to suggest: the user edits or keeps what was entered
            return reply.put("Valid", 0).put("Text", texts.optString("TextInvalid"));
        }
        JSONObject words = s.db.optJSONObject("StreetWords") == null ? new JSONObject() : s.db.getJSONObject("StreetWords");
        String s1 = normaliseStreet(street1, words);
        String s2 = normaliseStreet(street2, words);
        String c = titleCase(city);
        if (s1.equals(street1) && s2.equals(street2) && c.equals(city) && st.equals(state) && normZip.equals(zip) && cc.equals(country)) {
            return reply.put("Valid", 1);
        }
        return reply.put("Valid", 0).put("Text", texts.optString("Text"))
                .put("TitleSuggested", texts.optString("TitleSuggested"))
                .put("UseSuggestedButtonLabel", texts.optString("UseSuggestedButtonLabel"))
                .put("Street1Suggested", s1).put("Street2Suggested", s2).put("CitySuggested", c)
                .put("StateSuggested", st).put("PostalCodeSuggested", normZip).put("CountrySuggested", cc);
    }

    /** The key of map whose key or name (the value, or the value's field) equals text in any case; null if none. */
    private static String abbreviation(JSONObject map, String text, String nameField) throws JSONException {
        for (Iterator<String> it = map.keys(); it.hasNext(); ) {
            String key = it.next();
            String name = nameField == null ? map.getString(key) : map.getJSONObject(key).optString(nameField);
            if (key.equalsIgnoreCase(text) || name.equalsIgnoreCase(text)) {
                return key;
            }
        }
        return null;
    }

    /** Title case with the usual short forms: "12 main street apt 4" → "12 Main St Apt 4". */
    private static String normaliseStreet(String street, JSONObject words) {
        StringBuilder out = new StringBuilder();
        for (String w : street.trim().split("\\s+")) {
            if (w.isEmpty()) {
                continue;
            }
            String bare = w.replaceAll("\\.$", "").toLowerCase(Locale.US);
            String word = words.has(bare) ? words.optString(bare) : titleCase(w);
            out.append(out.length() > 0 ? " " : "").append(word);
        }
        return out.toString();
    }

    private static String titleCase(String text) {
        StringBuilder out = new StringBuilder();
        for (String w : text.trim().split("\\s+")) {
            if (w.isEmpty()) {
                continue;
            }
            out.append(out.length() > 0 ? " " : "").append(w.matches(".*[0-9].*") ? w
                    : w.substring(0, 1).toUpperCase(Locale.US) + w.substring(1).toLowerCase(Locale.US));
        }
        return out.toString();
    }
}
