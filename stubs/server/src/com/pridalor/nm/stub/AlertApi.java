package com.pridalor.nm.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in backend, alerts: one alert's page (8, or 30 for the newest alert), the alert list with
 * paging, filter and search (19), status changes (20: 0 unread, 1 read, 2 in the trash) and read
 * receipts (35). The alerts are the shared list "Alerts" (seed/alerts.json), each owned by a user
 * (UserId) and holding the list fields the app reads plus its page body under "Html". Alerts
 * whose ExpireDate has passed are no longer served.
 */
public class AlertApi {

    /** Alerts per page of the list; a further page is offered by a trailing "more" row. */
    static final int PAGE_SIZE = 10;

    /** AlertFilterType values the app sends. */
    static final int FILTER_ALL = 0, FILTER_CORPORATE = 1, FILTER_DELETED = 2, FILTER_READ = 3, FILTER_UNREAD = 4;

    /** The fields of an alert that the list rows show (the page body stays out of the list). */
    private static final String[] ROW_FIELDS = {"AlertId", "Title", "Text", "Status", "CreateDate", "ExpireDate",
            "PinToTopInApp", "BannerFilename", "BannerWidth", "BannerHeight", "BannerRowColor"};

    public static void register(StubServer s) {
        s.on(8, r -> retrieve(s, r));
        s.on(30, r -> retrieve(s, r));
        s.on(19, r -> list(s, r));
        s.on(20, r -> setStatus(s, r));
        s.on(35, r -> {
            JSONObject alert = owned(s, r, r.message.optJSONObject("Alert"));
            s.list("AlertReceipts").put(new JSONObject().put("UserId", r.userId()).put("AlertId", alert.getInt("AlertId"))
                    .put("Time", format(new Date())));
            return new JSONObject();
        });
    }

    /** Type 8: the alert named by Alert.AlertId; type 30 (no AlertId): the newest alert not in the trash. */
    private static JSONObject retrieve(StubServer s, StubServer.Request r) throws Exception {
        JSONObject ask = r.message.optJSONObject("Alert");
        JSONObject alert;
        if (ask != null && ask.has("AlertId")) {
            alert = owned(s, r, ask);
        } else {
            List<JSONObject> live = live(s, r.userId(), FILTER_ALL, null);
            if (live.isEmpty()) {
                throw new StubServer.Refused("There is no alert to show.");
            }
            alert = live.get(0);
        }
        JSONObject reply = new JSONObject().put("AlertId", alert.getInt("AlertId")).put("Title", alert.optString("Title"));
        if (expired(alert)) {
            // An expired alert is no longer shown.
            return reply.put("AlertFlag", 0).put("UnreadCount", AccountApi.unread(s, r.userId()));
        }
        // IncludeAlert 1 is the app's "mark as read"; an alert in the trash stays there.
        if (ask != null && ask.optInt("IncludeAlert") == 1 && alert.optInt("Status") == 0) {
            alert.put("Status", 1);
        }
        String html = alert.optString("Html", "");
        if (html.isEmpty()) {
            html = "<html><body><h2>" + alert.optString("Title") + "</h2><p>" + alert.optString("Text") + "</p></body></html>";
        }
        return reply.put("AlertFlag", 1).put("Text", html).put("UnreadCount", AccountApi.unread(s, r.userId()));
    }

    /**
     * Type 19. Filter (AlertFilterType value, ALL when absent) and Search (upper-case text found in
     * title or text) narrow the user's alerts; without OldestAlertId the first page (pinned alerts
     * first, then newest first), with it the next page of alerts older than that one (Append 1).
     */
    private static JSONObject list(StubServer s, StubServer.Request r) throws Exception {
        int filter = r.message.optInt("Filter", FILTER_ALL);
        String search = r.message.optString("Search", "").trim().toUpperCase(Locale.US);
        List<JSONObject> matches = live(s, r.userId(), filter, search);

        boolean nextPage = r.message.has("OldestAlertId");
        if (nextPage) {
            JSONObject anchor = StubServer.find(s.list("Alerts"), "AlertId", r.message.optInt("OldestAlertId"));
            long anchorTime = anchor != null ? time(anchor.optString("CreateDate")) : time(r.message.optString("OldestAlertDate"));
            int anchorId = r.message.optInt("OldestAlertId");
            List<JSONObject> older = new ArrayList<>();
            for (JSONObject alert : matches) {
                long t = time(alert.optString("CreateDate"));
                // pinned alerts always come with the first page
                if (alert.optInt("PinToTopInApp") != 1 && (t < anchorTime || (t == anchorTime && alert.optInt("AlertId") < anchorId))) {
                    older.add(alert);
                }
            }
            matches = older;
        }

        JSONArray rows = new JSONArray();
        for (int i = 0; i < matches.size() && i < PAGE_SIZE; i++) {
            rows.put(row(matches.get(i)));
        }
        if (matches.size() > PAGE_SIZE) {
            rows.put(new JSONObject().put("AlertId", 0).put("MoreAlertsItem", true).put("Title", "").put("Text", ""));
        }
        return new JSONObject()
                .put("Alerts", rows)
                .put("Append", nextPage ? 1 : 0)
                .put("UnreadAlertCount", AccountApi.unread(s, r.userId()));
    }

