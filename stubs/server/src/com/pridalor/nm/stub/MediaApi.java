package com.pridalor.nm.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in backend, media library: the catalogue (72) and the user's selfie videos (100 new,
 * 101 delete, 102 edit, 103 order, 104 title/message approval). The catalogue comes from
 * seed/media.json ("MediaGrids": one entry per grid type, country and language, with categories,
 * sub-categories and cards); the selfie category of a grid gets the user's own selfies ("Selfies",
 * with UserId), which the app creates, edits, orders and deletes. Objects the seed names under
 * "MediaObjects" (a PDF, an Instagram flyer, the seeded selfies' files) are put into the S3-style
 * store at start.
 */
public class MediaApi {

    public static void register(StubServer s) throws Exception {
        JSONArray objects = s.list("MediaObjects");
        for (int i = 0; i < objects.length(); i++) {
            JSONObject o = objects.getJSONObject(i);
            File file = new File(StubServer.seedDir().getParentFile(), o.getString("File"));
            if (file.isFile()) {
                s.putObject(o.getString("Key"), Files.readAllBytes(file.toPath()));
            }
        }
        s.on(72, r -> catalogue(s, r));
        s.on(104, r -> approve(s, r.message.optJSONObject("SelfieVideo")));
        s.on(100, r -> newSelfie(s, r));
        s.on(101, r -> {
            JSONObject selfie = selfie(s, r, r.message.optJSONObject("SelfieVideo"));
            StubServer.remove(s.list("Selfies"), "SelfieMediaId", selfie.optString("SelfieMediaId"));
            return new JSONObject();
        });
        s.on(102, r -> editSelfie(s, r));
        s.on(103, r -> orderSelfies(s, r));
    }

    /** One level of the catalogue: the grid of the requested type in each country and language, searched by title. */
    private static JSONObject catalogue(StubServer s, StubServer.Request r) throws Exception {
        String type = r.message.optString("MediasType");
        String search = r.message.optString("Search", "").trim().toUpperCase(Locale.US);

        // the pairs this grid type exists in
        List<JSONObject> grids = new ArrayList<>();
        JSONArray all = s.list("MediaGrids");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("MediasType").equals(type)) {
                grids.add(all.getJSONObject(i));
            }
        }
        if (grids.isEmpty()) {
            throw new StubServer.Refused("This media library is not available.");
        }
        // Every pair of the type: the app keeps one reply per type (its cache) and shows the pair
        // the user chose from it, so the reply must hold them all.
        JSONObject mediasCountries = new JSONObject();
        JSONObject tree = new JSONObject();
        for (JSONObject grid : grids) {
            String c = grid.getString("Country");
            if (!mediasCountries.has(c)) {
                mediasCountries.put(c, new JSONArray());
                tree.put(c, new JSONObject());
            }
            mediasCountries.getJSONArray(c).put(grid.getString("Language"));
            tree.getJSONObject(c).put(grid.getString("Language"), categories(s, r.userId(), grid, search));
        }

        JSONObject settings = s.db.optJSONObject("MediaSettings");
        if (settings == null) {
            settings = new JSONObject();
        }
        JSONObject defaults = s.db.optJSONObject("MediaDefault");
        JSONObject medias = new JSONObject()
                .put("Medias", tree)
                .put("MediasCountries", mediasCountries)
                .put("Countries", StubServer.copy(s.db.optJSONObject("MediaCountryNames") == null ? new JSONObject() : s.db.getJSONObject("MediaCountryNames")))
                .put("Languages", new JSONArray(s.list("MediaLanguages").toString()));
        if (defaults != null) {
            medias.put("DefaultCountry", defaults.optString("Country")).put("DefaultLanguage", defaults.optString("Language"));
        }
        for (String key : new String[]{"DontPostToApps", "PostWarning", "CreditPurchaseText", "CreditPurchaseGotoButtonText",
                "CreditPurchaseCloseButtonText", "CreditPurchaseOfficeMenuValue", "CreditPurchaseOfficeMenuSubactionValue",
                "ShareShowPreview", "CellCache"}) {
            if (settings.has(key)) {
                medias.put(key, settings.get(key));
            }
        }
        JSONObject reply = new JSONObject().put("Medias", medias)
                .put("SHOW_PROSPECT_CONSENT", settings.optInt("ShowProspectConsent"))
                .put("VideoContinuousLoop", settings.optString("VideoContinuousLoop", "0"));
        if (settings.has("SendMethods")) {
            reply.put("SHARED_METHOD_SEQUENCE", settings.get("SendMethods"));
        }
        if (settings.has("DripCampaign")) {
            reply.put("DripCampaign", settings.get("DripCampaign"));
        }
        return new JSONObject(reply.toString());
    }

    /** categoryKey -> {Category, Medias: {itemKey: card | {Category, Medias: [cards]}}}, in seed order. */
    private static JSONObject categories(StubServer s, int userId, JSONObject grid, String search) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray categories = grid.getJSONArray("Categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            JSONObject header = category.getJSONObject("Category");
            JSONArray cards = new JSONArray(category.getJSONArray("Medias").toString());
            if (header.optInt("SelfieVideo") == 1) {
                for (JSONObject selfie : s.owned("Selfies", userId)) {
                    cards.put(selfieCard(selfie));
                }
            }
            JSONObject medias = new JSONObject();
            for (int j = 0; j < cards.length(); j++) {
                JSONObject card = cards.getJSONObject(j);
                if (card.has("Medias")) {
                    JSONArray kept = new JSONArray();
                    JSONArray inner = card.getJSONArray("Medias");
                    for (int k = 0; k < inner.length(); k++) {
                        if (matches(inner.getJSONObject(k), search)) {
                            kept.put(inner.getJSONObject(k));
                        }
                    }
                    if (kept.length() > 0) {
                        medias.put("c" + card.getJSONObject("Category").optInt("CategoryId"), new JSONObject()
                                .put("Category", card.getJSONObject("Category")).put("Medias", kept));
                    }
                } else if (matches(card, search)) {
                    medias.put("m" + (card.has("SelfieMediaId") ? "s" + card.optString("SelfieMediaId") : card.optString("MediaId")), card);
                }
            }
            if (medias.length() > 0 || search.isEmpty()) {
                out.put("c" + header.optInt("CategoryId"), new JSONObject().put("Category", header).put("Medias", medias));
            }
        }
        return out;
    }

    /** Any word of the search in the title (upper case); an empty search keeps every card. */
    private static boolean matches(JSONObject card, String search) {
        if (search.isEmpty()) {
            return true;
        }
        String title = card.optString("Title").toUpperCase(Locale.US);
        for (String word : search.split("\\s+")) {
            if (!word.isEmpty() && title.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** A stored selfie as the card the app shows (MediaType S, played from its Id). */
    private static JSONObject selfieCard(JSONObject selfie) throws JSONException {
        JSONObject card = new JSONObject()
                .put("MediaType", "S")
                .put("MediaId", "S" + selfie.optString("SelfieMediaId"))
                .put("ShareDisabled", 0)
                .put("PostDisabled", 1)
                .put("PreviewUrl", "");
        for (String key : new String[]{"SelfieMediaId", "Id", "ThumbnailUrl", "Title", "Message", "LengthInSec", "Sequence", "Times",
                "TemplateId"}) {
            if (selfie.has(key)) {
                card.put(key, selfie.get(key));
            }
        }
        return card;
    }

    /** 104: a title and message are approved unless empty or holding a word the seed blocks. */
    private static JSONObject approve(StubServer s, JSONObject video) throws JSONException {
        String title = video == null ? "" : video.optString("Title").trim();
        String message = video == null ? "" : video.optString("Message").trim();
        if (title.isEmpty() || message.isEmpty()) {
            return new JSONObject().put("Approved", 0).put("Text", "A selfie video needs a title and a message.");
        }
        String text = (title + " " + message).toUpperCase(Locale.US);
        JSONArray blocked = s.list("MediaSelfieBlockedWords");
        for (int i = 0; i < blocked.length(); i++) {
            if (text.contains(blocked.getString(i))) {
                return new JSONObject().put("Approved", 0)
                        .put("Text", "Health claims such as \"" + blocked.getString(i).toLowerCase(Locale.US) + "\" are not allowed in selfie videos.");
            }
        }
        return new JSONObject().put("Approved", 1);
    }

    /** 100: the video must be in the object store; the selfie goes last in the user's order. */
    private static JSONObject newSelfie(StubServer s, StubServer.Request r) throws Exception {
        JSONObject video = r.message.optJSONObject("SelfieVideo");
        if (video == null || video.optString("Url").isEmpty()) {
            throw new StubServer.Refused("The selfie video has no address.");
        }
        String url = video.getString("Url");
        String prefix = s.url() + "/";
        if (!url.startsWith(prefix) || s.object(url.substring(prefix.length())) == null) {
            throw new StubServer.Refused("The selfie video was not uploaded.");
        }
        if (approve(s, video).optInt("Approved") == 0) {
            throw new StubServer.Refused("The title or message of the selfie video was not approved.");
        }
        int sequence = 0;
        for (JSONObject other : s.owned("Selfies", r.userId())) {
            sequence = Math.max(sequence, other.optInt("Sequence") + 1);
        }
        JSONObject selfie = new JSONObject()
                .put("UserId", r.userId())
                .put("SelfieMediaId", String.valueOf(s.nextId()))
                .put("Id", url)
                .put("ThumbnailUrl", video.optString("ThumbnailUrl"))
                .put("Title", video.optString("Title"))
                .put("Message", video.optString("Message"))
                .put("LengthInSec", video.optInt("Length"))
                .put("Sequence", sequence)
                .put("Times", times(video));
        s.list("Selfies").put(selfie);
        return selfieCard(selfie);
    }

    /** 102: title, message and the whole list of product times. */
    private static JSONObject editSelfie(StubServer s, StubServer.Request r) throws Exception {
        JSONObject video = r.message.optJSONObject("SelfieVideo");
        JSONObject selfie = selfie(s, r, video);
        if (video.optString("Title").trim().isEmpty() || video.optString("Message").trim().isEmpty()) {
            throw new StubServer.Refused("A selfie video needs a title and a message.");
        }
        selfie.put("Title", video.optString("Title")).put("Message", video.optString("Message")).put("Times", times(video));
        return new JSONObject();
    }

    /** 103: new sequence numbers for the user's selfies. */
    private static JSONObject orderSelfies(StubServer s, StubServer.Request r) throws Exception {
        JSONArray order = r.message.optJSONArray("SelfieVideos");
        Map<JSONObject, Integer> sequences = new LinkedHashMap<>();
        for (int i = 0; order != null && i < order.length(); i++) {
            JSONObject entry = order.getJSONObject(i);
            sequences.put(selfie(s, r, entry), entry.optInt("Sequence"));
        }
        for (Map.Entry<JSONObject, Integer> e : sequences.entrySet()) {
            e.getKey().put("Sequence", e.getValue());
        }
        return new JSONObject();
    }

    /** The user's stored selfie named by SelfieVideoId; another user's or an unknown id is refused. */
    private static JSONObject selfie(StubServer s, StubServer.Request r, JSONObject video) throws Exception {
        String id = video == null ? "" : video.optString("SelfieVideoId");
        for (JSONObject selfie : s.owned("Selfies", r.userId())) {
            if (selfie.optString("SelfieMediaId").equals(id)) {
                return selfie;
            }
        }
        throw new StubServer.Refused("This selfie video does not exist.");
    }

    /** Times as sent, each with a start before its stop. */
    private static JSONArray times(JSONObject video) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray times = video.optJSONArray("Times");
        for (int i = 0; times != null && i < times.length(); i++) {
            JSONObject t = times.getJSONObject(i);
            double start;
            double stop;
            try {
                start = Double.parseDouble(t.optString("StartTime"));
                stop = Double.parseDouble(t.optString("StopTime"));
            } catch (NumberFormatException e) {
                throw new StubServer.Refused("A product time is not a number.");
            }
            if (start < 0 || stop <= start) {
                throw new StubServer.Refused("A product time must end after it starts.");
            }
            out.put(new JSONObject().put("ProductId", t.optString("ProductId")).put("StartTime", t.optString("StartTime"))
                    .put("StopTime", t.optString("StopTime")));
        }
        return out;
    }
}
