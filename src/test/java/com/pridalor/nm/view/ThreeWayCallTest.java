/*
 * Robolectric UI tests for the three-way-call helper list. Each test starts the app through
 * AppHarness, goes from the home screen to the helper list, and then drives the search, the state
 * filter, the add and delete dialogs and the per-row request button. Tests check both the rows on
 * screen and the JSON messages the stub server recorded, through app.server.sent(type) and
 * owned(...). The row helpers read only children the RecyclerView has laid out, so row lookups
 * depend on the rows fitting the tall w400dp-h1800dp screen.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.AppHarness;
import com.pridalor.nm.R;
import com.pridalor.nm.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1800dp")
public class ThreeWayCallTest {

    /**
     * A fresh harness for each test, created in setUp and closed in tearDown, so no app state
     * carries from one test to the next.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        tap(app.activity().getWindow().getDecorView(), "Helpers");
        // Waiting for at least one row, and not just the fragment, makes sure the helper reply has
        // been rendered before any test reads names().
        app.waitFor("the helper list", () -> app.top() instanceof ThreeWayCallListFragment && names().size() > 0);
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Finds the view showing the text, then climbs to the nearest clickable ancestor, because the
     * match may be a plain label inside a clickable row or button; settle() lets posted work run
     * before the caller asserts.
     */
    private void tap(View root, String text) {
        View v = AppHarness.find(root, text);
        if (v == null) {
            throw new AssertionError("no '" + text + "' on screen: " + app.texts());
        }
        // The loop ends when the parent is no longer a View, so it stops at the view root even if
        // nothing is clickable.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.settle();
    }

    /**
     * Can be null before the list fragment's view exists; names() guards against that, but row()
     * does not.
     */
    private RecyclerView list() {
        return app.view(R.id.rv_three_way_call);
    }

    /** The helper names of the rows shown. */
    private List<String> names() {
        List<String> out = new ArrayList<>();
        RecyclerView rv = list();
        // The rv != null check lets names() run inside waitFor before the list exists, in which
        // case it returns an empty list.
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.threeWayCallListNameTV)).getText().toString());
        }
        return out;
    }

    /**
     * Matches a row by exact name and returns the row's item view; when no row matches, the error
     * lists the names that are visible.
     */
    private View row(String name) {
        RecyclerView rv = list();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.threeWayCallListNameTV);
            if (tv.getText().toString().equals(name)) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names());
    }

    private String text(View row, int id) {
        TextView tv = row.findViewById(id);
        // Hidden or gone labels read as "", so an assertion of "" covers both an empty label and
        // an invisible one.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    /** Lets the app's poll timer run until the stand-in has had n status polls. */
    private void poll(int n) {
        // Advancing the main looper's clock by one second fires the app's poll timer; the wait
        // then needs exactly n type-18 messages, so poll(2) after poll(1) expects the count to go
        // from 1 to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.waitFor("status poll " + n, () -> app.server.sent(18).size() == n);
    }

    private JSONObject lastSent(int type) {
        List<JSONObject> sent = app.server.sent(type);
        // Throws if no message of that type was sent, because the index is then -1.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void tw1_listSearchAndFilterByState() throws Exception {
        // The seeded order puts the active helper before the pending one.
        assertEquals("[Carla Mentor, Dan Upline]", names().toString());
        assertEquals("ACTIVE", text(row("Carla Mentor"), R.id.threeWayCallListStatusTV));
        assertEquals("PENDING", text(row("Dan Upline"), R.id.threeWayCallListStatusTV));

        app.type(R.id.et_search_list, "upl");
        ((TextView) app.view(R.id.et_search_list)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        assertEquals("[Dan Upline]", names().toString());
        // The check icon clears the search, so both rows return.
        app.click(R.id.img_icon_search_check);
        assertEquals(2, names().size());

        app.click(R.id.ll_right_action);
        // Records the background of the preselected "All" row, so it can be compared after Clear
        // and against an unselected row.
        int selected = filterRowColor("All");
        tap(app.view(R.id.rv_filter), "Active");
        app.click(R.id.btn_apply);
        assertEquals("[Carla Mentor]", names().toString());
        app.click(R.id.ll_right_action);
        // Clear removes the applied state filter, so both helpers show again.
        app.click(R.id.btn_clear);
        assertEquals(2, names().size());
        // reopened, the filter highlights "All" again
        app.click(R.id.ll_right_action);
        assertEquals(selected, filterRowColor("All"));
        assertTrue(selected != filterRowColor("Active"));
        // a pick closed without Apply is dropped: reopened and applied, "All" is what applies
        tap(app.view(R.id.rv_filter), "Active");
        app.click(R.id.iv_close);
        app.click(R.id.ll_right_action);
        app.click(R.id.btn_apply);
        assertEquals(2, names().size());
    }

    /** The background of a row of the state filter (the selected row has its own). */
    private int filterRowColor(String label) {
        RecyclerView rv = app.view(R.id.rv_filter);
        View v = AppHarness.find(rv, label);
        // Climbs to the direct child of the filter list, because the row container, not the label,
        // carries the highlight colour.
        while (v.getParent() != rv) {
            v = (View) v.getParent();
        }
        return ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void tw2_addByIdThenDelete() throws Exception {
        app.click(R.id.view_action);
        // Tapping add with an id first looks up the name; the confirmation dialog shows the name
        // that was found.
        app.type(R.id.distributorIdTEId, "2003");
        app.click(R.id.sendThreeWayButtonAdd);
        app.waitFor("the name", () -> app.dialog() != null);
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Request a three-way call with Eve Leader?"));
        app.clickInDialog("Yes");
        app.waitFor("the add reply", () -> names().contains("Eve Leader"));
        // The add message (type 14) carries the typed id under Helper.DistributorId.
        assertEquals("2003", lastSent(14).getJSONObject("Helper").getString("DistributorId"));
        assertTrue(app.dialogTexts().toString(),
                app.dialogTexts().contains("Eve Leader was asked to be your helper and shows as pending until they accept."));
        app.clickInDialog("OK");
        assertEquals("PENDING", text(row("Eve Leader"), R.id.threeWayCallListStatusTV));
        // User 7 now has three helper records on the server: the two seeded and the one just
        // added.
        assertEquals(3, app.server.owned("Helpers", 7).size());

        // A long click on a row opens the delete confirmation.
        row("Eve Leader").performLongClick();
        app.settle();
        app.clickInDialog("Yes");
        app.waitFor("the delete", () -> app.server.sent(15).size() > 0);
        assertEquals("[Carla Mentor, Dan Upline]", names().toString());
        // The delete message (type 15) lists the removed helper as its first Helpers entry.
        assertEquals("2003", lastSent(15).getJSONArray("Helpers").getJSONObject(0).getString("DistributorId"));
        assertEquals(2, app.server.owned("Helpers", 7).size());
    }

    @Test
    public void tw3_requestPollAndCancelACall() throws Exception {
        // a pending helper cannot be called
        assertEquals(View.GONE, row("Dan Upline").findViewById(R.id.requestBtn).getVisibility());

        // Clicking the request button sends a request (type 16); the row then shows a waiting
        // message and the button is relabelled for cancelling.
        row("Carla Mentor").findViewById(R.id.requestBtn).performClick();
        app.waitFor("the request", () -> app.server.sent(16).size() > 0);
        assertEquals("Requesting a call with Carla Mentor", text(row("Carla Mentor"), R.id.threeWayCallListMsg1TV));
        assertEquals("Cancel call", text(row("Carla Mentor"), R.id.requestBtn));

        // the stand-in connects on the second poll, a StatusRequestDelay (1 s) after the first
        poll(1);
        assertEquals("Requesting a call with Carla Mentor", text(row("Carla Mentor"), R.id.threeWayCallListMsg1TV));
        poll(2);
        assertEquals("Call completed with Carla Mentor", text(row("Carla Mentor"), R.id.threeWayCallListMsg1TV));
        // The dial-in code in the second message line is the RequestId of the last status poll, so
        // it is read from the sent message instead of being fixed in the test.
        int requestId = lastSent(18).getInt("RequestId");
        assertEquals("Dial 1-555-0100, code " + requestId + ": Carla joins you there", text(row("Carla Mentor"), R.id.threeWayCallListMsg2TV));
        assertEquals("Clear", text(row("Carla Mentor"), R.id.requestBtn));
        // Clear returns the row to its idle "Request call" state.
        row("Carla Mentor").findViewById(R.id.requestBtn).performClick();
        app.settle();
        assertEquals("Request call", text(row("Carla Mentor"), R.id.requestBtn));

        // a second request is cancelled while it waits
        row("Carla Mentor").findViewById(R.id.requestBtn).performClick();
        app.waitFor("the second request", () -> app.server.sent(16).size() == 2);
        // A click while the request is waiting cancels it on the device; settle() runs the UI
        // update it posts.
        row("Carla Mentor").findViewById(R.id.requestBtn).performClick();
        app.settle();
        assertEquals("", text(row("Carla Mentor"), R.id.threeWayCallListMsg1TV));
        assertEquals("Request call", text(row("Carla Mentor"), R.id.requestBtn));
        // the poll that was already scheduled marks nothing
        poll(3);
        assertEquals("", text(row("Carla Mentor"), R.id.threeWayCallListMsg1TV));
        assertEquals("Request call", text(row("Carla Mentor"), R.id.requestBtn));
    }

    @Test
    public void addRefusesAnEmptyOrUnknownId() throws Exception {
        app.click(R.id.view_action);
        // With the id field empty, the add is refused on the device: a message dialog appears and
        // no lookup (type 36) is sent.
        app.click(R.id.sendThreeWayButtonAdd);
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Distributor ID is required. "));
        assertEquals(0, app.server.sent(36).size());
        app.clickInDialog("OK");

        // An id the lookup rejects: the lookup runs once and shows the generic ERROR_MSG, no add
        // (type 14) is sent and user 7 still has 2 helpers.
        app.type(R.id.distributorIdTEId, "9999");
        app.click(R.id.sendThreeWayButtonAdd);
        app.waitFor("the lookup", () -> app.server.sent(36).size() == 1 && app.dialog() != null);
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains(app.activity().getString(R.string.ERROR_MSG)));
        assertEquals(0, app.server.sent(14).size());
        assertEquals(2, app.server.owned("Helpers", 7).size());
    }
}