    /** Type 20: each Alerts entry {AlertId, Status} takes its new status; every id must be the user's. */
    private static JSONObject setStatus(StubServer s, StubServer.Request r) throws Exception {
        // edit mode sends an empty list when no row is checked: nothing changes
        JSONArray changes = r.message.optJSONArray("Alerts");
        if (changes == null) {
            throw new StubServer.Refused("No alert was given.");
        }
        List<JSONObject> alerts = new ArrayList<>();
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            int status = change.optInt("Status", -1);
            if (status < 0 || status > 2) {
                throw new StubServer.Refused("Unknown alert status " + status + ".");
            }
            alerts.add(owned(s, r, change));
        }
        for (int i = 0; i < changes.length(); i++) {
            alerts.get(i).put("Status", changes.getJSONObject(i).getInt("Status"));
        }
        return new JSONObject().put("UnreadAlertCount", AccountApi.unread(s, r.userId()));
    }

    /** The user's alert with the AlertId of the given object; refused when there is none. */
    private static JSONObject owned(StubServer s, StubServer.Request r, JSONObject ask) throws Exception {
        int alertId = ask == null ? 0 : ask.optInt("AlertId");
        for (JSONObject alert : s.owned("Alerts", r.userId())) {
            if (alert.optInt("AlertId") == alertId) {
                return alert;
            }
        }
        throw new StubServer.Refused("The alert could not be found.");
    }

    /** The user's unexpired alerts that pass the filter and search, pinned first, then newest first. */
    static List<JSONObject> live(StubServer s, int userId, int filter, String search) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject alert : s.owned("Alerts", userId)) {
            int status = alert.optInt("Status");
            boolean pass;
            switch (filter) {
                case FILTER_DELETED:
                    pass = status == 2;
                    break;
                case FILTER_READ:
                    pass = status == 1;
                    break;
                case FILTER_UNREAD:
                    pass = status == 0;
                    break;
                case FILTER_CORPORATE:
                    pass = status != 2 && alert.optInt("Corporate") == 1;
                    break;
                default:
                    pass = status != 2;
            }
            if (pass && search != null && !search.isEmpty()) {
                pass = alert.optString("Title").toUpperCase(Locale.US).contains(search)
                        || alert.optString("Text").toUpperCase(Locale.US).contains(search);
            }
            if (pass && !expired(alert)) {
                out.add(alert);
            }
        }
        out.sort(Comparator.<JSONObject>comparingInt(a -> -a.optInt("PinToTopInApp"))
                .thenComparing(a -> -time(a.optString("CreateDate")))
                .thenComparing(a -> -a.optInt("AlertId")));
        return out;
    }

    private static JSONObject row(JSONObject alert) throws JSONException {
        JSONObject row = new JSONObject();
        for (String field : ROW_FIELDS) {
            if (alert.has(field)) {
                row.put(field, alert.get(field));
            }
        }
        return row;
    }

    static boolean expired(JSONObject alert) {
        String expire = alert.optString("ExpireDate", "");
        return !expire.isEmpty() && time(expire) < System.currentTimeMillis();
    }

    /** Milliseconds of a "yyyy-MM-dd HH:mm" UTC date; 0 when it cannot be read. */
    static long time(String date) {
        try {
            return utc().parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    static String format(Date date) {
        return utc().format(date);
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }
}
