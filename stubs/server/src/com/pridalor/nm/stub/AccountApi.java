package com.pridalor.nm.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in backend, accounts: activation (1), login (26), EULA acceptance (62), push token (6),
 * heartbeat with the daily tip (93), first-time help (94) and the server log (95). Activation and
 * login check the distributor id and password of the seeded users (seed/account.json); both
 * replies carry the branding, menus, banners and help bits the app is missing, the send methods
 * the media catalogue (72) carries, and the user's InitialAction page when the account has one.
 */
public class AccountApi {

    public static void register(StubServer s) {
        s.onOpen(1, r -> activate(s, r));
        s.onOpen(26, r -> login(s, r));
        s.on(62, r -> {
            r.user.put("EulaVersion", r.message.optInt("Version"));
            return new JSONObject();
        });
        s.on(6, r -> {
            JSONObject push = r.message.optJSONObject("PushData");
            s.userList(r.user, "PushTokens").put(push == null ? "" : push.optString("DeviceToken"));
            return new JSONObject().put("UnreadAlertCount", unread(s, r.userId()));
        });
        s.on(93, r -> {
            JSONArray tips = s.db.optJSONArray("Tips");
            JSONObject reply = new JSONObject();
            if (tips != null && tips.length() > 0) {
                int next = r.user.optInt("NextTip");
                reply.put("SuccessTipHtml", tips.getString(next % tips.length()));
                r.user.put("NextTip", next + 1);
            }
            return reply;
        });
        s.on(94, r -> {
            JSONObject pages = s.db.optJSONObject("FirstTimeHelp");
            String view = r.message.optString("ViewName");
            JSONArray seen = s.userList(r.user, "HelpSeen");
            JSONObject reply = new JSONObject();
            if (pages != null && pages.has(view) && StubServer.find(seen, "View", view) == null) {
                seen.put(new JSONObject().put("View", view));
                reply.put("FirstTimeHelpHtml", pages.getString(view));
            }
            return reply;
        });
        s.on(95, r -> {
            s.list("ServerLogs").put(new JSONObject().put("UserId", r.userId()).put("Log", r.message.optString("Log"))
                    .put("Error", r.message.optInt("Error")));
            return new JSONObject();
        });
    }

    private static JSONObject activate(StubServer s, StubServer.Request r) throws Exception {
        JSONObject user = checkPassword(s, r.message);
        r.user = user;
        JSONObject reply = new JSONObject()
                .put("UserId", user.getInt("UserId"))
                .put("UserName", user.optString("UserName"))
                .put("Signature", user.getString("Signature"))
                .put("SessionId", s.newSession(user))
                .put("AppMode", user.optInt("AppMode", 1));
        // activation is the first login: the app reads the same login fields from its reply
        return withAccountData(s, r, loginData(s, user, reply));
    }

    private static JSONObject login(StubServer s, StubServer.Request r) throws Exception {
        JSONObject user;
        String session;
        if (!r.message.optString("DistributorId").isEmpty()) {
            user = checkPassword(s, r.message);
            session = s.newSession(user);
        } else {
            // the daily automatic login: the stored session must still be valid
            user = s.sessionUser(r.id);
            if (user == null || !r.message.optString("SessionId").equals(r.id.getJSONObject("User").optString("SessionId"))) {
                throw new StubServer.Refused("Your session has expired. Please sign in again.");
            }
            session = r.message.optString("SessionId");
        }
        r.user = user;
        JSONObject reply = new JSONObject()
                .put("SessionId", session)
                .put("AppMode", user.optInt("AppMode", 1));
        return withAccountData(s, r, loginData(s, user, reply));
    }

    /** The login window (REQUIRE_LOGIN_DAYS, 0 = a login a day) and an agreement newer than the one the user accepted. */
    private static JSONObject loginData(StubServer s, JSONObject user, JSONObject reply) throws JSONException {
        reply.put("REQUIRE_LOGIN_DAYS", user.optInt("RequireLoginDays"))
                .put("REQUIRE_LOGIN_TEXT", user.optString("RequireLoginText"));
        JSONObject eula = s.db.optJSONObject("Eula");
        if (eula != null && user.optInt("EulaVersion") < eula.optInt("Version")) {
            reply.put("AcceptEULA", StubServer.copy(eula));
        }
        return reply;
    }

    private static JSONObject checkPassword(StubServer s, JSONObject message) throws Exception {
        JSONObject user = StubServer.find(s.db.optJSONArray("Users"), "DistributorId", message.optString("DistributorId"));
        if (user == null || !user.optString("Password").equals(message.optString("Password"))) {
            throw new StubServer.Refused("The distributor id or password is not correct.");
        }
        return user;
    }

    /** Adds what the app's copy lacks: branding and banners newer than its revisions, help bits, send methods, unread count. */
    static JSONObject withAccountData(StubServer s, StubServer.Request r, JSONObject reply) throws JSONException {
        JSONObject device = r.id.optJSONObject("Device");
        JSONObject branding = s.db.optJSONObject("Branding");
        if (branding != null && (device == null || device.optInt("AppBrandingRevisionNumber") != branding.optInt("Revision"))) {
            reply.put("AppBranding", StubServer.copy(branding.getJSONObject("Values")));
            reply.put("AppBrandingRevisionNumber", branding.optInt("Revision"));
        }
        JSONObject banners = s.db.optJSONObject("Banners");
        if (banners != null && (device == null || device.optInt("AppBannerRevisionNumber") != banners.optInt("Revision"))) {
            reply.put("AppBanners", new JSONArray(banners.getJSONArray("Items").toString()));
            reply.put("AppBannerRevisionNumber", banners.optInt("Revision"));
        }
        if (s.db.has("HelpBitArray")) {
            reply.put("HelpBitArray", s.db.getString("HelpBitArray"));
        }
        JSONObject media = s.db.optJSONObject("MediaSettings");
        if (media != null && media.has("SendMethods")) {
            reply.put("SHARED_METHOD_SEQUENCE", new JSONArray(media.getJSONArray("SendMethods").toString()));
        }
        // the page a user's account opens with once (an html<n> menu action), when it has one
        if (r.user != null && r.user.has("InitialAction")) {
            reply.put("InitialAction", r.user.optString("InitialAction"));
        }
        // an account the company closed: the app deletes its local data
        if (r.user != null && r.user.optInt("DeleteData") == 1) {
            reply.put("DeleteData", 1);
        }
        reply.put("UnreadAlertCount", unread(s, r.userId()));
        return reply;
    }

    /** The user's alerts that are still unread (status 0). */
    static int unread(StubServer s, int userId) throws JSONException {
        int n = 0;
        for (JSONObject alert : s.owned("Alerts", userId)) {
            if (alert.optInt("Status") == 0) {
                n++;
            }
        }
        return n;
    }
}
