/*
 * Robolectric tests of the app's web page screens. Pages are opened through the activity's menuCB
 * callback and inspected through Robolectric's ShadowWebView: the last HTML loaded with a base
 * URL, the last URL loaded and the installed WebViewClient. Link URLs are passed straight to
 * shouldOverrideUrlLoading to check where pridalor: links and ordinary links go. Page requests are
 * counted through the server's recorded type-41 messages, so several tests prove a page came from
 * a preload or prefetched data because that count does not rise. Other tests cover the template
 * preview dialog, the video player activities and sharing a card's image file to another app
 * through a chooser.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.AppHarness;
import com.pridalor.nm.R;
import com.pridalor.nm.model.Globals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Web page jobs WP1-WP6: pages by name, the pridalor: links, the preloaded page, dialogs and players. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * Created in setUp but not activated there; tests that need the home screen call home(), which
     * lets a test change server data or build other activities first.
     */
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private void home() {
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
    }

    private WebView webView() {
        // Reads the WebView of whichever fragment is on top, so it follows the page currently
        // shown; it is null if that fragment has no R.id.webView.
        return app.top().getView().findViewById(R.id.webView);
    }

    private ShadowWebView web() {
        return shadowOf(webView());
    }

    private String html() {
        // Null until the page loads HTML through loadDataWithBaseURL; pages loaded with loadUrl
        // are checked through getLastLoadedUrl instead.
        return web().getLastLoadDataWithBaseURL() == null ? null : web().getLastLoadDataWithBaseURL().data;
    }

    /** Opens a menu page and waits for its HTML. */
    private void open(String action) {
        // homeBtnCB runs first, so each open starts from the home screen.
        app.activity().homeBtnCB();
        app.activity().menuCB(action, "", null, action, "");
        // Waits for the HTML as well as the fragment, because the HTML arrives only after the
        // server replies.
        app.waitFor("page " + action, () -> app.top() instanceof WebPageFragment && html() != null);
    }

    /** The user taps a link in the page on top. */
    private boolean link(String url) {
        // Calls the page's WebViewClient as the WebView would when navigating; true means the app
        // handled the link itself, and false leaves the WebView to load it.
        boolean handled = web().getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        app.settle();
        return handled;
    }

    /** The screen is in the stack (a first-time help page may cover it). */
    private boolean opened(String screen) {
        return app.activity().getSupportFragmentManager().findFragmentByTag(screen) != null;
    }

    private Intent nextStarted() {
        // Each call removes one recorded intent, so calls must follow the order in which the
        // intents were started.
        return shadowOf(app.activity()).getNextStartedActivity();
    }

    // WP1: a page by name, a URL page, an external page, full screen, refresh, and an unknown page
    @Test
    public void pagesByNameUrlExternalFullScreenAndRefresh() throws Exception {
        home();
        open("html2");
        // The page request (type 41) names the page in upper case: HTML2 for the action html2.
        assertEquals("HTML2", app.server.sent(41).get(0).getString("PageName"));
        assertTrue(html().contains("Join the team call every Monday evening."));
        assertNotNull("a normal page has its toolbar", app.top().getView().findViewById(R.id.toolbar));
        // A normal page hides the bottom menu.
        assertEquals(View.GONE, app.view(R.id.bottom_menu).getVisibility());

        // sendBroadcastSync delivers the refresh at once; the page asks for its HTML again, so the
        // count goes to 2.
        LocalBroadcastManager.getInstance(app.activity()).sendBroadcastSync(new Intent("MSG_WEB_PAGE_REFRESH"));
        app.settle();
        assertEquals("refresh asks again", 2, app.server.sent(41).size());

        app.activity().homeBtnCB();
        // A menu entry with a URL and FullScreen set to 1 loads that URL directly, with no toolbar
        // and no new page request, so the count stays at 2.
        app.activity().menuCB("html7", "https://example.com/promo", new JSONObject().put("FullScreen", 1), "Promo", "");
        app.settle();
        assertEquals("https://example.com/promo", web().getLastLoadedUrl());
        assertNull("full screen has no toolbar", app.top().getView().findViewById(R.id.toolbar));
        assertEquals(2, app.server.sent(41).size());

        app.activity().homeBtnCB();
        // An exthtml action sends the page to an external browser intent and closes its own
        // screen, leaving home on top.
        app.activity().menuCB("exthtml1", "", null, "Company website", "");
        app.settle();
        Intent browser = nextStarted();
        assertEquals("https://example.com/company", browser.getDataString());
        assertTrue("the external page closes", app.top() instanceof MainViewFragment);

        // An action with no page on the server ends in an error dialog.
        app.activity().menuCB("html9", "", null, "Missing", "");
        app.waitFor("the error", () -> app.dialog() != null);
    }

    // WP2: every pridalor: link goes where it says
    @Test
    public void customLinksDispatch() throws Exception {
        // With no FirstTimeHelp entry, the server's help handler has no pages to return, so no
        // help page can appear over the screens opened here.
        app.server.db.remove("FirstTimeHelp");
        home();
        open("html4");
        assertTrue(html().contains("pridalor:GotoAction:members:Members"));
        // A GotoAction link returns true and opens the screen for the action named in it.
        assertTrue(link("pridalor:GotoAction:members:Members"));
        assertTrue(opened("MemberListFragment"));

        // The page is opened again before most links, because most links replace or close it.
        open("html4");
        link("pridalor:GotoAlertList");
        assertTrue(app.top() instanceof AlertListFragment);

        open("html4");
        link("pridalor:MediaGrid:1");
        assertTrue(app.top() instanceof MediaGridFragment);

        open("html4");
        // Alert links carry a member id, taken from the first member the server holds for user 7.
        link("pridalor:Alert:ShowMember:" + app.server.owned("Members", 7).get(0).getInt("MemberId"));
        assertTrue(opened("MemberListFragment"));

        open("html4");
        link("pridalor:Alert:SendSample:1201:" + app.server.owned("Members", 7).get(0).getInt("MemberId") + ":US:en");
        assertTrue(opened("SamplesFragment"));

        open("html4");
        // The video link starts VideoViewActivity, with the text after the prefix passed as
        // YOUTUBE_VIDEO_ID.
        link("pridalor:youtubeplayer:dQw4w9WgXcQ");
        Intent video = nextStarted();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", video.getStringExtra("YOUTUBE_VIDEO_ID"));

        // The text is URL-decoded (%20 becomes a space) before it is shown; the page stays open,
        // so the next link needs no reopen.
        link("pridalor:dialogAlert:Call%20your%20upline%20today");
        assertTrue(app.dialogTexts().contains("Call your upline today"));
        app.dialog().dismiss();

        // shareViaText wraps the decoded text in a chooser intent and closes the page.
        link("pridalor:shareViaText:Try%20our%20shake");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Try our shake", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue("sharing closes the page", app.top() instanceof MainViewFragment);

        open("html4");
        link("pridalor:Alert:SetReminder:" + app.server.owned("Members", 7).get(0).getInt("MemberId"));
        assertNotNull("the date and time picker", app.dialog());
        app.dialog().dismiss();

        open("html4");
        // Billing is unavailable in the test environment, so no purchase message (type 82) is
        // sent.
        link("pridalor:IAP:subscription:purchase:grouptext_monthly");
        assertEquals("billing is unavailable: nothing is bought", 0, app.server.sent(82).size());

        open("html4");
        // A mailto link goes to another activity with the same URI, and the page closes.
        link("mailto:upline@example.com");
        assertEquals("mailto:upline@example.com", nextStarted().getDataString());
        assertTrue(app.top() instanceof MainViewFragment);

        open("html4");
        assertTrue(link("pridalor:close"));
        assertTrue(app.top() instanceof MainViewFragment);

        open("html4");
        // An ordinary https link returns false, so the WebView loads it itself.
        assertFalse("other links load in the page", link("https://example.com/more"));
    }

    // WP2: deleting an alert from its page tells the server and closes the page; a refusal keeps it open
    @Test
    public void alertDeleteLink() throws Exception {
        home();
        // The first alert the server holds for user 7; after the delete, its Status is read again
        // and must be 2.
        JSONObject alert = app.server.owned("Alerts", 7).get(0);
        open("html4");
        link("pridalor:Alert:Delete:" + alert.getInt("AlertId"));
        app.waitFor("the delete", () -> app.top() instanceof MainViewFragment);
        assertEquals(alert.getInt("AlertId"), app.server.sent(20).get(0).getJSONArray("Alerts").getJSONObject(0).getInt("AlertId"));
        assertEquals(2, alert.getInt("Status"));

        open("html4");
        // An id the server refuses: an error dialog shows and the page stays on top.
        link("pridalor:Alert:Delete:999999");
        app.waitFor("the refusal", () -> app.dialog() != null);
        assertTrue(app.top() instanceof WebPageFragment);
    }

    // WP3: the preloaded page loads at start and opens from its menu without another request
    @Test
    public void preloadedPage() {
        home();
        // Destroys the first activity and builds a new StartupActivity, which preloads a page into
        // the static StartupActivity.webView during startup.
        app.controller.pause().stop().destroy();
        app.controller = Robolectric.buildActivity(StartupActivity.class).setup();
        app.waitFor("the home screen again", () -> app.top() instanceof MainViewFragment);
        app.waitFor("the preload", () -> StartupActivity.webView != null);
        // Exactly one page request (type 41) so far, and that is the preload.
        assertEquals(1, app.server.sent(41).size());

        // With "preload" as the last argument, menuCB shows WebPagePreloadedFragment around the
        // static WebView; opening it a second time leaves the request count at 1.
        app.activity().menuCB("html5", "", null, "Daily news", "preload");
        app.settle();
        assertTrue(app.top() instanceof WebPagePreloadedFragment);
        assertTrue(shadowOf(StartupActivity.webView).getLastLoadDataWithBaseURL().data.contains("Three new members joined"));
        app.activity().menuCB("html5", "", null, "Daily news", "preload");
        app.settle();
        assertEquals(1, app.server.sent(41).size());
        // Back leaves the preloaded page and returns to home.
        app.activity().onBackPressed();
        app.settle();
        assertTrue(app.top() instanceof MainViewFragment);

        // a GotoAction link in the preloaded page opens the screen and is not loaded as a page
        app.activity().menuCB("html5", "", null, "Daily news", "preload");
        app.settle();
        WebView preloaded = StartupActivity.webView;
        assertTrue(shadowOf(preloaded).getWebViewClient().shouldOverrideUrlLoading(preloaded, "pridalor:GotoAction:events:Events"));
        app.settle();
        assertTrue(app.top() instanceof EventListFragment);
    }

    // WP1: a reply fetched before the page opens (as SamplesFragment does) is shown without a request, viewport settings included
    @Test
    public void prefetchedPage() throws Exception {
        home();
        // The arguments hold the page name and a reply that was already fetched;
        // UseAndroidViewPortSettings 1 switches on the wide viewport checked below, and no type-41
        // request is made.
        android.os.Bundle data = new android.os.Bundle();
        data.putString("webViewPageName", "HTML2");
        data.putString("webViewResponseFromPageName", new JSONObject().put("PageName", "HTML2")
                .put("Html", "<p>Fetched before the page opened.</p>").put("UseAndroidViewPortSettings", 1).toString());
        WebPageFragment page = new WebPageFragment();
        page.setArguments(data);
        com.pridalor.nm.util.FragmentUtil.add(app.activity(), page, true);
        app.settle();
        assertTrue(html().contains("Fetched before the page opened."));
        assertTrue(webView().getSettings().getUseWideViewPort());
        assertEquals(0, app.server.sent(41).size());
    }

    // WP4: the template preview dialog asks for the template (45) and shows its HTML
    @Test
    public void templatePreviewDialog() throws Exception {
        home();
        // The sent message confirms that 301 is used as the template id.
        new HTMLDialog(301).show(app.activity().getSupportFragmentManager(), "HTMLDialog");
        app.waitFor("the preview", () -> app.server.sent(45).size() == 1);
        JSONObject template = app.server.sent(45).get(0).getJSONObject("Template");
        assertEquals(301, template.getInt("TemplateId"));
        // The request also names the current user, Globals.userId.
        assertEquals(Globals.userId, template.getInt("MemberId"));
        WebView preview = app.dialog().findViewById(R.id.webView);
        app.waitFor("the HTML", () -> shadowOf(preview).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("Ann Example sent you a video"));
        // The close button dismisses the dialog, so none is left showing.
        app.dialog().findViewById(R.id.ib_close).performClick();
        app.settle();
        assertNull(app.dialog());

        // a template the server does not have: the spinner goes, the page stays empty
        HTMLDialog unknown = new HTMLDialog(999);
        unknown.show(app.activity().getSupportFragmentManager(), "HTMLDialog");
        app.waitFor("the refusal", () -> app.server.sent(45).size() == 2);
        // When the server refuses, the spinner is hidden and no HTML is ever loaded into the
        // preview.
        assertEquals(View.GONE, unknown.getDialog().findViewById(R.id.progress).getVisibility());
        assertNull(shadowOf((WebView) unknown.getDialog().findViewById(R.id.webView)).getLastLoadDataWithBaseURL());

        // the system can rebuild a shown preview after it killed the process
        android.os.Bundle state = new android.os.Bundle();
        // Saves the activity state while the preview is showing and builds a new activity from it;
        // the test passes if the restore and the teardown after it do not throw.
        app.controller.saveInstanceState(state);
        Robolectric.buildActivity(StartupActivity.class).setup(state).pause().stop().destroy();
    }

    // WP5: the YouTube player needs a video id; the video player screen has its back bar
    @Test
    public void youtubeAndVideoPlayer() {
        // With a video id, the player activity stays open and shows its player view.
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent().putExtra("YOUTUBE_VIDEO_ID", "dQw4w9WgXcQ")).setup().get();
        assertFalse(player.isFinishing());
        assertNotNull(player.findViewById(R.id.youtube_view));

        // Without the id extra, it shows an error dialog and finishes once the dialog is
        // dismissed.
        VideoViewActivity noVideo = Robolectric.buildActivity(VideoViewActivity.class, new Intent()).setup().get();
        android.app.Dialog error = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.dismiss();
        app.settle();
        assertTrue(noVideo.isFinishing());

        home();
        // The clip URL points at the test server; the back control pops the player and returns to
        // home.
        com.pridalor.nm.util.FragmentUtil.add(app.activity(), VideoPlayerFragment.newInstance(app.server.url() + "/files/clip.mp4"), true);
        app.settle();
        assertTrue(app.top() instanceof VideoPlayerFragment);
        app.view(R.id.view_back).performClick();
        app.settle();
        assertTrue(app.top() instanceof MainViewFragment);
    }

    // WP6: a card's Instagram file is offered by the post chooser, fetched from S3, then handed to Instagram; "not allowed" only informs
    @Test
    public void instagramShare() throws Exception {
        // Grants storage permission, mounts external storage and installs a package under the
        // share target's name, so the share flow has a target to send to and storage to save into.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        android.content.pm.PackageInfo instagram = new android.content.pm.PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
        MediaTest.openMedia(app);
        MediaTest.tap(app, MediaTest.card(app, "Spring flyer").findViewById(R.id.rl_post));
        // Confirms the dialog the post action opens, after which the post chooser is started.
        app.clickInDialog(app.activity().getString(R.string.CONTINUE_LBL_TAG));
        Intent pick = null;
        // The chooser offers extra intents in EXTRA_INITIAL_INTENTS; the one aimed at
        // InstagramActivity is kept and started by hand, because Robolectric only records started
        // intents.
        for (android.os.Parcelable offered : nextStarted().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            if (InstagramActivity.class.getName().equals(((Intent) offered).getComponent().getClassName())) {
                pick = (Intent) offered;
            }
        }
        org.robolectric.android.controller.ActivityController<InstagramActivity> ig = Robolectric.buildActivity(InstagramActivity.class, pick).setup();
        app.settle();
        android.app.Dialog instructions = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) instructions.findViewById(R.id.generalDialogMsgCB)).setChecked(true);
        AppHarness.find(instructions.getWindow().getDecorView(), ig.get().getString(R.string.OK_LBL_TAG)).performClick();
        assertTrue("do not show again is kept", Globals.shareToInstagramDoNotShowDialogB);
        // A one-element array lets the lambda store the intent it finds while waiting.
        Intent[] share = new Intent[1];
        app.waitFor("the share sheet", () -> (share[0] = shadowOf(ig.get()).getNextStartedActivity()) != null);
        Intent send = share[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        // the file goes out through the FileProvider, as Android 7 and later require
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Maps the content URI back to a file in the external cache by removing the
        // /external_cache/ prefix, then compares its bytes with the server's flyer image.
        java.io.File saved = new java.io.File(ig.get().getExternalCacheDir(), stream.getPath().replaceFirst("^/external_cache/", ""));
        byte[] flyer = java.nio.file.Files.readAllBytes(new java.io.File("stubs/server/images/image_flyer.png").toPath());
        assertTrue(java.util.Arrays.equals(flyer, java.nio.file.Files.readAllBytes(saved.toPath())));
        app.waitFor("the activity to close", () -> ig.get().isFinishing());

        // With INSTAGRAM_NOT_ALLOWED, the activity only shows the given message and finishes when
        // OK is tapped.
        InstagramActivity notAllowed = Robolectric.buildActivity(InstagramActivity.class,
                new Intent().putExtra("INSTAGRAM_NOT_ALLOWED", "This card cannot be posted.")).setup().get();
        app.settle();
        android.app.Dialog info = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(AppHarness.find(info.getWindow().getDecorView(), "This card cannot be posted."));
        AppHarness.find(info.getWindow().getDecorView(), notAllowed.getString(R.string.OK_LBL_TAG)).performClick();
        assertTrue(notAllowed.isFinishing());
    }
}
