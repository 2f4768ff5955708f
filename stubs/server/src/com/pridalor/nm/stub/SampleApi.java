package com.pridalor.nm.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in backend, samples: the samples hub (89) for a country and language, the hub opened from
 * an alert (107), the sent-sample history (92), sending a sample (91), cancelling one (108) and
 * editing its recipient (109). The catalogue, screen labels and countries are in seed/samples.json
 * (SampleProgram, Samples); each user's credit balance is a SampleAccounts item and each sent
 * sample a SentSamples item (both with UserId). A send uses one credit and a cancel gives it back;
 * its prospect is one of the user's members (MemberApi's store), added as a new prospect when the
 * app names none, and gets a history line.
 */
public class SampleApi {

    public static void register(StubServer s) {
        s.on(89, r -> new JSONObject().put("Samples", hub(s, r, r.message.optString("Country"), r.message.optString("Language"))));
        s.on(107, r -> alertSample(s, r));
        s.on(92, r -> new JSONObject().put("History", history(s, r.userId()))
                .put("RecentLabel", program(s).getJSONObject("Views").getJSONObject("SendSample").optString("RecentLabel")));
        s.on(91, r -> send(s, r));
        s.on(108, r -> cancel(s, r));
        s.on(109, r -> edit(s, r));
    }

    static JSONObject program(StubServer s) {
        return s.db.optJSONObject("SampleProgram");
    }

    /** The user's credit account (a new one with no credits when the seed has none). */
    static JSONObject account(StubServer s, int userId) throws JSONException {
        List<JSONObject> own = s.owned("SampleAccounts", userId);
        if (!own.isEmpty()) {
            return own.get(0);
        }
        JSONObject account = new JSONObject().put("UserId", userId).put("Credits", 0).put("NoCredits", 0);
        s.list("SampleAccounts").put(account);
        return account;
    }

