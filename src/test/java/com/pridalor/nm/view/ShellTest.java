/*
 * Drives the app's shell end to end under Robolectric. setUp builds an AppHarness whose server
 * holds user 7, and each test activates the app to the home screen. The tests then move stored
 * dates in Globals, resume the activity, and check both the fragment on top and the numbered calls
 * that app.server recorded. The helpers do three jobs: they shift the last login date so a resume
 * counts as a new day, they tap a labelled row by climbing to its clickable parent, and they read
 * back what a WebPageFragment loaded. Steps share state through the static Globals fields and
 * shared preferences, so each test sets the dates it relies on before resuming, and tearDown
 * closes the harness.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pridalor.nm.AppHarness;
import com.pridalor.nm.R;
import com.pridalor.nm.model.Globals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Shell jobs ST3-ST11: login, auto-login, home, drawer, bottom bar, help, tips, broadcasts, menus. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * A new harness for every test, made in setUp and closed in tearDown.
     */
    private AppHarness app;
    /**
     * User 7's record on the harness server. Tests edit it in place (RequireLoginDays, Sessions,
     * DeleteData) so later replies reflect the change, and read it back (EulaVersion, Sessions) to
     * check what the app sent.
     */
    private JSONObject ann;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // User 7 is also the owner id that the alert seeding in the badge test uses.
        ann = app.server.user(7);
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * The activity doubles as the Context handed to the Globals setters and to
     * getSharedPreferences.
     */
    private Context ctx() {
        return app.activity();
    }

    /**
     * Every test starts here, so its assertions begin with MainViewFragment on top.
     */
    private void home() {
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
    }

    /** The user leaves the app and comes back. */
    private void resume() {
        // Pausing and then resuming runs the lifecycle path where the daily checks happen, and
        // settle lets the posted work finish before anything is asserted.
        app.controller.pause().resume();
        app.settle();
    }

    /**
     * Negative days give past dates: -1 is this same time yesterday, which the date setters use to
     * fake a day change.
     */
    private static Calendar daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /** The next day's first resume: the daily login is due. */
    private void nextDay() {
        // With the last auto-login set to yesterday, the next resume sees a new day and sends the
        // daily login.
        Globals.setAutoLoginDate(ctx(), daysFromNow(-1));
        resume();
    }

    /** Taps the row holding the label inside a container (drawer, grid). */
    private void tap(int containerId, String label) {
        // The failure message dumps every text on screen, which shows at once what was there
        // instead of the label.
        View v = AppHarness.find(app.view(containerId), label);
        assertNotNull(label + " in " + app.texts(), v);
        // A label is usually a TextView inside a clickable row, so the loop climbs parents until
        // it reaches one that has a click listener.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.settle();
    }

    /** A moment passes (the buttons ignore a second tap within a second). */
    private void later() {
        // Two seconds of virtual time on the main looper gets past the one-second repeat guard,
        // and any delayed tasks due within that span run too.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    private String lastHtml() {
        // Assumes a WebPageFragment is on top, otherwise the cast fails.
        WebPageFragment page = (WebPageFragment) app.top();
        ShadowWebView web = shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.webView));
        // Returns the data of the last loadDataWithBaseURL call, or null when the page was only
        // loaded by URL, as the banner page is.
        return web.getLastLoadDataWithBaseURL() == null ? null : web.getLastLoadDataWithBaseURL().data;
    }

    private Intent nextStarted() {
        // Each call takes the next queued started intent and returns null when none is left, which
        // the PDF wait uses as its poll.
        return shadowOf(app.activity()).getNextStartedActivity();
    }

    // ST3: the REQUIRE_LOGIN_DAYS window ends on the login screen, which stays until the user signs in
    @Test
    public void loginWindowEndsOnTheLoginScreen() throws Exception {
        // A 30-day window: activation should set autoLoginUntilDate beyond 29 days from now, and
        // the next assert allows one day of slack for that.
        ann.put("RequireLoginDays", 30).put("RequireLoginText", "Your company asks you to sign in every 30 days.");
        home();
        assertTrue("activation opens the window", Globals.autoLoginUntilDate.after(daysFromNow(29)));
        // Last auto-logged yesterday, so the first resume sends one call 26 and the second resume
        // on the same day sends nothing more.
        Globals.setAutoLoggedDate(ctx(), daysFromNow(-1));
        resume();
        assertEquals("inside the window: one login a day", 1, app.server.sent(26).size());
        resume();
        assertEquals(1, app.server.sent(26).size());

        // Ending the window yesterday forces the resume onto the login screen, which shows the
        // server's RequireLoginText.
        Globals.setAutoLoginUntilDate(ctx(), daysFromNow(-1));
        resume();
        assertTrue(app.top() instanceof LoginFragment);
        assertTrue(app.texts().contains("Your company asks you to sign in every 30 days."));
        resume();
        assertTrue("a later resume keeps the login screen", app.top() instanceof LoginFragment);

        // A wrong password first: the refusal dialog must leave LoginFragment on top and clear the
        // password field.
        app.type(R.id.et_distributor_id, "1001");
        app.type(R.id.PasswordET, "guess");
        app.click(R.id.btn_login);
        app.waitFor("the refusal", () -> app.dialog() != null);
        assertTrue(app.top() instanceof LoginFragment);
        assertEquals("", ((TextView) app.view(R.id.PasswordET)).getText().toString());
        app.dialog().dismiss();
        // The one-second tap guard would otherwise swallow the second click on btn_login.
        later();

        app.type(R.id.PasswordET, "secret");
        app.click(R.id.btn_login);
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        // The manual login is the newest call 26, and the session the app keeps must match the
        // last entry appended to the user's Sessions.
        JSONObject login = app.server.sent(26).get(app.server.sent(26).size() - 1);
        assertEquals("1001", login.getString("DistributorId"));
        assertEquals(Globals.sessionId, ann.getJSONArray("Sessions").getString(ann.getJSONArray("Sessions").length() - 1));
    }

    // ST3: a login reply asking for a newer agreement shows it; accepting sends 62 and opens home
    @Test
    public void newAgreementIsShownAndAccepted() throws Exception {
        home();
        // A stored agreement version above the user's makes the next daily login reply carry the
        // new text.
        app.server.db.getJSONObject("Eula").put("Version", 2).put("Text", "<p>Version two of the agreement.</p>");
        nextDay();
        assertTrue(app.top() instanceof LoginFragment);
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.contains("Version two of the agreement.")));
        View accept = app.view(R.id.btn_eula_accept);
        // Accept stays disabled until the checkbox is ticked.
        assertFalse(accept.isEnabled());
        ((CheckBox) app.view(R.id.cb_eula)).setChecked(true);
        app.click(R.id.btn_eula_accept);
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        // Accepting sends version 2 in call 62, the server records it on the user, and
        // Globals.eulaDict is cleared.
        assertEquals(2, app.server.sent(62).get(0).getInt("Version"));
        assertEquals(2, ann.getInt("EulaVersion"));
        assertNull(Globals.eulaDict);

        // On the following day the agreement is already accepted, so home stays and no second call
        // 62 is sent.
        nextDay();
        assertTrue(app.top() instanceof MainViewFragment);
        assertEquals(1, app.server.sent(62).size());
    }

    // ST4: the daily login with the stored session, and a new login when the device locale changes
    @Test
    public void dailyLoginAndLocaleChange() throws Exception {
        home();
        resume();
        // home() already counts as today's login, so a resume on the same day sends no call 26.
        assertEquals("no login twice a day", 0, app.server.sent(26).size());
        nextDay();
        // The daily login sends an empty DistributorId together with the stored SessionId, and
        // afterwards autoLoginDate lies in the future.
        JSONObject login = app.server.sent(26).get(0);
        assertEquals("", login.getString("DistributorId"));
        assertEquals(Globals.sessionId, login.getString("SessionId"));
        assertTrue(Globals.autoLoginDate.after(Calendar.getInstance()));
        assertTrue(app.top() instanceof MainViewFragment);

        // A locale change triggers a second call 26 and Spanish labels. The finally block puts
        // en-US back even if an assert fails.
        RuntimeEnvironment.setQualifiers("es-rMX");
        try {
            resume();
            app.waitFor("the login for the new locale", () -> app.server.sent(26).size() == 2);
            assertEquals("es-MX", Globals.storedLan);
            app.waitFor("the home screen in Spanish", () -> app.texts().contains("Miembros"));
        } finally {
            RuntimeEnvironment.setQualifiers("en-rUS");
        }
    }

    // ST4: a refused daily login (the session is gone on the server) wipes the app back to activation
    @Test
    public void refusedDailyLoginReturnsToActivation() throws Exception {
        home();
        // With Sessions emptied the stored session is unknown on the server, so the daily login is
        // refused and activation and the session id are reset.
        ann.put("Sessions", new JSONArray());
        nextDay();
        app.waitFor("the activation screen", () -> app.top() instanceof ActivationFragment);
        assertFalse(Globals.activationComplete);
        assertEquals("", Globals.sessionId);
    }

    // ST5: header, user name, the server's grid, the banner carousel and its taps (on a phone-sized screen)
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void homeScreenShowsGridAndBanners() throws Exception {
        // Runs under phone-sized qualifiers, 411 by 891 dp.
        home();
        List<String> texts = app.texts();
        assertTrue(texts.contains("Ann Example"));
        // A grid label may sit in either row, so both rows are searched.
        for (String label : new String[]{"Members", "Events", "Media", "Alerts", "Samples", "Helpers"}) {
            assertTrue(label, AppHarness.find(app.view(R.id.row1LL), label) != null || AppHarness.find(app.view(R.id.row2LL), label) != null);
        }
        androidx.viewpager.widget.ViewPager pager = app.view(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());

        List<BannerImageFragment> banners = new java.util.ArrayList<>();
        // Banners are child fragments of the home fragment, so they are collected from its child
        // manager in list order.
        for (androidx.fragment.app.Fragment f : app.top().getChildFragmentManager().getFragments()) {
            if (f instanceof BannerImageFragment) {
                banners.add((BannerImageFragment) f);
            }
        }
        assertEquals(2, banners.size());
        // The first banner opens an in-app page loaded by URL, which is why getLastLoadedUrl is
        // checked here rather than lastHtml.
        banners.get(0).getView().findViewById(R.id.iv_banner).performClick();
        app.settle();
        assertTrue(app.top() instanceof WebPageFragment);
        WebPageFragment page = (WebPageFragment) app.top();
        assertEquals("https://example.com/spring-offer",
                shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        app.activity().onBackPressed();
        app.settle();

        // The second banner hands its link to the system as an ACTION_VIEW intent.
        banners.get(1).getView().findViewById(R.id.iv_banner).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/event", browser.getDataString());

        // an image cache clear drops the logo kept in memory, so the next load fetches it anew
        java.lang.reflect.Field cacheField = com.squareup.picasso.Picasso.class.getDeclaredField("cache");
        cacheField.setAccessible(true);
        com.squareup.picasso.Cache memory = (com.squareup.picasso.Cache) cacheField.get(com.squareup.picasso.Picasso.get());
        // The key joins the branding base URL, the logo name and a newline. Planting a 1x1 bitmap
        // under it gives the broadcast something observable to remove.
        String logoKey = com.pridalor.nm.model.Branding.backgroundImgBaseUrl + com.pridalor.nm.model.Branding.appLogoMain + "\n";
        memory.set(logoKey, android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        // The clear order travels through LocalBroadcastManager, so once the looper settles the
        // entry must be gone.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app.activity())
                .sendBroadcast(new Intent(com.pridalor.nm.model.Constants.IMAGE_CACHE_CLEAR));
        app.settle();
        assertNull(memory.get(logoKey));
    }

    // ST6: the drawer and the bottom bar come from the server's menus; each action opens its screen
    @Test
    public void drawerAndBottomBarDispatch() throws Exception {
        home();
        ViewGroup top = app.view(R.id.leftMenuLLTop);
        List<String> drawer = new java.util.ArrayList<>();
        for (int i = 0; i < top.getChildCount(); i++) {
            // Only children holding leftMenuTVId are menu entries; children without that view are
            // skipped.
            TextView label = top.getChildAt(i).findViewById(R.id.leftMenuTVId);
            if (label != null) {
                drawer.add(label.getText().toString());
            }
        }
        assertEquals("Home", drawer.get(0));
        assertTrue(drawer.toString(), drawer.containsAll(java.util.Arrays.asList("Group text", "News", "Daily news", "Calculator")));
        // About is not in the top block; it sits in the bottom block next to the logout entry.
        assertFalse("About goes to the bottom block", drawer.contains("About"));
        assertNotNull(AppHarness.find(app.view(R.id.leftMenuLLBottom), "About"));
        assertNotNull(AppHarness.find(app.view(R.id.leftMenuLLBottom), app.activity().getString(R.string.LOGOUT2_TAG)));

        // A null view is accepted here and simply opens the drawer.
        app.activity().onMenuIconClicked(null);
        tap(R.id.leftMenuLLTop, "News");
        assertTrue(app.top() instanceof WebPageFragment);
        // News fetches its page through call 41 with PageName HTML1 and loads the returned HTML.
        assertEquals("HTML1", app.server.sent(41).get(0).getString("PageName"));
        assertTrue(lastHtml().contains("The spring catalogue is out."));
        app.activity().onBackPressed();
        app.settle();

        ViewGroup bottom = app.view(R.id.ll_bottom_menu);
        // The first bottom-bar item opens the member list. It is found by tag because its
        // first-time help page is on top of it.
        bottom.getChildAt(0).performClick();
        app.settle();
        // the member list, under its first-time help page
        assertNotNull(app.activity().getSupportFragmentManager().findFragmentByTag("MemberListFragment"));

        // Each pair maps a menu action to the simple class name expected on top. homeBtnCB between
        // them makes every action start from home.
        String[][] actions = {{"events", "EventListFragment"}, {"threeWayCalls", "ThreeWayCallListFragment"},
                {"samples", "SamplesFragment"}, {"alerts", "AlertListFragment"}, {"media", "MediaGridFragment"},
                {"html1", "WebPageFragment"}};
        for (String[] a : actions) {
            // The action name goes first, and the other arguments are empty strings or an empty
            // JSONObject.
            app.activity().menuCB(a[0], "", new JSONObject(), a[0], "");
            app.settle();
            assertEquals(a[0], a[1], app.top().getClass().getSimpleName());
            app.activity().homeBtnCB();
            app.settle();
        }
        // chat has no handler, so home stays on top.
        app.activity().menuCB("chat", "", null, "Chat", "");
        app.settle();
        assertTrue("an unknown action opens nothing", app.top() instanceof MainViewFragment);
    }

    // ST7: Home from the drawer, the Back key (drawer, page, home) and the About dialog
    @Test
    public void homeBackAndAbout() {
        home();
        // Two screens are stacked so that Home from the drawer must clear both of them.
        app.activity().menuCB("members", "", null, "Members", "");
        app.activity().menuCB("html1", "", null, "News", "");
        app.settle();
        app.activity().onMenuIconClicked(null);
        tap(R.id.leftMenuLLTop, "Home");
        assertTrue(app.top() instanceof MainViewFragment);

        app.activity().onMenuIconClicked(null);
        // The dark_hover overlay is visible only while the drawer is open, so its visibility
        // stands for the drawer state.
        assertEquals(View.VISIBLE, app.view(R.id.dark_hover).getVisibility());
        app.activity().onBackPressed();
        assertEquals("back closes the drawer", View.GONE, app.view(R.id.dark_hover).getVisibility());
        app.activity().menuCB("html1", "", null, "News", "");
        app.settle();
        app.activity().onBackPressed();
        app.settle();
        assertTrue("back closes the page", app.top() instanceof MainViewFragment);
        // Back on home neither pops anything nor finishes the activity.
        app.activity().onBackPressed();
        app.settle();
        assertTrue("back on home stays", app.top() instanceof MainViewFragment && !app.activity().isFinishing());

        app.activity().onMenuIconClicked(null);
        tap(R.id.leftMenuLLBottom, "About");
        // The About dialog shows the app name and Globals.appVersion.
        app.waitFor("the about dialog", () -> app.dialogTexts().contains("NM"));
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().stream().anyMatch(t -> t.contains(Globals.appVersion)));
    }

    // ST8: the help button opens the screen's VIEWHELP page; a screen's first visit shows its help once
    @Test
    public void contextAndFirstTimeHelp() throws Exception {
        home();
        // On home the help button asks for page VIEWHELP0 through call 41.
        app.click(R.id.ButtonTouchHelp);
        assertTrue(app.top() instanceof WebPageFragment);
        assertEquals("VIEWHELP0", app.server.sent(41).get(0).getString("PageName"));
        assertTrue(lastHtml().contains("Tap an icon to open that part of the app."));
        app.activity().onBackPressed();
        app.waitFor("the help page to slide away", () -> app.top() instanceof MainViewFragment);

        // The first visit reports the view name in call 94 and shows its help. The second visit
        // opens the list directly, and the count of 94 stays at 1.
        app.activity().menuCB("members", "", null, "Members", "");
        app.waitFor("the first-time help", () -> app.top() instanceof WebPageFragment);
        assertEquals("MemberListFragment", app.server.sent(94).get(0).getString("ViewName"));
        assertTrue(lastHtml().contains("Everyone you invite lands here."));
        app.activity().homeBtnCB();
        app.settle();
        app.activity().menuCB("members", "", null, "Members", "");
        app.settle();
        assertTrue(app.top() instanceof MemberListFragment);
        assertEquals("seen once", 1, app.server.sent(94).size());

        // no help bit for the event list (id 15): its help button opens nothing
        app.activity().homeBtnCB();
        // helpBtnCB takes the screen id from the view's tag, so any View tagged 15 reaches it.
        View button = new View(app.activity());
        button.setTag(15);
        app.activity().helpBtnCB(button);
        app.settle();
        assertTrue(app.top() instanceof MainViewFragment);
    }

    // ST9: the daily tip (93) on the first resume of a new day, the hourly server log (95)
    @Test
    public void dailyTipAndHourlyLog() throws Exception {
        home();
        // Yesterday in month-day-year form under the heartbeat key makes the next resume treat the
        // tip as due.
        String yesterday = new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(daysFromNow(-1).getTime());
        ctx().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putString("SharedPreferenceDailyHeartBeatDate", yesterday).commit();
        resume();
        app.waitFor("the tip", () -> app.top() instanceof WebPageFragment);
        assertEquals(1, app.server.sent(93).size());
        assertTrue(lastHtml().contains("Follow up with one new prospect today."));
        // The same resume also sent the hourly log, which the server stored in ServerLogs.
        assertEquals("Hourly call", app.server.list("ServerLogs").getJSONObject(0).getString("Log"));

        resume();
        assertEquals("one tip a day", 1, app.server.sent(93).size());
        assertEquals("one log an hour", 1, app.server.sent(95).size());
        // Moving the last log two hours back makes the next resume past the hour, so a second call
        // 95 follows.
        Calendar twoHoursAgo = Calendar.getInstance();
        twoHoursAgo.add(Calendar.HOUR_OF_DAY, -2);
        Globals.hourlyServerLogTime = twoHoursAgo;
        resume();
        assertEquals(2, app.server.sent(95).size());
    }

    // ST10: the unread badge, a new branding and the server's delete-data order
    @Test
    public void badgeBrandingAndDeleteData() throws Exception {
        home();
        // The expected badge is the two alerts added below plus every Status 0 alert user 7
        // already owns; for example, one existing unread alert gives 3.
        int unread = 2;
        for (JSONObject alert : app.server.owned("Alerts", 7)) {
            unread += alert.optInt("Status") == 0 ? 1 : 0;
        }
        // They are added after home, so only the next day's login reports them.
        app.server.list("Alerts").put(new JSONObject().put("UserId", 7).put("AlertId", 501).put("Status", 0))
                .put(new JSONObject().put("UserId", 7).put("AlertId", 502).put("Status", 0));
        nextDay();
        assertEquals(String.valueOf(unread), ((TextView) app.view(R.id.alert_bubble)).getText().toString());
        assertEquals(View.VISIBLE, app.view(R.id.alert_bubble).getVisibility());

        // Leaving home for the members screen means the branding rebuild must bring home back.
        app.activity().menuCB("members", "", null, "Members", "");
        app.settle();
        // a new branding revision comes with the next daily login
        JSONObject branding = app.server.db.getJSONObject("Branding");
        // Bumps Revision and renames the first entry of the main menu's first row to Contacts.
        branding.put("Revision", branding.getInt("Revision") + 1).getJSONObject("Values").getJSONObject("appMenus")
                .getJSONArray("main").getJSONArray(0).getJSONObject(0).getJSONObject("label").put("en", "Contacts");
        nextDay();
        assertTrue("a new branding rebuilds the home screen", app.top() instanceof MainViewFragment);
        assertNotNull(app.texts().toString(), AppHarness.find(app.view(R.id.ll_main_view_wrapper), "Contacts"));

        // A DeleteData flag on the user makes the next daily login finish the activity and clear
        // activation.
        ann.put("DeleteData", 1);
        nextDay();
        assertTrue(app.activity().isFinishing());
        assertFalse(Globals.activationComplete);
    }

    // ST11: a startapp menu opens the app or its store page; a quickpdf menu downloads and shows the PDF
    @Test
    public void startAppAndQuickPdf() {
        home();
        app.activity().onMenuIconClicked(null);
        tap(R.id.leftMenuLLTop, "Calculator");
        // Robolectric's package manager knows no such app, so the Calculator entry opens its
        // market details page.
        Intent store = nextStarted();
        assertEquals("market://details?id=com.example.calculator", store.getDataString());

        // The menu parameter carries an extra named mode with the boolean true, and the started
        // intent must hold it.
        app.activity().menuCB("startapp", "Tool!android!com.example.tool/mode/bool/true", null, "Tool", "");
        Intent withExtra = nextStarted();
        assertTrue(withExtra.getBooleanExtra("mode", false));

        // FileProvider keeps the roots of the first test's data folder for the whole JVM; each
        // Robolectric test has its own, so the cache is dropped here as a fresh process would have it
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // the host's PDF viewer
        android.content.ComponentName viewer = new android.content.ComponentName("com.example.pdf", "com.example.pdf.View");
        // Registers an activity accepting ACTION_VIEW for application/pdf, so intent resolution
        // finds a viewer once the PDF is saved.
        android.content.IntentFilter pdfs = new android.content.IntentFilter(Intent.ACTION_VIEW);
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            pdfs.addDataType("application/pdf");
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.activity().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.activity().getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
        app.activity().onMenuIconClicked(null);
        tap(R.id.leftMenuLLTop, "Price list");
        // The one-element array lets the lambda keep the intent it found while waitFor polls.
        Intent[] pdf = new Intent[1];
        app.waitFor("the PDF viewer", () -> (pdf[0] = nextStarted()) != null);
        // The downloaded file is offered with the PDF MIME type.
        assertEquals("application/pdf", pdf[0].getType());
    }
}
