/*
 * Drives the media library screen end to end through AppHarness and its stub server. Each test
 * opens the grid from the home screen and taps cards or controls. It then checks both the texts on
 * screen and the JSON bodies the app sent, read back per request type through app.server.sent. The
 * static helpers openMedia, tap, card and cell are package-visible, so other tests in this package
 * can call them. Before returning a view, card and cell scroll the outer list of rows and then the
 * inner row list, because a RecyclerView only holds views for items near the screen.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.AppHarness;
import com.pridalor.nm.R;
import com.pridalor.nm.model.MediaItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The media library from the home screen's Media entry: the catalogue of the stand-in (type 72),
 * its "more" categories, search, back, country and language; opening each kind of card; posting
 * and sharing a card. A tall, wide screen shows every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2400dp")
public class MediaTest {

    /**
     * Fresh for each test. Gives access to the activity, the stub server and the requests it
     * recorded.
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

    /** Activates, then taps Media on the home screen and waits for the catalogue. */
    static void openMedia(AppHarness app) {
        // openMedia waits for the home screen before tapping, because the Media entry is looked up
        // by its text inside fragment_container.
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        tap(app, AppHarness.find(app.view(R.id.fragment_container), "Media"));
        // The grid fragment can be on top before its rows are filled. Waiting for a known seeded
        // title makes sure the catalogue has been bound.
        app.waitFor("the media grid", () -> app.top() instanceof MediaGridFragment && app.texts().contains("My selfie videos"));
    }

    /** Taps the view or its nearest clickable parent (after the grid's double-tap guard has passed). */
    static void tap(AppHarness app, View v) {
        assertNotNull(v);
        // Advancing the main looper clock two seconds lets a time-based guard from an earlier tap
        // expire, so consecutive taps in one test are not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A text inside a card is usually not clickable itself. Climbing to the first clickable
        // ancestor reaches the view that owns the listener.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.settle();
    }

    /** The card whose title is the text, scrolled into view (row by row, then along its row). */
    static View card(AppHarness app, String title) {
        // card() only works while the grid is the top fragment, because of the cast.
        MediaGridFragment grid = (MediaGridFragment) app.top();
        // r and p are handed to cell as adapter positions. This relies on the outer list and each
        // row list being in the same order as filteredMediaList. Rows with a null mediasArray are
        // skipped.
        for (int r = 0; r < grid.filteredMediaList.size(); r++) {
            List<MediaItem> items = grid.filteredMediaList.get(r).mediasArray;
            for (int p = 0; items != null && p < items.size(); p++) {
                if (title.equals(items.get(p).title)) {
                    return cell(app, r, p);
                }
            }
        }
        throw new AssertionError("no card " + title);
    }

    /** The cell at position p of row r. */
    static View cell(AppHarness app, int r, int p) {
        // cell() scrolls, then settles, before each lookup, because findViewByPosition returns
        // null for positions that have no laid-out view.
        RecyclerView rows = app.view(R.id.rv_media_grid);
        rows.scrollToPosition(r);
        app.settle();
        RecyclerView row = rows.getLayoutManager().findViewByPosition(r).findViewById(R.id.mediaRowRV);
        row.scrollToPosition(p);
        app.settle();
        return row.getLayoutManager().findViewByPosition(p);
    }

    /**
     * Returns the body of the most recent type 72 request. The get fails with an index error if
     * none was sent.
     */
    private JSONObject last72() {
        List<JSONObject> sent = app.server.sent(72);
        return sent.get(sent.size() - 1);
    }

    @Test
    public void mg1_gridShowsTheCatalogueMoreCategoriesSearchAndBack() throws Exception {
        openMedia(app);
        List<String> texts = app.texts();
        // The screen shows a length prefix joined to each title (for example "1:05 " before "Glow
        // Serum in one minute"). card() instead matches the bare MediaItem title.
        assertTrue(texts.toString(), texts.contains("United States | English"));
        assertTrue(texts.toString(), texts.containsAll(List.of("Product videos", "Skin care", "2:05 Morning routine",
                "1:05 Glow Serum in one minute", "Nutrition", "1:2:05 Protein Shake recipes", "Documents and templates")));
        // cards in a row follow their Sequence
        assertTrue(texts.indexOf("2:05 Morning routine") < texts.indexOf("1:05 Glow Serum in one minute"));
        // Exactly one type 72 request after opening shows that the first load was not repeated.
        assertEquals("US", last72().getString("Country"));
        assertEquals(1, app.server.sent(72).size());

        // the "more" card at the end of the Skin care row opens its category
        RecyclerView row = (RecyclerView) card(app, "Glow Serum in one minute").getParent();
        // The row holds two media cards plus the trailing "more" cell, which gives a count of 3.
        // That makes the more cell position 2 of row 1.
        assertEquals(3, row.getAdapter().getItemCount());
        tap(app, cell(app, 1, 2));
        app.waitFor("the more category", () -> app.texts().contains("More skin care"));
        // The more category is requested with MediasType 2. The first level uses 1, which is
        // checked again after back.
        assertEquals("2", last72().getString("MediasType"));
        assertFalse(app.texts().contains("Product videos"));

        // back returns to the first level
        app.activity().onBackPressed();
        // The first back leaves the more category but stays in the grid, which returns to the
        // first level.
        app.waitFor("the first level", () -> app.texts().contains("Product videos"));
        assertEquals("1", last72().getString("MediasType"));

        // the search runs on the stand-in (the grid has "more" categories) and keeps matching titles
        app.type(R.id.et_search_list, "serum");
        app.click(R.id.btn_right);
        // The disappearance of "Nutrition" is the sign that the search result has replaced the
        // full grid. The term "serum" is sent upper-cased.
        app.waitFor("the search result", () -> !app.texts().contains("Nutrition"));
        assertEquals("SERUM", last72().getString("Search"));
        texts = app.texts();
        assertTrue(texts.toString(), texts.contains("1:05 Glow Serum in one minute") && texts.contains("0:24 Why I love Glow Serum"));
        assertFalse(texts.toString(), texts.contains("2:05 Morning routine"));
        // The first back clears the search result within the grid. A second back is needed to
        // leave the grid for home.
        app.activity().onBackPressed();
        app.waitFor("the whole grid again", () -> app.texts().contains("Nutrition"));
        assertTrue(app.top() instanceof MediaGridFragment);
        app.activity().onBackPressed();
        app.waitFor("home", () -> app.top() instanceof MainViewFragment);
    }

    @Test
    public void mg2_cardsOpenByTheirType() throws Exception {
        openMedia(app);
        StartupActivity activity = app.activity();
        // ShadowActivity records the activities started from this activity. Each
        // getNextStartedActivity call consumes one, so taps and reads must stay in the same order.
        ShadowActivity shadow = shadowOf(activity);

        // video: the in-app YouTube player
        tap(app, card(app, "Glow Serum in one minute"));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("srmDemo0001", started.getStringExtra("YOUTUBE_VIDEO_ID"));

        // a card with a preview URL opens the browser, whatever its type
        tap(app, card(app, "Company web page"));
        // The card's preview URL takes precedence over its type, so this starts ACTION_VIEW on
        // that URL.
        started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.example.com/company", started.getDataString());

        // image: the full-screen image activity
        tap(app, card(app, "Spring flyer"));
        started = shadow.getNextStartedActivity();
        assertEquals(UrlImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(app.server.url() + "/images/image_flyer.png", started.getStringExtra("ImageUrl"));

        // text/e-mail template: the preview dialog asks the stand-in for template 311
        tap(app, card(app, "Welcome e-mail"));
        // Waiting for exactly one type 45 request confirms that the preview dialog asked once.
        // TemplateId 311 is read from that request's body.
        app.waitFor("the template preview", () -> app.server.sent(45).size() == 1);
        assertEquals(311, app.server.sent(45).get(0).getJSONObject("Template").getInt("TemplateId"));
        MediaGridFragment grid = (MediaGridFragment) app.top();
        assertNotNull(grid.getChildFragmentManager().findFragmentByTag("HTMLDialog"));
        ((DialogFragment) grid.getChildFragmentManager().findFragmentByTag("HTMLDialog")).dismiss();
        // The dialog is dismissed and the screen settled before the next card is tapped, so the
        // dialog no longer sits above the grid.
        app.settle();

        // PDF: downloaded from the S3 stand-in, then handed to a PDF viewer
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName viewer = new ComponentName("com.google.android.apps.docs", "com.google.android.apps.docs.Viewer");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        pm.addIntentFilterForActivity(viewer, pdf);
        tap(app, card(app, "Product catalog"));
        // The download finishes later. peekNextStartedActivity is polled because peeking leaves
        // the intent in the queue for the get that follows.
        app.waitFor("the PDF viewer", () -> {
            Intent next = shadow.peekNextStartedActivity();
            return next != null && "application/pdf".equals(next.getType());
        });
        started = shadow.getNextStartedActivity();
        assertEquals("com.google.android.apps.docs", started.getPackage());
        // The saved file must equal the server's stored object byte for byte. Its path under the
        // external cache dir repeats the object key after the key's first segment.
        File saved = new File(activity.getExternalCacheDir(), "mkPDFs/docs/catalog.pdf");
        assertArrayEquals(app.server.object("example-media/docs/catalog.pdf"), Files.readAllBytes(saved.toPath()));

        // recorded selfie: played in the app's video player
        tap(app, card(app, "Why I love Glow Serum"));
        app.waitFor("the selfie player", () -> app.top() instanceof VideoPlayerFragment);
    }

    @Test
    public void mg3_postACardAndShareItByEmail() throws Exception {
        openMedia(app);
        // post: the server's warning first, then the share chooser with the card's link and text
        tap(app, card(app, "Spring flyer").findViewById(R.id.rl_post));
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Posts are public. Check the text before you post."));
        // The chooser is only started once the server's warning has been confirmed.
        app.clickInDialog(app.activity().getString(R.string.CONTINUE_LBL_TAG));
        Intent chooser = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // ACTION_CHOOSER wraps the actual share intent in EXTRA_INTENT.
        Intent post = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, post.getAction());
        assertEquals(app.server.url() + "/images/image_flyer.png", post.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Our spring offers", post.getStringExtra(Intent.EXTRA_SUBJECT));

        // share: the send view, a recipient, e-mail, no reminder; type 5 carries the card's template
        tap(app, card(app, "Glow Serum in one minute").findViewById(R.id.rl_share));
        // The contact fields are filled in the SendFragment's own view, then the steps are walked
        // with Next.
        app.waitFor("the send view", () -> app.top() instanceof SendFragment);
        SendFragment send = (SendFragment) app.top();
        ((EditText) send.getView().findViewById(R.id.firstNameTEId)).setText("Ivy");
        ((EditText) send.getView().findViewById(R.id.lastNameTEId)).setText("Park");
        ((EditText) send.getView().findViewById(R.id.emailTEId)).setText("ivy@example.com");
        // Three Next taps advance past the steps before the channel choice. After that, one Next
        // follows each of the Email and None choices, so the counts follow the screen's step
        // order.
        for (int i = 0; i < 3; i++) {
            sendNext(send);
        }
        tapText("Email");
        sendNext(send);
        tapText("None");
        sendNext(send);
        // After the type 5 request, the app also starts an e-mail intent addressed to the
        // recipient typed above, with the card's title in its text.
        app.waitFor("the invitation", () -> app.server.sent(5).size() == 1);
        JSONObject message = app.server.sent(5).get(0);
        assertEquals(301, message.getInt("TemplateId"));
        assertEquals("ivy@example.com", message.getJSONArray("Recipients").getJSONObject(0).getString("Email"));
        Intent mail = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals("ivy@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Glow Serum in one minute"));
    }

    @Test
    public void mg1_countryAndLanguageChoiceLoadsThatCatalogueAndIsKept() throws Exception {
        openMedia(app);
        // ll_right_action opens the country and language chooser. The current value is tapped
        // first to open its list, then the new value, then Apply.
        app.click(R.id.ll_right_action);
        tapText("English");
        tapText("Español");
        tapText("Apply");
        app.waitFor("the Spanish catalogue", () -> app.texts().contains("Videos de productos"));
        assertEquals("es", last72().getString("Language"));
        assertTrue(app.texts().toString(), app.texts().contains("United States | Español"));
        assertFalse(app.texts().contains("Product videos"));

        app.click(R.id.ll_right_action);
        tapText("United States");
        tapText("Mexico");
        tapText("Apply");
        app.waitFor("the catalogue for Mexico", () -> app.texts().contains("Videos para México"));
        // Changing only the country keeps the language chosen before, so es is still sent.
        assertEquals("MX", last72().getString("Country"));
        assertEquals("es", last72().getString("Language"));

        // the choice is kept for the next visit
        app.activity().onBackPressed();
        // Reopening from home, without choosing again, must still send Country MX, so the choice
        // outlives the grid fragment.
        app.waitFor("home", () -> app.top() instanceof MainViewFragment);
        tap(app, AppHarness.find(app.view(R.id.fragment_container), "Media"));
        app.settle();
        app.waitFor("the media grid", () -> app.top() instanceof MediaGridFragment && app.texts().contains("Videos para México"));
        assertEquals("MX", last72().getString("Country"));
    }

    /** A catalogue with no media for the best country and language ends in an error instead of asking again and again. */
    @Test
    public void mg1_noMediaForTheBestPairEndsInAnError() throws Exception {
        // The handler answers type 72 with a country map holding only US with en, and an empty
        // Medias object. The best pair therefore has nothing to show.
        app.server.on(72, r -> new JSONObject("{\"Medias\":{\"MediasCountries\":{\"US\":[\"en\"]},\"Medias\":{}}}"));
        app.activate();
        app.waitFor("the home screen", () -> app.top() instanceof MainViewFragment);
        tap(app, AppHarness.find(app.view(R.id.fragment_container), "Media"));
        String error = app.activity().getString(R.string.ERROR_MSG);
        // The second condition ends the wait if requests keep repeating. The assertions below then
        // tell one request ending in an error apart from a loop.
        app.waitFor("the error", () -> app.dialogTexts().contains(error) || app.server.sent(72).size() > 20);
        assertEquals(1, app.server.sent(72).size());
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains(error));
    }

    /**
     * sendNext advances the main looper clock 600 ms after the click, so delayed posts from the
     * step change run before settle.
     */
    private void sendNext(SendFragment send) {
        send.getView().findViewById(R.id.view_next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        app.settle();
    }

    /** Taps the view showing that text (or its clickable parent), in the dialog on screen if any. */
    private void tapText(String text) {
        // A dialog's views are not part of the activity's decor view, so the dialog window is
        // searched when one is showing.
        View root = app.dialog() != null ? app.dialog().getWindow().getDecorView() : app.activity().getWindow().getDecorView();
        View v = AppHarness.find(root, text);
        // The climb stops at the first ancestor with a click listener. At the view root, whose
        // parent is not a View, v becomes null and the assertion reports the texts on screen.
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertNotNull("nothing to tap showing " + text + ": " + app.texts(), v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        app.settle();
    }
}
