/*
 * Exercises selfie videos in the media grid under Robolectric. Each test opens the grid through
 * MediaTest helpers, taps the add card or a card's edit icon, and steps through
 * SelfieVideoFragment or SelfieVideoChangeFragment with next or changeNext. It then checks the
 * requests and objects recorded by the harness's StubServer and the grid's live row list. The
 * static helpers build a real MP4 with mp4parser, register its duration and a frame with
 * Robolectric's metadata retriever, and read an uploaded clip back to measure it. The player views
 * are shadows, so tests set durations and fire the prepared listeners themselves.
 */
package com.pridalor.nm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.pridalor.nm.AppHarness;
import com.pridalor.nm.R;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.stub.StubServer;
import com.pridalor.nm.view.adapter.MediaItemDragAdapter;
import com.pridalor.nm.view.rangeslider.RangeSlider;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Selfie videos from the media grid: recording a new one (source, approved title and message,
 * product times, trim, upload to the S3 stand-in, registration), editing, deleting and reordering.
 * The user's video is a small MP4 made here; the media decoder (duration, frames, the player's
 * prepared call) is the host's part and is played by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2400dp")
public class SelfieVideoTest {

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

    /** A video track of one 100 ms sample after another, with a key frame every syncEvery seconds. */
    static class VideoTrack extends AbstractTrack {
        /**
         * Each sample holds a few bytes ending in its index, so the samples differ but carry no
         * real picture data.
         */
        private final List<Sample> samples = new ArrayList<>();
        /**
         * Every entry is 100 ticks; with the 1000 timescale set below, that is 100 ms.
         */
        private final long[] durations;
        /**
         * Holds the 1-based numbers of the key-frame samples, since MP4 sync sample tables count
         * from one.
         */
        private final long[] syncs;
        private final TrackMetaData meta = new TrackMetaData();
        private final SampleDescriptionBox stsd = new SampleDescriptionBox();

