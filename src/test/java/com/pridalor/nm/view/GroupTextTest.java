/*
 * Exercises the group text screens under Robolectric. A fresh AppHarness is made before each test
 * and closed after it. Each test activates the app, opens the group screens from the home screen,
 * and drives them by tapping text, sending touch presses and picking rows in list dialogs.
 * Assertions read the texts on screen, the requests the harness's server records by type, and the
 * groups, messages, members and subscription it stores. Some tests change stored data or make the
 * server refuse a request type before activation, so the app meets that state from its first
 * request.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pridalor.nm.AppHarness;
import com.pridalor.nm.R;
import com.pridalor.nm.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class GroupTextTest {

    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private void tap(String text) {
        // The top fragment is searched first, and the whole window only when the text is not
        // there, which reaches dialogs and menus.
        View v = app.top() != null ? AppHarness.find(app.top().getView(), text) : null;
        if (v == null) {
            v = AppHarness.find(app.activity().getWindow().getDecorView(), text);
        }
        if (v == null) {
            throw new AssertionError("nothing showing '" + text + "': " + app.texts());
        }
        View row = v;
        // The climb stops at the direct child of an AdapterView, or at the root when there is
        // none.
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        // A list row is clicked through performItemClick with its position and id, because the
        // list delivers item clicks to its item listener that way, not through the row's own
        // click.
        if (row.getParent() instanceof AdapterView) {
            v = row;
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            // Outside a list the first clickable ancestor takes the click.
            while (!v.isClickable()) {
                v = (View) v.getParent();
            }
            v.performClick();
        }
        app.settle();
    }

    /** A press and release on a button that acts on touch. */
    private void press(int id) {
        View v = app.top().getView().findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t and the same point, so they form one gesture; the
        // release comes 50 ms after the press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        app.settle();
    }

    /** Picks a row of the list dialog on screen. */
    private void choose(String label) {
        // Only the dialog's window is searched, so a matching text on the screen below is not hit.
        View v = AppHarness.find(app.dialog().getWindow().getDecorView(), label);
        // The loop climbs to the direct child of the dialog's list, which is the row that
        // performItemClick expects.
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        app.settle();
    }

    /** Long-presses the row of the list on top that shows the text. */
    private void longPress(String text) {
        ListView list = app.top().getView().findViewById(android.R.id.list);
        View v = AppHarness.find(list, text);
        // The row must be a direct child of the list for getPositionForView to give its position.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        int pos = list.getPositionForView(v);
        // The list's long-click listener is called directly with the row's position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
        app.settle();
    }

    private void openGroups() {
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        tap("Group text");
        // The group's member count in its label shows that the list reply has been shown, not only
        // the screen.
        app.waitFor("the group list", () -> app.top() instanceof GroupTextListFragment && app.texts().contains("Team leaders (2)"));
    }

    private JSONObject group(String id) throws Exception {
        // Returns null when no stored group has that id, which the delete check relies on.
        return StubServer.find(app.server.db.getJSONArray("GroupTextGroups"), "ExternalId", id);
    }

    @Test
    public void gt1_menuOpensTheGroupsOfASubscriberAndItsSubscription() {
        openGroups();
        // Opening the groups sends exactly one type-86 request.
        assertEquals(1, app.server.sent(86).size());
        tap(app.activity().getString(R.string.SUBSCRIPTION_TAG));
        app.waitFor("the subscription screen", () -> app.top() instanceof GroupTextSubscriptionFragment);
        assertTrue(app.texts().contains("Group text 500") && app.texts().contains("488"));
    }

    @Test
    public void gt1_withoutASubscriptionTheMenuOpensTheSubscriptionScreen() throws Exception {
        // Deactivating user 7's subscription before activation makes the app see it from the
        // start.
        StubServer.find(app.server.db.getJSONArray("GroupTextSubscriptions"), "UserId", 7).put("Active", 0);
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        tap("Group text");
        app.waitFor("the subscription screen", () -> app.top() instanceof GroupTextSubscriptionFragment);
        assertTrue(app.texts().contains("No subscription"));
        // No type-76 request means the group list was never asked for.
        assertEquals(0, app.server.sent(76).size());
    }

    @Test
    public void gt2_searchAddRenameDeleteGroups() throws Exception {
        openGroups();
        // two words that both match one group list it once
        app.type(R.id.groupListsearchListET, "customers Gil");
        // The right toolbar button runs the search.
        app.click(R.id.groupListkeyboardToolbarRightEntryB);
        assertEquals(1, Collections.frequency(app.texts(), "New customers (1)"));
        assertFalse(app.texts().contains("Team leaders (2)"));
        app.click(R.id.groupListkeyboardToolbarLeftEntryB);

        tap(app.activity().getString(R.string.ADD_GROUP_TAG));
        ((EditText) app.dialog().findViewById(R.id.generalDialogMsgET)).setText("Book club");
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));
        // Adding a group opens its members screen straight away.
        app.waitFor("the new group's members", () -> app.top() instanceof GroupTextMembersFragment);
        JSONObject added = StubServer.find(app.server.db.getJSONArray("GroupTextGroups"), "Name", "Book club");
        // The new group is stored for user 7.
        assertEquals(7, added.getInt("UserId"));
        app.activity().onBackPressed();
        app.settle();

        longPress("Team leaders (2)");
        choose(app.activity().getString(R.string.EDIT_LBL2_TAG));
        ((EditText) app.dialog().findViewById(R.id.generalDialogMsgET)).setText("Leaders");
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));
        // One type-85 request carries the rename.
        app.waitFor("the rename", () -> app.server.sent(85).size() == 1);
        assertEquals("Leaders", group("G11").getString("Name"));

        longPress("New customers (1)");
        choose(app.activity().getString(R.string.DELETE_LBL_TAG));
        app.clickInDialog(app.activity().getString(R.string.YES_LBL_TAG));
        // One type-84 request carries the delete, and the group leaves both the stored data and
        // the screen.
        app.waitFor("the delete", () -> app.server.sent(84).size() == 1);
        assertNull(group("G12"));
        assertFalse(app.texts().contains("New customers (1)"));
    }

    /** A group list that failed to load still takes a search. */
    @Test
    public void gt2_aGroupListThatFailedToLoadStillTakesASearch() {
        // Every type-76 request is refused, so the group list opens with an error dialog and no
        // groups.
        app.server.on(76, request -> {
            throw new StubServer.Refused("The groups are not available.");
        });
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        tap("Group text");
        app.waitFor("the error", () -> app.top() instanceof GroupTextListFragment && app.dialog() != null);
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));
        app.type(R.id.groupListsearchListET, "Team");
        app.click(R.id.groupListkeyboardToolbarRightEntryB);
        app.click(R.id.groupListkeyboardToolbarLeftEntryB);
        // The search runs over the empty list and must still show no group.
        assertFalse(app.texts().contains("Team leaders (2)"));
    }

    @Test
    public void gt3_messagesAndMembersOfAGroup() throws Exception {
        openGroups();
        tap("Team leaders (2)");
        app.waitFor("the messages", () -> app.texts().contains("Thanks, I will be there"));
        // one date header for the day's two messages
        assertEquals(1, Collections.frequency(app.texts(), "December 12, 2026"));
        app.type(R.id.groupTextMessagesSendET, "Bring a friend on Thursday");
        // Sending needs the OK of a confirmation before the type-80 request goes out.
        app.click(R.id.groupTextMessagesSendB);
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));
        app.waitFor("the send", () -> app.server.sent(80).size() == 1);
        JSONArray messages = group("G11").getJSONArray("Messages");
        // The sent text is stored as the group's last message.
        assertEquals("Bring a friend on Thursday", messages.getJSONObject(messages.length() - 1).getString("Text"));

        // The footer buttons act on touch, so press is used instead of a click.
        press(R.id.groupListMessagesButtonFooterRight);
        app.waitFor("the members", () -> app.top() instanceof GroupTextMembersFragment);
        press(R.id.groupListButtonFooterRight);
        app.waitFor("the new member form", () -> app.top() instanceof GroupTextNewMemberFragment);
        app.type(R.id.firstNameTEId, "Joe");
        app.type(R.id.lastNameTEId, "Park");
        app.type(R.id.telephoneTEId, "555-111-0009");
        // The save button acts on touch too; the add is seen as one type-78 request.
        press(R.id.groupTextNewMemberButtonFooterRight);
        app.waitFor("the add", () -> app.server.sent(78).size() == 1);
        // The typed dashes are gone from the stored number.
        assertTrue(group("G11").getJSONArray("Members").toString().contains("5551110009"));

        assertTrue(app.top() instanceof GroupTextMembersFragment);
        // After the add the members screen is back on top with the new member listed.
        assertTrue(app.texts().contains("Joe Park"));

        // delete while a search shows only part of the group: the row shown is the one deleted
        ((EditText) app.top().getView().findViewById(R.id.groupListsearchListET)).setText("Eve");
        // Runs the search directly in the top fragment, so the member list shows only matching
        // rows.
        app.top().getView().findViewById(R.id.groupListkeyboardToolbarRightEntryB).performClick();
        app.settle();
        longPress("Eve Lake");
        choose(app.activity().getString(R.string.DELETE_LBL_TAG));
        app.clickInDialog(app.activity().getString(R.string.YES_LBL_TAG));
        // One type-79 request carries the member delete.
        app.waitFor("the member delete", () -> app.server.sent(79).size() == 1);
        String members = group("G11").getJSONArray("Members").toString();
        // The other member stays, so the row the search showed is the one deleted.
        assertTrue(members, !members.contains("Eve Lake") && members.contains("Bob Stone"));
    }

    /** A group whose messages failed to load still sends a typed message. */
    @Test
    public void gt3_aGroupWhoseMessagesFailedToLoadStillSends() throws Exception {
        // Every type-81 request is refused, so the messages screen opens with an error dialog.
        app.server.on(81, request -> {
            throw new StubServer.Refused("The messages are not available.");
        });
        openGroups();
        tap("Team leaders (2)");
        app.waitFor("the error", () -> app.top() instanceof GroupTextMessagesFragment && app.dialog() != null);
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));
        app.type(R.id.groupTextMessagesSendET, "Bring a friend on Thursday");
        app.click(R.id.groupTextMessagesSendB);
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));
        app.waitFor("the send", () -> app.server.sent(80).size() == 1);
        // The only type-80 request carries the typed text.
        assertEquals("Bring a friend on Thursday", app.server.sent(80).get(0).getString("Text"));
    }

    @Test
    public void aTextTheCreditsCannotCoverIsRefusedAndNotKept() throws Exception {
        JSONObject sub = StubServer.find(app.server.db.getJSONArray("GroupTextSubscriptions"), "UserId", 7);
        // With 499 credits already used, the message to this two-member group is sent to the
        // server and refused.
        sub.put("CreditsUsed", 499);
        openGroups();
        tap("Team leaders (2)");
        app.waitFor("the messages", () -> app.texts().contains("Thanks, I will be there"));
        app.type(R.id.groupTextMessagesSendET, "Two members, one credit");
        app.click(R.id.groupTextMessagesSendB);
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));
        app.waitFor("the send", () -> app.server.sent(80).size() == 1);
        // The refused text is not kept on screen.
        assertFalse(app.texts().contains("Two members, one credit"));
        assertEquals(2, group("G11").getJSONArray("Messages").length());
        // The stored messages stay at two and the used credits at 499.
        assertEquals(499, sub.getInt("CreditsUsed"));
    }
}
