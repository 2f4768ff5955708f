/*
 * Exercises the member list, details and edit screens through AppHarness and its stub server
 * seeded with members. Tests check both what rows and fields show and the request bodies and
 * stored records the server keeps. Most tests start with openList, which passes through the home
 * screen and a first-time help page. rows() reads names only from bound view holders, which is why
 * the tall w400dp-h2000dp screen is configured. App actions are followed by app.settle and, where
 * the app answers after a delay, by advancing the main looper clock. One test checks the three
 * MemberItem comparators directly, without a screen.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pridalor.nm.AppHarness;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.MemberItemComparator;
import com.pridalor.nm.model.MemberItemComparatorActivity;
import com.pridalor.nm.model.MemberItemComparatorFirstName;
import com.pridalor.nm.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The member screens (jobs MB1-MB6) against the stand-in's seed/members.json (user 7). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class MembersTest {

    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void mb1ListSearchFilterSortAndExpand() {
        // In the expected first order, members with history come first, sorted by last name. The
        // last row would sort first by last name but has no history, so it comes after them.
        openList();
        // the user's members only, those with history first by last name, the rest after
        assertEquals(Arrays.asList("Dieter Braun", "Carla Diaz", "Emma Jones", "Bob Smith", "Frank Adams"), rows());

        // "di" keeps two rows, one matching by first name and one by last name, so the search
        // looks at both names.
        search("di");
        assertEquals(Arrays.asList("Dieter Braun", "Carla Diaz"), rows());
        // img_icon_search_check clears the search, which brings all five rows back.
        app.click(R.id.img_icon_search_check);
        assertEquals(5, rows().size());

        // A null argument leaves that part of the drawer untouched, so the sort chosen before
        // stays in force.
        filterAndSort("Parked", null);
        assertEquals(Arrays.asList("Dieter Braun"), rows());
        // "NO FILTER" must be tapped to undo the Parked filter. The sort is changed in the same
        // Apply.
        filterAndSort("NO FILTER", "First name");
        assertEquals(Arrays.asList("Bob Smith", "Carla Diaz", "Dieter Braun", "Emma Jones", "Frank Adams"), rows());
        filterAndSort(null, "Recent activity");
        assertEquals(Arrays.asList("Carla Diaz", "Bob Smith", "Emma Jones", "Dieter Braun", "Frank Adams"), rows());

        // a tap selects and expands a row, a second tap collapses it
        rowView(1).performClick();
        // memberListSelectRL is the area a tap expands: height 0 means collapsed. Only the tapped
        // row opens, as row 0 stays at 0.
        app.settle();
        assertTrue(rowView(1).findViewById(R.id.memberListSelectRL).getLayoutParams().height != 0);
        assertEquals(0, rowView(0).findViewById(R.id.memberListSelectRL).getLayoutParams().height);
        rowView(1).performClick();
        app.settle();
        assertEquals(0, rowView(1).findViewById(R.id.memberListSelectRL).getLayoutParams().height);
    }

    @Test
    public void mb2StateAndReminderFromTheRowAndFromDetails() throws Exception {
        openList();
        // The photo opens the state sheet, and pickInSheet chooses from it.
        clickInRow("Bob Smith", R.id.memberListPhotoIV);
        pickInSheet("Parked");
        app.waitFor("the modify", () -> app.server.sent(42).size() == 1);
        // Parked is sent as ProspectState 2. stored() reads the server's own record, so the test
        // checks that the change was applied, not only sent.
        assertEquals(2, app.server.sent(42).get(0).getJSONObject("Member").getInt("ProspectState"));
        assertEquals(2, stored(501).getInt("ProspectState"));

        // future(3, 14, 30) is three days from now at 14:30:00.000 local time. Seconds are zero,
        // so the minute-precision utc() string equals what the server stores.
        Calendar when = future(3, 14, 30);
        clickInRow("Bob Smith", R.id.memberListFollowUpTV);
        pickDateTime(when);
        app.waitFor("the reminder", () -> app.server.sent(42).size() == 2);
        // The server keeps the reminder in UTC, while the row shows local date and time through
        // the app's Lib formatters, so both sides hold in any time zone.
        assertEquals(utc(when), stored(501).getString("ReminderScheduleDateTime"));
        assertEquals("Follow up: " + Lib.DateTimeCalendarToLocalPrintable3(when) + " " + Lib.DateTimeCalendarToLocalTime2(when),
                text(row("Bob Smith"), R.id.memberListFollowUpTV));

        // the same from Carla's details; the list follows
        openDetails("Carla Diaz");
        // The same state and reminder changes are made from the details screen. The list row
        // underneath must show them after back.
        tap(R.id.memberDetailHeaderStateIV);
        pickInSheet("Hot");
        app.waitFor("the modify", () -> app.server.sent(42).size() == 3);
        // Hot is stored as ProspectState 1.
        assertEquals(1, stored(502).getInt("ProspectState"));
        Calendar later = future(5, 9, 0);
        tap(R.id.memberDetailViewFollowUpB);
        pickDateTime(later);
        app.waitFor("the reminder", () -> app.server.sent(42).size() == 4);
        assertEquals(utc(later), stored(502).getString("ReminderScheduleDateTime"));
        assertEquals(Lib.DateTimeCalendarToLocalPrintable3(later) + " " + Lib.DateTimeCalendarToLocalTime2(later),
                ((TextView) inTop(R.id.memberDetailFollowUpTVDate)).getText().toString());
        tap(R.id.view_back);
        assertTrue(app.top() instanceof MemberListFragment);
        assertTrue(text(row("Carla Diaz"), R.id.memberListFollowUpTV).endsWith(Lib.DateTimeCalendarToLocalTime2(later)));
    }

    @Test
    public void mb3DeleteOneAndBulkMarkAndDeleteInEditMode() throws Exception {
        openList();
        // A long press asks to delete that single member.
        row("Emma Jones").performLongClick();
        app.settle();
        assertTrue(app.dialogTexts().contains("Delete Emma Jones?"));
        app.clickInDialog("Yes");
        app.waitFor("the delete", () -> !rows().contains("Emma Jones"));
        // The type 63 body lists only the deleted member's id, and the server no longer finds that
        // record.
        assertEquals("[{\"MemberId\":504}]", app.server.sent(63).get(0).getJSONArray("Members").toString());
        assertNull(StubServer.find(app.server.db.getJSONArray("Members"), "MemberId", 504));

        // view_action toggles edit mode. Its label reads Cancel while edit mode is on and Edit
        // again once a bulk action has ended it.
        tap(R.id.view_action);
        assertEquals("Cancel", ((TextView) inTop(R.id.tv_label)).getText().toString());
        row("Frank Adams").performClick();
        tap(R.id.memberListEditModeMarkHotB);
        app.waitFor("the modify", () -> app.server.sent(42).size() == 1);
        assertEquals(1, stored(505).getInt("ProspectState"));
        assertEquals("Edit", ((TextView) inTop(R.id.tv_label)).getText().toString());

        tap(R.id.view_action);
        row("Carla Diaz").performClick();
        row("Bob Smith").performClick();
        tap(R.id.memberListEditModeMarkParkedB);
        // Two marked rows give two separate modify requests, bringing the total to three.
        app.waitFor("two modifies", () -> app.server.sent(42).size() == 3);
        assertEquals(2, stored(502).getInt("ProspectState"));
        assertEquals(2, stored(501).getInt("ProspectState"));

        tap(R.id.view_action);
        tap(R.id.memberListEditModeMarkSelectAllB);
        tap(R.id.memberListEditModeDeleteB);
        assertTrue(app.dialogTexts().contains("Delete all prospects?"));
        app.clickInDialog("Yes");
        app.waitFor("the bulk delete", () -> app.server.sent(63).size() == 2);
        // Select all and delete sends the four remaining members in one request. The server then
        // keeps only the record of another user.
        assertEquals(4, app.server.sent(63).get(1).getJSONArray("Members").length());
        assertTrue(rows().isEmpty());
        assertEquals(View.VISIBLE, app.view(R.id.empty_view).getVisibility());
        assertEquals(1, app.server.db.getJSONArray("Members").length()); // only the other user's
    }

    @Test
    public void mb4CallTextEmailAndShareWithAMember() {
        // CALL_PHONE is granted first, so the call starts at once.
        // callWaitsForThePermissionAndAFailedChangeShowsTheError covers the case without the
        // grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        openList();
        moreSheet("Bob Smith", R.id.memberListMoreCallB);
        assertIntent(Intent.ACTION_CALL, "tel:5551110001");
        moreSheet("Bob Smith", R.id.memberListMoreTextB);
        assertIntent(Intent.ACTION_SENDTO, "smsto:5551110001");
        moreSheet("Bob Smith", R.id.memberListMoreEmailB);
        assertIntent(Intent.ACTION_SENDTO, "mailto:bob.smith@example.com");

        // from the details screen too
        openDetails("Carla Diaz");
        // The details header offers its own text button, giving the same smsto intent.
        tap(R.id.memberDetailHeaderTextB);
        assertIntent(Intent.ACTION_SENDTO, "smsto:5551110002");
        tap(R.id.view_back);

        // share opens the media library for this member
        moreSheet("Bob Smith", R.id.memberListMoreShareRL);
        app.waitFor("the media grid", () -> app.top() instanceof MediaGridFragment);
    }

    @Test
    public void mb5HistoryAddDeleteAndAskForDetails() throws Exception {
        openList();
        openDetails("Bob Smith");
        // Opening details sends a type 57 request for the member's history.
        app.waitFor("the history", () -> history().contains("Invitation sent: Product overview video"));
        assertEquals(501, app.server.sent(57).get(0).getJSONObject("Member").getInt("MemberId"));
        // The newest entry is the first line, and each line ends with the text of its Delete link.
        assertTrue(history(), history().startsWith("2026-11-20 17:30 UTC  Phone call Delete"));

        tap(R.id.memberDetailAddHistoryButton);
        pickInSheet("Met in person");
        app.waitFor("the new line", () -> history().contains("Met in person"));
        // Adding an entry sends a type 87 request. "Met in person" is HistoryTypeId 2, and the
        // member record takes that entry's text as its latest status.
        JSONObject added = app.server.sent(87).get(0).getJSONObject("MemberHistory");
        assertEquals(2, added.getInt("HistoryTypeId"));
        assertEquals("Met in person", stored(501).getString("MemberHistoryStatus"));

        // delete the phone call line through its Delete link
        TextView tv = inTop(R.id.memberDetailHistoryTV);
        // The Delete link is a ClickableSpan that starts right after "Phone call " in the text.
        // Its offset is computed from the text, so the span is clicked without touch coordinates
        // or layout.
        deleteLink(tv, history().indexOf("Phone call Delete") + "Phone call ".length()).onClick(tv);
        app.settle();
        assertTrue(app.dialogTexts().contains("Delete this history entry?"));
        app.clickInDialog("Yes");
        app.waitFor("the line gone", () -> !history().contains("Phone call"));
        // The delete request identifies the entry by MemberHistoryId.
        assertEquals(9002, app.server.sent(88).get(0).getJSONObject("MemberHistory").getInt("MemberHistoryId"));

        // btn_view_details asks the member to confirm their details. The reply dialog names the
        // e-mail address used, and the server records one MemberInfoRequests entry.
        tap(R.id.btn_view_details);
        app.waitFor("the reply", () -> app.dialog() != null);
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains(
                "We sent Bob Smith a request to confirm their details by e-mail to bob.smith@example.com."));
        assertEquals(1, app.server.db.getJSONArray("MemberInfoRequests").length());
    }

    @Test
    public void mb6EditFieldsCountryLanguageSaveBackPromptAndDelete() throws Exception {
        openList();
        openDetails("Bob Smith");
        tap(R.id.view_action);
        assertTrue(app.top() instanceof MemberEditFragment);
        // The edit screen shows the country's name, while the request carries its code (CA after
        // choosing Canada).
        assertEquals("United States", ((EditText) inTop(R.id.memberDetailEditLocationCountryET)).getText().toString());
        type(R.id.memberDetailLastNameET, "Smyth");
        type(R.id.memberDetailEditContactPhoneET, "5559990000");
        tap(R.id.memberDetailEditLocationCountryB);
        pickInSheet("Canada");
        tap(R.id.memberDetailEditLocationLanguageB);
        pickInSheet("French");
        tap(R.id.view_action);
        app.waitFor("the details again", () -> app.top() instanceof MemberDetailsFragment);
        JSONObject sent = app.server.sent(42).get(0).getJSONObject("Member");
        assertEquals("CA", sent.getString("Country"));
        assertEquals("fr", sent.getString("Language"));
        JSONObject bob = stored(501);
        assertEquals("Smyth", bob.getString("LastName"));
        assertEquals("5559990000", bob.getString("Telephone"));
        // The confirmation names only the fields that changed.
        assertEquals("Saved the last name, phone, country, language of Bob Smyth.", app.dialogTexts().get(0));
        app.clickInDialog("OK");
        assertEquals("Bob Smyth", ((TextView) inTop(R.id.memberDetailHeaderNameTV)).getText().toString());

        // back with unsaved changes asks; No leaves without sending
        tap(R.id.view_action);
        // Notes are typed without saving, then back is tapped. No leaves the edit screen, and the
        // modify count stays at one.
        type(R.id.memberDetailEditNotesET, "Call after lunch");
        tap(R.id.view_back);
        assertTrue(app.dialogTexts().contains("Do you want to save your changes?"));
        app.clickInDialog("No");
        assertTrue(app.top() instanceof MemberDetailsFragment);
        assertEquals(1, app.server.sent(42).size());

        tap(R.id.view_action);
        // Delete from the edit screen returns to the list, not to the details of the deleted
        // member.
        tap(R.id.memberDetailEditDeleteB);
        assertTrue(app.dialogTexts().contains("Delete Bob Smyth?"));
        app.clickInDialog("Yes");
        app.waitFor("back on the list", () -> app.top() instanceof MemberListFragment);
        assertFalse(rows().contains("Bob Smyth"));
        assertNull(StubServer.find(app.server.db.getJSONArray("Members"), "MemberId", 501));
    }

    @Test
    public void comparatorsOrderByLastNameFirstNameAndActivityWithUndatedLast() {
        // The names mix case on purpose. "Zed" and "zed" tie when case is ignored, and the
        // tie-break on first names then puts uppercase 'B' (66) before lowercase 'a' (97).
        MemberItem a = member("anna", "Zed", "2026-01-01 10:00");
        MemberItem b = member("Bert", "zed", "2026-03-01 10:00");
        MemberItem c = member("Carl", "Abel", null);
        MemberItem d = member("Dora", "Young", "2026-02-01 10:00");
        List<MemberItem> list = new ArrayList<>(Arrays.asList(c, a, b, d));
        Collections.sort(list, new MemberItemComparator());
        // last names ignore case, first names then decide with case ("Bert" before "anna")
        assertEquals(Arrays.asList(d, b, a, c), list);
        Collections.sort(list, new MemberItemComparatorFirstName());
        // The order a, b, c, d holds although "anna" is lowercase. A case-sensitive compare would
        // give b, c, d, a, so this comparator ignores case.
        assertEquals(Arrays.asList(a, b, c, d), list);
        Collections.sort(list, new MemberItemComparatorActivity());
        // The newest history date comes first: b, then d, then a. c has no date and comes last.
        assertEquals(Arrays.asList(b, d, a, c), list);
    }

    @Test
    public void searchAndStateFilterCombineAndResetClearsTheFilter() {
        openList();
        filterAndSort("Warm", null);
        // Warm keeps one row. Searching "bob" inside it leaves none, so search and filter apply
        // together.
        assertEquals(Arrays.asList("Carla Diaz"), rows());
        search("bob");
        assertTrue(rows().isEmpty());
        assertEquals(View.VISIBLE, app.view(R.id.empty_view).getVisibility());
        app.click(R.id.img_icon_search_check);
        // Clearing the search brings back the filtered row, not all five rows.
        assertEquals(Arrays.asList("Carla Diaz"), rows());
        app.click(R.id.ll_right_action);
        app.find(app.activity().getWindow().getDecorView(), "Clear").performClick();
        // Clear in the drawer resets the filter without Apply being tapped.
        app.settle();
        List<String> all = Arrays.asList("Dieter Braun", "Carla Diaz", "Emma Jones", "Bob Smith", "Frank Adams");
        assertEquals(all, rows());
        // Apply right after a reset keeps "no filter", the row the drawer shows chosen
        filterAndSort(null, null);
        // filterAndSort(null, null) opens the drawer and taps only Apply, which must keep all
        // rows.
        assertEquals(all, rows());
        // Neither filtering nor sorting sent a modify or delete request.
        assertEquals(0, app.server.sent(42).size() + app.server.sent(63).size());
    }

    @Test
    public void pastReminderAndUnchangedStateSendNothing() {
        openList();
        // A day in the past is refused with an alert, and nothing is sent.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        clickInRow("Carla Diaz", R.id.memberListFollowUpTV);
        pickDateTime(past);
        assertTrue(app.dialogTexts().contains("Please choose a date and time in the future."));
        app.clickInDialog("OK");
        clickInRow("Carla Diaz", R.id.memberListPhotoIV);
        // Warm is the state this member already has, so choosing it sends nothing either.
        pickInSheet("Warm");
        assertEquals(0, app.server.sent(42).size());
        assertEquals("Follow up: none set", text(row("Carla Diaz"), R.id.memberListFollowUpTV));
    }

    @Test
    public void editRefusesBadInputAndUnchangedSaveSendsNothing() {
        openList();
        openDetails("Carla Diaz");
        tap(R.id.view_action);
        assertTrue(app.top() instanceof MemberEditFragment);
        type(R.id.memberDetailFirstNameET, "");
        type(R.id.memberDetailLastNameET, "");
        type(R.id.memberDetailEditContactEmailET, "carla@");
        tap(R.id.view_action);
        String alert = app.dialogTexts().toString();
        // Empty names and an address without a domain are refused together in one alert, and no
        // request is sent.
        assertTrue(alert, alert.contains("is required") && alert.contains("carla@ is not a valid email address."));
        app.clickInDialog("OK");
        assertEquals(0, app.server.sent(42).size());
        assertTrue(app.top() instanceof MemberEditFragment);

        // back to what was there: Save has nothing to send
        type(R.id.memberDetailFirstNameET, "Carla");
        // Typing the original values back makes Save find no change. It neither sends nor shows a
        // dialog.
        type(R.id.memberDetailLastNameET, "Diaz");
        type(R.id.memberDetailEditContactEmailET, "carla.diaz@example.com");
        tap(R.id.view_action);
        assertNull(app.dialog());
        assertEquals(0, app.server.sent(42).size());
    }

    @Test
    public void aMemberIsSavedKeepingACountryAndLanguageTheListsLack() throws Exception {
        // Codes are placed in the server record before the list loads. The field then shows the
        // raw code FR, and saving another field sends both codes back unchanged.
        stored(505).put("Country", "FR").put("Language", "it");
        openList();
        openDetails("Frank Adams");
        tap(R.id.view_action);
        assertEquals("FR", ((EditText) inTop(R.id.memberDetailEditLocationCountryET)).getText().toString());
        type(R.id.memberDetailEditContactPhoneET, "5559990005");
        tap(R.id.view_action);
        app.waitFor("the modify", () -> app.server.sent(42).size() == 1);
        JSONObject sent = app.server.sent(42).get(0).getJSONObject("Member");
        assertEquals("5559990005", sent.getString("Telephone"));
        assertEquals("FR", sent.getString("Country"));
        assertEquals("it", sent.getString("Language"));
    }

    @Test
    @Config(qualifiers = "w400dp-h2000dp-night")
    public void inDarkModeTheWhiteStateIconStandsOnADarkDisc() throws Exception {
        // The branding flag in the server data is set as well as the night qualifier on the
        // config.
        app.server.db.getJSONObject("Branding").getJSONObject("Values").put("isDarkModeEnabled", true);
        openList();
        openDetails("Bob Smith");
        assertStateDisc(R.id.memberDetailHeaderStateIV);
        tap(R.id.view_action);
        assertStateDisc(R.id.memberDetailEditHeaderStateIV);
    }

    /**
     * assertStateDisc checks that the icon is tinted white and that its background
     * GradientDrawable is filled with another colour. The hex text helps when it fails.
     */
    private void assertStateDisc(int id) {
        android.widget.ImageView state = inTop(id);
        assertEquals(android.graphics.Color.WHITE, state.getImageTintList().getDefaultColor());
        int fill = ((android.graphics.drawable.GradientDrawable) state.getBackground()).getColor().getDefaultColor();
        assertTrue(Integer.toHexString(fill), fill != android.graphics.Color.WHITE);
    }

    @Test
    public void callWaitsForThePermissionAndAFailedChangeShowsTheError() throws Exception {
        openList();
        // another member's details seen before do not change whom the call is for
        openDetails("Carla Diaz");
        // Details of a different member were opened and closed first, to check that the call below
        // still targets the row tapped.
        tap(R.id.view_back);
        moreSheet("Bob Smith", R.id.memberListMoreCallB);
        // no call yet: the permission is asked for first
        assertEquals("com.karumi.dexter.DexterActivity", shadowOf(app.activity()).getNextStartedActivity().getComponent().getClassName());
        // The first started activity is the permission-request activity, not the call. The grant
        // is then delivered as the local broadcast MSG_PERMISSION_GRANTED carrying the permission
        // names.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        LocalBroadcastManager.getInstance(app.activity()).sendBroadcast(new Intent("MSG_PERMISSION_GRANTED")
                .putExtra("MSG_PERMISSION_NAME", new String[]{Manifest.permission.CALL_PHONE}));
        app.settle();
        assertIntent(Intent.ACTION_CALL, "tel:5551110001");

        // asked from the details screen, the call is placed once, though the list is open below
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        // The permission is denied again, so the call from the details screen waits for the
        // broadcast too.
        openDetails("Carla Diaz");
        tap(R.id.memberDetailHeaderCallB);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        LocalBroadcastManager.getInstance(app.activity()).sendBroadcast(new Intent("MSG_PERMISSION_GRANTED")
                .putExtra("MSG_PERMISSION_NAME", new String[]{Manifest.permission.CALL_PHONE}));
        app.settle();
        assertIntent(Intent.ACTION_CALL, "tel:5551110002");
        // No second intent is queued, so the list below did not also place the call.
        assertNull(shadowOf(app.activity()).getNextStartedActivity());
        tap(R.id.view_back);

        // Carla was deleted elsewhere: the stand-in refuses the change and the app says so
        StubServer.remove(app.server.db.getJSONArray("Members"), "MemberId", 502);
        clickInRow("Carla Diaz", R.id.memberListPhotoIV);
        pickInSheet("Hot");
        app.waitFor("the error", () -> app.dialog() != null);
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Error"));
    }

    @Test
    public void aMemberOpenedByIdOpensOnceNotAgainOnTheReloadAfterSharing() {
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        // what a "ShowMember" push or alert button calls
        app.activity().showMemberDetail(502, false);
        // The wait needs both type 9 and type 94 requests. Whether the help page is on top
        // afterwards varies, hence the conditional back.
        app.waitFor("the list and the help", () -> app.server.sent(9).size() == 1 && app.server.sent(94).size() > 0);
        if (app.top() instanceof WebPageFragment) {
            app.activity().onBackPressed();
            app.settle();
        }
        assertTrue(app.top() instanceof MemberDetailsFragment);
        assertEquals("Carla Diaz", ((TextView) inTop(R.id.memberDetailHeaderNameTV)).getText().toString());
        tap(R.id.view_back);

        moreSheet("Bob Smith", R.id.memberListMoreShareRL);
        app.waitFor("the media grid", () -> app.top() instanceof MediaGridFragment);
        // what the media grid calls when its share is done
        ((MediaGridFragment) app.top()).getListener().onClosedView();
        // Calling onClosedView reloads, which sends a second type 9 request. The grid must stay on
        // top, so the member id opened before is not opened again.
        app.waitFor("the reload", () -> app.server.sent(9).size() == 2);
        assertTrue(String.valueOf(app.top()), app.top() instanceof MediaGridFragment);
    }

    // ---------------------------------------------------------------------------------------------

    /** Activates, taps "Members" on the home grid, closes the first-time help and waits for the list. */
    private MemberListFragment openList() {
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        // The home tile is found by a tag starting with "members|||", not by its text.
        tagged(app.activity().getWindow().getDecorView(), "members|||").performClick();
        // a new user first sees the list's first-time help page; back closes it
        app.waitFor("the first-time help", () -> app.top() instanceof WebPageFragment && app.server.sent(9).size() > 0);
        app.activity().onBackPressed();
        // The list is ready only once it has a bound row, because rows() reads bound view holders.
        app.waitFor("the member list", () -> app.top() instanceof MemberListFragment && !rows().isEmpty());
        return (MemberListFragment) app.top();
    }

    private static View tagged(View v, String prefix) {
        // tagged() searches depth-first, children in index order. isShown skips views that are
        // hidden or have a hidden ancestor.
        if (v.getTag() instanceof String && ((String) v.getTag()).startsWith(prefix) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = tagged(((ViewGroup) v).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A view of the screen on top (the screens below keep views with the same ids). */
    private <T extends View> T inTop(int id) {
        // Fragments below the top one keep views with the same ids, so lookups start from the top
        // fragment's view.
        return app.top().getView().findViewById(id);
    }

    private void tap(int id) {
        inTop(id).performClick();
        app.settle();
    }

    private void type(int id, String text) {
        ((EditText) inTop(id)).setText(text);
    }

    private RecyclerView list() {
        // All fragments are searched, not only the top one, so the list is found even under
        // another screen. The result is null before the list has a view.
        for (androidx.fragment.app.Fragment f : app.activity().getSupportFragmentManager().getFragments()) {
            if (f instanceof MemberListFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.rv_prospects);
            }
        }
        return null;
    }

    private View rowView(int position) {
        // rowView() needs a bound holder at that position, or it fails with a null error.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names of the rows the list shows, top to bottom. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        RecyclerView rv = list();
        if (rv == null) {
            return out;
        }
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            // A position without a bound holder shows as "?" in the names instead of crashing.
            out.add(h == null ? "?" : text(h.itemView, R.id.memberListNameTV));
        }
        return out;
    }

    private View row(String name) {
        int i = rows().indexOf(name);
        assertTrue(name + " in " + rows(), i >= 0);
        return rowView(i);
    }

    private void clickInRow(String name, int id) {
        row(name).findViewById(id).performClick();
        app.settle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void search(String text) {
        EditText et = app.view(R.id.et_search_list);
        et.setText(text);
        // The keyboard's search action is fired after setting the text, as the Search key would
        // do.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
    }

    /** Opens the right drawer, taps the filter and/or sort row (null: none) and Apply. */
    private void filterAndSort(String filter, String sort) {
        app.click(R.id.ll_right_action);
        if (filter != null) {
            tapRow(app.view(R.id.rv_filter), filter);
        }
        if (sort != null) {
            tapRow(app.view(R.id.rv_sort), sort);
        }
        AppHarness.find(app.activity().getWindow().getDecorView(), "Apply").performClick();
        app.settle();
    }

    private void tapRow(RecyclerView rv, String label) {
        // Only attached children are scanned, so the row with the label must be on screen.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (label.equals(text(child, R.id.tv_selectable_label))) {
                child.performClick();
                app.settle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps a row of the bottom-sheet list on screen (it answers after 200 ms). */
    private void pickInSheet(String label) {
        Dialog sheet = app.dialog();
        assertNotNull("a bottom sheet", sheet);
        // list_view is looked up in the sheet dialog, not in the activity.
        tapRow(sheet.findViewById(R.id.list_view), label);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        app.settle();
    }

    private void moreSheet(String name, int button) {
        clickInRow(name, R.id.memberListMoreIV);
        // The more sheet names the member, which confirms it belongs to the row tapped.
        assertTrue(app.dialogTexts().contains(name));
        app.dialog().findViewById(button).performClick();
        app.settle();
    }

    private void openDetails(String name) {
        clickInRow(name, R.id.memberListEditModeIV);
        // The wait also requires that no dialog is showing.
        app.waitFor("the details", () -> app.top() instanceof MemberDetailsFragment && app.dialog() == null);
    }

    private void pickDateTime(Calendar when) {
        // The date dialog is taken as the latest dialog. Confirming it opens the time dialog,
        // which is then the latest in turn.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    private String history() {
        return ((TextView) inTop(R.id.memberDetailHistoryTV)).getText().toString();
    }

    private static ClickableSpan deleteLink(TextView tv, int start) {
        for (ClickableSpan span : ((Spanned) tv.getText()).getSpans(0, tv.getText().length(), ClickableSpan.class)) {
            // URLSpan is also a ClickableSpan, so it is excluded to reach the app's own delete
            // span at that offset.
            if (!(span instanceof URLSpan) && ((Spanned) tv.getText()).getSpanStart(span) == start) {
                return span;
            }
        }
        throw new AssertionError("no delete link at " + start + " in " + tv.getText());
    }

    private void assertIntent(String action, String uri) {
        Intent intent = shadowOf(app.activity()).getNextStartedActivity();
        assertNotNull("an intent " + action, intent);
        assertEquals(action, intent.getAction());
        assertEquals(uri, intent.getData().toString());
    }

    private JSONObject stored(int memberId) throws Exception {
        return StubServer.find(app.server.db.getJSONArray("Members"), "MemberId", memberId);
    }

    private static Calendar future(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over month and year ends.
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String utc(Calendar c) {
        // The format has minute precision in UTC, matching the stored string. For example, 14:30
        // local at UTC+2 becomes 12:30.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(c.getTime());
    }

    private static MemberItem member(String first, String last, String historyDate) {
        JSONObject o = new JSONObject();
        try {
            // The field names are those of the server JSON, which Gson maps onto MemberItem. With
            // a null date, MemberHistoryDate is left out.
            o.put("FirstName", first).put("LastName", last).put("ProspectState", 0);
            if (historyDate != null) {
                o.put("MemberHistoryDate", historyDate);
            }
        } catch (Exception e) {
            // JSONObject.put declares the checked JSONException, so it is rethrown as an
            // AssertionError.
            throw new AssertionError(e);
        }
        return new Gson().fromJson(o.toString(), MemberItem.class);
    }
}