        VideoTrack(int seconds, int syncEvery) {
            super("video");
            // Ten samples per second: 15 seconds gives 150.
            durations = new long[seconds * 10];
            List<Long> sync = new ArrayList<>();
            for (int i = 0; i < durations.length; i++) {
                samples.add(new SampleImpl(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, (byte) i})));
                durations[i] = 100;
                // With syncEvery 4, every 40th index is a key frame. Indices 0, 40, 80 and 120 are
                // stored as 1, 41, 81 and 121, which are key frames at 0, 4, 8 and 12 s.
                if (i % (syncEvery * 10) == 0) {
                    sync.add((long) i + 1);
                }
            }
            syncs = sync.stream().mapToLong(Long::longValue).toArray();
            // A timescale of 1000 makes the durations milliseconds.
            meta.setTimescale(1000);
            meta.setWidth(16);
            meta.setHeight(16);
            // The sample entry repeats the track's 16 by 16 size.
            VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            entry.setWidth(16);
            entry.setHeight(16);
            stsd.addBox(entry);
        }

        public SampleDescriptionBox getSampleDescriptionBox() { return stsd; }
        public long[] getSampleDurations() { return durations; }
        public long[] getSyncSamples() { return syncs; }
        public TrackMetaData getTrackMetaData() { return meta; }
        public String getHandler() { return "vide"; }
        public List<Sample> getSamples() { return samples; }
        public void close() { }
    }

    /** Writes the user's video file and tells the host's decoder its length and its first frame. */
    static Uri video(File file, int seconds, int syncEvery) throws Exception {
        Movie movie = new Movie();
        movie.addTrack(new VideoTrack(seconds, syncEvery));
        // DefaultMp4Builder lays out the boxes, and writing the container through the file channel
        // produces the file the app will read.
        Container out = new DefaultMp4Builder().build(movie);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeContainer(fos.getChannel());
        }
        Uri uri = Uri.fromFile(file);
        // Robolectric's retriever only knows registered data. The duration goes in as milliseconds
        // in a string, e.g. "15000" for 15 s, keyed by the same data source the app opens.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(255, 193, 7));
        // Frame times are in microseconds, so this registers the bitmap at 0.25 s.
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), uri, 250000, frame);
        return uri;
    }

    /** The length in seconds of the first track of an MP4. */
    static double seconds(byte[] mp4, File scratch) throws Exception {
        // MovieCreator reads from a file, so the bytes go to a scratch file first.
        Files.write(scratch.toPath(), mp4);
        Movie movie = MovieCreator.build(new FileDataSourceViaHeapImpl(scratch.getAbsolutePath()));
        Track track = movie.getTracks().get(0);
        // Ticks divided by the timescale: 80 samples of 100 ticks at 1000 give 8.0.
        return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
    }

    private SelfieVideoFragment selfie() {
        // The cast holds only while the new-selfie flow is on top.
        return (SelfieVideoFragment) app.top();
    }

    private void next() {
        // Moves the main looper clock on 2 s so delayed work from the current step runs before
        // Next is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        selfie().getView().findViewById(R.id.view_next).performClick();
        app.settle();
    }

    private void tapText(String text) {
        View v = AppHarness.find(selfie().getView(), text);
        assertNotNull("no " + text + " in " + app.texts(), v);
        // Climbs to the first ancestor with a click listener, since the text sits inside the
        // clickable row.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.settle();
    }

    @Test
    public void sv1_newSelfieIsApprovedTaggedTrimmedUploadedAndShown() throws Exception {
        MediaTest.openMedia(app);
        MediaGridFragment grid = (MediaGridFragment) app.top();
        List<MediaItem> row = grid.filteredMediaList.get(0).mediasArray;
        // The last cell of the first row is the add card.
        MediaTest.tap(app, MediaTest.cell(app, 0, row.size() - 1));
        app.waitFor("the new selfie flow", () -> app.top() instanceof SelfieVideoFragment);

        // source: the gallery hands back the user's 15 s video (key frames every 4 s)
        Uri uri = video(new File(app.activity().getCacheDir(), "my-selfie.mp4"), 15, 4);
        // Choosing the gallery and pressing Next starts a GET_CONTENT pick for a result, which the
        // test answers with the video's uri.
        tapText(app.activity().getString(R.string.SELFIE_VIDEO_GALLERY_LBL_TAG));
        next();
        ShadowActivity.IntentForResult pick = shadowOf(app.activity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(app.activity()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        app.settle();

        // title and message, approved by the stand-in
        ((EditText) selfie().getView().findViewById(R.id.et_title)).setText("My new routine");
        ((EditText) selfie().getView().findViewById(R.id.et_message)).setText("How I start the day");
        next();
        // Next sends the title and message for approval (104) and shows the products on success.
        app.waitFor("the products", () -> app.texts().contains("Glow Serum"));
        JSONObject asked = app.server.sent(104).get(0).getJSONObject("SelfieVideo");
        assertEquals("My new routine", asked.getString("Title"));

        // the product and its time range (the whole video); Next waits for the pick
        assertTrue(selfie().getView().findViewById(R.id.view_next).getVisibility() != View.VISIBLE);
        tapText("Glow Serum");
        assertEquals(View.VISIBLE, selfie().getView().findViewById(R.id.view_next).getVisibility());
        next();
        VideoView player = selfie().getView().findViewById(R.id.video_view);
        assertNotNull(player);
        // The shadow VideoView doesn't decode, so the test sets 15000 ms and fires onPrepared
        // itself before the trimmer appears.
        shadowOf(player).setDuration(15000);
        shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
        app.waitFor("the trimmer", () -> app.texts().contains(app.activity().getString(R.string.DONE_LBL_TAG)));
        next();
        // NO answers the dialog that Next raises on the trimmer.
        app.clickInDialog(app.activity().getString(R.string.NO_LBL_TAG));

        // upload: short clip, video, thumbnail to the S3 stand-in, then registration (100)
        app.waitFor("the registration", () -> app.server.sent(100).size() == 1);
        JSONObject sent = app.server.sent(100).get(0).getJSONObject("SelfieVideo");
        String prefix = app.server.url() + "/";
        // Url is the server url, then "/", then the object key; stripping the prefix gives the key
        // from which the thumbnail and clip keys are derived.
        String key = sent.getString("Url").substring(prefix.length());
        assertTrue(key, key.startsWith("example-media/selfie/nm/7/selfie-7-") && key.endsWith(".mp4"));
        assertNotNull(app.server.object(key));
        assertNotNull(app.server.object(key.replace(".mp4", "_thumbnail.jpg")));
        // the clip is cut at the last key frame within the category's 10 s
        assertEquals(8.0, seconds(app.server.object(key.replace(".mp4", "-thumbnail.mp4")), new File(app.activity().getCacheDir(), "clip.mp4")), 0.01);
        assertEquals(15, sent.getInt("Length"));
        JSONObject time = sent.getJSONArray("Times").getJSONObject(0);
        assertEquals("501", time.getString("ProductId"));
        // The one product time spans the whole video, so it stops at the 15 s length.
        assertEquals("15", time.getString("StopTime"));
        // row is the grid's own list, so the new card shows up in it once the grid reloads.
        app.waitFor("the new card", () -> row.stream().anyMatch(m -> "My new routine".equals(m.title)));
        TextView title = MediaTest.card(app, "My new routine").findViewById(R.id.tv_media_title);
        // The card prefixes the length as m:ss, so 15 s reads "0:15".
        assertEquals("0:15 My new routine", title.getText().toString());
        // Two earlier selfies, the new one and the add card, which is not content and stays last.
        assertEquals(4, row.size());
        assertTrue(!row.get(3).isContent);
        // User 7's stored selfies go from 2 to 3.
        assertEquals(3, app.server.owned("Selfies", 7).size());
    }

    private SelfieVideoChangeFragment change() {
        return (SelfieVideoChangeFragment) app.top();
    }

    private void changeNext() {
        // Like next, but for the change fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        change().getView().findViewById(R.id.view_next).performClick();
        app.settle();
    }

    private void option(String label) {
        View v = AppHarness.find(change().getView(), label);
        assertNotNull("no " + label + " in " + app.texts(), v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        app.settle();
    }

    /** Opens the options of a recorded selfie through its edit button. */
    private void editSelfie(String title) {
        // The card's edit icon is tapped, not the card itself.
        MediaTest.tap(app, MediaTest.card(app, title).findViewById(R.id.iv_edit));
        app.waitFor("the selfie options", () -> app.top() instanceof SelfieVideoChangeFragment
                && app.texts().contains(app.activity().getString(R.string.EDIT_SELFIE_LBL_TAG)));
    }

    @Test
    public void sv2_editTitleAndMessageThenDeleteASelfie() throws Exception {
        MediaTest.openMedia(app);
        List<MediaItem> row = ((MediaGridFragment) app.top()).filteredMediaList.get(0).mediasArray;

        // title and message: approved (104), then stored (102); the card shows the new title
        editSelfie("Why I love Glow Serum");
        option(app.activity().getString(R.string.EDIT_SELFIE_LBL_TAG));
        EditText title = change().getView().findViewById(R.id.et_title);
        assertEquals("Why I love Glow Serum", title.getText().toString());
        title.setText("Still loving Glow Serum");
        // changeNext sends the new title for approval (104) and then stores it (102) before
        // returning to the grid.
        changeNext();
        app.waitFor("the grid again", () -> app.top() instanceof MediaGridFragment && app.server.sent(102).size() == 1);
        assertEquals("Still loving Glow Serum", app.server.sent(104).get(0).getJSONObject("SelfieVideo").getString("Title"));
        // 9001 is the stored record of the selfie being edited.
        assertEquals("Still loving Glow Serum", StubServer.find(app.server.list("Selfies"), "SelfieMediaId", "9001").getString("Title"));
        // Its 24 s video reads "0:24".
        assertEquals("0:24 Still loving Glow Serum", ((TextView) MediaTest.card(app, "Still loving Glow Serum")
                .findViewById(R.id.tv_media_title)).getText().toString());

        // delete: the three S3 objects go, then the record (101); the card leaves the row
        String base = "example-media/selfie/nm/7/selfie-7-2026-01-05-101500";
        assertNotNull(app.server.object(base + ".mp4"));
        editSelfie("Still loving Glow Serum");
        option(app.activity().getString(R.string.DELETE_SELFIE_LBL_TAG));
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Are you sure you want to delete selfie 'Still loving Glow Serum'?"));
        app.clickInDialog(app.activity().getString(R.string.YES_LBL_TAG));
        app.waitFor("the delete", () -> app.server.sent(101).size() == 1 && app.top() instanceof MediaGridFragment);
        assertEquals("9001", app.server.sent(101).get(0).getJSONObject("SelfieVideo").getString("SelfieVideoId"));
        assertNull(app.server.object(base + ".mp4"));
        assertNull(app.server.object(base + "-thumbnail.mp4"));
        assertNull(app.server.object(base + "_thumbnail.jpg"));
        // User 7's stored selfies go from 2 to 1.
        assertEquals(1, app.server.owned("Selfies", 7).size());
        assertFalse(row.stream().anyMatch(m -> "Still loving Glow Serum".equals(m.title)));
        // One selfie is left, plus the add card.
        assertEquals(2, row.size());
    }

    @Test
    public void sv2_editAProductTimeOnTheTrimmer() throws Exception {
        MediaTest.openMedia(app);
        editSelfie("Why I love Glow Serum");
        option(app.activity().getString(R.string.EDIT_PRODUCT_TIMES_SELFIE_VIDEO_LBL_TAG));
        app.waitFor("the product times", () -> app.texts().contains("Glow Serum"));
        option("Glow Serum");
        // EDIT opens the trimmer for the chosen product time.
        app.clickInDialog(app.activity().getString(R.string.EDIT_LBL2_TAG));

        // the stored video streams from the S3 stand-in; the range starts at the stored 2 s to 9.5 s
        VideoView player = change().getView().findViewById(R.id.video_view);
        // The VideoView is given 24000 ms.
        shadowOf(player).setDuration(24000);
        String url = app.server.url() + "/example-media/selfie/nm/7/selfie-7-2026-01-05-101500.mp4";
        // The MediaPlayer handed to onPrepared needs media info registered for the stream url and
        // the PREPARED state, or seekTo would not be accepted.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(24000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(url);
        shadowOf(mp).setState(ShadowMediaPlayer.State.PREPARED);
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        // the player reaches the stored start (the trimmer asked the view to seek there)
        mp.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The range labels read "2 sec." and "9.5 sec." for the stored times.
        app.waitFor("the trimmer", () -> app.texts().contains("2 sec.") && app.texts().contains("9.5 sec.") && app.texts().contains(app.activity().getString(R.string.DONE_LBL_TAG)));
        assertEquals(url, shadowOf(player).getVideoURIString());

        // the user drags the end of the range to three quarters of the video
        RangeSlider slider = change().getView().findViewById(R.id.range_slider);
        // Gestures use fractions of the slider's width, so they don't depend on its pixel size.
        int w = slider.getWidth();
        long t = android.os.SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.5f, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.6f, 10, 0));
        // The drag ends at 0.75 of the width, about 18 s of 24 s. The assertion below accepts any
        // stop between 15 and 21 s rather than an exact value.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.75f, 10, 0));
        app.settle();
        changeNext();
        app.clickInDialog(app.activity().getString(R.string.NO_LBL_TAG));
        app.waitFor("the edit stored", () -> app.server.sent(102).size() == 1 && app.top() instanceof MediaGridFragment);
        JSONObject time = StubServer.find(app.server.list("Selfies"), "SelfieMediaId", "9001").getJSONArray("Times").getJSONObject(0);
        assertEquals("501", time.getString("ProductId"));
        // The start stays at the stored 2 s.
        assertEquals(2.0, Double.parseDouble(time.getString("StartTime")), 0.001);
        double stop = Double.parseDouble(time.getString("StopTime"));
        assertTrue(time.toString(), stop > 15 && stop < 21);
    }

    @Test
    public void sv2_theOnlyProductTimeOfASelfieCannotBeDeleted() throws Exception {
        MediaTest.openMedia(app);
        editSelfie("Shake after the gym");
        option(app.activity().getString(R.string.EDIT_PRODUCT_TIMES_SELFIE_VIDEO_LBL_TAG));
        app.waitFor("the product times", () -> app.texts().contains("Protein Shake"));
        option("Protein Shake");
        // Deleting the only time is refused on the phone with CANNOT_DELETE_ONLY_PRODUCT, so
        // nothing is sent under 102 and Times keeps one entry.
        app.clickInDialog(app.activity().getString(R.string.DELETE_LBL_TAG));
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains(app.activity().getString(R.string.CANNOT_DELETE_ONLY_PRODUCT)));
        assertEquals(0, app.server.sent(102).size());
        assertEquals(1, StubServer.find(app.server.list("Selfies"), "SelfieMediaId", "9002").getJSONArray("Times").length());
    }

    @Test
    public void sv3_reorderSelfiesAndSaveWithoutADrag() throws Exception {
        MediaTest.openMedia(app);
        MediaGridFragment grid = (MediaGridFragment) app.top();
        List<MediaItem> row = grid.filteredMediaList.get(0).mediasArray;
        // The last cell's edit icon opens the order list rather than a single selfie.
        MediaTest.tap(app, MediaTest.cell(app, 0, row.size() - 1).findViewById(R.id.iv_edit));
        app.waitFor("the order list", () -> app.top() instanceof SelfieVideoChangeFragment && app.texts().contains("Shake after the gym"));
        RecyclerView list = change().getView().findViewById(R.id.rv_selfies);
        // the user drags the second selfie to the top
        ((MediaItemDragAdapter) list.getAdapter()).onRowMoved(1, 0);
        app.settle();
        changeNext();
        app.waitFor("the order stored", () -> app.server.sent(103).size() == 1 && app.top() instanceof MediaGridFragment);
        JSONArray order = app.server.sent(103).get(0).getJSONArray("SelfieVideos");
        assertEquals(2, order.length());
        // 9002 comes first and stores Sequence 0, and 9001 stores 1.
        assertEquals("9002", order.getJSONObject(0).getString("SelfieVideoId"));
        assertEquals(0, StubServer.find(app.server.list("Selfies"), "SelfieMediaId", "9002").getInt("Sequence"));
        assertEquals(1, StubServer.find(app.server.list("Selfies"), "SelfieMediaId", "9001").getInt("Sequence"));
        List<MediaItem> shown = grid.filteredMediaList.get(0).mediasArray;
        assertEquals("Shake after the gym", shown.get(0).title);
        // Two selfies plus the add card.
        assertEquals(3, shown.size());

        // saving again without a drag keeps the row (and sends the same order)
        MediaTest.tap(app, MediaTest.cell(app, 0, 2).findViewById(R.id.iv_edit));
        app.waitFor("the order list", () -> app.top() instanceof SelfieVideoChangeFragment && app.texts().contains("Shake after the gym"));
        changeNext();
        app.waitFor("the second save", () -> app.server.sent(103).size() == 2 && app.top() instanceof MediaGridFragment);
        // A save without a drag still sends both selfies.
        assertEquals(2, app.server.sent(103).get(1).getJSONArray("SelfieVideos").length());
        assertEquals(3, grid.filteredMediaList.get(0).mediasArray.size());
    }

    @Test
    public void sv1_aUserWithoutSelfiesStillGetsTheAddCard() throws Exception {
        // All of user 7's selfies are removed before the grid loads.
        StubServer.remove(app.server.list("Selfies"), "UserId", 7);
        MediaTest.openMedia(app);
        List<MediaItem> row = ((MediaGridFragment) app.top()).filteredMediaList.get(0).mediasArray;
        // Only the add card remains, and it still opens the new-selfie flow.
        assertEquals(1, row.size());
        assertFalse(row.get(0).isContent);
        MediaTest.tap(app, MediaTest.cell(app, 0, 0));
        app.waitFor("the new selfie flow", () -> app.top() instanceof SelfieVideoFragment);
    }

    @Test
    public void sv1_aTitleOrMessageTheServerRejectsStaysOnTheInfoStep() throws Exception {
        MediaTest.openMedia(app);
        List<MediaItem> row = ((MediaGridFragment) app.top()).filteredMediaList.get(0).mediasArray;
        MediaTest.tap(app, MediaTest.cell(app, 0, row.size() - 1));
        app.waitFor("the new selfie flow", () -> app.top() instanceof SelfieVideoFragment);
        Uri uri = video(new File(app.activity().getCacheDir(), "claim.mp4"), 5, 1);
        tapText(app.activity().getString(R.string.SELFIE_VIDEO_GALLERY_LBL_TAG));
        next();
        ShadowActivity.IntentForResult pick = shadowOf(app.activity()).getNextStartedActivityForResult();
        shadowOf(app.activity()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        app.settle();

        // an empty message is caught on the phone; a health claim by the stand-in
        ((EditText) selfie().getView().findViewById(R.id.et_title)).setText("Guaranteed results");
        // The message is left empty here.
        next();
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Message is required"));
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));
        // No approval request is sent, because the empty message is caught before sending.
        assertEquals(0, app.server.sent(104).size());
        ((EditText) selfie().getView().findViewById(R.id.et_message)).setText("In one week");
        next();
        // The server's refusal arrives asynchronously, so this waits for any dialog.
        app.waitFor("the answer", () -> app.dialog() != null);
        assertTrue(app.dialogTexts().toString(),
                app.dialogTexts().contains("Health claims such as \"guaranteed\" are not allowed in selfie videos."));
        app.clickInDialog(app.activity().getString(R.string.OK_LBL_TAG));
        // The flow stays on the info step: the title field is still there and no product is
        // listed.
        assertNotNull(selfie().getView().findViewById(R.id.et_title));
        assertFalse(app.texts().contains("Glow Serum"));
    }
}
