/*
 * Checks the in-app purchase path of the group-text plans page under Robolectric, where no billing
 * service is present. tapPlan opens the plans page and follows a plan's purchase link. A purchase
 * is reported to the server as request type 82 only when the purchase listener reports success.
 * The listener is fetched by reflection from InAppPurchaseUtil, and its answers are fed in by the
 * test. verifyPurchase is checked on its own with a freshly generated RSA key.
 */
package com.pridalor.nm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import com.pridalor.nm.AppHarness;
import com.pridalor.nm.R;
import com.pridalor.nm.stub.StubServer;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.WebPageFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Opens the group-text plans page and taps the link of a plan. */
    private void tapPlan(String sku) {
        // The app must be activated and on the home screen before menuCB can open the plans page.
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        app.activity().menuCB("html_grouptext", "", null, "Plans", "");
        app.waitFor("the plans page", () -> app.top() instanceof WebPageFragment);
        WebView web = app.top().getView().findViewById(R.id.webView);
        // A true return means the WebView client handled the purchase link itself rather than
        // loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pridalor:IAP:subscription:purchase:" + sku));
        app.settle();
    }

    private JSONObject subscription() throws Exception {
        return StubServer.find(app.server.db.getJSONArray("GroupTextSubscriptions"), "UserId", 7);
    }

    @Test
    public void iap1_withoutPlayBillingTheStoreAnswersAndNothingIsSent() throws Exception {
        // The subscription starts inactive so that a recorded purchase shows up as Active turning
        // to 1.
        subscription().put("Active", 0);
        tapPlan("group_text_2000");
        app.waitFor("the store's answer", () -> app.dialogTexts().contains("group_text_2000 not found in store."));
        // The store has only reported that the SKU is missing, so nothing is left for needsCleanup
        // to do.
        assertFalse(InAppPurchaseUtil.needsCleanup());
        assertEquals(0, app.server.sent(82).size());
        assertEquals(0, subscription().getInt("Active"));
    }

    @Test
    public void onlyAPaidPurchaseIsReportedAndRecorded() throws Exception {
        subscription().put("Active", 0);
        tapPlan("group_text_2000");
        // OK closes the store's not-found dialog before the test feeds the listener its answers.
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));

        // What Play's purchase flow would hand back; the test's own call stands in for a paid answer.
        InAppPurchaseUtil.mCheckout = Checkout.forActivity(app.activity(), InAppPurchaseUtil.getBilling());
        InAppPurchaseUtil.mCheckout.start();
        Method make = InAppPurchaseUtil.class.getDeclaredMethod("makeRequestListener");
        make.setAccessible(true);
        @SuppressWarnings("unchecked")
        RequestListener<Purchase> listener = (RequestListener<Purchase>) make.invoke(null);
        // Purchase is built from the purchase JSON and a signature string, through a constructor
        // that is not public.
        Constructor<Purchase> ctor = Purchase.class.getDeclaredConstructor(String.class, String.class);
        ctor.setAccessible(true);

        // Error code 1 gives the "PURCHASE cancelled. 1" dialog and no type-82 report.
        listener.onError(1, new Exception("User canceled"));
        app.settle();
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().get(0).startsWith("PURCHASE cancelled. 1"));
        assertEquals(0, app.server.sent(82).size());

        InAppPurchaseUtil.mCheckout = Checkout.forActivity(app.activity(), InAppPurchaseUtil.getBilling());
        InAppPurchaseUtil.mCheckout.start();
        listener.onSuccess(ctor.newInstance("{\"productId\":\"group_text_2000\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok1\","
                + "\"purchaseState\":0,\"packageName\":\"com.pridalor.nm\",\"purchaseTime\":1}", "sig"));
        // A success sends one type-82 report with the SKU. The stub server then activates the
        // subscription and sets its name.
        app.waitFor("the purchase report", () -> app.server.sent(82).size() == 1);
        JSONObject sent = app.server.sent(82).get(0);
        assertEquals("group_text_2000", sent.getString("Sku"));
        assertEquals(1, subscription().getInt("Active"));
        assertEquals("Group text 2000", subscription().getString("SubscriptionName"));
    }

    @Test
    public void onlyASignatureOfTheStoresKeyPassesTheCheck() throws Exception {
        // A new 2048-bit RSA pair stands for the store's key. Data signed with it by SHA1withRSA
        // must pass, and any change must fail.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String data = "{\"productId\":\"group_text_500\",\"purchaseToken\":\"tok\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        // The public key is passed as its default encoding in Base64 without line breaks, the same
        // form as the signature.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

        assertTrue(InAppPurchaseUtil.verifyPurchase(key, data, signature));
        // Changing the product id in the data breaks the signature check.
        assertFalse(InAppPurchaseUtil.verifyPurchase(key, data.replace("500", "2000"), signature));
        assertFalse(InAppPurchaseUtil.verifyPurchase(key, data, ""));
        // Null data gives false rather than an exception.
        assertFalse(InAppPurchaseUtil.verifyPurchase(key, null, signature));
    }
}
