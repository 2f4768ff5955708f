/*
 * Drives the samples area of the app end to end under Robolectric. Each test builds an AppHarness
 * with its StubServer, taps through screens by their visible text, and checks both what is shown
 * and what the stub recorded or stored. The tap and pick helpers click the nearest clickable view
 * and then settle the main looper, and waitFor holds each next step until the expected fragment or
 * text is up. account() and sent() read rows straight from the stub's database, so credit and
 * status changes can be asserted after each reply.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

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
import java.util.List;

/**
 * These qualifiers fix a 411 by 891 dp screen for every test here; one test adds a Mexican Spanish
 * locale on top of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SamplesTest {

    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own harness, which tearDown closes.
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Taps the visible view showing that text (or its clickable parent). */
    private void tap(String text) {
        // The top fragment's view is searched first, so the tap lands on the current screen; only
        // when nothing matches there is the whole activity window searched.
        View v = app.top() != null ? AppHarness.find(app.top().getView(), text) : null;
        if (v == null) {
            v = AppHarness.find(app.activity().getWindow().getDecorView(), text);
        }
        // A matched view is often a label inside a clickable row, so this walks up the parents
        // until one is clickable; passing the root yields null.
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            // The failure message lists every visible text, which shows what was on screen
            // instead.
            throw new AssertionError("nothing to tap showing '" + text + "': " + app.texts());
        }
        v.performClick();
        // Settling runs the work the click posted, so the next step sees its result.
        app.settle();
    }

    private void openHub() {
        app.activate();
        // The Samples entry is only tapped once the home fragment is on top.
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        tap("Samples");
        // The fragment type alone could match before the data arrives, so a name from the recent
        // list must also be shown.
        app.waitFor("the samples hub", () -> app.top() instanceof SamplesFragment && app.texts().contains("Emma Jones"));
    }

    /** Taps a row of the bottom sheet on screen and lets its delayed pick run. */
    private void pick(String text) {
        // Only the dialog's window is searched, because the bottom sheet lives there; the text and
        // a clickable ancestor are assumed to exist.
        View v = AppHarness.find(app.dialog().getWindow().getDecorView(), text);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // 500 ms of main looper time is assumed to cover the sheet's posted delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        app.settle();
    }

    private JSONObject account() throws Exception {
        // User 7's account row holds the credit balance. Across these tests it is 2 at start, 3
        // after a cancel and 1 after a send.
        return StubServer.find(app.server.db.getJSONArray("SampleAccounts"), "UserId", 7);
    }

    private JSONObject sent(String id) throws Exception {
        // SampleHistoryId is compared as a string, e.g. "501".
        return StubServer.find(app.server.db.getJSONArray("SentSamples"), "SampleHistoryId", id);
    }

    @Test
    public void sa1_hubForTheCountryAndLanguageThenAnotherCountry() throws Exception {
        openHub();
        List<String> texts = app.texts();
        // The first request under 89 carries the country and language taken from the device
        // settings: US and en with the default qualifiers.
        JSONObject asked = app.server.sent(89).get(0);
        assertEquals("US", asked.getString("Country"));
        assertEquals("en", asked.getString("Language"));
        // "2" is the credit count shown on the hub.
        assertTrue(texts.toString(), texts.contains("2") && texts.contains("Emma Jones"));

        // The button label holds a line break, so the match needs the text with \n; the next tap
        // picks the send option that it opens.
        tap("Send a\nsample");
        tap("Send a sample");
        assertTrue(app.texts().contains("Energy drink sampler"));
        // Opens the country and language picker, then the country list, and applies Canada.
        tap("United States | English");
        tap("United States");
        tap("Canada");
        tap("Apply");
        // The newest request under 89, the last in the list, must carry the new country CA.
        JSONObject again = app.server.sent(89).get(app.server.sent(89).size() - 1);
        assertEquals("CA", again.getString("Country"));
        app.waitFor("the Canadian samples", () -> app.texts().contains("Protein shake sampler"));
        // The header shows the new pair, and the US-only sample is gone, so the list was replaced
        // rather than extended.
        assertTrue(app.texts().contains("Canada | English") && !app.texts().contains("Energy drink sampler"));
    }

    /** A reply without a sample catalogue, even for US/English, ends in an error instead of asking again and again. */
    @Test
    public void sa1_noCatalogueEvenForUsEnglishEndsInAnError() throws Exception {
        // Every reply under 89 holds an empty Views object and no catalogue.
        app.server.on(89, r -> new JSONObject().put("Samples", new JSONObject().put("Views", new JSONObject())));
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        tap("Samples");
        String error = app.activity().getString(R.string.ERROR_MSG);
        // The branch for more than 20 requests ends the wait if the app keeps asking, so a retry
        // loop fails the count assertion below instead of waiting forever.
        app.waitFor("the error", () -> app.dialogTexts().contains(error) || app.server.sent(89).size() > 20);
        // the device pair, the server's default, then US/English: all three US/en, then no more
        assertEquals(3, app.server.sent(89).size());
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains(error));
    }

    /**
     * The es-MX locale makes the home entry read "Muestras" and sends MX as the country.
     */
    @Test
    @Config(qualifiers = "es-rMX-w411dp-h891dp")
    public void sa1_notOfferedInTheUsersCountryShowsTheServersText() throws Exception {
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        tap("Muestras");
        // This text comes from the stub's reply, not from the app's strings.
        app.waitFor("the not-offered screen", () -> app.texts().contains("Samples are not offered in Mexico yet. They are coming soon!"));
        assertEquals("MX", app.server.sent(89).get(0).getString("Country"));
    }

    @Test
    public void sa2_sentSampleEditAddressThenCancel() throws Exception {
        openHub();
        tap("Emma Jones");
        app.waitFor("the sent sample", () -> app.top() instanceof SamplesSentDetailFragment);

        app.click(R.id.rl_edit_shipping_address);
        app.waitFor("the edit screen", () -> app.top() instanceof SamplesSentDetailEditFragment);
        app.type(R.id.memberAddressLine1ET, "77 Elm Avenue");
        app.type(R.id.memberAddressCityET, "Dallas");
        app.type(R.id.memberAddressZipET, "75201");
        app.click(R.id.rl_save);
        // Saving asks for confirmation first, and YES sends the change.
        app.clickInDialog(app.activity().getString(R.string.YES_LBL_TAG));
        app.waitFor("the edit reply", () -> app.dialogTexts().contains("The shipping address was changed."));
        // Stored row 501 must now carry the city and street that were typed.
        assertEquals("Dallas", sent("501").getString("City"));
        assertEquals("77 Elm Avenue", sent("501").getString("Street"));
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));
        app.waitFor("the detail again", () -> app.top() instanceof SamplesSentDetailFragment);

        app.click(R.id.rl_cancel_sample);
        app.clickInDialog(app.activity().getString(R.string.YES_LBL_TAG));
        // Exactly one request under 108 must be recorded before the cancel's effects are checked.
        app.waitFor("the cancel reply", () -> app.server.sent(108).size() == 1);
        // A cancel sets status C and returns the credit: 2 before, 3 after.
        assertEquals("C", sent("501").getString("StatusCode"));
        assertEquals(3, account().getInt("Credits"));
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));

        app.click(R.id.rl_view_prospect_details);
        assertTrue(app.texts().toString(), app.texts().contains("Ordered twice"));
    }

    @Test
    public void aShippedSampleCannotBeCancelled() throws Exception {
        openHub();
        // Sample 500 has shipped (status S), so the cancel is refused: the status stays S and the
        // credits stay 2.
        tap("Frank Adams");
        app.waitFor("the sent sample", () -> app.top() instanceof SamplesSentDetailFragment);
        app.click(R.id.rl_cancel_sample);
        app.clickInDialog(app.activity().getString(R.string.YES_LBL_TAG));
        app.waitFor("the refusal", () -> app.dialogTexts().contains("This sample has shipped; it can no longer be cancelled."));
        assertEquals("S", sent("500").getString("StatusCode"));
        assertEquals(2, account().getInt("Credits"));
        assertTrue(app.texts().contains("Shipped"));
    }

    @Test
    public void sa4_noCreditsPromptLeadsToTheCreditStoreWhereBillingAnswersUnpaid() throws Exception {
        // The stored balance is zeroed before the hub loads, so the send option raises the
        // no-credits prompt.
        account().put("Credits", 0);
        openHub();
        tap("Send a\nsample");
        tap("Send a sample");
        assertTrue(app.dialogTexts().contains("You have no sample credits left. Would you like to buy more?"));
        app.clickInDialog("Buy credits");
        app.clickInDialog("Go to the store");
        app.waitFor("the credit store page", () -> app.top() instanceof WebPageFragment);
        // The store page is requested with PageName SAMPLE_CREDITS.
        assertEquals("SAMPLE_CREDITS", app.server.sent(41).get(0).getString("PageName"));
        android.webkit.WebView web = app.top().getView().findViewById(R.id.webView);
        // The purchase link is fed to the page's WebViewClient directly; true means the app
        // handled the pridalor scheme rather than loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pridalor:IAP:subscription:purchase:sample_credits_10"));
        // The store reports that the product is not found, so no request is made under 82 and the
        // balance stays 0.
        app.waitFor("the store's answer", () -> app.dialogTexts().contains("sample_credits_10 not found in store."));
        assertEquals(0, app.server.sent(82).size());
        assertEquals(0, account().getInt("Credits"));
    }

    @Test
    public void offeringASampleOpensTheOfferCardsUnderTheOffersTitle() throws Exception {
        openHub();
        tap("Send a\nsample");
        tap("Offer a sample");
        app.waitFor("the offer cards", () -> app.top() instanceof MediaGridFragment && app.texts().contains("Ask for a free sample"));
        // The offer cards are requested with MediasType "40".
        assertEquals("40", app.server.sent(72).get(0).getString("MediasType"));
        // the grid's own header names the offer
        assertTrue(app.texts().toString(), AppHarness.find(app.top().getView(), "Offer a sample") != null);
    }

    /**
     * The member seeded below has a full ShippingAddress, so the alert can go straight to
     * confirmation.
     */
    @Test
    public void sa3_sendASampleFromAnAlert() throws Exception {
        // a member with a shipping address, as the members area stores it
        app.server.list("Members").put(new JSONObject().put("UserId", 7).put("MemberId", 3901).put("FirstName", "Hana")
                .put("LastName", "Lee").put("Email", "hana@example.com").put("Telephone", "5553330001")
                .put("ShippingAddress", new JSONObject().put("AddressStreet1", "9 Bay Road").put("AddressCity", "Portland")
                        .put("AddressState", "OR").put("AddressZipCode", "97201").put("AddressCountry", "US")));
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        // The alert arrives as a new intent to StartupActivity carrying the action, the alert id
        // and a JSON ACTION_INFO naming the SKU and the member.
        Intent tap = new Intent(app.activity(), StartupActivity.class)
                .putExtra("ACTION", "SendSample").putExtra("ALERT_ID", "44")
                .putExtra("ACTION_INFO", "{\"sku\":\"1305\",\"memberId\":\"3901\"}");
        app.controller.newIntent(tap);
        // The send screen fills from the 107 reply, so both are waited for together.
        app.waitFor("the send confirmation", () -> app.server.sent(107).size() == 1 && app.top() instanceof SendFragment);
        assertTrue(app.texts().contains("Hana Lee"));
        tap("Send");
        app.waitFor("the send reply", () -> app.dialogTexts().contains("Skin care trial kit will be sent to Hana Lee."));
        // The send request carries the SKU from the alert, and the credits fall from 2 to 1.
        assertEquals("1305", app.server.sent(91).get(0).getJSONObject("SendInfo").getString("SampleSKU"));
        assertEquals(1, account().getInt("Credits"));
    }

    /** Taps Next on the screen on top. */
    private void next() {
        // The top fragment must have a view_next view.
        app.top().getView().findViewById(R.id.view_next).performClick();
        app.settle();
    }

    @Test
    public void sa3_sendASampleToANewProspect() throws Exception {
        openHub();
        tap("Send a\nsample");
        tap("Send a sample");
        tap("Skin care trial kit");
        app.waitFor("the prospect page", () -> app.top() instanceof SendFragment);
        app.type(R.id.firstNameTEId, "Ivy");
        app.type(R.id.lastNameTEId, "Moss");
        app.type(R.id.telephoneTEId, "5554440001");
        app.type(R.id.emailTEId, "ivy@example.com");
        next();
        app.type(R.id.memberAddressLine1ET, "5 Hill Street");
        app.type(R.id.memberAddressCityET, "Salem");
        app.type(R.id.memberAddressZipET, "97301");
        // The state field opens a bottom sheet rather than taking typed text, hence pick.
        app.click(R.id.memberAddressStateET);
        pick("Oregon");
        next();
        // Of the address choices offered, the test keeps the one it entered.
        app.clickInDialog("Use the address I entered");
        tap("Send");
        app.waitFor("the send reply", () -> app.dialogTexts().contains("Skin care trial kit will be sent to Ivy Moss."));
        // owned lists user 7's sent samples, and this send is expected at index 2.
        JSONObject stored = app.server.owned("SentSamples", 7).get(2);
        assertEquals("Ivy Moss", stored.getString("ProspectName"));
        // The state is stored as its abbreviation OR, though the sheet showed the full name; the
        // new send has status O.
        assertEquals("OR", stored.getString("StateAbbr"));
        assertEquals("O", stored.getString("StatusCode"));
        // a new prospect joins the user's members with the sample in its history
        JSONObject prospect = StubServer.find(app.server.db.getJSONArray("Members"), "MemberId", stored.getString("ProspectMemberId"));
        assertEquals("Moss", prospect.getString("LastName"));
        assertEquals(1, account().getInt("Credits"));
        // the hub is reloaded with the new balance and the send at the top of the recent list
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));
        // The hub's credit count now reads "1".
        app.waitFor("the reloaded hub", () -> app.texts().contains("Ivy Moss") && app.texts().contains("1"));
    }
}
