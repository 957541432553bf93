/*
 * Drives BlogActivity against the backend: the first page and its rows, paging at the end of the
 * list, a failed load, categories, language, refresh, opening a post, the ad overlay, and where
 * the QR button leads for each registration state. The assertions rely on the backend's fixed
 * content and on backend.requests, the paths it was asked for in order.
 */
package com.alrotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The blog list, its paging, language and category, a post, the ad and the QR button. */
public class BlogTest extends AppTest {

    /**
     * Reads "title" from each row map of the activity's data list, in list order.
     */
    private static List<Object> titles(BlogActivity blog) {
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < blog.list.size(); i++) titles.add(blog.list.get(i).get("title"));
        return titles;
    }

    private static ListView listView(Activity blog) {
        return blog.findViewById(R.id.search_list);
    }

    @Test
    public void listShowsShowPostsInAppLanguageWithTitleSubtitleDateAndCover() throws Exception {
        // The language is stored before launch, so startup loads it into the app.
        prefs().edit().putString("lang", "ct").commit();
        BlogActivity blog = (BlogActivity) launch();

        assertEquals(Arrays.asList("電子產品展開幕", "照明展"), titles(blog));
        // Request paths follow /api/blog_search/<category>/<page>/<language>.
        assertTrue(backend.requests.contains("/api/blog_search/show/1/ct"));
        View row = listView(blog).getChildAt(0);
        assertEquals("電子產品展開幕", ((TextView) row.findViewById(R.id.blog_title)).getText().toString());
        assertEquals("一號至五號展館逾三千家參展商", ((TextView) row.findViewById(R.id.blog_subtitle)).getText().toString());
        assertEquals("2026年10月13日", ((TextView) row.findViewById(R.id.blog_datetime)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.blog_cover)).getDrawable());
    }

    /**
     * The English show titles of pages 1 and 2 together, in list order.
     */
    private static final List<Object> SHOWS = Arrays.asList("Electronics Fair opens", "Lighting Fair", "Gifts and Premium Fair", "Toys and Games Fair", "Home Textiles Fair");

    @Test
    public void endOfListLoadsNextPageUntilAnEmptyPage() throws Exception {
        BlogActivity blog = (BlogActivity) launch();
        // page 1 ends on the screen, so page 2 follows at once
        assertEquals(SHOWS, titles(blog));

        ListView list = listView(blog);
        // Selecting the last row counts as reaching the end of the list and loads page 3, which
        // the backend returns empty.
        list.setSelection(list.getCount() - 1);
        settle();
        assertTrue(backend.requests.contains("/api/blog_search/show/3/en"));
        // Scrolling back and then to the end again must not ask for page 4, because page 3 was
        // empty; the list stays at five rows.
        list.setSelection(0);
        settle();
        list.setSelection(list.getCount() - 1);
        settle();
        assertFalse(backend.requests.contains("/api/blog_search/show/4/en"));
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void noAnswerFromBackendLeavesListAsItWas() throws Exception {
        BlogActivity blog = (BlogActivity) launch();
        // With the backend stopped, the load below fails.
        backend.stop();

        // The failed load must leave both the data list and the adapter at the five rows they had.
        blog.blogSearch(false, false);
        settle();
        assertEquals(5, blog.list.size());
        assertEquals(5, listView(blog).getAdapter().getCount());
    }

    @Test
    public void emptyCategoryShowsOneComingSoonRowThatOpensNothing() throws Exception {
        BlogActivity blog = (BlogActivity) launch();
        // The backend has no highlights, so the list shows its single placeholder row.
        blog.goToHighlights();
        settle();

        ListView list = listView(blog);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(blog.getString(R.string.coming_soon), ((TextView) list.getChildAt(0).findViewById(R.id.message)).getText().toString());
        // Tapping the placeholder row must start no screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(blog).getNextStartedActivity());
    }

    @Test
    public void languageSpinnerStoresLanguageAndReloadsFromPageOne() throws Exception {
        prefs().edit().putString("lang", "ct").commit();
        BlogActivity blog = (BlogActivity) launch();
        Spinner spinner = blog.findViewById(R.id.lang_button_filter);

        // Spinner position 0 is English and position 2 is "cs"; each choice is stored in the app
        // and in the preferences.
        spinner.setSelection(0);
        settle();
        assertEquals("en", app().lang);
        assertEquals("en", prefs().getString("lang", ""));
        assertEquals("Electronics Fair opens", titles(blog).get(0));

        spinner.setSelection(2);
        settle();
        assertEquals("cs", app().lang);
        assertEquals("cs", prefs().getString("lang", ""));
        // The "cs" titles use the simplified characters, unlike the "ct" ones in the first test.
        assertEquals(Arrays.asList("电子产品展开幕", "照明展"), titles(blog));
    }

    @Test
    public void categoryReloadsWithThatTypeAndTheSameTypeDoesNothing() throws Exception {
        BlogActivity blog = (BlogActivity) launch();
        // the end of the list starts a load-more that is still running when the category changes
        ListView list = listView(blog);
        list.setSelection(list.getCount() - 1);
        // Only the main looper is run, so the load-more stays queued in the background when the
        // category changes. The news list must then hold just its own row.
        shadowOf(Looper.getMainLooper()).idle();

        blog.goToNews();
        settle();
        assertEquals(Arrays.asList("Free shuttle buses"), titles(blog));
        // Choosing the category already shown must send no request at all.
        int requests = backend.requests.size();
        blog.goToNews();
        settle();
        assertEquals(requests, backend.requests.size());

        blog.goToCoupons();
        settle();
        assertEquals(Arrays.asList("10% off at the fair café"), titles(blog));
    }

    @Test
    public void refreshReloadsFromPageOne() throws Exception {
        BlogActivity blog = (BlogActivity) launch();
        // Clearing the recorded requests makes index 0 the first request of the refresh.
        backend.requests.clear();

        blog.onRefresh();
        settle();
        assertEquals("/api/blog_search/show/1/en", backend.requests.get(0));
        // page 1 ends on the screen again, so page 2 follows as at launch
        assertEquals(SHOWS, titles(blog));
    }

    @Test
    public void tappingRowOpensPostAndBackSlidesBack() throws Exception {
        BlogActivity blog = (BlogActivity) launch();
        ListView list = listView(blog);
        // Position 1 is the second row, "Lighting Fair".
        list.performItemClick(list.getChildAt(1), 1, 1);

        Activity web = follow(blog);
        assertTrue(web instanceof WebActivity);
        assertEquals("Lighting Fair", ((TextView) web.findViewById(R.id.title)).getText().toString());
        // The post opens at the backend's base URL plus "post/2".
        assertEquals(backend.url() + "post/2", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        web.onBackPressed();
        assertTrue(web.isFinishing());
        // Going back from the post uses slide_back_1 as the enter animation.
        assertEquals(R.anim.slide_back_1, shadowOf(web).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void adOverlayForNewVisitorClosesAndLeadsToRegistration() throws Exception {
        // Without a stored person code, the ad overlay is shown.
        BlogActivity blog = (BlogActivity) launch();
        View ad = blog.findViewById(R.id.ad_wrapper);
        assertEquals(View.VISIBLE, ad.getVisibility());
        blog.findViewById(R.id.ad_close_btn).performClick();
        assertEquals(View.GONE, ad.getVisibility());
        assertNull(shadowOf(blog).getNextStartedActivity());

        // A fresh activity shows the overlay again. Tapping the image instead of the close button
        // hides it and opens registration.
        blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        ad = blog.findViewById(R.id.ad_wrapper);
        blog.findViewById(R.id.ad_image).performClick();
        assertEquals(View.GONE, ad.getVisibility());
        Intent register = shadowOf(blog).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("register", register.getStringExtra("action"));
    }

    @Test
    public void qrButtonOpensTheVisitorsNextStep() throws Exception {
        // A stored person code without an upload makes the visitor registered but unconfirmed.
        prefs().edit().putString("personCode", "10000001").commit();
        BlogActivity blog = (BlogActivity) launch();
        // a registered, unconfirmed visitor is sent on at once
        assertEquals(CaptureActivity.class.getName(), shadowOf(blog).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, blog.findViewById(R.id.ad_wrapper).getVisibility());

        View qr = blog.findViewById(R.id.qr_btn);
        // The flags are changed on the app object directly; the QR button reads them on every
        // click.
        app().isUploaded = true;
        qr.performClick();
        Intent confirm = shadowOf(blog).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("confirm", confirm.getStringExtra("action"));

        app().isConfirmed = true;
        qr.performClick();
        assertEquals(CodeActivity.class.getName(), shadowOf(blog).getNextStartedActivity().getComponent().getClassName());

        app().isConfirmed = false;
        // With an empty person code, the button leads to registration even though isUploaded is
        // still true.
        app().personCode = "";
        qr.performClick();
        assertEquals("register", shadowOf(blog).getNextStartedActivity().getStringExtra("action"));
    }
}
