/*
 * Run as a test to print a walk through the app. It launches from StartupActivity, opens each
 * screen the previous one started until one starts nothing, then prints the rows of the last
 * screen's list.
 */
package com.alrotro.app;

import android.app.Activity;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;

/**
 * The start (see the README), not a test: the app from its launcher activity against the backend
 * stand-in, each screen that the app starts opened from the intent it started. It prints the
 * screens reached and the rows that the blog list shows.
 */
public class Phone extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        System.out.println("screen: StartupActivity");
        Activity screen = launch();
        // Each step follows from the latest screen; the loop ends when follow finds no started
        // intent and returns null.
        for (Activity next = screen; next != null; next = follow(screen)) {
            screen = next;
            System.out.println("screen: " + screen.getClass().getSimpleName());
        }
        ListView list = screen.findViewById(R.id.search_list);
        // A screen without a search list prints no rows. The placeholder row has an empty map and
        // is printed as "coming soon".
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            HashMap<String, Object> row = (HashMap<String, Object>) list.getAdapter().getItem(i);
            System.out.println(row.isEmpty() ? "  row: coming soon" : "  row: " + row.get("title") + " | " + row.get("subtitle") + " | " + row.get("display_datetime"));
        }
    }
}
