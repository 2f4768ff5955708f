/*
 * Checks that cached JSON entries are stored under a key and an id in the "Cache" preferences, so
 * that every CacheHelper instance sees the same entries.
 */
package com.pridalor.nm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheHelperTest {

    @Test
    public void entriesAreKeptUnderKeyAndIdAndSharedByEveryWrapper() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CacheHelper.getInstance(context).saveJsonToCache(new JSONObject().put("Name", "Ann"), "Profile", "42");
        // An entry saved with a null id is read back with an empty id below, but not with "0".
        CacheHelper.getInstance(context).saveJsonToCache(new JSONObject().put("Count", 3), "72", null);

        CacheHelper other = CacheHelper.getInstance(context);
        assertEquals("Ann", other.getJsonFromCache("Profile", "42").getString("Name"));
        assertTrue(other.isCached("Profile", "42"));
        assertFalse(other.isCached("Profile", "43"));
        assertNull(other.getJsonFromCache("Profile", "43"));
        assertEquals(3, other.getJsonFromCache("72", "").getInt("Count"));
        assertFalse(other.isCached("72", "0"));
        // The stored preference name joins the key and the id with an underscore, and the value is
        // the JSON text.
        assertEquals("{\"Name\":\"Ann\"}", context.getSharedPreferences("Cache", Context.MODE_PRIVATE).getString("Profile_42", null));
    }
}
