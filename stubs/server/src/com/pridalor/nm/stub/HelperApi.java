package com.pridalor.nm.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in backend, three-way-call helpers: each user's helpers (13 list, 14 add, 15 delete), the
 * distributor directory that 36 looks an id up in (seed/helpers.json "Distributors"), and call
 * requests (16 request, 18 status). A request stays pending (status 0) until it has
 * been polled "PollsUntilConnected" times or "SecondsUntilConnected" have passed; then it is
 * connected (1) with the number to dial.
 */
public class HelperApi {

    public static void register(StubServer s) {
        s.on(13, r -> {
            JSONArray helpers = new JSONArray();
            for (JSONObject h : s.owned("Helpers", r.userId())) {
                JSONObject copy = StubServer.copy(h);
                copy.remove("UserId");
                helpers.put(copy);
            }
            return new JSONObject().put("DistributionLBL", settings(s).optString("DistributionLBL", "Distributor ID"))
                    .put("Helpers", helpers);
        });
        s.on(36, r -> {
            JSONObject d = directory(s, r, r.message.optString("DistributorId"));
            return new JSONObject().put("DistributorId", d.optString("DistributorId"))
                    .put("FirstName", d.optString("FirstName")).put("LastName", d.optString("LastName"));
        });
        s.on(14, r -> add(s, r));
        s.on(15, r -> {
            JSONArray ids = r.message.optJSONArray("Helpers");
            int n = 0;
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject h = helper(s, r.userId(), ids.getJSONObject(i).optString("DistributorId"));
                if (h != null) {
                    StubServer.remove(s.list("Helpers"), "HelperKey", h.optString("HelperKey"));
                    n++;
                }
            }
            return new JSONObject().put("Deleted", n);
        });
        s.on(16, r -> request(s, r));
        s.on(18, r -> status(s, r));
    }

    static JSONObject settings(StubServer s) {
        JSONObject o = s.db.optJSONObject("HelperSettings");
        return o == null ? new JSONObject() : o;
    }

    /** The directory entry of a distributor id (spaces around it ignored); one's own id is refused. */
    static JSONObject directory(StubServer s, StubServer.Request r, String id) throws Exception {
        id = id == null ? "" : id.trim();
        if (id.equals(r.user.optString("DistributorId"))) {
            throw new StubServer.Refused("You cannot add yourself as a helper.");
        }
        JSONObject d = StubServer.find(s.db.optJSONArray("Distributors"), "DistributorId", id);
        if (d == null || id.isEmpty()) {
            throw new StubServer.Refused("No distributor has the id " + id + ".");
        }
        return d;
    }

    static JSONObject helper(StubServer s, int userId, String distributorId) throws Exception {
        for (JSONObject h : s.owned("Helpers", userId)) {
            if (h.optString("DistributorId").equals(distributorId)) {
                return h;
            }
        }
        return null;
    }

    /** A new helper is pending until that distributor accepts. */
    private static JSONObject add(StubServer s, StubServer.Request r) throws Exception {
        JSONObject in = r.message.optJSONObject("Helper");
        JSONObject d = directory(s, r, in == null ? "" : in.optString("DistributorId"));
        if (helper(s, r.userId(), d.optString("DistributorId")) != null) {
            throw new StubServer.Refused(d.optString("FirstName") + " " + d.optString("LastName") + " is already one of your helpers.");
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject h = new JSONObject()
                .put("HelperKey", "H" + s.nextId())
                .put("UserId", r.userId())
                .put("DistributorId", d.optString("DistributorId"))
                .put("FirstName", d.optString("FirstName"))
                .put("LastName", d.optString("LastName"))
                .put("Status", 0)
                .put("StatusDateTime", f.format(new Date()));
        s.list("Helpers").put(h);
        JSONObject helper = StubServer.copy(h);
        helper.remove("UserId");
        return new JSONObject().put("Helper", helper)
                .put("Text", d.optString("FirstName") + " " + d.optString("LastName")
                        + " was asked to be your helper and shows as pending until they accept.");
    }

    /** Only an accepted helper can be called. */
    private static JSONObject request(StubServer s, StubServer.Request r) throws Exception {
        JSONObject in = r.message.optJSONObject("Helper");
        JSONObject h = helper(s, r.userId(), in == null ? "" : in.optString("DistributorId"));
        if (h == null) {
            throw new StubServer.Refused("This distributor is not one of your helpers.");
        }
        if (h.optInt("Status") != 1) {
            throw new StubServer.Refused(h.optString("FirstName") + " has not accepted yet.");
        }
        JSONObject call = new JSONObject()
                .put("RequestId", s.nextId())
                .put("UserId", r.userId())
                .put("DistributorId", h.optString("DistributorId"))
                .put("RequestStatus", 0)
                .put("Polls", 0)
                .put("Requested", System.currentTimeMillis());
        s.list("CallRequests").put(call);
        return new JSONObject().put("DistributorId", h.optString("DistributorId")).put("RequestId", call.getInt("RequestId"))
                .put("StatusRequestDelay", settings(s).optInt("StatusRequestDelay", 10));
    }

    static JSONObject call(StubServer s, StubServer.Request r) throws Exception {
        for (JSONObject c : s.owned("CallRequests", r.userId())) {
            if (c.optInt("RequestId") == r.message.optInt("RequestId", -1)) {
                return c;
            }
        }
        throw new StubServer.Refused("There is no such call request.");
    }

    private static JSONObject status(StubServer s, StubServer.Request r) throws Exception {
        JSONObject call = call(s, r);
        JSONObject settings = settings(s);
        call.put("Polls", call.optInt("Polls") + 1);
        long waited = System.currentTimeMillis() - call.optLong("Requested");
        if (call.optInt("RequestStatus") == 0 && (call.optInt("Polls") >= settings.optInt("PollsUntilConnected", 2)
                || waited >= 1000L * settings.optInt("SecondsUntilConnected", 60))) {
            call.put("RequestStatus", 1);
        }
        JSONObject reply = new JSONObject().put("RequestId", call.optInt("RequestId"))
                .put("DistributorId", call.optString("DistributorId")).put("RequestStatus", call.optInt("RequestStatus"));
        if (call.optInt("RequestStatus") == 1) {
            JSONObject d = StubServer.find(s.db.optJSONArray("Distributors"), "DistributorId", call.optString("DistributorId"));
            reply.put("Text", "Dial " + settings.optString("ConferenceNumber", "") + ", code " + call.optInt("RequestId")
                    + (d == null ? "" : ": " + d.optString("FirstName") + " joins you there"));
        } else if (call.optInt("RequestStatus") == 2) {
            reply.put("Text", "The call request was cancelled.");
        }
        return reply;
    }
}
