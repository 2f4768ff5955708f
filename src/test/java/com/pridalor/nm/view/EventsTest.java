/*
 * Exercises the event screens end to end under Robolectric. Each test activates the app through an
 * AppHarness, moves around by tapping visible text or clicking view ids, and settles after every
 * action so that assertions read a finished screen. The tests check the rows and dialogs shown,
 * the JSON requests the harness's server records by type, and the data that server stores. The app
 * is started lazily, so a test can change stored data before the event list first loads, and
 * tearDown closes it only when a test started it. The last test checks only the event sort order
 * and never starts the app.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.AppHarness;
import com.pridalor.nm.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The tall screen matters because rowTitles reads only the RecyclerView's attached children, and
 * rows outside the laid-out area would be missing from the counts asserted below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1800dp")
public class EventsTest {

    /**
     * Stays null until start runs; openEvents and tearDown both test for that.
     */
    private AppHarness app;

    /** Activates the app; the tests of plain rules do without it. */
    private void start() throws Exception {
        app = new AppHarness();
        app.activate();
        // Later steps assume the home screen is on top, so startup has to finish before any tap.
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
    }

    @After
    public void tearDown() {
        // The sort-order test never starts the app, so there may be nothing to close.
        if (app != null) {
            app.close();
        }
    }

    private void openEvents() throws Exception {
        // A test that seeds stored data calls start first, and openEvents then reuses that app
        // instead of activating a second one.
        if (app == null) {
            start();
        }
        // Searching from the decor view lets the text match anywhere in the window, not only in
        // the top fragment.
        tap(app.activity().getWindow().getDecorView(), "Events");
        // Waiting for a row as well as the fragment matters because the list screen can be on top
        // before its reply has filled any rows.
        app.waitFor("the event list", () -> app.top() instanceof EventListFragment && rowTitles().size() > 0);
    }

    /** Taps the view showing that text (or the clickable parent holding it). */
    private void tap(View root, String text) {
        // find may return a label inside a row or a button, so the loop below climbs from it to
        // the view that takes the click.
        View v = AppHarness.find(root, text);
        if (v == null) {
            throw new AssertionError("no '" + text + "' on screen: " + app.texts());
        }
        // The climb stops at the first clickable ancestor, or at the root when the parent is no
        // longer a View, and clicks whatever it reached.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        // Settling after the click lets the next lookup or assertion see the click's effects.
        v.performClick();
        app.settle();
    }

    /** Types into a field of the screen on top (screens below may have views with the same id). */
    private void edit(int id, String text) {
        ((android.widget.EditText) app.top().getView().findViewById(id)).setText(text);
    }

    /**
     * Like edit, this looks up the id only in the top fragment's view, then settles so the next
     * step sees the result.
     */
    private void clickTop(int id) {
        app.top().getView().findViewById(id).performClick();
        app.settle();
    }

    /** The titles of the event rows shown. */
    private List<String> rowTitles() {
        // An empty list is returned while the RecyclerView is absent, so waitFor conditions on row
        // counts simply stay false until the list appears.
        List<String> out = new ArrayList<>();
        RecyclerView rv = app.view(R.id.rv_events);
        if (rv == null) {
            return out;
        }
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = rv.getChildAt(i).findViewById(R.id.eventListTitleTV);
            // Children without a title view, and rows that are not VISIBLE, are left out of the
            // titles.
            if (title != null && rv.getChildAt(i).getVisibility() == View.VISIBLE) {
                out.add(title.getText().toString());
            }
        }
        return out;
    }

    /**
     * Throws when no request of that type was recorded, so callers wait for a request count first.
     */
    private JSONObject lastSent(int type) {
        List<JSONObject> sent = app.server.sent(type);
        return sent.get(sent.size() - 1);
    }

    @Test
    public void ev1_listSearchMonthAndFilters() throws Exception {
        openEvents();
        List<String> all = rowTitles();
        // The fixture gives six events to an unfiltered list.
        assertEquals(all.toString(), 6, all.size());
        assertTrue(all.toString(), all.contains("Sunday brunch meetup") && all.contains("Philadelphia open house"));

        // search
        app.type(R.id.et_search_list, "BRUNCH");
        ((TextView) app.view(R.id.et_search_list)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        // The upper-case query still finds the lower-case title, so the search ignores case.
        assertEquals("[Sunday brunch meetup]", rowTitles().toString());
        app.click(R.id.img_icon_search_check);
        // The check icon ends the search and brings back all six rows.
        assertEquals(6, rowTitles().size());

        // location filter: 10 miles around 10001 (Hoboken is 2 miles off; a global and a telephone event stay)
        app.click(R.id.ll_right_action);
        app.type(R.id.et_zip_code, "10001");
        app.type(R.id.et_miles, "10");
        app.click(R.id.btn_apply);
        // The first type-11 request came from opening the list, so a count of 2 means the filtered
        // request has been sent; four of the six rows remain.
        app.waitFor("the filtered reply", () -> app.server.sent(11).size() == 2 && rowTitles().size() == 4);
        assertEquals("10001", lastSent(11).getString("ZipCode"));
        assertEquals(10, lastSent(11).getInt("DistanceInMile"));
        assertFalse(rowTitles().contains("Philadelphia open house"));
        assertTrue(rowTitles().toString(), rowTitles().contains("Wellness workshop") && rowTitles().contains("Leadership summit"));

        // category filter: Training (the restricted "Corporate" is not offered)
        app.click(R.id.ll_right_action);
        View categories = app.view(R.id.rv_filter_category);
        // The category list must not offer the restricted category at all.
        assertTrue(AppHarness.find(categories, "Corporate") == null);
        tap(categories, "Training");
        app.click(R.id.btn_apply);
        // The category narrows the location-filtered four rows to two, so both filters apply
        // together.
        app.waitFor("the category", () -> rowTitles().size() == 2);
        assertTrue(rowTitles().toString(), rowTitles().contains("Wellness workshop") && rowTitles().contains("Weekly team call"));

        // clear asks for every event again; OK after it applies no old category or zip
        app.click(R.id.ll_right_action);
        app.click(R.id.btn_clear);
        // The requests so far are the first load, location, category and now clear, which makes 4;
        // the clear request also brings back all six rows.
        app.waitFor("the unfiltered reply", () -> app.server.sent(11).size() == 4 && rowTitles().size() == 6);
        // A request without ZipCode is the unfiltered one.
        assertFalse(lastSent(11).has("ZipCode"));
        app.click(R.id.ll_right_action);
        app.click(R.id.btn_apply);
        app.waitFor("the reply", () -> app.server.sent(11).size() == 5);
        // This fifth request must not carry the zip from before the clear.
        assertFalse(lastSent(11).has("ZipCode"));
        assertEquals(6, rowTitles().size());

        // month view: the day of tomorrow's team call
        app.click(R.id.btn_month);
        // Tomorrow's day of the month selects the cell to tap.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, 1);
        // The month view's container is found by this numeric id, and the taps below search only
        // inside it.
        View month = app.view(0x7FFFFFF9);
        // On the last day of a month tomorrow's day is 1, which lies in the next month, so the
        // view is first moved on with the next-month arrow.
        if (day.get(java.util.Calendar.DAY_OF_MONTH) == 1) {
            tap(month, "\u203A");
        }
        tap(month, String.valueOf(day.get(java.util.Calendar.DAY_OF_MONTH)));
        assertTrue(rowTitles().toString(), rowTitles().contains("Weekly team call"));
    }

    /** The stored event as the stand-in keeps it. */
    private JSONObject stored(int eventId) throws Exception {
        // Looks the event up by EventId in the server's stored Events; ev3 relies on it returning
        // null once the event is deleted.
        return com.pridalor.nm.stub.StubServer.find(app.server.db.getJSONArray("Events"), "EventId", eventId);
    }

    private void openEvent(String title) {
        // Taps the title inside the event list, so a title shown elsewhere on screen cannot be hit
        // instead.
        tap(app.view(R.id.rv_events), title);
        app.waitFor("the event details", () -> app.top() instanceof EventDetailsFragment);
    }

    @Test
    public void ev2_detailsMapAttendAndCancel() throws Exception {
        openEvents();
        openEvent("Product launch evening");
        List<String> texts = app.texts();
        // The details show the owner, the category, the scope and the telephone as separate texts.
        assertTrue(texts.toString(), texts.contains("Bob Sample") && texts.contains("Business meeting"));
        assertTrue(texts.toString(), texts.contains("Global") && texts.contains("5550100501"));
        // The address lines are joined with the platform line separator, unlike the map text
        // below, which uses a plain newline.
        assertTrue(texts.toString(), texts.contains("350 W 31st St" + System.lineSeparator() + "New York, NY 10001"
                + System.lineSeparator() + "USA"));

        app.click(R.id.eventViewMapRL);
        assertTrue(app.top() instanceof MapViewFragment);
        // Coordinates are shown with six decimal places.
        assertTrue(app.texts().toString(), app.texts().contains("Latitude: 40.750600\nLongitude: -73.997200"));
        app.click(R.id.btn_open_map);
        android.content.Intent map = shadowOf(app.activity()).getNextStartedActivity();
        // The geo URI repeats the same six-decimal coordinates as the query.
        assertEquals("geo:40.750600,-73.997200?q=40.750600,-73.997200", map.getDataString());
        // Back must return from the map to the details screen, not to the list.
        app.activity().onBackPressed();
        app.settle();
        assertTrue(app.top() instanceof EventDetailsFragment);

        // No declines only the reminder: the reply's Reminder is 0, attending must come from Attending
        app.click(R.id.eventAttendButtonB);
        app.clickInDialog("No");
        app.waitFor("the attend reply", () -> app.dialogTexts().contains("You are attending \"Product launch evening\"."));
        // The type-22 request marks attendance while keeping the reminder off.
        assertEquals(1, lastSent(22).getJSONObject("Event").getInt("Attending"));
        assertEquals(0, lastSent(22).getJSONObject("Event").getInt("Reminder"));
        // The server stores user 7's attendee record with Reminder 0 as well.
        assertEquals(0, com.pridalor.nm.stub.StubServer.find(stored(501).getJSONArray("Attendees"), "UserId", 7).getInt("Reminder"));
        app.clickInDialog("OK");
        // After attending, the same button offers to cancel.
        assertEquals("Cancel attendance", ((TextView) app.view(R.id.eventAttendButtonTV)).getText().toString());

        app.click(R.id.eventAttendButtonB);
        app.clickInDialog("Yes");
        // Cancelling needs the Yes of a second confirmation before the request is sent.
        app.waitFor("the cancel reply", () -> app.dialogTexts().contains("You are no longer attending \"Product launch evening\"."));
        app.clickInDialog("OK");
        // Cancelling removes user 7 from the stored attendees.
        assertFalse(stored(501).getJSONArray("Attendees").toString().contains("\"UserId\":7"));
        assertEquals("Attend", ((TextView) app.view(R.id.eventAttendButtonTV)).getText().toString());
    }

    /** EV2: an event with a zip code but no coordinates opens its details, with no map row. */
    @Test
    public void ev2_anEventWithAZipButNoCoordinatesOpensWithoutAMap() throws Exception {
        // Starting first lets the stored event be changed before openEvents loads the list;
        // openEvents then skips its own start.
        start();
        stored(503).put("ZipCode", "10001");
        openEvents();
        openEvent("Weekly team call");
        assertTrue(app.top() instanceof EventDetailsFragment);
        // The map row is hidden rather than failing the screen when only a zip code is known.
        assertEquals(View.GONE, app.top().getView().findViewById(R.id.eventViewMapRL).getVisibility());
    }

    @Test
    public void ev3_createInviteByEmailEditAndDeleteOwnEvent() throws Exception {
        openEvents();
        // a restart: the send methods come from the preferences
        com.pridalor.nm.model.Globals.methodsSequence = null;
        // Rebuilds the send-method globals from the preferences after they were cleared.
        com.pridalor.nm.model.Globals.setFromSharedPreferences(app.activity());
        app.click(R.id.eventButtonFooterRight);
        assertTrue(app.top() instanceof EventEditCreateFragment);
        edit(R.id.titleTEId, "Spring kickoff");
        edit(R.id.descTEId, "Meet the new team.");
        edit(R.id.et_zip_code, "11201");
        // The action button on the create screen saves the event.
        clickTop(R.id.view_action);
        app.waitFor("the create reply", () -> app.dialog() != null);
        // the user has members to invite, so the app offers to send invitations
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Do you want to send invitations to the new event?"));
        app.clickInDialog("Yes");
        app.waitFor("the send screen", () -> app.top() instanceof SendFragment);
        edit(R.id.firstNameTEId, "Hal");
        edit(R.id.lastNameTEId, "Prospect");
        edit(R.id.emailTEId, "hal@example.com");
        // The first next accepts the contact and the second passes the review; the send method is
        // then chosen and the last next sends.
        clickTop(R.id.view_next);
        clickTop(R.id.view_next);
        tap(app.top().getView(), "Email");
        clickTop(R.id.view_next);
        // A type-32 request marks the invitation as sent.
        app.waitFor("the invite reply", () -> app.server.sent(32).size() > 0);
        android.content.Intent mail = shadowOf(app.activity()).getNextStartedActivity();
        // An Email invitation opens a mailto intent that carries the recipient in EXTRA_EMAIL.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("hal@example.com", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
        assertTrue(rowTitles().toString(), rowTitles().contains("Spring kickoff"));
        // The created event is compared with what the type-12 request sent.
        JSONObject created = lastSent(12).getJSONObject("Event");
        JSONObject event = com.pridalor.nm.stub.StubServer.find(app.server.db.getJSONArray("Events"), "Title", "Spring kickoff");
        assertEquals(7, event.getInt("OwnerUserId"));
        // The stored city is Brooklyn although only the zip 11201 was entered.
        assertEquals("Brooklyn", event.getString("City"));
        assertEquals(created.getString("DateTime"), event.getString("DateTime"));

        // edit it from its details
        openEvent("Spring kickoff");
        // On the details of the user's own event the action button opens the editor.
        clickTop(R.id.view_action);
        assertTrue(app.top() instanceof EventEditCreateFragment);
        edit(R.id.titleTEId, "Spring kickoff party");
        clickTop(R.id.view_action);
        app.waitFor("the edit reply", () -> app.dialogTexts().contains("Your event was updated."));
        app.clickInDialog("OK");
        // Confirming the update returns to the details, which show the new title.
        assertTrue(app.top() instanceof EventDetailsFragment);
        assertEquals("Spring kickoff party", ((TextView) app.view(R.id.titleTEId)).getText().toString());
        assertEquals("Spring kickoff party", stored(event.getInt("EventId")).getString("Title"));
        // Back returns to the list, which must show the renamed row.
        app.activity().onBackPressed();
        app.settle();
        assertTrue(rowTitles().toString(), rowTitles().contains("Spring kickoff party"));

        // delete it with a long press
        View row = AppHarness.find(app.view(R.id.rv_events), "Spring kickoff party");
        ((View) row.getParent()).performLongClick();
        // The long press opens a confirmation that needs Yes before deleting.
        app.settle();
        app.clickInDialog("Yes");
        app.waitFor("the delete reply", () -> !rowTitles().contains("Spring kickoff party"));
        // The type-31 request names the deleted event's id.
        assertEquals(event.getInt("EventId"), lastSent(31).getJSONObject("Event").getInt("EventId"));
        assertEquals(null, stored(event.getInt("EventId")));
    }

    @Test
    public void ev4_inviteToOwnEvent() throws Exception {
        // right after activation (the media catalogue never opened); the phone has an SMS app
        start();
        // Registering an activity for the smsto intent gives the package manager an SMS app to
        // resolve.
        android.content.pm.ResolveInfo smsApp = new android.content.pm.ResolveInfo();
        smsApp.activityInfo = new android.content.pm.ActivityInfo();
        smsApp.activityInfo.packageName = "com.example.sms";
        smsApp.activityInfo.name = "Compose";
        shadowOf(app.activity().getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:5550199001")), smsApp);

        openEvents();
        openEvent("Wellness workshop");
        // The invite button of the event details opens the send screen.
        app.click(R.id.eventInviteButtonB);
        app.waitFor("the send screen", () -> app.top() instanceof SendFragment);
        edit(R.id.firstNameTEId, "Gina");
        edit(R.id.lastNameTEId, "Prospect");
        edit(R.id.telephoneTEId, "5550199001");
        clickTop(R.id.view_next);
        // The review step shows the contact's full name.
        assertTrue(app.texts().toString(), app.texts().contains("Gina Prospect"));
        clickTop(R.id.view_next);
        tap(app.top().getView(), "Text");
        clickTop(R.id.view_next);
        // Both the request and the following dialog must be present before the checks below.
        app.waitFor("the invite reply", () -> app.server.sent(32).size() > 0 && app.dialog() != null);
        JSONObject recipient = lastSent(32).getJSONArray("Recipients").getJSONObject(0);
        assertEquals(502, lastSent(32).getJSONObject("Event").getInt("EventId"));
        assertEquals("5550199001", recipient.getString("Telephone"));
        // Method 1 is what a Text invitation sends for this recipient.
        assertEquals(1, recipient.getInt("Method"));
        assertTrue(app.top() instanceof EventDetailsFragment);
        // The details now count one invitee.
        assertEquals("1", ((TextView) app.view(R.id.inviteesTEId)).getText().toString());

        // the first SMS asks first; yes opens the SMS app with the invitation
        app.clickInDialog("Yes");
        android.content.Intent sms = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals("smsto:5550199001", sms.getDataString());
        // The message body starts with the inviter's first name and the event title.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("Ann invites you to Wellness workshop on "));
        JSONObject invitee = stored(502).getJSONArray("Invitees").getJSONObject(0);
        // The invitee is linked to a member record owned by user 7.
        JSONObject member = com.pridalor.nm.stub.StubServer.find(app.server.db.getJSONArray("Members"), "MemberId", invitee.getInt("MemberId"));
        assertEquals("Gina", member.getString("FirstName"));
        assertEquals(7, member.getInt("UserId"));

        // the invitee list of the event marks her as invited
        app.click(R.id.eventInviteButtonB);
        app.waitFor("the send screen", () -> app.top() instanceof SendFragment);
        tap(app.top().getView(), "Prospect list");
        // Opening the prospect list sends a type-33 request.
        app.waitFor("the invitee list", () -> app.server.sent(33).size() > 0);
        List<String> list = app.dialogTexts();
        // The status text follows the name in the dialog's texts, so the entry after the name must
        // read Invited.
        assertEquals("Invited", list.get(list.indexOf("Gina Prospect") + 1));
    }

    @Test
    public void zipWithoutMilesUsesTheServersDistanceAndAnUnknownZipKeepsTheList() throws Exception {
        openEvents();
        app.click(R.id.ll_right_action);
        // Only a zip is entered; the miles field is left empty.
        app.type(R.id.et_zip_code, "19103");
        app.click(R.id.btn_apply);
        // The filtered reply leaves three rows.
        app.waitFor("the reply", () -> app.server.sent(11).size() == 2 && rowTitles().size() == 3);
        // No distance is sent when no miles were typed.
        assertFalse(lastSent(11).has("DistanceInMile"));
        assertTrue(rowTitles().toString(), rowTitles().contains("Philadelphia open house")
                && rowTitles().contains("Leadership summit") && rowTitles().contains("Weekly team call"));
        app.click(R.id.ll_right_action);
        // Reopening the filter shows 25 in the miles field although none was typed.
        assertEquals("25", ((TextView) app.view(R.id.et_miles)).getText().toString());

        app.type(R.id.et_zip_code, "99999");
        app.click(R.id.btn_apply);
        // The unknown zip makes a third request, which answers with an error dialog.
        app.waitFor("the refusal", () -> app.server.sent(11).size() == 3 && app.dialog() != null);
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains(app.activity().getString(R.string.ERROR_MSG)));
        // The refused filter leaves the three rows from before.
        assertEquals(3, rowTitles().size());
    }

    @Test
    public void aDaysHeaderSortsBeforeAnEventAtMidnight() {
        com.pridalor.nm.model.EventItem event = new com.pridalor.nm.model.EventItem();
        // All three dates share one day: two are at the value cloneOnlyDate returns and one is 12
        // hours later.
        java.util.Calendar midnight = com.pridalor.nm.libs.Lib.cloneOnlyDate(java.util.Calendar.getInstance());
        event.setDate(midnight);
        com.pridalor.nm.model.EventItem header = new com.pridalor.nm.model.EventItem();
        header.setDate((java.util.Calendar) midnight.clone());
        // The header has the same time as the event, so only the comparator's header rule can put
        // it first.
        header.headerRow = true;
        com.pridalor.nm.model.EventItem later = new com.pridalor.nm.model.EventItem();
        java.util.Calendar noon = (java.util.Calendar) midnight.clone();
        noon.add(java.util.Calendar.HOUR_OF_DAY, 12);
        later.setDate(noon);

        // The start order is reversed from the expected one, so the sort has to move every
        // element.
        List<com.pridalor.nm.model.EventItem> list = new ArrayList<>(java.util.Arrays.asList(later, event, header));
        java.util.Collections.sort(list, new com.pridalor.nm.model.EventItemComparator());
        assertTrue(list.get(0) == header && list.get(1) == event && list.get(2) == later);
    }
}