    /** The catalogue rows offered in a country and language, in their order. */
    static List<JSONObject> catalogue(StubServer s, String country, String language) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = s.list("Samples");
        for (int i = 0; i < all.length(); i++) {
            JSONObject sample = all.getJSONObject(i);
            if (sample.optString("Country").equals(country) && sample.optString("Language").equals(language)) {
                out.add(sample);
            }
        }
        return out;
    }

    /** The country and language pairs the catalogue holds, as {country: [language, ...]}. */
    static JSONObject pairs(StubServer s) throws JSONException {
        JSONObject pairs = new JSONObject();
        JSONArray all = s.list("Samples");
        for (int i = 0; i < all.length(); i++) {
            JSONObject sample = all.getJSONObject(i);
            String country = sample.optString("Country");
            if (!pairs.has(country)) {
                pairs.put(country, new JSONArray());
            }
            JSONArray languages = pairs.getJSONArray(country);
            boolean known = false;
            for (int j = 0; j < languages.length(); j++) {
                known |= languages.getString(j).equals(sample.optString("Language"));
            }
            if (!known) {
                languages.put(sample.optString("Language"));
            }
        }
        return pairs;
    }

    /**
     * The samples hub for the asked pair: the screens' labels, the user's balance and recent sends,
     * and the catalogue of that pair (of the program's default pair when the asked one has none).
     * A country where the program is not offered gets only its text.
     */
    static JSONObject hub(StubServer s, StubServer.Request r, String country, String language) throws JSONException {
        JSONObject program = program(s);
        JSONObject notOffered = program.optJSONObject("NotOffered");
        if (notOffered != null && notOffered.has(country)) {
            return new JSONObject().put("Views", new JSONObject()
                    .put("SendOrOffer", new JSONObject().put("DisplayOnlyText", notOffered.getString(country))));
        }
        String defaultCountry = program.optString("DefaultCountry", "US");
        String defaultLanguage = program.optString("DefaultLanguage", "en");
        if (catalogue(s, country, language).isEmpty()) {
            country = defaultCountry;
            language = defaultLanguage;
        }
        JSONArray rows = new JSONArray();
        for (JSONObject sample : catalogue(s, country, language)) {
            rows.put(StubServer.copy(sample));
        }

        JSONObject account = account(s, r.userId());
        JSONObject views = StubServer.copy(program.getJSONObject("Views"));
        JSONObject sendSample = views.getJSONObject("SendSample");
        sendSample.put("Credits", account.optInt("Credits"));
        sendSample.put("Sents", history(s, r.userId()));
        views.getJSONObject("ChooseSample").put("Samples",
                new JSONObject().put(country, new JSONObject().put(language, rows)));

        JSONObject hub = new JSONObject()
                .put("Views", views)
                .put("NoCredits", account.optInt("NoCredits"))
                .put("Countries", program.getJSONArray("Countries"))
                .put("Languages", program.getJSONArray("Languages"))
                .put("SamplesCountries", pairs(s))
                .put("DefaultCountry", defaultCountry)
                .put("DefaultLanguage", defaultLanguage)
                .put("States", program.getJSONObject("States"))
                .put("CountryShippingMustMatchProductMsg", program.optString("CountryShippingMustMatchProductMsg"))
                .put("SHOW_PROSPECT_CONSENT", program.optInt("SHOW_PROSPECT_CONSENT"));
        return hub;
    }

    /** The user's sent samples, newest first, each with its Sequence. */
    static JSONArray history(StubServer s, int userId) throws JSONException {
        List<JSONObject> own = new ArrayList<>(s.owned("SentSamples", userId));
        own.sort((a, b) -> b.optString("Date").compareTo(a.optString("Date")) != 0
                ? b.optString("Date").compareTo(a.optString("Date"))
                : b.optInt("SampleHistoryId") - a.optInt("SampleHistoryId"));
        JSONArray out = new JSONArray();
        int sequence = 1;
        for (JSONObject sent : own) {
            JSONObject row = StubServer.copy(sent);
            row.remove("UserId");
            row.put("Sequence", String.valueOf(sequence++));
            out.put(row);
        }
        return out;
    }

    /** The hub opened from an alert: the hub for the pair and the sample and member to prefill the send. */
    static JSONObject alertSample(StubServer s, StubServer.Request r) throws Exception {
        String sku = r.message.optString("SampleSKU");
        JSONObject sample = StubServer.find(s.list("Samples"), "SKU", sku);
        if (sample == null) {
            throw new StubServer.Refused("That sample is no longer offered.");
        }
        String country = r.message.optString("Country", sample.optString("Country"));
        String language = r.message.optString("Language", sample.optString("Language"));
        JSONObject sendInfo = new JSONObject()
                .put("SampleSKU", sku)
                .put("SampleTitle", sample.optString("Title"))
                .put("SampleUrl", sample.optString("ImageUrl"));
        JSONObject member = member(s, r.userId(), r.message.optString("MemberId"));
        if (member != null) {
            JSONObject address = member.optJSONObject("ShippingAddress");
            if (address == null) {
                address = new JSONObject();
            }
            sendInfo.put("MemberId", member.optString("MemberId"))
                    .put("FirstName", member.optString("FirstName"))
                    .put("LastName", member.optString("LastName"))
                    .put("Email", member.optString("Email"))
                    .put("Phone", member.optString("Telephone"));
            for (String key : new String[]{"AddressStreet1", "AddressStreet2", "AddressCity", "AddressState", "AddressZipCode", "AddressCountry"}) {
                sendInfo.put(key, address.optString(key));
            }
        }
        JSONObject inner = new JSONObject().put("Samples", hub(s, r, country, language));
        return new JSONObject()
                .put("Samples", new JSONObject().put("pridaLorApi", new JSONObject().put("Response", inner)))
                .put("SendInfo", sendInfo);
    }

    /** One of the user's members (the members area's list), or null. */
    static JSONObject member(StubServer s, int userId, String memberId) throws JSONException {
        for (JSONObject member : s.owned("Members", userId)) {
            if (member.optString("MemberId").equals(memberId)) {
                return member;
            }
        }
        return null;
    }

    /** Sends a sample: checks the sample, the recipient and the balance, stores the send, uses a credit. */
    static JSONObject send(StubServer s, StubServer.Request r) throws Exception {
        JSONObject info = r.message.optJSONObject("SendInfo");
        if (info == null) {
            info = r.message;
        }
        JSONObject sample = StubServer.find(s.list("Samples"), "SKU", info.optString("SampleSKU"));
        if (sample == null) {
            return new JSONObject().put("Status", 0).put("Text", "That sample is no longer offered.");
        }
        for (String field : new String[]{"FirstName", "LastName", "AddressStreet1", "AddressCity", "AddressState", "AddressZipCode", "AddressCountry"}) {
            if (info.optString(field).trim().isEmpty()) {
                return new JSONObject().put("Status", 0).put("Text", "The prospect's name and shipping address are needed to send a sample.");
            }
        }
        if (!info.optString("AddressCountry").equals(sample.optString("Country"))) {
            return new JSONObject().put("Status", 0).put("Text", program(s).optString("CountryShippingMustMatchProductMsg")
                    + " " + sample.optString("Country"));
        }
        JSONObject account = account(s, r.userId());
        boolean noCredits = account.optInt("NoCredits") > 0;
        if (!noCredits && account.optInt("Credits") <= 0) {
            return new JSONObject().put("Status", 0).put("Text", "You have no sample credits left. Buy credits to send a sample.");
        }
        if (!noCredits) {
            account.put("Credits", account.optInt("Credits") - 1);
        }
        // the prospect: the member the app names, else a new prospect in the user's members
        JSONObject member = member(s, r.userId(), info.optString("MemberId"));
        if (member == null) {
            member = MemberApi.addMember(s, r.userId(), new JSONObject()
                    .put("FirstName", info.optString("FirstName")).put("LastName", info.optString("LastName"))
                    .put("Telephone", info.optString("Phone")).put("Email", info.optString("Email"))
                    .put("Country", info.optString("AddressCountry"))
                    .put("ShippingAddress", new JSONObject()
                            .put("AddressStreet1", info.optString("AddressStreet1")).put("AddressStreet2", info.optString("AddressStreet2"))
                            .put("AddressCity", info.optString("AddressCity")).put("AddressState", info.optString("AddressState"))
                            .put("AddressZipCode", info.optString("AddressZipCode")).put("AddressCountry", info.optString("AddressCountry"))));
        }
        MemberApi.addHistory(s, member, "Sample sent", sample.optString("Title"), false);
        int id = s.nextId();
        String name = (info.optString("FirstName") + " " + info.optString("LastName")).trim();
        JSONObject sent = new JSONObject()
                .put("UserId", r.userId())
                .put("SampleHistoryId", String.valueOf(id))
                .put("ProspectMemberId", member.optString("MemberId"))
                .put("Date", now())
                .put("Status", "Ordered")
                .put("StatusCode", "O")
                .put("ButtonLbl", "Cancel")
                .put("Title", sample.optString("Title"))
                .put("SKU", sample.optString("SKU"))
                .put("OrderId", "SO-" + id)
                .put("ProspectName", name)
                .put("FirstName", info.optString("FirstName"))
                .put("LastName", info.optString("LastName"))
                .put("Email", info.optString("Email"))
                .put("Telephone", info.optString("Phone"))
                .put("Street", info.optString("AddressStreet1"))
                .put("Street2", info.optString("AddressStreet2"))
                .put("City", info.optString("AddressCity"))
                .put("StateAbbr", info.optString("AddressState"))
                .put("PostalCode", info.optString("AddressZipCode"))
                .put("CountryAbbr", info.optString("AddressCountry"))
                .put("TrackingNumber", "")
                .put("TrackingUrl", "")
                .put("TrackingExpectedDeliveryDate", "not available");
        sent.put("ProspectAddress", address(sent));
        s.list("SentSamples").put(sent);
        return new JSONObject().put("Status", 1)
                .put("Text", sample.optString("Title") + " will be sent to " + name + ".");
    }

    /** The user's sent sample that the message names, refused when unknown or no longer open. */
    static JSONObject openSent(StubServer s, StubServer.Request r, String what) throws Exception {
        String id = r.message.optString("SampleHistoryId");
        for (JSONObject sent : s.owned("SentSamples", r.userId())) {
            if (sent.optString("SampleHistoryId").equals(id)) {
                if (sent.optString("StatusCode").equals("C")) {
                    throw new StubServer.Refused("This sample was cancelled.");
                }
                if (sent.optString("StatusCode").equals("S")) {
                    throw new StubServer.Refused("This sample has shipped; it can no longer " + what + ".");
                }
                return sent;
            }
        }
        throw new StubServer.Refused("That sample is not in your history.");
    }

    /** Cancels an open send and gives its credit back. */
    static JSONObject cancel(StubServer s, StubServer.Request r) throws Exception {
        JSONObject sent = openSent(s, r, "be cancelled");
        sent.put("Status", "Cancelled").put("StatusCode", "C").put("ButtonLbl", "");
        JSONObject account = account(s, r.userId());
        if (account.optInt("NoCredits") <= 0) {
            account.put("Credits", account.optInt("Credits") + 1);
        }
        return new JSONObject()
                .put("Text", "The sample for " + sent.optString("ProspectName") + " was cancelled and its credit returned.")
                .put("CreditsRemaining", account.optInt("Credits"))
                .put("StatusLbl", sent.optString("Status"))
                .put("StatusCode", sent.optString("StatusCode"))
                .put("ButtonLbl", sent.optString("ButtonLbl"));
    }

    /** Stores the edited recipient and address of an open send. */
    static JSONObject edit(StubServer s, StubServer.Request r) throws Exception {
        JSONObject sent = openSent(s, r, "be changed");
        JSONObject m = r.message;
        for (String field : new String[]{"FirstName", "LastName", "Street", "City", "StateAbbr", "PostalCode"}) {
            if (m.optString(field).trim().isEmpty()) {
                throw new StubServer.Refused("The recipient's name and shipping address are needed.");
            }
        }
        for (String field : new String[]{"FirstName", "LastName", "Email", "Telephone", "Street", "Street2", "City", "StateAbbr", "PostalCode"}) {
            sent.put(field, m.optString(field));
        }
        sent.put("ProspectName", (m.optString("FirstName") + " " + m.optString("LastName")).trim());
        sent.put("ProspectAddress", address(sent));
        return new JSONObject()
                .put("Text", "The shipping address was changed.")
                .put("ProspectAddress", sent.optString("ProspectAddress"));
    }

    static String address(JSONObject sent) {
        return sent.optString("City") + " " + sent.optString("StateAbbr") + " " + sent.optString("CountryAbbr");
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
