/*
 * Checks activation through the app harness against its stub server. A wrong password keeps the
 * activation screen and shows the server's error. A correct one reaches the home screen with the
 * menus the server supplies, and a later launch goes straight to the home screen. Logout, once
 * confirmed, returns to activation and clears the session id.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridalor.nm.AppHarness;
import com.pridalor.nm.R;
import com.pridalor.nm.model.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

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
    public void wrongPasswordStaysOnActivationAndShowsTheServersError() {
        app.launch();
        assertTrue(app.top() instanceof ActivationFragment);
        app.activateAs("1001", "guess");
        assertTrue(app.top() instanceof ActivationFragment);
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("The distributor id or password is not correct."));
        // The failed attempt leaves activationComplete false.
        assertEquals(false, Globals.activationComplete);
    }

    @Test
    public void activationReachesTheHomeScreenWithTheServersMenus() {
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("Ann Example"));
        // the main grid and the bottom bar from the menus' "main" rows, the drawer from "menu"
        assertTrue(texts.toString(), texts.contains("Members") && texts.contains("Samples"));
        assertTrue(texts.toString(), texts.contains("News") && texts.contains("Group text"));
        // The bottom bar holds six children, built from the menu rows the server returns.
        assertEquals(6, ((android.view.ViewGroup) app.view(R.id.ll_bottom_menu)).getChildCount());

        // a new launch of the activity goes straight to the home screen
        app.controller.pause().stop().destroy();
        // A new StartupActivity is built while the harness and its stub server are kept.
        app.controller = Robolectric.buildActivity(StartupActivity.class).setup();
        app.waitFor("the home screen again", () -> app.top() instanceof MainViewFragment);
        // The relaunch skips activation: type 1 was sent only once, during the first activation.
        assertEquals(1, app.server.sent(1).size());
    }

    @Test
    public void logoutReturnsToActivation() {
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        app.activity().menuCB("logout", null, null, null, null);
        app.settle();
        // Logout asks for confirmation first, and only the Yes button carries it out.
        app.clickInDialog(app.activity().getString(R.string.YES_LBL_TAG));
        app.waitFor("the activation screen", () -> app.top() instanceof ActivationFragment);
        // Logout leaves an empty session id.
        assertEquals("", Globals.sessionId);
    }
}
