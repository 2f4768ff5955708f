/*
 * Stores JSON objects as strings in the private "Cache" SharedPreferences file and reads them
 * back. An entry is keyed by the key alone or, when the id is non-empty, by key + "_" + id. The
 * check, read and save methods all apply this same rule, so an object saved with a key and id is
 * found again only with that same pair.
 */
package com.pridalor.nm.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class CacheHelper {

    private Context context;

    private CacheHelper(Context context) {
        this.context = context;
    }

    /**
     * Every call returns a new helper bound to the given context; no instance is shared.
     */
    public static CacheHelper getInstance(Context context) {
        return new CacheHelper(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private String getObject(String key) {
        SharedPreferences prefs = context.getSharedPreferences("Cache", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    private String getObject(String key, String id) {
        SharedPreferences prefs = context.getSharedPreferences("Cache", Context.MODE_PRIVATE);
        return prefs.getString(key + "_" + id, null);
    }

    public boolean isCached(String key, String id) {
        String objStr;
        // Here id "0" checks key_0, as getJsonFromCache and saveJsonToCache use key_0 for it.
        if (id != null && !id.isEmpty()) {
            objStr = getObject(key, id);
        } else {
            objStr = getObject(key);
        }
        if (objStr != null) {
            return true;
        }
        return false;
    }

    public JSONObject getJsonFromCache(String key, String id) {
        String objStr;
        if (id != null && !id.isEmpty()) {
            objStr = getObject(key, id);
        } else {
            objStr = getObject(key);
        }
        JSONObject res = null;
        // A missing entry and a stored string that is not valid JSON both yield null.
        if (objStr != null) {
            try {
                res = new JSONObject(objStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public void saveJsonToCache(JSONObject obj, String key, String id) {
        String objectKey = key;
        if (id != null && !id.isEmpty()) {
            objectKey = objectKey + "_" + id;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("Cache", Context.MODE_PRIVATE).edit();
        editor.putString(objectKey, obj.toString());
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // an immediate read sees the new value.
        editor.apply();
    }
}
