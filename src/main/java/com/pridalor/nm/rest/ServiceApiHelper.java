/*
 * Each enqueue creates a Call record that stays in activeCalls until a delivery runnable calls
 * finished or stopCall clears the list; its volatile flags, latch, connection and dialog are how
 * the worker thread and the main thread see each other's state. The path runs from enqueue to
 * perform on a daemon thread of the shared pool, through the connect retry loop around post, to
 * handleReply, which either picks a failure route or decodes the reply to the callback's type
 * argument. Every callback and every UI change goes through runOnMain, and the stopped flag is
 * checked again at each step on both threads.
 */
package com.pridalor.nm.rest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.MessageWrapper;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.util.CacheHelper;
import com.pridalor.nm.util.LocString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends one request to the backend and hands the reply to a callback.
 *
 * The request's JSON is POSTed to Branding.hostStr + "/" + Constants.hostUrlStr on a background
 * thread; the callback runs on the main thread with pridaLorApi.Response, as a JSONObject or, when
 * the callback's type argument is a model class, decoded with Gson. A reply whose Response (or
 * pridaLorApi) holds "Error" goes to onMsgFailure with the error's text; a reply without a
 * Response, or one Gson cannot decode, goes to onMsgFailure(null); a connection that fails, or an
 * HTTP status other than 2xx, goes to onHttpFailure. Replies with Status other than 1 are normal
 * replies: callers check Status themselves.
 *
 * Connecting is retried: a failed connect is tried again after the stored wait (default 3 s); after
 * the allowed number of retries without cancel (default 3) the user is asked whether to go on
 * (when error alerts are on and the call shows progress; otherwise the request fails there); the
 * request gives up after the total count (default 10). Nothing is retried once the request has
 * been sent.
 *
 * Every reply is also checked for data the whole app shares: new branding or banners, help flags,
 * the initial action, the unread alert count, a daily tip or first-time help page, a remote wipe.
 *
 * One helper per request (getInstance returns a new one). stopCall() cancels it: no callback runs
 * after that, and the progress it showed is removed.
 */
public class ServiceApiHelper {

    private static final String TAG = "ServiceApiHelper";

    /**
     * At most one of these three runs per request, on the main thread, and none runs once the
     * request is stopped; T also decides how the reply is decoded, see resultType.
     */
    public interface CallBack<T> {
        void onMsgReceive(T msg);

        void onMsgFailure(String failure);

        void onHttpFailure();
    }

    /**
     * Shared by all helper instances; the cached pool creates threads as needed, and daemon
     * threads do not keep the process alive. stopCall also uses it, so disconnect, which can do
     * network I/O, runs off the calling thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ServiceApiHelper-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Application context when one is available, used from the worker thread for preferences and
     * cache; activityRef is weak so a pending request does not hold on to a closed activity, and
     * it is empty when the helper was made from a non-Activity context.
     */
    private final Context appContext;
    private final WeakReference<Activity> activityRef;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own monitor because the worker, the main thread and stopCall all touch it; a
     * call leaves it through finished or stopCall.
     */
    private final List<Call> activeCalls = new ArrayList<>();

    /**
     * Read later from the worker thread in askToRetry, so it must be set before enqueue.
     */
    private boolean errorAlertsEnabled = true;
    private boolean useCacheKey = true;

    /**
     * State of one enqueued request.
     */
    private static class Call {
        final RequestObject request;
        final CallBack<?> callBack;
        final boolean saveInCache;
        /**
         * Counted down once by stopCall; the retry wait in perform returns early on it.
         */
        final CountDownLatch stopSignal = new CountDownLatch(1);
        /**
         * Volatile because the worker thread reads these while stopCall and main-thread runnables
         * write them.
         */
        volatile boolean stopped = false;
        volatile boolean progressShown = false;
        /**
         * Set by post while a connection is open so stopCall can drop it from another thread; null
         * between attempts.
         */
        volatile HttpURLConnection connection = null;
        /**
         * The retry prompt while it is showing, so stopCall can dismiss it.
         */
        volatile Dialog retryDialog = null;

