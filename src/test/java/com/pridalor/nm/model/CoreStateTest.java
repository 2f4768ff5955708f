package com.pridalor.nm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.saxrssreader.RssFeed;
import com.pridalor.nm.helper.saxrssreader.RssReader;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.LocString;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

/** The app state, the API dates, branded strings and the RSS reader. */
@RunWith(RobolectricTestRunner.class)
public class CoreStateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stateSurvivesARestartAndIsGoneAfterClearAll() {
        Globals.setSessionId(context, "S7-1");
        Globals.setAppMode(context, Types.RoleType.DISTRIBUTOR.getValue());
        Globals.setUnreadAlertCount(context, "3");
        Globals.sessionId = "";
        Globals.sUnreadAlerts = "0";

        Globals.setFromSharedPreferences(context);
        assertEquals("S7-1", Globals.sessionId);
        assertEquals("3", Globals.sUnreadAlerts);

        Globals.clearAll(context);
        Globals.setFromSharedPreferences(context);
        assertEquals("", Globals.sessionId);
        assertEquals("0", Globals.sUnreadAlerts);
        assertFalse(Globals.activationComplete);
    }

    @Test
    public void apiDatesAreUtcAndTheNoDateValueIsNull() {
        Calendar c = Lib.ApiStringToDate("2026-03-01 23:30");
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(c.getTimeInMillis());
        assertEquals(23, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(1, utc.get(Calendar.DAY_OF_MONTH));
        assertNull(Lib.ApiStringToDate("0000-00-00 00:00"));
        assertNull(Lib.ApiStringToDate("soon"));
    }

    @Test
    public void brandedTextWinsOverTheBundledString() throws Exception {
        Branding.init(context);
        assertEquals(context.getString(R.string.ALERTS_TAG), LocString.getString(context, R.string.ALERTS_TAG));
        Branding.strings = new JSONObject("{\"ALERTS_TAG\":{\"en\":\"Messages\"}}");
        assertEquals("Messages", LocString.getString(context, R.string.ALERTS_TAG));
    }

    @Test
    public void rssReaderReadsTheItemsOfAFeed() throws Exception {
        String xml = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
                + "<item><title>First</title><link>http://127.0.0.1/1</link><description>One</description></item>"
                + "<item><title>Second</title><link>http://127.0.0.1/2</link></item></channel></rss>";
        RssFeed feed = RssReader.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, feed.getRssItems().size());
        assertEquals("First", feed.getRssItems().get(0).getTitle());
        assertEquals("http://127.0.0.1/2", feed.getRssItems().get(1).getLink());
        assertTrue(feed.getRssItems().get(0).getDescription().contains("One"));
    }
}
