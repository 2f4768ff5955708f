/*
 * Drives the app's send flow end to end under Robolectric, with a stub server and stubbed device
 * services, and checks both the screens and the requests the server records. Each test builds a
 * fresh AppHarness, reaches the send view through the home screen, an alert intent or the member
 * list, and then steps through it with the Next and Back buttons. Between steps the helpers settle
 * the main looper, so each assertion sees the screen that the previous click produced. Contacts,
 * an SMS app and a chat app are set up as device fakes before the step that needs them.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.pridalor.nm.AppHarness;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The send flow (SendFragment) as a user drives it: sharing a media card to a recipient typed in,
 * picked from the members or from the address book; the sample send with its shipping address;
 * the method, reminder, drip campaign and template preview; the send (type 5) and the app started
 * with the server's text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SendTest {

    /**
     * A new harness is built for each test and closed after it; it gives access to the activity,
     * the dialogs, the visible texts and the stub server (server.sent(n) lists the bodies of the
     * requests of type n).
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // Built before each test, so no test sees the server records, members or settings changed
        // by another.
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        // Closed after every test, including failed ones, so the next test starts from a fresh
        // harness.
        app.close();
    }

    @Test
    public void sd1_recipientTypedInPickedFromMembersOrFromTheAddressBook() throws Exception {
        openShare();
        enter("Gina", "Lopez", "5553330011", "gina@example.com");
        next();
        // The confirmation step shows the typed name joined into one text, plus the phone and
        // e-mail as separate texts.
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Gina Lopez", "5553330011", "gina@example.com")));

        // Back leaves the confirmation and returns to the recipient choice, where the member list
        // and address book buttons are shown.
        back();
        click(R.id.ViewSendButtonMemberListRL);
        app.waitFor("the prospect list", () -> app.dialogTexts().contains("Bob Smith"));
        tap("Bob Smith");
        app.waitFor("Bob confirmed", () -> app.texts().containsAll(List.of("Bob Smith", "5551110001", "bob.smith@example.com")));
        // Opening the member list sends exactly one request of type 9; a second request would mean
        // the list was fetched twice.
        assertEquals(1, app.server.sent(9).size());

        back();
        // The permission and the provider are registered before the click, because the address
        // book button starts the contact picker only after it can read contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
        click(R.id.ViewSendButtonAddressBookRL);
        // The click starts the picker for a result; the test then stands in for the picker by
        // returning the contact URI that the Contacts provider below answers for.
        ShadowActivity.IntentForResult pick = shadowOf(app.activity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(app.activity()).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/42")));
        app.settle();
        // The provider returns the phone with spaces, so this row is found only if the list shows
        // the number without them; the phone and then the e-mail are each chosen from a list
        // dialog.
        pickInList("5552220009");
        pickInList("frank@example.com");
        app.waitFor("Frank confirmed", () -> app.texts().containsAll(List.of("Frank Miller", "5552220009", "frank@example.com")));
    }

    /** SD1: a member the server sends with a last name and no first name is picked, and the flow goes on. */
    @Test
    public void sd1_aMemberWithOnlyALastNameIsPickedFromTheMembers() throws Exception {
        openShare();
        // Replaces the stub's response to request 9 with one member that has a LastName and no
        // FirstName, so the list row has to be built without a first name.
        app.server.on(9, r -> new JSONObject().put("Members", new JSONArray().put(new JSONObject().put("MemberId", 3902)
                .put("LastName", "Reyes").put("Telephone", "5551230000").put("ProspectState", 0))));
        click(R.id.ViewSendButtonMemberListRL);
        // Matched with endsWith because what comes before the last name depends on how the row
        // shows the missing first name.
        app.waitFor("the prospect list", () -> app.dialogTexts().stream().anyMatch(t -> t.endsWith("Reyes")));
        tap(app.dialogTexts().stream().filter(t -> t.endsWith("Reyes")).findFirst().get());
        // The flow has moved on once the entry field is gone from the current step (send returns
        // null) and the member's phone is shown.
        app.waitFor("Reyes confirmed", () -> send(R.id.firstNameTEId) == null && app.texts().contains("5551230000"));
    }

    @Test
    public void sd2_shippingAddressCheckedAndTheSuggestionTaken() throws Exception {
        openSampleSend();
        enter("Hal", "Reed", "5554440012", "hal@example.com");
        next();
        // For a sample the entry step is followed by the address block; a plain share has no such
        // step.
        assertEquals(View.VISIBLE, send(R.id.ll_address).getVisibility());
        ((EditText) send(R.id.memberAddressLine1ET)).setText("12 main street");
        ((EditText) send(R.id.memberAddressLine2ET)).setText("apt 4");
        ((EditText) send(R.id.memberAddressCityET)).setText("san diego");
        ((EditText) send(R.id.memberAddressZipET)).setText("92101");
        // The state is chosen from a list dialog rather than typed, and the field then shows the
        // full state name.
        click(R.id.memberAddressStateET);
        app.waitFor("the state list", () -> app.dialogTexts().contains("California"));
        tap("California");
        app.waitFor("the state set", () -> "California".contentEquals(((EditText) send(R.id.memberAddressStateET)).getText()));
        next();
        // The first request of type 96 carries the state as its two-letter code and the country as
        // US, though the field shows the full name.
        JSONObject asked = app.server.sent(96).get(0).getJSONObject("Address");
        assertEquals("CA", asked.getString("AddressState"));
        assertEquals("US", asked.getString("AddressCountry"));
        app.waitFor("the address dialog", () -> app.dialogTexts().contains("Use the suggested address"));
        // The suggestion is built from the lower-case input, so seeing it capitalised and
        // abbreviated proves the server's version is what is offered.
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("12 Main St\nApt 4\nSan Diego, CA 92101 US"));
        app.clickInDialog("Use the suggested address");

        // the sample confirmation, then the sample goes out with the checked address
        app.waitFor("the sample confirmation", () -> app.texts().contains("Send this sample?"));
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Hal Reed", "Energy drink sampler")));
        // The confirmation puts the country on its own line, unlike the one-line suggestion in the
        // dialog.
        assertTrue(app.texts().toString(), app.texts().contains("12 Main St\nApt 4\nSan Diego, CA 92101\nUS"));
        next();
        app.waitFor("the sample order", () -> app.server.sent(91).size() == 1);
        String order = app.server.sent(91).get(0).toString();
        // The state is matched with its quotes, so only the exact JSON string value "CA" passes.
        assertTrue(order, order.contains("12 Main St") && order.contains("Apt 4") && order.contains("San Diego") && order.contains("\"CA\""));
    }

    @Test
    public void sd3_methodReminderDripAndPreview() throws Exception {
        openShare();
        // No phone is given, which later makes Text unusable for this recipient.
        enter("Ivy", "Park", "", "ivy@example.com");
        next();
        // The first Next leaves the entry step and the second leaves the confirmation; the preview
        // then loads through a request of type 45.
        next();
        app.waitFor("the preview", () -> app.server.sent(45).size() == 1 && html() != null);
        // The template request names the media of the shared card by its SelfieMediaId.
        assertEquals(9001, app.server.sent(45).get(0).getJSONObject("Template").getInt("SelfieMediaId"));
        assertTrue(html(), html().contains("Hi Ivy!") && html().contains("Ann Example recorded a video for you")
                && html().contains("Why I love Glow Serum"));
        next();

        // the methods the server lists and the device has: no WhatsApp here; text needs a phone
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("Text") && texts.contains("Email") && !texts.contains("WhatsApp"));
        // Next stays invisible until a method is chosen.
        assertEquals(View.INVISIBLE, send(R.id.view_next).getVisibility());
        // Tapping Text without a phone opens a dialog asking for another method, and the method is
        // not taken.
        tap("Text");
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains(app.activity().getString(R.string.TEXT_SELECT_OTHER_METHOD)));
        app.clickInDialog(app.activity().getString(R.string.CLOSE_LBL_TAG));
        tap("Email");
        next();

        // reminder and drip campaign: Send waits for a reminder choice
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("In 3 days", "Follow-up", "Three reminders")));
        // Send before any reminder is chosen opens a dialog asking for one, and no request of type
        // 5 is sent.
        next();
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains(app.activity().getString(R.string.CHOOSE_REMINDER_LBL)));
        app.dialog().dismiss();
        tap("In 3 days");
        tap("Three reminders");
        next();
        app.waitFor("the invitation", () -> app.server.sent(5).size() == 1);
        JSONObject to = app.server.sent(5).get(0).getJSONArray("Recipients").getJSONObject(0);
        // After Email is chosen, the recipient is sent with Method 0 and MethodApp 2, and "Three
        // reminders" is sent as DripCampaign "1".
        assertEquals(0, to.getInt("Method"));
        assertEquals(2, to.getInt("MethodApp"));
        assertEquals("1", to.getString("DripCampaign"));
        assertFalse(to.getString("ReminderScheduleDateTime").isEmpty());
        // the e-mail app opens with the server's e-mail
        Intent mail = shadowOf(app.activity()).getNextStartedActivity();
        // The address goes in EXTRA_EMAIL and the data is a bare mailto:, so any e-mail app can
        // take the intent.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("ivy@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Hi Ivy"));
    }

    @Test
    public void sd4_sendByTextStoresTheInvitationAddsTheMemberAndOpensTheSmsApp() throws Exception {
        // The SMS app is registered before the flow opens, so sending by text can resolve an
        // activity for smsto links.
        smsApp();
        openShare();
        enter("Gina", "Lopez", "5553330011", "");
        next();
        // Three Nexts pass the entry, the confirmation and the preview steps.
        next();
        next();
        tap("Text");
        next();
        tap("None");
        next();
        app.waitFor("the first-text question", () -> app.dialogTexts().stream().anyMatch(t -> t.startsWith("The text will open")));
        JSONObject message = app.server.sent(5).get(0);
        // With an activity able to take SMS intents, the request of type 5 reports SmsCapable 1.
        assertEquals(1, message.getInt("SmsCapable"));
        // The stub's stored invitation points to a newly added member owned by user 7 with
        // ProspectState 4.
        JSONObject invitation = app.server.list("Invitations").getJSONObject(0);
        JSONObject member = StubServer.find(app.server.list("Members"), "MemberId", invitation.getInt("MemberId"));
        assertEquals("Lopez", member.getString("LastName"));
        assertEquals(4, member.getInt("ProspectState"));
        assertEquals(7, member.getInt("UserId"));

        // Answering Yes to the first-text question opens the SMS app with the message body.
        app.clickInDialog(app.activity().getString(R.string.YES_LBL_TAG));
        Intent sms = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals("smsto:5553330011", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("Hi Gina, I recorded a video for you"));
        // The flow ends by storing a receipt in the stub's SmsReceipts list.
        app.waitFor("the receipt", () -> app.server.db.optJSONArray("SmsReceipts") != null);
    }

    @Test
    public void aMembersOwnShareGoesToThatMemberWithThePresetReminderAndNoConsentBox() throws Exception {
        // A stored default reminder of 7 days, which the reminder step should preselect.
        Globals.setInviteReminderDefaultTag(RuntimeEnvironment.getApplication(), 7);
        // The consent setting is turned on so that its absence below comes from the member already
        // existing, not from the setting.
        app.server.db.getJSONObject("MediaSettings").put("ShowProspectConsent", 1);
        // The count is taken before the flow, so that the end can show no member was added.
        int members = app.server.owned("Members", 7).size();
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        tap("Members");
        app.waitFor("the member list", () -> app.texts().contains("Carla Diaz"));
        View row = AppHarness.find(app.activity().getWindow().getDecorView(), "Carla Diaz");
        // Climbs from the name text to the row, the view whose parent is the RecyclerView, because
        // the row holds the more icon.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.memberListMoreIV).performClick();
        app.settle();
        app.dialog().findViewById(R.id.memberListMoreShareRL).performClick();
        // The share action from a member opens the media grid; the first visible share control
        // starts the send for that member.
        app.waitFor("a card to share", () -> app.top() instanceof MediaGridFragment && !all(R.id.rl_share).isEmpty());
        all(R.id.rl_share).get(0).performClick();

        // the entry step is skipped for the member; no consent is asked for an existing member
        app.waitFor("the confirmation", () -> app.top() instanceof SendFragment && app.texts().contains("Carla Diaz"));
        assertEquals(View.GONE, send(R.id.cb_consent).getVisibility());
        next();
        next();
        tap("Text");
        next();
        // the stored default (7 days) is preselected and Send takes it
        next();
        app.waitFor("the invitation", () -> app.server.sent(5).size() == 1);
        JSONObject to = app.server.sent(5).get(0).getJSONArray("Recipients").getJSONObject(0);
        assertEquals(502, to.getInt("MemberId"));
        // An existing member is sent by MemberId alone, with no name fields.
        assertFalse(to.has("FirstName"));
        // Integer division gives whole hours, so a schedule just under 7 days ahead gives 167; the
        // window from 144 to 168 hours accepts any time of day for the chosen day.
        long hours = (Lib.ApiStringToDate(to.getString("ReminderScheduleDateTime")).getTimeInMillis() - System.currentTimeMillis()) / 3600000L;
        assertTrue(String.valueOf(hours), hours >= 6 * 24 && hours <= 7 * 24);
        assertEquals(members, app.server.owned("Members", 7).size());
    }

    @Test
    public void chatAppGetsTheTextOnlyWhenInstalled() throws Exception {
        // Installing a package under this name makes WhatsApp appear among the methods; in sd3 it
        // is absent without it.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        openShare();
        enter("Gina", "Lopez", "5553330011", "");
        next();
        next();
        next();
        tap("WhatsApp");
        next();
        tap("None");
        next();
        app.waitFor("the chat sheet", () -> app.dialogTexts().contains("Open WhatsApp"));
        // Choosing WhatsApp is sent as MethodApp 3.
        assertEquals(3, app.server.sent(5).get(0).getJSONArray("Recipients").getJSONObject(0).getInt("MethodApp"));
        tap("Open WhatsApp");
        Intent chat = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        // The chat opens through a URL that carries the phone and the URL-encoded message, and the
        // intent is restricted to the chat app's package.
        assertTrue(chat.getDataString(), chat.getDataString().startsWith("https://api.whatsapp.com/send?phone=5553330011&text=Hi%20Gina"));
    }

    @Test
    public void entryRulesAndAddressCheckRefusals() throws Exception {
        openSampleSend();
        // with an address to ask for, phone and e-mail are required; names are 16 letters at most
        enter("Maximilianus-Theo", "", "", "not-an-email");
        next();
        String error = app.dialogTexts().toString();
        // All the problems come back in one dialog, here the bad e-mail and the name that is too
        // long.
        assertTrue(error, error.contains("not-an-email") && error.contains(app.activity().getString(R.string.SEND_INVIATION_TOO_LONG_TAG)));
        app.dialog().dismiss();
        // The entry field is still there, so the flow did not advance.
        assertNotNull(send(R.id.firstNameTEId));

        enter("Hal", "Reed", "5554440012", "hal@example.com");
        next();
        ((EditText) send(R.id.memberAddressLine1ET)).setText("12 Main St");
        ((EditText) send(R.id.memberAddressCityET)).setText("San Diego");
        ((EditText) send(R.id.memberAddressZipET)).setText("9210");
        click(R.id.memberAddressStateET);
        app.waitFor("the state list", () -> app.dialogTexts().contains("California"));
        tap("California");
        next();
        // a zip that cannot be: nothing to suggest, the user edits
        app.waitFor("the address dialog", () -> app.dialogTexts().contains("This address does not look complete"));
        assertFalse(app.dialogTexts().contains("Use the suggested address"));
        app.clickInDialog("Edit the address");
        assertEquals(View.VISIBLE, send(R.id.ll_address).getVisibility());

        // a refused check (the session ended) is told, and the form stays
        JSONObject user = app.server.user(7);
        // Emptying user 7's Sessions makes the stub refuse the next request.
        user.put("Sessions", new JSONArray());
        ((EditText) send(R.id.memberAddressZipET)).setText("92101");
        next();
        // The refusal gives the general error message, and the address form stays open for another
        // try.
        app.waitFor("the error", () -> app.dialogTexts().contains(app.activity().getString(R.string.ERROR_MSG)));
        assertEquals(View.VISIBLE, send(R.id.ll_address).getVisibility());
    }

    @Test
    public void addressBookAfterASampleOfferedInAnAlert() throws Exception {
        // Member 3901 is added with a shipping address before the app starts, so the alert can
        // name them.
        app.server.list("Members").put(new JSONObject().put("UserId", 7).put("MemberId", 3901).put("FirstName", "Hana")
                .put("LastName", "Lee").put("Email", "hana@example.com").put("Telephone", "5553330001").put("ProspectState", 0)
                .put("ShippingAddress", new JSONObject().put("AddressStreet1", "9 Bay Road").put("AddressCity", "Portland")
                        .put("AddressState", "OR").put("AddressZipCode", "97201").put("AddressCountry", "US")));
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        // An alert intent is delivered to the running activity; ACTION_INFO is a JSON string
        // naming the sample SKU and the member.
        app.controller.newIntent(new Intent(app.activity(), StartupActivity.class).putExtra("ACTION", "SendSample")
                .putExtra("ALERT_ID", "44").putExtra("ACTION_INFO", "{\"sku\":\"1305\",\"memberId\":\"3901\"}"));
        app.waitFor("the sample confirmation", () -> app.top() instanceof SendFragment && app.texts().contains("Hana Lee"));
        // The edit button on the sample confirmation returns to choosing the recipient.
        click(R.id.sendSampleConfirmProspectRecipientEditB);

        // the recipient rebuilt from the alert has no member list; the address book still works
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
        click(R.id.ViewSendButtonAddressBookRL);
        ShadowActivity.IntentForResult pick = shadowOf(app.activity()).getNextStartedActivityForResult();
        shadowOf(app.activity()).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/42")));
        app.settle();
        pickInList("5552220009");
        pickInList("frank@example.com");
        // A contact picked from the address book has no stored address, so the sample flow shows
        // the address step for them.
        app.waitFor("the address step for Frank", () -> app.top() instanceof SendFragment && app.texts().contains("Frank Miller")
                && send(R.id.ll_address) != null);
    }

    // ---- driving the screens ----

    /** Home → Media → "Share" on the first card that offers it (a selfie video); the send view opens. */
    private void openShare() {
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        // Opens Media through the activity's menu callback instead of tapping a menu item.
        app.activity().menuCB("media", null, null, "Media", null);
        app.waitFor("a card to share", () -> app.top() instanceof MediaGridFragment && !all(R.id.rl_share).isEmpty());
        // Shares the first visible share control, which all() returns in layout order.
        all(R.id.rl_share).get(0).performClick();
        app.waitFor("the send view", () -> app.top() instanceof SendFragment);
    }

    /** Home → Samples → Send a sample → the first sample; the send view opens. */
    private void openSampleSend() {
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        tap("Samples");
        app.waitFor("the samples hub", () -> app.top() instanceof SamplesFragment && app.texts().contains("Recently sent"));
        // The hub tile's label holds a line break; the second tap picks the option it opens.
        tap("Send a\nsample");
        tap("Send a sample");
        tap("Energy drink sampler");
        app.waitFor("the send view", () -> app.top() instanceof SendFragment);
    }

    /**
     * Sets all four entry fields; an empty string clears a field, which is how a field is left
     * blank.
     */
    private void enter(String first, String last, String phone, String email) {
        ((EditText) send(R.id.firstNameTEId)).setText(first);
        ((EditText) send(R.id.lastNameTEId)).setText(last);
        ((EditText) send(R.id.telephoneTEId)).setText(phone);
        ((EditText) send(R.id.emailTEId)).setText(email);
    }

    private void next() {
        click(R.id.view_next);
    }

    private void back() {
        click(R.id.view_back);
    }

    /**
     * Looks up the id in the top fragment's view, so it returns null when the current step lacks
     * that view; it fails with a ClassCastException if the top fragment is not a SendFragment.
     */
    private View send(int id) {
        return ((SendFragment) app.top()).getView().findViewById(id);
    }

    private void click(int id) {
        // Settling after the click lets posted work and stub responses finish before the next
        // assertion.
        send(id).performClick();
        app.settle();
    }

    /** Taps the view showing that text (or its clickable parent), in the dialog on screen if any. */
    private void tap(String text) {
        // The dialog on screen is searched first, since a sheet or dialog covers the screen behind
        // it.
        View root = app.dialog() != null ? app.dialog().getWindow().getDecorView() : app.activity().getWindow().getDecorView();
        View v = AppHarness.find(root, text);
        // When the text is not in the dialog, the activity is searched as well.
        if (v == null && app.dialog() != null) {
            v = AppHarness.find(app.activity().getWindow().getDecorView(), text);
        }
        // Climbs to the nearest ancestor with a click listener, because labels are usually plain
        // text views inside a clickable row.
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            throw new AssertionError("nothing to tap showing '" + text + "': " + app.texts() + " " + app.dialogTexts());
        }
        v.performClick();
        // Runs the delayed work that a tap can start.
        later();
    }

    /** Lets the delayed work of a tap run (sheets close and report 200 ms after the pick). */
    private void later() {
        // Sheets close and report their pick 200 ms later, so 600 ms covers that delay with room
        // to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        app.settle();
    }

    /** Picks the row holding that text in the list dialog on screen. */
    private void pickInList(String text) {
        // Waits for the list dialog first, since it may open only after a query or a response
        // arrives.
        app.waitFor("a list with " + text, () -> app.dialogTexts().stream().anyMatch(t -> t.contains(text)));
        ListView list = app.dialog().findViewById(R.id.libDialogListLV);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) {
                // Clicks the first matching row, passing the same index as position and id, then
                // returns; a missing row fails the test.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private String html() {
        WebView web = (WebView) send(R.id.templatePreviewWV);
        // Returns the HTML last loaded into the preview, or null when the preview is not in the
        // current step or has not loaded anything yet.
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private List<View> all(int id) {
        List<View> out = new ArrayList<>();
        collect(app.activity().getWindow().getDecorView(), id, out);
        return out;
    }

    private static void collect(View v, int id, List<View> out) {
        // Hidden views and their whole subtrees are skipped, so controls on hidden steps or cards
        // are never returned.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    /** A messaging app that takes smsto: links. */
    private void smsApp() throws Exception {
        // A made-up activity that only this test registers.
        ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Compose");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(sms);
        // The filter matches SENDTO smsto intents, so the SMS intent resolves to this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        pm.addIntentFilterForActivity(sms, filter);
    }

    /** The device's contacts (the host's Contacts provider): one contact, Frank Miller. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns come from the caller's projection, and a row must have as many values as
            // there are columns, so the caller is expected to ask for two columns for the contact
            // and the name and three for phones and e-mails.
            MatrixCursor c = new MatrixCursor(projection);
            String path = uri.getPath();
            if (path.equals("/contacts/42")) {
                c.addRow(new Object[]{"42", "Frank Miller"});
            } else if (path.equals("/data")) {
                c.addRow(new Object[]{"Frank", "Miller"});
            } else if (path.equals("/data/phones")) {
                c.addRow(new Object[]{"555 222 0009", 2, null});
            } else if (path.equals("/data/emails")) {
                c.addRow(new Object[]{"frank@example.com", 1, null});
            }
            // Any other path gets an empty cursor with the asked-for columns, not null.
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The type and write methods are required by ContentProvider; the flow only reads.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
