package com.pridalor.nm.model.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.pridalor.nm.model.AlertItem;
import com.pridalor.nm.model.Banner;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.ResultTrackingItem;
import com.pridalor.nm.model.Types;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/** The request envelopes the builders make, their optional parts, and the stored banners. */
@RunWith(RobolectricTestRunner.class)
public class BuildersTest {

    private static JSONObject message(JSONObject request) throws Exception {
        JSONObject api = request.getJSONObject("pridaLorApi");
        assertTrue(api.getJSONObject("Id").has("Device"));
        return api.getJSONObject("Message");
    }

    @Test
    public void optionalPartsAreSentOnlyWhenGiven() throws Exception {
        AlertItem oldest = new Gson().fromJson("{\"AlertId\":12,\"CreateDate\":\"2026-05-04 10:20\"}", AlertItem.class);
        JSONObject paged = message(AlertListMessage.create(oldest, true, Types.AlertFilterType.UNREAD, "SALE"));
        assertEquals(12, paged.getInt("OldestAlertId"));
        assertEquals("2026-05-04 10:20", paged.getString("OldestAlertDate"));
        assertEquals(1, paged.getInt("Append"));
        assertEquals(Types.AlertFilterType.UNREAD.getValue(), paged.getInt("Filter"));
        assertEquals("SALE", paged.getString("Search"));
        JSONObject first = message(AlertListMessage.create(null, false, null, ""));
        assertFalse(first.has("OldestAlertId") || first.has("Filter") || first.has("Search"));

        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        at.set(2026, Calendar.JUNE, 2, 9, 5);
        assertEquals("2026-06-02 09:05", message(MemberSetReminderMessage.create(5, at)).getJSONObject("Member").getString("ReminderScheduleDateTime"));
        assertEquals("", message(MemberSetReminderMessage.create(5, null)).getJSONObject("Member").getString("ReminderScheduleDateTime"));

        JSONObject near = message(EventsMessage.create("60601", 25));
        assertEquals("60601", near.getString("ZipCode"));
        assertEquals(25, near.getInt("DistanceInMile"));
        JSONObject all = message(EventsMessage.create("", 0));
        assertFalse(all.has("ZipCode") || all.has("DistanceInMile"));

        assertEquals(1, message(ServerLogMessage.create("FCM: cannot find AlertId 3", true)).getInt("Error"));
        assertEquals(0, message(ServerLogMessage.create("Hourly call")).getInt("Error"));
    }

    @Test
    public void publicCallsBuildTheirRequests() throws Exception {
        JSONObject report = ReportMessage.create();
        assertEquals(3, message(report).getInt("Type"));
        JSONObject user = report.getJSONObject("pridaLorApi").getJSONObject("Id").getJSONObject("User");
        assertEquals("", user.getString("UserId"));
        assertFalse(user.has("Signature"));

        JSONArray fields = new JSONArray("[{\"City\":\"Oslo\"},{\"Zip\":\"0150\"},{\"City\":\"Bergen\"}]");
        JSONObject profile = message(ProfileModifyMessage.create(fields));
        assertEquals(25, profile.getInt("Type"));
        assertEquals("Bergen", profile.getJSONObject("Fields").getString("City"));
        assertFalse(message(ProfileModifyMessage.create(null)).has("Fields"));

        MemberItem member = new Gson().fromJson("{\"MemberId\":9,\"Notes\":\"Call after 5\"}", MemberItem.class);
        JSONObject note = message(MemberNoteMessage.create(member));
        assertEquals(39, note.getInt("Type"));
        assertEquals("Call after 5", note.getJSONObject("Member").getString("Notes"));
        assertEquals(40, message(NewsFeedMessage.create()).getInt("Type"));

        ResultTrackingItem item = new ResultTrackingItem();
        item.resultTrackId = -1;
        item.goalWeight = -1;
        item.weight = 180;
        JSONObject add = message(ResultTrackingAddMessage.create(item));
        assertEquals(49, add.getInt("Type"));
        assertFalse(add.has("ResultTrackId") || add.has("GoalWeight") || add.has("PhotoExist"));
        item.resultTrackId = 4;
        item.photoTempFileName = "p.jpg";
        add = message(ResultTrackingAddMessage.create(item));
        assertEquals(4, add.getInt("ResultTrackId"));
        assertEquals("1", add.getString("PhotoExist"));
        assertEquals(47, message(ResultTrackingListMessage.create()).getInt("Type"));
        assertEquals(4, message(ResultTrackingDelMessage.create(4)).getInt("ResultTrackId"));
        assertEquals(51, message(ResultTrackingStartOverMessage.create()).getInt("Type"));

        HashMap<String, String> info = new HashMap<>();
        info.put("Credits", "5");
        JSONObject credits = message(CreditsPurchaseMessage.create(info));
        assertEquals(90, credits.getInt("Type"));
        assertEquals("5", credits.getJSONObject("PurchaseInfo").getString("Credits"));
        JSONObject payment = message(PaymentInfoMessage.create(info));
        assertEquals(97, payment.getInt("Type"));
        assertEquals("1", payment.getString("NoLog"));
        assertEquals("5", payment.getJSONObject("PaymentInfo").getString("Credits"));
        JSONObject history = message(SampleHistoryInfoMessage.create(31));
        assertEquals(105, history.getInt("Type"));
        assertEquals(31, history.getInt("SampleHistoryId"));
    }

    @Test
    public void storedBannersAreReadWithTheirFilesInIndexOrder() {
        Globals.bannerArrayStr = "[{\"Files\":[{\"File\":\"b.png\",\"Index\":1},{\"File\":\"a.png\",\"Index\":0}],"
                + "\"Url\":\"html2\",\"Ext\":0,\"AutoSlideDelaySec\":0},{\"Url\":\"x\",\"BorderLineBottomColor\":[9]}]";
        List<Banner> banners = Banner.getBannerList();
        assertEquals(2, banners.size());
        assertTrue(banners.get(0).mFiles.get(0).mFile.endsWith("/a.png"));
        assertEquals(10, banners.get(0).mAutoSlideDelaySec);
        assertEquals(new ArrayList<>(List.of(9, 0, 0)), banners.get(1).mBorderLineBottomColor);
        Globals.bannerArrayStr = "not json";
        assertTrue(Banner.getBannerList().isEmpty());
        Globals.bannerArrayStr = null;
    }
}
