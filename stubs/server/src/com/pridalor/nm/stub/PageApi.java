package com.pridalor.nm.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in backend, web pages: type 41 returns the page the app names in PageName (HTML<n> and
 * EXTHTML<n> menu pages, VIEWHELP<id> help pages, the preloaded page, the initial action) from the
 * seeded "Pages" (seed/pages.json). A page in the user's language is taken over one without a
 * Language. The reply echoes PageName and always has Html (empty for a page that only names a Url).
 */
public class PageApi {

    static final String[] FIELDS = {"Url", "ExternalWeb", "HideBottomToolbar", "UseAndroidViewPortSettings", "Button"};

    public static void register(StubServer s) {
        s.on(41, r -> {
            String name = r.message.optString("PageName");
            JSONObject page = page(s.list("Pages"), name, r.language());
            if (page == null) {
                throw new StubServer.Refused("The page " + name + " is not available.");
            }
            JSONObject reply = new JSONObject()
                    .put("PageName", name)
                    .put("Html", page.optString("Html", ""));
            for (String field : FIELDS) {
                if (page.has(field)) {
                    reply.put(field, page.get(field));
                }
            }
            return reply;
        });
    }

    /** The page of that name (names compared ignoring case), in the language if there is one. */
    static JSONObject page(JSONArray pages, String name, String language) {
        JSONObject any = null;
        for (int i = 0; i < pages.length(); i++) {
            JSONObject p = pages.optJSONObject(i);
            if (p == null || !p.optString("PageName").equalsIgnoreCase(name)) {
                continue;
            }
            if (p.optString("Language").equalsIgnoreCase(language)) {
                return p;
            }
            if (!p.has("Language") && any == null) {
                any = p;
            }
        }
        return any;
    }
}
