package com.pridalor.nm.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in backend, group text: the subscription check (86) and screen (83), the subscription
 * purchase the app reports after Play billing (82; a sample-credit plan of seed/samples.json adds
 * credits instead), groups (76 list, 77 add, 85 rename, 84
 * delete), their members (78 add, 79 delete) and messages (81 read, 80 send). Each user's
 * subscription is a GroupTextSubscriptions item and each group a GroupTextGroups item (both with
 * UserId, seed/grouptext.json); a group holds its Members and Messages. A sent text uses one
 * credit per member and needs an active subscription.
 */
public class GroupTextApi {

    public static void register(StubServer s) {
        s.on(86, r -> {
            JSONObject sub = subscription(s, r.userId());
            return new JSONObject().put("Subscribed", active(sub) ? 1 : 0).put("SubscriptionInfo", info(sub));
        });
        s.on(83, r -> new JSONObject().put("SubscriptionInfo", info(subscription(s, r.userId()))));
        s.on(82, r -> purchase(s, r));
        s.on(76, r -> list(s, r));
        s.on(77, r -> {
            JSONObject group = r.message.optJSONObject("Group");
            String name = group == null ? "" : group.optString("Name").trim();
            if (name.isEmpty()) {
                throw new StubServer.Refused("Please enter a group name.");
            }
            for (JSONObject g : s.owned("GroupTextGroups", r.userId())) {
                if (g.optString("Name").equalsIgnoreCase(name)) {
                    throw new StubServer.Refused("You already have a group named " + name + ".");
                }
            }
            JSONObject created = new JSONObject().put("UserId", r.userId()).put("ExternalId", "G" + s.nextId())
                    .put("Name", name).put("Members", new JSONArray()).put("Messages", new JSONArray());
            s.list("GroupTextGroups").put(created);
            return new JSONObject().put("Group", new JSONObject().put("Name", name).put("ExternalId", created.getString("ExternalId")));
        });
        s.on(85, r -> {
            JSONObject g = r.message.optJSONObject("Group");
            JSONObject group = group(s, r, g == null ? "" : g.optString("ExternalId"));
            String name = g.optString("Name").trim();
            if (name.isEmpty()) {
                throw new StubServer.Refused("Please enter a group name.");
            }
            group.put("Name", name);
            return new JSONObject();
        });
        s.on(84, r -> {
            JSONObject group = group(s, r, r.message.optString("ExternalId"));
            StubServer.remove(s.list("GroupTextGroups"), "ExternalId", group.getString("ExternalId"));
            return new JSONObject().put("Group", new JSONObject().put("ExternalId", group.getString("ExternalId")));
        });
        s.on(78, r -> addMember(s, r));
        s.on(79, r -> {
            String id = r.message.optString("ExternalId");
            for (JSONObject group : s.owned("GroupTextGroups", r.userId())) {
                if (StubServer.remove(group.getJSONArray("Members"), "ExternalId", id) > 0) {
                    return new JSONObject();
                }
            }
            throw new StubServer.Refused("That member is not in your groups.");
        });
        s.on(81, r -> {
            JSONObject g = r.message.optJSONObject("Group");
            JSONObject group = group(s, r, g == null ? "" : g.optString("ExternalId"));
            return new JSONObject().put("GroupMessages", new JSONArray(group.getJSONArray("Messages").toString()));
        });
        s.on(80, r -> send(s, r));
    }

    /** The user's subscription (a new inactive one when the seed has none). */
    static JSONObject subscription(StubServer s, int userId) throws JSONException {
        List<JSONObject> own = s.owned("GroupTextSubscriptions", userId);
        if (!own.isEmpty()) {
            return own.get(0);
        }
        JSONObject sub = new JSONObject().put("UserId", userId).put("Active", 0).put("Telephone", "")
                .put("SubscriptionName", "").put("SubscriptionCredits", 0).put("CreditsUsed", 0)
                .put("DateNextRenewal", "").put("Messages", new JSONArray());
        s.list("GroupTextSubscriptions").put(sub);
        return sub;
    }

    static boolean active(JSONObject sub) {
        return sub.optInt("Active") == 1;
    }

    static int remaining(JSONObject sub) {
        return sub.optInt("SubscriptionCredits") - sub.optInt("CreditsUsed");
    }

    /** The subscription screen's fields; values are text, as the screen reads them. */
    static JSONObject info(JSONObject sub) throws JSONException {
        return new JSONObject()
                .put("Telephone", sub.optString("Telephone"))
                .put("SubscriptionName", active(sub) ? sub.optString("SubscriptionName") : "No subscription")
                .put("SubscriptionCredits", String.valueOf(active(sub) ? sub.optInt("SubscriptionCredits") : 0))
                .put("DateNextRenewal", active(sub) ? sub.optString("DateNextRenewal") : "")
                .put("CreditsUsed", String.valueOf(sub.optInt("CreditsUsed")))
                .put("CreditsRemaining", String.valueOf(active(sub) ? Math.max(0, remaining(sub)) : 0))
                .put("Messages", new JSONArray(sub.getJSONArray("Messages").toString()));
    }

