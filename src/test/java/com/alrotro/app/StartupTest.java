/*
 * Checks StartupActivity: it copies the saved preferences into the AppDelegate, creates or reuses
 * the client's auth and stores it, then opens the blog and finishes.
 */
package com.alrotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launch, from the launcher activity to the blog. */
public class StartupTest extends AppTest {

    @Test
    public void firstRunLoadsSavedStateCreatesClientAndOpensBlog() {
        // isConfirmed is not stored here, so it must load as false.
        prefs().edit().putString("lang", "cs").putString("personCode", "10000001").putString("company", "Acme")
                .putInt("countryid", 3).putBoolean("isUploaded", true).commit();
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        settle();

        AppDelegate app = app();
        assertEquals("cs", app.lang);
        assertEquals("10000001", app.personCode);
        assertEquals("Acme", app.company);
        assertEquals(3, app.countryid);
        assertTrue(app.isUploaded);
        assertFalse(app.isConfirmed);
        // On a first run no auth is stored, so one is obtained, saved, and shared by the app's
        // client.
        String auth = prefs().getString("auth", "");
        assertFalse(auth.isEmpty());
        assertEquals(auth, app.client.auth);
        assertEquals(BlogActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }

    @Test
    public void laterRunGetsClientWithStoredAuth() {
        // A stored auth is used as is and not replaced.
        prefs().edit().putString("auth", "stored-auth").commit();
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        settle();

        AppDelegate app = app();
        // With nothing stored, the language defaults to "en" and the person code to an empty
        // string.
        assertEquals("en", app.lang);
        assertEquals("", app.personCode);
        assertEquals("stored-auth", app.client.auth);
        assertEquals("stored-auth", prefs().getString("auth", ""));
        assertEquals(BlogActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }
}
