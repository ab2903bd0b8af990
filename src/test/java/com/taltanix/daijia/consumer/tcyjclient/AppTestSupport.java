/*
 * Test base that gives every test a fresh BackendServer and publishes its base URL in the
 * "daijia.server" system property. It also provides helpers for driving the app under Robolectric.
 * waitFor is the core: it runs the main looper in a loop until a condition holds or ten seconds
 * pass, and post, waitForToast and waitForStarted are built on it. post signs its parameters the
 * same way the screens do, so tests can call the backend directly.
 */
package com.taltanix.daijia.consumer.tcyjclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.android.volley.NetworkDispatcher;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.utils.SecurityUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the backend replacement on a free port for each test and points the app at it.
 */
public abstract class AppTestSupport {

    /**
     * The phone and member ID that loggedIn stores, so tests can match them against backend data.
     */
    protected static final String PHONE = "13800000001";
    protected static final long MEMBER_ID = 1001;
    /**
     * A "latitude,longitude" pair in text form.
     */
    protected static final String HERE = "30.2741,120.1551";

    /**
     * Replaced before each test and stopped after it.
     */
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, so the URL is read back from baseUrl.
        server = BackendServer.start(0);
        System.setProperty("daijia.server", server.baseUrl());
        // Cleared so that a "daijia.location" value set by one test does not carry over into the
        // next.
        System.clearProperty("daijia.location");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a logged-in member as LoginActivity does. */
    protected static void loggedIn() {
        // Uses the same "em" file and keys as LoginActivity. commit writes synchronously, so the
        // screens started next see the values.
        context().getSharedPreferences("em", Context.MODE_PRIVATE).edit().putBoolean("login", true)
                .putString("phone", PHONE).putLong("memberID", MEMBER_ID).putLong("companyID", 1).commit();
    }

    /** Runs the main looper until the condition holds, the network answering in between. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs whatever has been posted to the main looper, such as callbacks and toasts,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The pause gives the network threads time to deliver answers between rounds.
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Posts a call signed as the screens sign it (name, value, ...) and returns the answer. */
    protected static JSONObject post(String call, String... fields) throws Exception {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        for (int i = 0; i < fields.length; i += 2) {
            params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        // The token is added last, over the same pairs the screens would send.
        params.add(new BasicNameValuePair("token", SecurityUtils.getToken(params)));
        // A one-element array that the callback can fill, because a local variable captured by the
        // anonymous class cannot be reassigned.
        final String[] answer = new String[1];
        HttpSender.me().httpPost(HttpSender.getTargetV3URL(call), params, new HttpSender.HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                try {
                    answer[0] = EntityUtils.toString(response.getEntity(), "UTF-8");
                } catch (Exception e) {
                    // A failure is stored as text so that the wait still ends. Building the
                    // JSONObject below then fails on that text.
                    answer[0] = e.toString();
                }
            }

            @Override
            public void onExcepiont(Exception ex) {
                answer[0] = ex.toString();
            }
        });
        // Returns as soon as either callback has filled the slot, or fails after ten seconds.
        waitFor(() -> answer[0] != null);
        return new JSONObject(answer[0]);
    }

    /** The Volley network threads running in this JVM. */
    public static long volleyThreads() {
        // Counts the live threads that are Volley NetworkDispatcher instances, for example to
        // check how many request queues exist.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Pulls the list down by 100 px from its top and lets go, as a user starts a refresh. */
    protected static void pullToRefresh(View list) {
        // All three events share one timestamp. The finger goes down at y = 10, moves to y = 110
        // and lifts there, which is a 100 px downward drag.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 110, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 110, 0));
    }

    protected static void waitForToast(final String text) throws Exception {
        // Compares only the latest toast, so a toast that was replaced before the check is missed.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static Intent waitForStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so a second call waits for the
        // activity started after that one.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text shown under the view, depth first. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Only TextViews that are themselves VISIBLE are added, including subclasses such as
        // Button and EditText. Their parents' visibility is not checked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order and each subtree is finished before the next, so
            // texts come out in depth-first order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