    /**
     * A subscription bought in Google Play, as the app reports it: the plan whose Sku it names
     * becomes the user's subscription, and the purchase is kept.
     */
    static JSONObject purchase(StubServer s, StubServer.Request r) throws Exception {
        String sku = r.message.optString("Sku");
        if (!"PURCHASE".equals(r.message.optString("Action")) || !r.message.optString("ReturnData").contains("purchaseToken=")) {
            throw new StubServer.Refused("The purchase could not be confirmed.");
        }
        JSONObject plan = StubServer.find(s.list("GroupTextPlans"), "Sku", sku);
        JSONObject creditPlan = StubServer.find(s.list("SamplePlans"), "Sku", sku);
        if (plan == null && creditPlan == null) {
            throw new StubServer.Refused("Unknown subscription " + sku + ".");
        }
        s.list("IapPurchases").put(new JSONObject().put("UserId", r.userId()).put("Sku", sku)
                .put("Action", r.message.optString("Action")).put("ReturnData", r.message.optString("ReturnData")));
        if (plan == null) {
            // a sample-credit plan: its credits go to the user's sample account
            JSONObject account = SampleApi.account(s, r.userId());
            account.put("Credits", account.optInt("Credits") + creditPlan.optInt("Credits"));
            return new JSONObject();
        }
        JSONObject sub = subscription(s, r.userId());
        Calendar renew = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        renew.add(Calendar.MONTH, 1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        sub.put("Active", 1).put("Sku", sku).put("SubscriptionName", plan.optString("Name"))
                .put("SubscriptionCredits", plan.optInt("Credits")).put("CreditsUsed", 0)
                .put("DateNextRenewal", day.format(renew.getTime()));
        if (sub.optString("Telephone").isEmpty()) {
            sub.put("Telephone", s.db.optString("GroupTextNextNumber", "5550100000"));
        }
        sub.getJSONArray("Messages").put(new JSONObject().put("DateTime", SampleApi.now()).put("Text", "Subscribed to " + plan.optString("Name")));
        return new JSONObject();
    }

    static JSONObject list(StubServer s, StubServer.Request r) throws JSONException {
        JSONObject sub = subscription(s, r.userId());
        JSONArray groups = new JSONArray();
        for (JSONObject group : s.owned("GroupTextGroups", r.userId())) {
            groups.put(new JSONObject().put("Name", group.optString("Name")).put("ExternalId", group.optString("ExternalId"))
                    .put("Members", new JSONArray(group.getJSONArray("Members").toString())));
        }
        JSONObject reply = new JSONObject().put("Groups", groups);
        if (active(sub)) {
            reply.put("FooterLine1", sub.optString("Telephone"));
            reply.put("FooterLine2", remaining(sub) + " credits left");
        } else {
            reply.put("FooterLine1", "No subscription");
            reply.put("FooterLine2", "");
        }
        return new JSONObject().put("Groups", reply);
    }

    /** One of the user's groups, refused when it is not theirs. */
    static JSONObject group(StubServer s, StubServer.Request r, String externalId) throws Exception {
        for (JSONObject group : s.owned("GroupTextGroups", r.userId())) {
            if (group.optString("ExternalId").equals(externalId)) {
                return group;
            }
        }
        throw new StubServer.Refused("That group does not exist any more.");
    }

    static JSONObject addMember(StubServer s, StubServer.Request r) throws Exception {
        JSONObject m = r.message.optJSONObject("Member");
        if (m == null) {
            throw new StubServer.Refused("No member to add.");
        }
        JSONObject group = group(s, r, m.optString("GroupExternalId"));
        String name;
        String phone;
        if (m.has("MemberId")) {
            JSONObject member = SampleApi.member(s, r.userId(), m.optString("MemberId"));
            if (member == null) {
                throw new StubServer.Refused("That member is not in your list.");
            }
            name = (member.optString("FirstName") + " " + member.optString("LastName")).trim();
            phone = member.optString("Telephone");
        } else {
            name = (m.optString("FirstName") + " " + m.optString("LastName")).trim();
            phone = m.optString("Telephone");
        }
        phone = phone.replaceAll("[^0-9+]", "");
        if (phone.replace("+", "").length() < 7) {
            throw new StubServer.Refused("Please enter a valid telephone number.");
        }
        if (StubServer.find(group.getJSONArray("Members"), "Telephone", phone) != null) {
            throw new StubServer.Refused(phone + " is already in " + group.optString("Name") + ".");
        }
        if (name.isEmpty()) {
            name = phone;
        }
        String id = "M" + s.nextId();
        group.getJSONArray("Members").put(new JSONObject().put("ExternalId", id).put("Name", name).put("Telephone", phone));
        return new JSONObject().put("Name", name).put("PhoneNumber", phone).put("ExternalId", id);
    }

    /** Sends a text to a group: needs an active subscription and a credit for each member. */
    static JSONObject send(StubServer s, StubServer.Request r) throws Exception {
        JSONObject group = group(s, r, r.message.optString("ExternalId"));
        JSONObject sub = subscription(s, r.userId());
        String text = r.message.optString("Text").trim();
        JSONObject echo = new JSONObject().put("GroupExternalId", group.optString("ExternalId")).put("TempId", r.message.optString("TempId"));
        int members = group.getJSONArray("Members").length();
        if (text.isEmpty() || members == 0 || !active(sub) || remaining(sub) < members) {
            return new JSONObject().put("Status", 0).put("Groups", echo);
        }
        sub.put("CreditsUsed", sub.optInt("CreditsUsed") + members);
        group.getJSONArray("Messages").put(new JSONObject().put("Text", text).put("Telephone", sub.optString("Telephone"))
                .put("DateTime", SampleApi.now()).put("Type", 0));
        return new JSONObject().put("Status", 1).put("Groups", echo);
    }
}
