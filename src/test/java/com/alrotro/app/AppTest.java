/*
 * Base class for the Robolectric tests. Before each test it starts a fresh Backend, points
 * Setting's base URLs at it, and routes AsyncTask background work to a paused executor, so tests
 * decide when that work runs. settle() drains the executor and the main looper, and launch() and
 * follow() walk the app screen by screen from the intents it starts. Backend is stopped after
 * every test.
 */
package com.alrotro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.Backend;

/**
 * The app in Robolectric, the phone here, against the backend stand-in in stubs/ on this machine:
 * what the start and the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static so the static settle() can reach it. It is replaced in every startBackend.
     */
    private static PausedExecutorService background;

    protected Backend backend;

    /** Starts the backend stand-in and points the app's settings at it. */
    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        // Only the main API gets the "api/" prefix, which is why blog requests are asserted as
        // /api/... paths.
        Setting.API_BASE_URL = backend.url() + "api/";
        Setting.ONSITE_API_BASE_URL = backend.url();
        Setting.ONSITE_UPLOAD_API_BASE_URL = backend.url();
        background = new PausedExecutorService();
        // From here on, AsyncTask background work waits in this executor until runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the AsyncTasks' background work and the main looper until neither has anything left. */
    static void settle() {
        // The main looper goes first so onPreExecute runs and tasks get queued. Background work
        // follows, and the loop repeats because onPostExecute can start more tasks, such as a next
        // page. It stops once runAll finds nothing left.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    static AppDelegate app() {
        return (AppDelegate) RuntimeEnvironment.getApplication();
    }

    /** The app's prefs, as its screens read and write them. */
    static SharedPreferences prefs() {
        return app().getSharedPreferences(Setting.MEGASHOWSERIES_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Starts the app from its launcher activity and returns the screen that it opens. */
    static Activity launch() throws ClassNotFoundException {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        settle();
        return follow(startup);
    }

    /** Opens the screen that the app started last, from the intent that it started, or null. */
    static Activity follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        // The activity is built for the class named in the intent and receives the intent itself,
        // so extras such as "action" reach it. setup takes it through create, start and resume.
        Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return next;
    }
}
