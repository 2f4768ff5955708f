/*
 * Runs RSSUtil and ShareUtil.DownloadFromUrl against a loopback HTTP server whose answer depends
 * on the request path. Paths starting with /feed get a small RSS document with one item titled
 * after the path. Paths containing "missing" answer 404, and every other path gets a five-byte
 * body. waitFor pumps the main looper until the expected outcome appears, then each test checks
 * the listener calls or the downloaded file.
 */
package com.pridalor.nm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.helper.saxrssreader.RssItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The news feeds and the download that nothing in the app calls yet, against files served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    private HttpServer http;
    private String base;

    @Before
    public void setUp() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The five-byte body gives the download test a known length to check.
            byte[] body = path.startsWith("/feed")
                    ? ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + path + "</title>"
                    + "<item><title>Item of " + path + "</title><link>http://127.0.0.1/a</link></item></channel></rss>").getBytes(StandardCharsets.UTF_8)
                    : new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
            // The /missing path does not start with /feed, so it gets the five-byte body along
            // with its 404.
            ex.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. It returns quietly on timeout and
        // leaves the failure to the assertions.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void newsFeedsReachTheListenerOneListPerFeedRead() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<List<List<RssItem>>> calls = new ArrayList<>();
        // The listener records every list it is handed, so calls keeps one entry per listener
        // call.
        RSSUtil rss = new RSSUtil(calls::add);
        // a feed that cannot be read adds nothing and the next one is still read
        rss.addNewsFeeds(activity, Arrays.asList(base + "/feed1", base + "/missing", base + "/feed2"));
        // Three URLs give two calls, one for each feed that could be read.
        waitFor(() -> calls.size() == 2);
        assertEquals(2, calls.size());
        List<String> titles = new ArrayList<>();
        // The second call holds both feeds' lists: the first item of /feed1, then the first item
        // of /feed2. Each call therefore carries every feed read so far.
        for (List<RssItem> feed : calls.get(1)) {
            titles.add(feed.get(0).getTitle());
        }
        assertEquals(Arrays.asList("Item of /feed1", "Item of /feed2"), titles);
    }

    @Test
    public void downloadLandsWhereTheFilePathSays() throws Exception {
        // The path is cleared first, so a non-null value can only come from this download.
        ShareUtil.sFilePath = null;
        ShareUtil.DownloadFromUrl(base + "/photo.jpg");
        waitFor(() -> ShareUtil.sFilePath != null);
        File file = new File(ShareUtil.sFilePath);
        assertTrue(ShareUtil.sFilePath, file.isFile());
        assertEquals(5, Files.readAllBytes(file.toPath()).length);
    }
}