        Call(RequestObject request, CallBack<?> callBack, boolean saveInCache) {
            this.request = request;
            this.callBack = callBack;
            this.saveInCache = saveInCache;
        }
    }

    /**
     * Falls back to the given context when getApplicationContext returns null; with a null context
     * appContext is null, perform then throws on the preferences, and enqueue's catch turns that
     * into onHttpFailure.
     */
    private ServiceApiHelper(Context context) {
        Context app = context != null ? context.getApplicationContext() : null;
        this.appContext = app != null ? app : context;
        this.activityRef = new WeakReference<>(context instanceof Activity ? (Activity) context : null);
    }

    /**
     * Each call makes a fresh helper, so stopCall reaches only requests enqueued through that same
     * instance.
     */
    public static ServiceApiHelper getInstance(Context context) {
        return new ServiceApiHelper(context);
    }

    /**
     * On by default. Off: the helper asks nothing itself when the server cannot be reached; the
     * request simply fails after the retries allowed without cancel.
     */
    public void enableErrorAlerts(boolean enable) {
        this.errorAlertsEnabled = enable;
    }

    /**
     * Whether a reply of an enqueue with the cache flag is kept in the cache under the request's
     * cache id (on by default).
     */
    public void shouldUseCacheKey(boolean useCacheKey) {
        this.useCacheKey = useCacheKey;
    }

    public <T> void enqueue(RequestObject request, boolean showProgress, CallBack<T> callBack) {
        enqueue(request, showProgress, callBack, false);
    }

