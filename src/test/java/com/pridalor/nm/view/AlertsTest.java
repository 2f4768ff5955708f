/*
 * Drives the alert list and alert pages through the app harness, with the stub server's Alerts
 * list as the data. Each test starts from the activated home screen. Helpers tap views by their
 * text, read the list rows with their unread marks, search, filter and pick items from a row's
 * long-press menu. Assertions check both the screen and the stub server: alert Status values, the
 * last request of a given type and the global unread count. Status 0 is unread, 1 is read and 2 is
 * in the trash.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.AppHarness;
import com.pridalor.nm.R;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tall screen lets the RecyclerView attach every row, including all 13 after paging, because
 * rowViews reads only attached children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class AlertsTest {

    private static final String MORE = "Show more alerts";
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
    }

    @After
    public void tearDown() {
        app.close();
    }

    private void openAlerts() {
        // "Alerts" is tapped in the home screen's grid inside the fragment container.
        tap(app.view(R.id.fragment_container), "Alerts");
        // The wait also needs at least one row, because the fragment can be on top before its list
        // has loaded.
        app.waitFor("the alert list", () -> app.top() instanceof AlertListFragment && rows().size() > 0);
    }

    private void tap(View root, String text) {
        View v = AppHarness.find(root, text);
        assertNotNull("no '" + text + "' on screen: " + app.texts(), v);
        // The view that shows the text often has no click handler, so the climb goes up to the
        // nearest ancestor that has one, such as the row.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.settle();
    }

    /** The row views of the list, top to bottom. */
    private List<View> rowViews() {
        List<View> out = new ArrayList<>();
        RecyclerView rv = app.view(R.id.rv_alerts);
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            out.add(rv.getChildAt(i));
        }
        return out;
    }

    /** Each row's title, "*" in front when its unread dot shows; the "more" row as MORE. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (View row : rowViews()) {
            if (row.findViewById(R.id.alertListMoreTV).getVisibility() == View.VISIBLE) {
                out.add(MORE);
            } else {
                String title = ((TextView) row.findViewById(R.id.alertListTitleTV)).getText().toString();
                out.add((row.findViewById(R.id.alertListIconStatusIV).getVisibility() == View.VISIBLE ? "*" : "") + title);
            }
        }
        return out;
    }

    private View row(String title) {
        for (View row : rowViews()) {
            // Only titled rows match. The more row is found by tap through its text instead.
            if (title.contentEquals(((TextView) row.findViewById(R.id.alertListTitleTV)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows());
    }

    private JSONObject alert(int id) {
        return StubServer.find(app.server.db.optJSONArray("Alerts"), "AlertId", id);
    }

    private JSONObject last(int type) {
        // Fails when no request of this type has been sent yet.
        List<JSONObject> sent = app.server.sent(type);
        return sent.get(sent.size() - 1);
    }

    private void search(String text) {
        EditText et = app.view(R.id.et_search_list);
        et.setText(text);
        // The search runs on the IME search action, not on the text change alone.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
    }

    private void filter(String label) {
        tap(app.view(R.id.fragment_container), "Filter");
        tap(app.view(R.id.rv_filter), label);
        // The filter takes effect only once Apply is pressed.
        app.click(R.id.btn_apply);
    }

    private void longPressAndChoose(String title, String choice) {
        row(title).performLongClick();
        app.settle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
        // The wanted item must be in the long-press menu, and it is clicked by its position in
        // that menu.
        assertTrue(items.toString(), items.contains(choice));
        shadowOf(menu).clickOnItem(items.indexOf(choice));
        app.settle();
    }

    // AL1: the list opens from the home screen, pages with the "more" row, searches and filters on the server
    @Test
    public void listPagesSearchesAndFilters() throws Exception {
        openAlerts();
        // The first page shows ten alerts and then the more row.
        assertEquals(Arrays.asList("*Welcome to your business app", "*Follow up with Bob Smith", "*Holiday sale on serums",
                "New member joined", "Training call on Thursday", "*Sample delivered", "Monthly report ready",
                "*Event near you", "Shake recipes", "Price update", MORE), rows());
        // There are six unread alerts, but only five starred rows on this page. The sixth, the
        // birthday alert, arrives with the next page.
        assertEquals("6", Globals.sUnreadAlerts);
        TextView expire = row("Holiday sale on serums").findViewById(R.id.alertListExpireTV);
        assertTrue(expire.getText().toString(), expire.getText().toString().equals("Exp. 6/30"));

        tap(app.view(R.id.rv_alerts), MORE);
        // The more row asks for alerts older than 5011, the last alert shown.
        assertEquals(5011, last(19).getInt("OldestAlertId"));
        List<String> all = rows();
        // The second page adds three rows and removes the more row: 10 + 3 = 13.
        assertEquals(13, all.size());
        assertEquals(Arrays.asList("Price update", "*Birthday of Emma Jones", "Shipping delays", "Rank reached"), all.subList(9, 13));

        search("sale ");
        // The search text is trimmed and upper-cased before it is sent, so "sale " is sent as
        // "SALE".
        assertEquals("SALE", last(19).getString("Search"));
        assertEquals(Arrays.asList("*Holiday sale on serums"), rows());
        app.click(R.id.img_icon_search_check);
        // Clearing the search brings back the first page: ten rows plus the more row.
        assertEquals(11, rows().size());

        filter("Deleted");
        // The Deleted filter is sent as Filter 2, and it lists the alerts already in the trash.
        assertEquals(2, last(19).getInt("Filter"));
        assertEquals(Arrays.asList("Old coupon code", "Survey closed"), rows());
        filter("Unread");
        // The Unread filter lists all six unread alerts, including the one from the second page.
        assertEquals(Arrays.asList("*Welcome to your business app", "*Follow up with Bob Smith", "*Holiday sale on serums",
                "*Sample delivered", "*Event near you", "*Birthday of Emma Jones"), rows());
    }

    // AL2: a row opens the alert's page full screen; the alert is read on the server, receipted, and read in the list
    @Test
    public void openingAnAlertShowsItsPageAndMarksItRead() throws Exception {
        openAlerts();
        tap(app.view(R.id.rv_alerts), "Follow up with Bob Smith");
        app.waitFor("the alert page", () -> app.top() instanceof WebPageFragment);
        JSONObject asked = last(8).getJSONObject("Alert");
        assertEquals(5002, asked.getInt("AlertId"));
        // Opening from the list asks for the alert's content with IncludeAlert set to 1.
        assertEquals(1, asked.getInt("IncludeAlert"));
        ShadowWebView web = shadowOf((android.webkit.WebView) app.top().getView().findViewById(R.id.webView));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Bob asked about the shake sample"));
        assertEquals(1, alert(5002).getInt("Status"));
        // A type-35 receipt for the same alert follows, and the stub server keeps one receipt row.
        assertEquals(5002, last(35).getJSONObject("Alert").getInt("AlertId"));
        assertEquals(1, app.server.list("AlertReceipts").length());
        // Reading one unread alert lowers the count from six to five.
        assertEquals("5", Globals.sUnreadAlerts);

        app.activity().onBackPressed();
        app.waitFor("the list again", () -> app.top() instanceof AlertListFragment);
        // Back at the list, the row no longer has its unread star.
        assertTrue(rows().toString(), rows().contains("Follow up with Bob Smith"));
    }

    // AL2 errors: an alert the server does not have is logged to the server and shown as an error
    @Test
    public void anUnknownAlertIsLoggedAndShownAsAnError() throws Exception {
        // The home screen asks for an alert id that the stub server does not have.
        app.activity().getAlert(9999, true);
        app.waitFor("the error", () -> app.dialog() != null);
        // The missing id is reported as a type-95 log line, the home screen stays on top, and no
        // receipt is sent.
        assertEquals("FCM: cannot find AlertId 9999", last(95).getString("Log"));
        assertTrue(app.top() instanceof MainViewFragment);
        assertTrue(app.server.sent(35).isEmpty());
    }

    // AL3: the row menu marks read and moves to the trash; edit mode marks unread and deletes; the trash refuses deleting again
    @Test
    public void rowMenuAndEditModeChangeStatusesOnTheServer() throws Exception {
        openAlerts();
        longPressAndChoose("Sample delivered", "Mark as read");
        assertEquals(1, alert(5006).getInt("Status"));
        assertFalse(rows().contains("*Sample delivered"));
        // Marking a single alert read lowers the count from six to five.
        assertEquals("5", Globals.sUnreadAlerts);

        longPressAndChoose("Price update", "Move to trash");
        // Move to trash sets Status 2, and the row leaves the unfiltered list.
        assertEquals(2, alert(5011).getInt("Status"));
        assertFalse(rows().contains("Price update"));

        // view_action switches the list into edit mode, where clicking a row selects it.
        app.click(R.id.view_action);
        row("New member joined").performClick();
        row("Monthly report ready").performClick();
        app.click(R.id.alertListEditModeMarkUnreadB);
        assertEquals(0, alert(5004).getInt("Status"));
        assertEquals(0, alert(5007).getInt("Status"));
        assertTrue(rows().containsAll(Arrays.asList("*New member joined", "*Monthly report ready")));
        // Two alerts made unread raise the count from five to seven.
        assertEquals("7", Globals.sUnreadAlerts);

        app.click(R.id.view_action);
        row("Shake recipes").performClick();
        app.click(R.id.alertListEditModeDeleteAllB);
        assertEquals(2, alert(5010).getInt("Status"));
        assertFalse(rows().contains("Shake recipes"));
        // The label switching back to "Edit" shows that the delete ended edit mode.
        assertEquals("Edit", ((TextView) app.view(R.id.tv_label)).getText().toString());

        filter("Deleted");
        // Both alerts trashed in this test now appear with the two that were already there.
        assertEquals(Arrays.asList("Old coupon code", "Shake recipes", "Price update", "Survey closed"), rows());
        // The count of type-20 requests is taken before the attempt, so the test can show that
        // trashing an alert already in the trash sends no new one.
        int changes = app.server.sent(20).size();
        longPressAndChoose("Survey closed", "Move to trash");
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("This alert has already been deleted."));
        assertEquals(changes, app.server.sent(20).size());
        assertEquals(2, alert(5015).getInt("Status"));
    }

    // AL3 from the page: the page's delete link trashes the alert, closes the page and drops the row
    @Test
    public void deleteLinkOnTheAlertPageRemovesTheRow() throws Exception {
        openAlerts();
        tap(app.view(R.id.rv_alerts), "Holiday sale on serums");
        app.waitFor("the alert page", () -> app.top() instanceof WebPageFragment);
        // Opening the unread alert has already lowered the count to five before the delete.
        assertEquals("5", Globals.sUnreadAlerts);
        android.webkit.WebView webView = app.top().getView().findViewById(R.id.webView);
        // The link carries the AlertId 5003 of the page being shown. Following it trashes the
        // alert and closes the page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "pridalor:Alert:Delete:5003");
        app.waitFor("the list again", () -> app.top() instanceof AlertListFragment);
        assertEquals(2, alert(5003).getInt("Status"));
        assertFalse(rows().toString(), rows().contains("Holiday sale on serums"));
    }
}
