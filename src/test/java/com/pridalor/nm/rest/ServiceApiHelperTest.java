/*
 * Runs ServiceApiHelper against a real HTTP server on loopback and checks what each callback form
 * receives. The server records every request's path and body and answers with whatever status and
 * reply the test has set. send enqueues one heartbeat request and returns the helper, and
 * waitForResults pumps the main looper until the callbacks have written enough lines into results.
 * The tests cover a plain JSON reply, a reply decoded into a response class, the three failure
 * kinds, and a call stopped before its reply arrives.
 */
package com.pridalor.nm.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.message.HeartBeatMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.AlertsResponse;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The transport: replies decoded for each callback form, failures, and stopCall. */
@RunWith(RobolectricTestRunner.class)
public class ServiceApiHelperTest {

    private HttpServer http;
    /**
     * Status and reply are volatile because the test thread writes them and the server's handler
     * thread reads them.
     */
    private volatile int status = 200;
    private volatile String reply = "";
    /**
     * Each entry is the request path, a space, then the body, so a body's JSON begins after the
     * path prefix.
     */
    private final List<String> requests = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and the real port is read back from the
        // server's address below.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The reply is turned into bytes before the headers are sent, because
            // sendResponseHeaders needs the exact body length.
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        // The helper reads this property as its host, so every request in these tests reaches the
        // local server. It is set in each setUp because each test's server gets a new port.
        System.setProperty("nm.host", "http://127.0.0.1:" + http.getAddress().getPort());
        context = RuntimeEnvironment.getApplication();
        Branding.init(context);
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    /**
     * Error alerts are switched off so that failure cases report only through the callback and
     * open no dialog.
     */
    private <T> ServiceApiHelper send(ServiceApiHelper.CallBack<T> callBack) {
        ServiceApiHelper helper = ServiceApiHelper.getInstance(context);
        helper.enableErrorAlerts(false);
        helper.enqueue(new RequestObject(HeartBeatMessage.create(), 93), false, callBack);
        return helper;
    }

    /**
     * Each round runs the tasks queued on Robolectric's paused main looper, then sleeps 10 ms, for
     * at most 500 rounds (about five seconds). On a timeout it returns without failing, so the
     * assertion that follows reports the shortfall.
     */
    private void waitForResults(int n) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Each callback writes one line into results, so a test can compare the whole sequence as one
     * string.
     */
    private ServiceApiHelper.CallBack<JSONObject> jsonCallBack() {
        return new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject message) {
                results.add("json " + message.optInt("Status") + " " + message.optString("Text"));
            }

            @Override
            public void onMsgFailure(String failedMessage) {
                results.add("failure " + failedMessage);
            }

            @Override
            public void onHttpFailure() {
                results.add("http");
            }
        };
    }

    @Test
    public void postsTheRequestAndHandsOnTheResponseObject() throws Exception {
        reply = "{\"pridaLorApi\":{\"Response\":{\"Status\":0,\"Text\":\"Try later\"}}}";
        send(jsonCallBack());
        waitForResults(1);
        // a Status other than 1 without an Error still reaches the caller, who reads Status and Text
        assertEquals("[json 0 Try later]", results.toString());
        assertTrue(requests.get(0), requests.get(0).startsWith("/api/api.php {\"pridaLorApi\":"));
        // The 13 characters cut off are "/api/api.php" plus the separating space. What remains is
        // the body JSON, whose Message.Type must be the 93 given to RequestObject in send.
        assertEquals(93, new JSONObject(requests.get(0).substring(13)).getJSONObject("pridaLorApi").getJSONObject("Message").getInt("Type"));
    }

    @Test
    public void decodesTheResponseIntoTheCallbacksType() throws Exception {
        reply = "{\"pridaLorApi\":{\"Response\":{\"Status\":1,\"UnreadAlertCount\":4,\"Alerts\":[]}}}";
        final AlertsResponse[] got = new AlertsResponse[1];
        send(new ServiceApiHelper.CallBack<AlertsResponse>() {
            @Override
            public void onMsgReceive(AlertsResponse message) {
                got[0] = message;
                results.add("typed");
            }

            @Override
            public void onMsgFailure(String failedMessage) {
                results.add("failure " + failedMessage);
            }

            @Override
            public void onHttpFailure() {
                results.add("http");
            }
        });
        waitForResults(1);
        assertEquals("[typed]", results.toString());
        // The unread count of 4 shows that the Response object's fields were mapped onto
        // AlertsResponse.
        assertEquals(4, got[0].getUnreadAlertCount());
    }

    @Test
    public void anErrorElementIsAMessageFailureAndABadStatusAnHttpFailure() throws Exception {
        reply = "{\"pridaLorApi\":{\"Response\":{\"Error\":{\"Code\":3,\"Text\":\"Session expired\"}}}}";
        send(jsonCallBack());
        waitForResults(1);
        // A body that is not JSON at all still counts as a message failure, not an HTTP failure,
        // and the failure text is null.
        reply = "not json";
        send(jsonCallBack());
        waitForResults(2);
        // Only a non-2xx status produces onHttpFailure. The status stays 500 to the end of this
        // test.
        status = 500;
        send(jsonCallBack());
        waitForResults(3);
        assertEquals("[failure Session expired, failure null, http]", results.toString());
    }

    @Test
    public void noCallbackAfterStopCall() throws Exception {
        reply = "{\"pridaLorApi\":{\"Response\":{\"Status\":1}}}";
        ServiceApiHelper helper = send(jsonCallBack());
        // stopCall is made right after enqueue, before the reply can be handled. waitForResults
        // then runs its full five seconds because no result ever arrives.
        helper.stopCall();
        waitForResults(1);
        // The extra wait and looper idle catch a callback that might have been posted late, after
        // the wait loop gave up.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.toString(), results.isEmpty());
    }
}