    /**
     * As enqueue(request, showProgress, callBack); with saveInCache, a good reply is also stored
     * with CacheHelper under "<message type>_<cache id>" (when the request has a cache id and
     * shouldUseCacheKey was not turned off), the same JSONObject the callback gets.
     */
    public <T> void enqueue(RequestObject request, boolean showProgress, CallBack<T> callBack, boolean saveInCache) {
        // Registered before any check, so even the early failure below goes through finished and
        // can be cancelled by stopCall.
        final Call call = new Call(request, callBack, saveInCache);
        synchronized (activeCalls) {
            activeCalls.add(call);
        }
        // A missing request or body fails at once with onMsgFailure(null), without touching the
        // network; from the main thread the callback runs before enqueue returns.
        if (request == null || request.getJson() == null) {
            deliverMsgFailure(call, null);
            return;
        }
        // Progress is shown only while an activity is alive, and progressShown records that;
        // removeProgress, showRetryProgress and askToRetry all depend on it.
        if (showProgress) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    Activity activity = activityRef.get();
                    if (!call.stopped && activity != null && !activity.isFinishing()) {
                        Lib.ShowProgress(activity);
                        call.progressShown = true;
                    }
                }
            });
        }
        // Any throwable that escapes perform, including one from reading preferences, ends as
        // onHttpFailure.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    perform(call);
                } catch (Throwable e) {
                    Log.e(TAG, "request " + call.request.getMessageType() + " failed", e);
                    deliverHttpFailure(call);
                }
            }
        });
    }

    /**
     * Cancels every request of this helper: no callback runs after this, connections are dropped
     * and the progress they showed is removed. Safe to call at any time.
     */
    public void stopCall() {
        // Copies and clears the list under the lock, then works outside it, so delivery runnables
        // calling finished are not held up by this loop.
        final List<Call> calls;
        synchronized (activeCalls) {
            calls = new ArrayList<>(activeCalls);
            activeCalls.clear();
        }
        for (final Call call : calls) {
            // stopped is set before the latch is released, so a worker woken by the latch, or
            // polling in askToRetry, finds the call already stopped.
            call.stopped = true;
            call.stopSignal.countDown();
            // Read once into a local, since post may clear the field at any moment.
            final HttpURLConnection c = call.connection;
            if (c != null) {
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            c.disconnect();
                        } catch (Exception e) {
                            // already closed
                        }
                    }
                });
            }
            // Dialog and progress are UI, so they are removed on the main thread; removeProgress
            // does nothing for a call that showed none.
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    dismissRetryDialog(call);
                    removeProgress(call);
                }
            });
        }
    }

    /**
     * Called first by every delivery runnable, so a delivered call is no longer touched by
     * stopCall.
     */
    private void finished(Call call) {
        synchronized (activeCalls) {
            activeCalls.remove(call);
        }
    }

    // ---- transport ----

    private static class ConnectFailure extends Exception {
        ConnectFailure(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Failures after the body was written, or a status outside 2xx; perform ends the request on
     * these with no retry.
     */
    private static class HttpFailure extends Exception {
        HttpFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Trailing slashes are trimmed so exactly one separator is added: a host "h//" becomes "h",
     * giving "h/" plus hostUrlStr. A null host gives a URL starting with "/", which the URL
     * constructor rejects with MalformedURLException, an IOException, so it counts as a connect
     * failure.
     */
    private static String apiUrl() {
        String host = Branding.hostStr != null ? Branding.hostStr : "";
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host + "/" + Constants.hostUrlStr;
    }

    /**
     * Limits are read for each request, so changed preferences apply to the next one; negative
     * stored values are clamped to 0.
     */
    private void perform(Call call) {
        SharedPreferences settings = appContext.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // With the defaults (wait 3, allow 3, total 10), the first three failed connects retry
        // silently after 3 s each, the fourth asks the user, and after a yes retries continue with
        // the second progress style until 10 retries in all, so the eleventh failed attempt ends
        // in onHttpFailure.
        int waitSec = Math.max(0, settings.getInt(Constants.SharedPreferencesConnectRetryWaitSec, Constants.defaultConnectRetryWaitSec));
        int allowWithoutCancel = Math.max(0, settings.getInt(Constants.SharedPreferencesMaxConnectAllowRetryWithoutCancelCnt, Constants.defaultMaxConnectAllowRetryWithoutCancelCnt));
        int maxTotal = Math.max(0, settings.getInt(Constants.SharedPreferencesMaxConnectTotalRetryCnt, Constants.defaultMaxConnectTotalRetryCnt));

        // Encoded once, so every retry sends the same bytes.
        byte[] body = call.request.getJson().toString().getBytes(StandardCharsets.UTF_8);
        String replyText = null;
        int retries = 0;
        boolean userAgreed = false;

        // Loops only over connect failures: a reply breaks out and an HttpFailure returns.
        while (!call.stopped) {
            try {
                replyText = post(call, body);
                break;
            } catch (ConnectFailure e) {
                Log.w(TAG, "connect failed for type " + call.request.getMessageType() + ": " + e.getCause());
                if (call.stopped) {
                    return;
                }
                // The total limit is checked before asking, so maxTotal 0 fails on the first error
                // with no prompt, whatever allowWithoutCancel is.
                if (retries >= maxTotal) {
                    deliverHttpFailure(call);
                    return;
                }
                // Asked at most once per request; after a yes, the remaining retries up to
                // maxTotal run without asking again.
                if (retries >= allowWithoutCancel && !userAgreed) {
                    if (!askToRetry(call)) {
                        deliverHttpFailure(call);
                        return;
                    }
                    userAgreed = true;
                }
                retries++;
                showRetryProgress(call, userAgreed ? Types.ProgressViewType.PROGRESS_RETRY2 : Types.ProgressViewType.PROGRESS_RETRY1);
                try {
                    // Returns as soon as stopCall releases the latch; no callback is sent then,
                    // and an interrupt likewise ends the request with no callback.
                    if (call.stopSignal.await(waitSec, TimeUnit.SECONDS)) {
                        return;
                    }
                } catch (InterruptedException ie) {
                    return;
                }
            } catch (HttpFailure e) {
                Log.w(TAG, "type " + call.request.getMessageType() + ": " + e.getMessage());
                deliverHttpFailure(call);
                return;
            }
        }
        // replyText stays null only when the loop ended because the call was stopped, since post
        // never returns null.
        if (call.stopped || replyText == null) {
            return;
        }

        JSONObject whole;
        try {
            // A 2xx body that is not a JSON object, such as an array, an HTML page or an empty
            // body, becomes onMsgFailure(null).
            whole = new JSONObject(replyText);
        } catch (Exception e) {
            Log.w(TAG, "type " + call.request.getMessageType() + ": reply is not JSON");
            deliverMsgFailure(call, null);
            return;
        }
        handleReply(call, whole);
    }

    /**
     * POSTs the body and returns the reply text. Failures before the request is sent are
     * ConnectFailure (may be retried); later ones and non-2xx statuses are HttpFailure.
     */
    private String post(Call call, byte[] body) throws ConnectFailure, HttpFailure {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(apiUrl()).openConnection();
            c.setConnectTimeout(Constants.HttpTimeout);
            c.setReadTimeout(Constants.HttpTimeout);
            c.setUseCaches(false);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            // Fixed-length mode sends the Content-Length header and streams the body instead of
            // buffering it.
            c.setFixedLengthStreamingMode(body.length);
            // Published before connect so stopCall can abort a slow connect or write.
            call.connection = c;
            c.connect();
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        } catch (IOException e) {
            call.connection = null;
            if (c != null) {
                c.disconnect();
            }
            throw new ConnectFailure(e);
        }
        try {
            // Blocks until the status line arrives, up to the read timeout.
            int code = c.getResponseCode();
            // For example, 404 or 500 ends here; 204 passes with an empty body, which perform then
            // turns into onMsgFailure(null).
            if (code < 200 || code >= 300) {
                throw new HttpFailure("HTTP " + code, null);
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Read in 8 KB chunks; the whole reply is kept in memory as one UTF-8 string.
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new HttpFailure(e.toString(), e);
        } finally {
            // Runs on every exit after sending, so the connection is released and stopCall finds
            // nothing left to drop.
            c.disconnect();
            call.connection = null;
        }
    }

    /**
     * Swaps in the retry message only when this call showed progress; RETRY1 is used before the
     * user agreed and RETRY2 after.
     */
    private void showRetryProgress(final Call call, final Types.ProgressViewType type) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                if (!call.stopped && call.progressShown && activity != null && !activity.isFinishing()) {
                    Lib.ShowProgress(activity, LocString.getString(activity, R.string.CONNECT_RETRY_MSG_TAG), type);
                }
            }
        });
    }

    /**
     * Asks on the main thread whether to keep trying. False when error alerts are off, the call
     * shows no progress (the user is not waiting for it), no activity is showing, the user cancels,
     * or the call is stopped.
     */
    private boolean askToRetry(final Call call) {
        final Activity activity = activityRef.get();
        if (!errorAlertsEnabled || !call.progressShown || activity == null || activity.isFinishing() || call.stopped) {
            return false;
        }
        // The worker blocks on this latch while the dialog lives on the main thread; the
        // one-element array lets the listeners set the answer.
        final CountDownLatch answered = new CountDownLatch(1);
        final boolean[] answer = new boolean[]{false};
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, since the call may have stopped or the
                // activity closed while this runnable was queued.
                if (call.stopped || activity.isFinishing()) {
                    answered.countDown();
                    return;
                }
                try {
                    // The first listener sets the answer to true and the second leaves it false;
                    // both close the dialog held in the button's tag and release the worker.
                    Dialog dialog = Lib.ShowAlertDialog(activity,
                            LocString.getString(activity, R.string.ERROR_LBL_TAG),
                            LocString.getString(activity, R.string.CONNECT_RETRY_PROMPT_TAG),
                            LocString.getString(activity, R.string.RETRY_LBL_TAG),
                            LocString.getString(activity, R.string.CANCEL_LBL_TAG),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    answer[0] = true;
                                    closeDialog(v);
                                    answered.countDown();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    closeDialog(v);
                                    answered.countDown();
                                }
                            });
                    // Stored so stopCall can dismiss it; a null dialog releases the worker at
                    // once, which counts as no.
                    call.retryDialog = dialog;
                    if (dialog == null) {
                        answered.countDown();
                    } else {
                        // Back or a touch outside counts as cancel.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                answered.countDown();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    answered.countDown();
                }
            }
        });
        try {
            // Either the user answers or stopCall releases the wait.
            while (!answered.await(200, TimeUnit.MILLISECONDS)) {
                // Polling every 200 ms lets stopCall end the wait even if the dialog never
                // answers.
                if (call.stopped) {
                    return false;
                }
            }
        } catch (InterruptedException e) {
            return false;
        } finally {
            // Cleared on every exit, so a later stopCall does not dismiss a dialog that is already
            // settled.
            call.retryDialog = null;
        }
        // stopped is checked again because the user may tap Retry just as stopCall runs.
        return answer[0] && !call.stopped;
    }

    private static void closeDialog(View v) {
        // Dismisses only when the view's tag is a Dialog; with any other tag or a null view it
        // does nothing.
        Object tag = v != null ? v.getTag() : null;
        if (tag instanceof Dialog) {
            ((Dialog) tag).dismiss();
        }
    }

    private static void dismissRetryDialog(Call call) {
        Dialog d = call.retryDialog;
        if (d != null) {
            try {
                d.dismiss();
            } catch (Exception e) {
                // window gone
            }
        }
    }

    // ---- replies ----

    private void handleReply(final Call call, final JSONObject whole) {
        // hasResponse relies on getResponseObj returning the same object when no Response part is
        // found.
        final JSONObject response = MessageWrapper.getResponseObj(whole);
        final boolean hasResponse = response != whole;

        String error = null;
        boolean isError = false;
        // Error is looked for in Response first; without a Response the reply is always a failure,
        // with text from pridaLorApi's Error, else a top-level Error, else null.
        if (hasResponse && response.has("Error")) {
            isError = true;
            error = errorText(response.opt("Error"), response);
        } else if (!hasResponse) {
            isError = true;
            JSONObject api = whole.optJSONObject("pridaLorApi");
            if (api != null && api.has("Error")) {
                error = errorText(api.opt("Error"), api);
            } else if (whole.has("Error")) {
                error = errorText(whole.opt("Error"), whole);
            }
        }

        // A failed reply that has a Response still has its shared data taken; it is posted before
        // the failure, so it runs first on the main thread.
        if (isError) {
            if (hasResponse) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        processSharedData(call, response);
                    }
                });
            }
            deliverMsgFailure(call, error);
            return;
        }

        // Without a callback nothing is decoded, but shared data and the cache are still handled.
        final Type type = call.callBack != null ? resultType(call.callBack) : JSONObject.class;
        Object result = response;
        // JSONObject and Object receive the JSONObject itself, String receives its text, and any
        // other type, including a parameterized one such as a list type, goes through Gson.
        if (type != JSONObject.class && type != Object.class) {
            try {
                if (type == String.class) {
                    result = response.toString();
                } else {
                    // Default Gson settings match fields by SerializedName and do not require
                    // @Expose.
                    result = new Gson().fromJson(response.toString(), type);
                }
            } catch (Exception e) {
                Log.w(TAG, "type " + call.request.getMessageType() + ": cannot decode reply as " + type, e);
                // Shared data in the reply is still taken.
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        processSharedData(call, response);
                    }
                });
                deliverMsgFailure(call, null);
                return;
            }
        }

        final Object decoded = result;
        runOnMain(new Runnable() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public void run() {
                // finished runs before the stopped check, and shared data and the cache are still
                // taken for a call stopped late; only progress removal and the callback are
                // skipped.
                finished(call);
                processSharedData(call, response);
                // The Response part is what is cached, not the whole reply; message type and cache
                // id are turned into strings for the key.
                if (call.saveInCache && useCacheKey && call.request.hasCacheId()) {
                    CacheHelper.getInstance(appContext).saveJsonToCache(response,
                            String.valueOf(call.request.getMessageType()), String.valueOf(call.request.getCacheId()));
                }
                if (call.stopped) {
                    return;
                }
                removeProgress(call);
                // The raw cast is needed because T is known only at runtime; decoded was built for
                // the type resultType found.
                if (call.callBack != null) {
                    ((CallBack) call.callBack).onMsgReceive(decoded);
                }
            }
        });
    }

    /**
     * Looks in order at Error.Text, Error.Message, a string Error, then the holder's Text,
     * treating empty strings as missing. Example: {"Error":{"Message":"x"}} gives "x",
     * {"Error":{},"Text":"y"} gives "y", and nothing usable gives null.
     */
    private static String errorText(Object error, JSONObject holder) {
        String text = null;
        if (error instanceof JSONObject) {
            JSONObject e = (JSONObject) error;
            text = e.optString("Text", null);
            if (text == null || text.isEmpty()) {
                text = e.optString("Message", null);
            }
        } else if (error instanceof String) {
            text = (String) error;
        }
        if ((text == null || text.isEmpty()) && holder != null) {
            text = holder.optString("Text", null);
        }
        return text != null && !text.isEmpty() ? text : null;
    }

    /**
     * The T of the anonymous CallBack<T>; JSONObject when it cannot be told.
     */
    private static Type resultType(Object callBack) {
        // Walks up the superclasses but checks only interfaces each class declares directly, so
        // CallBack reached through another interface is not found and yields JSONObject. A type
        // variable or wildcard argument also yields JSONObject; new
        // CallBack<MemberHistoriesResponse>() yields MemberHistoriesResponse.
        Class<?> c = callBack.getClass();
        while (c != null && c != Object.class) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == CallBack.class) {
                    Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                    if (arg instanceof Class || arg instanceof ParameterizedType) {
                        return arg;
                    }
                    return JSONObject.class;
                }
            }
            c = c.getSuperclass();
        }
        return JSONObject.class;
    }

    /**
     * Takes what a reply carries for the whole app (runs on the main thread):
     * AppBranding + AppBrandingRevisionNumber, AppBanners + AppBannerRevisionNumber, HelpBitArray,
     * InitialAction, UnreadAlertCount, SHARED_METHOD_SEQUENCE, SuccessTipHtml, FirstTimeHelpHtml, DeleteData.
     */
    private void processSharedData(Call call, JSONObject response) {
        // Uses appContext rather than the activity, so the data is taken even after the screen is
        // gone.
        Context ctx = appContext;
        if (ctx == null || response == null) {
            return;
        }
        SharedPreferences settings = ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(ctx);
        try {
            // A wipe clears the globals, reloads branding, broadcasts, and skips the rest of the
            // reply.
            if (response.optInt("DeleteData", 0) == 1) {
                Globals.clearAll(ctx);
                Branding.init(ctx);
                broadcasts.sendBroadcast(new Intent("MSG_DELETE_DATA_INTENT"));
                return;
            }

            JSONObject branding = response.optJSONObject("AppBranding");
            if (branding != null) {
                // The revision falls back to the current id, so branding without a revision is
                // applied only if its text differs from the stored copy.
                int revision = response.optInt("AppBrandingRevisionNumber", Globals.brandingId);
                String stored = settings.getString("SharedPreferenceBranding", null);
                if (revision != Globals.brandingId || !branding.toString().equals(stored)) {
                    // commit writes synchronously, here on the main thread, before Globals and
                    // Branding are updated.
                    settings.edit()
                            .putString("SharedPreferenceBranding", branding.toString())
                            .putInt("BRANDING_ID", revision)
                            .commit();
                    Globals.brandingId = revision;
                    Branding.init(ctx);
                    // A login reply's own handler (StartupActivity.onLogin) shows the home screen
                    // anew; a second rebuild in the same pass would destroy one before its layout.
                    if (call.request.getMessageType() != Constants.MsgTypeLogin) {
                        // sendBroadcastSync runs the receivers before returning, so they rebuild
                        // during this pass.
                        broadcasts.sendBroadcastSync(new Intent("MSG_NEW_BRANDING"));
                    }
                }
            }

            JSONArray banners = response.optJSONArray("AppBanners");
            if (banners != null) {
                int revision = response.optInt("AppBannerRevisionNumber", Globals.bannerId);
                // Banners are compared with the in-memory string, whereas branding is compared
                // with the stored preference.
                if (revision != Globals.bannerId || !banners.toString().equals(Globals.bannerArrayStr)) {
                    settings.edit()
                            .putString("SharedPreferenceBannerArrayStr", banners.toString())
                            .putInt("BANNER_ID", revision)
                            .commit();
                    Globals.bannerId = revision;
                    Globals.bannerArrayStr = banners.toString();
                    broadcasts.sendBroadcast(new Intent("MSG_NEW_BANNER_INTENT"));
                }
            }

            // A missing or empty HelpBitArray keeps the stored flags.
            String helpBits = response.optString("HelpBitArray", "");
            if (!helpBits.isEmpty()) {
                settings.edit().putString("SharedPreferenceHelpBitArrayStr", helpBits).apply();
            }

            if (response.has("InitialAction")) {
                // A JSON null, an empty string or an absent value all mean no action; a change
                // either way resets the already-shown flag and stores the new value, while an
                // absent key changes nothing.
                String action = response.isNull("InitialAction") ? null : response.optString("InitialAction", null);
                if (action != null && action.isEmpty()) {
                    action = null;
                }
                boolean changed = action == null ? Globals.initialAction != null : !action.equals(Globals.initialAction);
                if (changed) {
                    Globals.initialAction = action;
                    Globals.setAlreadyShowedInitialAction(ctx, false);
                    settings.edit().putString("INITIAL_ACTION", action).apply();
                }
            }

            // Passed on as text; an explicit null leaves the count as it is.
            if (response.has("UnreadAlertCount") && !response.isNull("UnreadAlertCount")) {
                Globals.setUnreadAlertCount(ctx, response.optString("UnreadAlertCount", null));
            }

            // Stored as the array's JSON text and also applied to Globals.
            JSONArray methods = response.optJSONArray("SHARED_METHOD_SEQUENCE");
            if (methods != null) {
                settings.edit().putString("SharedPreferenceMethodsSequence", methods.toString()).apply();
                Globals.setMethodsSequence(methods);
            }

            // Tip and help pages are skipped for a stopped call, while the data above is still
            // taken; a reply carrying both sends two broadcasts.
            if (!call.stopped) {
                String tip = response.optString("SuccessTipHtml", "");
                if (!tip.isEmpty()) {
                    Intent intent = new Intent("FULL_SCREEN_HTML");
                    intent.putExtra("MSG_SUCCESS_TIPS_HTML", tip);
                    broadcasts.sendBroadcast(intent);
                }
                String help = response.optString("FirstTimeHelpHtml", "");
                if (!help.isEmpty()) {
                    Intent intent = new Intent("FULL_SCREEN_HTML");
                    intent.putExtra("MSG_FIRST_TIME_HELP_HTML", help);
                    broadcasts.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "shared reply data of type " + call.request.getMessageType(), e);
        }
    }

    // ---- delivery ----

    private void deliverMsgFailure(final Call call, final String message) {
        // Always calls finished, then nothing more if stopped; otherwise progress is removed
        // before the callback runs.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                finished(call);
                if (call.stopped) {
                    return;
                }
                removeProgress(call);
                if (call.callBack != null) {
                    call.callBack.onMsgFailure(message);
                }
            }
        });
    }

    private void deliverHttpFailure(final Call call) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                finished(call);
                if (call.stopped) {
                    return;
                }
                removeProgress(call);
                if (call.callBack != null) {
                    call.callBack.onHttpFailure();
                }
            }
        });
    }

    private static void removeProgress(Call call) {
        // The flag prevents a second removal when stopCall and a delivery both reach here; both
        // run on the main thread, so the check and the reset never interleave.
        if (call.progressShown) {
            call.progressShown = false;
            Lib.RemoveProgress();
        }
    }

    private void runOnMain(Runnable r) {
        // Runs at once when already on the main thread, otherwise posts; so from the main thread,
        // as in stopCall or enqueue's early failure, the work is done before the caller continues.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
