/*
 * Drives FCMService directly with RemoteMessages built in the test, against the app harness and
 * its stub server, and checks what reaches the user. While the activity shows, a push opens an
 * in-app dialog whose buttons can open the alert or set a member reminder. With the activity
 * stopped, a push becomes a system notification whose content and action intents lead back into
 * the app. newAlert first adds the alert to the stub server's data so that the app can later fetch
 * it. A new push token is sent only once the user is activated.
 */
package com.pridalor.nm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;

import com.google.firebase.messaging.RemoteMessage;
import com.pridalor.nm.AppHarness;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.stub.StubServer;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.MemberListFragment;
import com.pridalor.nm.view.WebPageFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new harness and stub server, which tearDown closes.
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private void home() {
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
    }

    /** The backend creates an alert for Ann and pushes it. */
    private RemoteMessage.Builder newAlert(int alertId, String title) throws Exception {
        // The alert row belongs to user 7 and starts with Status 0, which the server treats as
        // unread. Opening the alert later turns that status to 1.
        app.server.list("Alerts").put(new JSONObject().put("UserId", 7).put("AlertId", alertId).put("Status", 0)
                .put("CreateDate", "2026-12-16 08:00").put("Title", title).put("Text", "Pushed text")
                .put("Html", "<html><body><h2>" + title + "</h2><p>Pushed page</p></body></html>"));
        // A builder is returned rather than a message, so that tests can add more data keys before
        // building it.
        return new RemoteMessage.Builder("app@fcm").addData("AlertId", String.valueOf(alertId))
                .addData("badge", "7").addData("title", title).addData("body", "Open the app to read it.");
    }

    private void deliver(RemoteMessage message) {
        // setupService gives a service that has run onCreate. onMessageReceived is then called on
        // the test thread, and settle lets the resulting UI work finish.
        Robolectric.setupService(FCMService.class).onMessageReceived(message);
        app.settle();
    }

    /**
     * The priority values order the buttons: the action with priority 1 (SetReminder) comes before
     * the one with priority 2 (ShowMember). This holds both in the dialog and in the
     * notification's actions array.
     */
    private static String actions() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("identifier", "ShowMember").put("btnLblTag", "ab_view_details").put("priority", 2))
                .put(new JSONObject().put("identifier", "SetReminder").put("btnLblTag", "ab_set_reminder").put("priority", 1))
                .toString();
    }

    /**
     * This presses the positive button of whichever dialog opened last. The reminder flow shows
     * two pickers in a row, so tests call it twice.
     */
    private void confirmPicker() {
        Dialog picker = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    // AL4: while the app shows, a push opens the in-app dialog; View opens the alert; a repeated push is ignored
    @Test
    public void pushWhileShowingOpensTheDialogAndTheAlert() throws Exception {
        home();
        deliver(newAlert(5101, "New product launch").build());
        List<String> texts = app.dialogTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("NM", "New product launch\nOpen the app to read it.", "View", "Close")));
        // The unread count comes from the push's badge value, not from the server.
        assertEquals("7", Globals.sUnreadAlerts);

        app.clickInDialog("View");
        app.waitFor("the alert page", () -> app.top() instanceof WebPageFragment);
        // Request type 8 is the alert fetch. Its Alert.AlertId must match the pushed alert.
        assertEquals(5101, app.server.sent(8).get(0).getJSONObject("Alert").getInt("AlertId"));
        assertEquals(1, StubServer.find(app.server.db.optJSONArray("Alerts"), "AlertId", 5101).getInt("Status"));

        deliver(newAlert(5101, "New product launch").build());
        // A second delivery of the same AlertId, after it was already shown, opens no dialog.
        assertNull("the same alert again shows nothing", app.dialog());
    }

    /** AL4: a push whose notification part has a body but no title shows the body alone. */
    @Test
    public void pushWithABodyButNoTitleShowsTheBody() throws Exception {
        home();
        // The gcm.n. keys form the notification part that RemoteMessage.getNotification reads.
        // Here the part has a body and no title.
        deliver(newAlert(5104, "x").addData("gcm.n.e", "1").addData("gcm.n.body", "Body only").build());
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Body only"));
    }

    // AL4 + AL6: the dialog's actions come by priority; Set reminder picks a time and sets it on the server
    @Test
    public void pushActionsSetAMemberReminder() throws Exception {
        home();
        deliver(newAlert(5102, "Follow up with Bob").addData("actions", actions())
                .addData("actionInfo", "{\"memberId\":\"501\"}").build());
        List<String> texts = app.dialogTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Set reminder", "View", "View details", "Close")));
        // Set reminder, from the priority-1 action, appears before the dialog's own View button.
        assertTrue(texts.toString(), texts.indexOf("Set reminder") < texts.indexOf("View"));

        app.clickInDialog("Set reminder");
        confirmPicker();
        confirmPicker();
        // Request type 106 sets the reminder. The stub server stores the same
        // ReminderScheduleDateTime on member 501.
        JSONObject sent = app.server.sent(106).get(0).getJSONObject("Member");
        assertEquals(501, sent.getInt("MemberId"));
        JSONObject bob = StubServer.find(app.server.db.optJSONArray("Members"), "MemberId", 501);
        assertEquals(sent.getString("ReminderScheduleDateTime"), bob.getString("ReminderScheduleDateTime"));
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().stream().anyMatch(t -> t.startsWith("You will be reminded of Bob Smith")));
    }

    // AL6 from the alert's page: a past time is refused and nothing is sent; a future one is set
    @Test
    public void reminderLinkOnTheAlertPageRefusesAPastTime() throws Exception {
        home();
        app.activity().getAlert(5002, true);
        app.waitFor("the alert page", () -> app.top() instanceof WebPageFragment);
        android.webkit.WebView webView = app.top().getView().findViewById(com.pridalor.nm.R.id.webView);
        // Calling the WebView client directly acts as a tap on the page's reminder link for member
        // 501.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "pridalor:Alert:SetReminder:501");
        app.settle();
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2020, 0, 15);
        confirmPicker();
        confirmPicker();
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Please choose a date and time in the future."));
        // A refused time shows a message and sends no type-106 request.
        assertTrue(app.server.sent(106).isEmpty());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "pridalor:Alert:SetReminder:501");
        app.settle();
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, 4, 25);
        confirmPicker();
        confirmPicker();
        assertTrue(StubServer.find(app.server.db.optJSONArray("Members"), "MemberId", 501)
                .getString("ReminderScheduleDateTime").startsWith("2030-05-2"));
    }

    // AL4: with the app in the background the push becomes a notification; its tap and its action button reach the app
    @Test
    public void pushInTheBackgroundPostsANotificationWithActions() throws Exception {
        home();
        // Pausing and stopping the activity puts the app in the background, so the push is posted
        // as a notification instead of a dialog.
        app.controller.pause().stop();
        deliver(newAlert(5103, "Weekly summary").addData("actions", actions())
                .addData("actionInfo", "{\"memberId\":\"501\"}").build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, nm.getActiveNotifications().length);
        // Using the AlertId as the notification id ties the notification to its alert.
        assertEquals("the notification id is the alert's", 5103, nm.getActiveNotifications()[0].getId());
        Notification n = nm.getActiveNotifications()[0].getNotification();
        assertEquals("Weekly summary", shadowOf(n).getContentTitle().toString());
        assertEquals("Set reminder", n.actions[0].title.toString());
        assertEquals("View details", n.actions[1].title.toString());

        app.controller.restart().resume();
        // Delivering the content intent's saved Intent as a new intent acts as a tap on the
        // notification.
        app.controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        app.waitFor("the alert page", () -> app.top() instanceof WebPageFragment);
        assertEquals(5103, app.server.sent(8).get(0).getJSONObject("Alert").getInt("AlertId"));
        // Opening the alert this way removes its notification.
        assertEquals(0, shadowOf(nm).size());

        // actions[1] is the priority-2 ShowMember action, labelled View details, which leads to
        // member 501.
        PendingIntent showMember = n.actions[1].actionIntent;
        app.controller.newIntent(shadowOf(showMember).getSavedIntent());
        app.waitFor("Bob's details", () -> app.texts().contains("Bob Smith"));
        assertTrue(app.activity().getSupportFragmentManager().findFragmentByTag("MemberListFragment") instanceof MemberListFragment);
    }

    // AL5: a new push token goes to the server once the app is activated, and the reply's unread count is kept
    @Test
    public void newTokenIsSentOnlyAfterActivation() throws Exception {
        app.launch();
        // The app is launched but not yet activated, so this token produces no type-6 request.
        Robolectric.setupService(FCMService.class).onNewToken("token-before");
        app.settle();
        assertTrue(app.server.sent(6).isEmpty());

        app.activateAs("1001", "secret");
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        // Activation may already have sent type-6 requests, so the test counts them first and
        // waits for one more.
        int before = app.server.sent(6).size();
        // Resetting the count to "0" means that a later "6" can only come from the reply to the
        // token request.
        Globals.setUnreadAlertCount(app.activity(), "0");
        Robolectric.setupService(FCMService.class).onNewToken("token-1");
        app.waitFor("the token", () -> app.server.sent(6).size() > before);
        assertEquals("token-1", app.server.sent(6).get(before).getJSONObject("PushData").getString("DeviceToken"));
        JSONArray stored = app.server.user(7).getJSONArray("PushTokens");
        // The stub server appends each token to the user's PushTokens, so the newest token is the
        // last element.
        assertEquals("token-1", stored.getString(stored.length() - 1));
        app.waitFor("the unread count", () -> "6".equals(Globals.sUnreadAlerts));
    }
}
