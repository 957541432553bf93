/*
 * Shows a paged list of blog entries of one type (show, news, coupon or highlight) in a chosen
 * language, loading pages in the background through API.blogSearch. Changing type or language, or
 * refreshing, resets the page counter, empties the list and raises reloadCount, which lets late
 * results from earlier loads be discarded. Scrolling to the end of the list requests the next
 * page, guarded by nextPageLock and hasNextPage. It also routes the user to capture, registration
 * or the code screen according to the flags in AppDelegate, and can show a closable banner that
 * leads there.
 */
package com.alrotro.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogActivity extends Activity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private static String LOG_TAG = "BlogActivity";

    private ProgressDialog progressDialog;

    /**
     * Rows behind the adapter; each is a map of blog fields, or an empty map used as a no-results
     * placeholder.
     */
    ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    private SearchResultAdapter adapter;

    /**
     * Page to request next; starts at 1 and is raised by onScroll before each further load.
     */
    private int pagenum;
    private String type;
    /**
     * Generation counter raised on every reset; a task whose captured value no longer matches
     * ignores its result.
     */
    private int reloadCount;

    private RelativeLayout adWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog);

        // language list

        filters = new String[] {
                getResources().getString(R.string.lang_en),
                getResources().getString(R.string.lang_ct),
                getResources().getString(R.string.lang_cs)
        };

        // ui

        ImageView qrBtn = (ImageView) findViewById(R.id.qr_btn);
        qrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQRCode();
            }
        });

        Spinner langSelectSpinner = (Spinner) findViewById(R.id.lang_button_filter);
        // Spinner items follow the order of filters, so positions 0, 1 and 2 map to en, ct and cs
        // below.
        langSelectSpinner.setAdapter(new CustomAdapter<String>(BlogActivity.this, android.R.layout.simple_spinner_dropdown_item, filters));
        // The stored language picks the initial position; it must be en, ct or cs, otherwise
        // indexOf gives -1.
        selectedFilterPosition = Arrays.asList("en", "ct", "cs").indexOf(((AppDelegate) getApplicationContext()).lang);
        langSelectSpinner.setSelection(selectedFilterPosition);
        langSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real change reloads, so re-reporting the current position, such as the
                // initial selection, does nothing.
                if (selectedFilterPosition != position) {
                    selectedFilterPosition = position;
                    AppDelegate appDelegate = (AppDelegate) getApplicationContext();
                    if (position == 0) {
                        appDelegate.lang = "en";
                        // The choice is kept in the AlroTroSeriesPrefs preferences under key lang
                        // as well as in AppDelegate; commit writes synchronously.
                        SharedPreferences.Editor editor = getSharedPreferences("AlroTroSeriesPrefs", Context.MODE_PRIVATE).edit();
                        editor.putString("lang", "en");
                        editor.commit();
                    } else if (position == 1) {
                        appDelegate.lang = "ct";
                        SharedPreferences.Editor editor = getSharedPreferences("AlroTroSeriesPrefs", Context.MODE_PRIVATE).edit();
                        editor.putString("lang", "ct");
                        editor.commit();
                    } else if (position == 2) {
                        appDelegate.lang = "cs";
                        SharedPreferences.Editor editor = getSharedPreferences("AlroTroSeriesPrefs", Context.MODE_PRIVATE).edit();
                        editor.putString("lang", "cs");
                        editor.commit();
                    }
                    // Same reset as onRefresh: back to page 1, list emptied, preLast cleared so
                    // the end-of-list check can fire again, and reloadCount raised so a page still
                    // loading for the old language is dropped.
                    pagenum = 1;
                    hasNextPage = true;
                    nextPageLock = false;
                    list.clear();
                    preLast = 0;
                    reloadCount++;
                    blogSearch(true, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // list

        type = "show";
        pagenum = 1;
        hasNextPage = true;
        nextPageLock = false;

        adapter = new SearchResultAdapter(BlogActivity.this, list);
        ListView slv = (ListView) findViewById(R.id.search_list);
        slv.setAdapter(adapter);
        slv.setOnScrollListener(this);
        // This activity handles both end-of-list detection and row taps for the list.
        slv.setOnItemClickListener(this);

        blogSearch(true, true);

        // ad

        AppDelegate appDelegate = (AppDelegate) getApplicationContext();
        // The banner appears only for users with no person code yet; an unconfirmed user who has a
        // code is sent straight on through showQRCode.
        if(appDelegate.isConfirmed == false){
            // personCode is dereferenced here, so it must be non-null when this activity is
            // created.
            if(appDelegate.personCode.equals("")) {
                adWrapper = (RelativeLayout) findViewById(R.id.ad_wrapper);
                adWrapper.setVisibility(View.VISIBLE);
                ImageView closeBtn = (ImageView) findViewById(R.id.ad_close_btn);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adWrapper.setVisibility(View.GONE);
                    }
                });
                ImageView adImage = (ImageView) findViewById(R.id.ad_image);
                adImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adWrapper.setVisibility(View.GONE);
                        showQRCode();
                    }
                });
            } else {
                showQRCode();
            }
        }

    }

    private String[] filters;
    private int selectedFilterPosition = 0;

    private static class CustomAdapter<T> extends ArrayAdapter<String> {

        public CustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Blanks the text of the closed spinner so the selection shows no label;
            // getDropDownView is not overridden, so the opened list still shows the language
            // names.
            View view = super.getView(position, convertView, parent);
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText("");
            return view;
        }

    }

    //****** search

    public void blogSearch(boolean showLoading, boolean scrollToTop) {
        // Each call starts a fresh task, which copies pagenum and reloadCount at this moment on
        // the UI thread.
        BlogSearchTask t = new BlogSearchTask(BlogActivity.this, showLoading, scrollToTop);
        t.execute();
    }

    private class BlogSearchTask extends AsyncTask<Void, Void, JSONArray> {

        private BlogActivity myActivity;
        private boolean myShowLoading;
        private boolean myScrollToTop;
        private int myPagenum;
        private int myReloadCount;

        public BlogSearchTask(BlogActivity activity, boolean showLoading, boolean scrollToTop) {
            myActivity = activity;
            // Copied at construction because onScroll may raise pagenum again before this task
            // finishes.
            myPagenum = activity.pagenum;
            myReloadCount = activity.reloadCount;
            myShowLoading = showLoading;
            myScrollToTop = scrollToTop;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(myShowLoading) {
                // The dialog is stored on the activity so onPostExecute can dismiss it.
                myActivity.progressDialog = ProgressDialog.show(myActivity, "", myActivity.getResources().getString(R.string.refresh));
            }
        }

        @Override
        protected JSONArray doInBackground(Void... params) {

            JSONArray result = null;

            try {
                AppDelegate appDelegate = (AppDelegate) myActivity.getApplicationContext();
                result = API.blogSearch(myActivity, myPagenum, myActivity.type, appDelegate.lang);
            }catch(IOException e) {
                // A failed request is only logged; null then reaches blogSearchFinish as no data.
                Log.i(LOG_TAG, "BlogSearchTask > EXCEPTION: itemSearch > " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONArray result) {

            // Dismissed before the staleness check so a dropped result does not leave the dialog
            // showing.
            if(myShowLoading) myActivity.progressDialog.dismiss();

            // a page of the list as it was before a reload is dropped
            if(myReloadCount != myActivity.reloadCount) return;

            // For example, a task created with reloadCount 0 that finishes after the user switched
            // to news (reloadCount 1) returns above, so its rows never mix into the news list.
            myActivity.blogSearchFinish(result);

            if(myScrollToTop) {
                ListView slv = (ListView) myActivity.findViewById(R.id.search_list);
                // Jumps back to the first row after a reset.
                slv.setSelectionAfterHeaderView();
            }

        }

    }

    private boolean hasNextPage;
    private boolean nextPageLock;
    
    /**
     * Appends a page of rows, marks the end of paging on an empty page, and always releases
     * nextPageLock; a null result changes neither the list nor hasNextPage.
     */
    public void blogSearchFinish(JSONArray blogs) {

        if(blogs != null) {

            if(blogs.length() > 0) {

                for(int i = 0; i < blogs.length(); i++) {
                    try {

                        HashMap<String,Object> m = new HashMap<String,Object>();

                        // Each element wraps its fields in a Blog object; a row missing any field
                        // is skipped by the catch below, not the whole page.
                        JSONObject j = blogs.getJSONObject(i).getJSONObject("Blog");

                        // blogid keeps whatever JSON type the reply carried, while the other
                        // fields are read as strings.
                        m.put("blogid", j.get("blogid"));
                        m.put("cover", j.getString("cover"));
                        m.put("title", j.getString("title"));
                        m.put("subtitle", j.getString("subtitle"));
                        m.put("content", j.getString("content"));
                        m.put("post_datetime", j.getString("post_datetime"));
                        m.put("display_datetime", j.getString("display_datetime"));

                        list.add(m);

                    } catch (JSONException e) {
                        // if not valid json, skip this item
                    }
                }

                hasNextPage = true;

            } else {

                // empty placeholder row when there are no results
                if(list.size() == 0) {
                    // An empty map becomes a single placeholder row only when nothing has loaded
                    // at all; onItemClick ignores it.
                    HashMap<String,Object> m = new HashMap<String,Object>();
                    list.add(m);
                }
                // An empty page ends paging, so onScroll asks for no more until a reset.
                hasNextPage = false;
            }

            // refresh
            adapter.notifyDataSetChanged();

        }

        // Released even when blogs is null, so a failed load does not block later loads.
        nextPageLock = false;

    }

    /**
     * Switching category repeats the onRefresh reset with a new type string, which becomes the
     * type segment of the blog_search URL; choosing the current type does nothing.
     */
    public void goToNews() {
        if(type.equals("news") == false) {
            type = "news";
            pagenum = 1;
            hasNextPage = true;
            nextPageLock = false;
            list.clear();
            preLast = 0;
            reloadCount++;
            blogSearch(true, true);
        }
    }

    /**
     * Same reset as goToNews, for the coupon type.
     */
    public void goToCoupons() {
        if(type.equals("coupon") == false) {
            type = "coupon";
            pagenum = 1;
            hasNextPage = true;
            nextPageLock = false;
            list.clear();
            preLast = 0;
            reloadCount++;
            blogSearch(true, true);
        }
    }

    /**
     * Same reset as goToNews, for the show type that onCreate starts with.
     */
    public void goToShows() {
        if(type.equals("show") == false) {
            type = "show";
            pagenum = 1;
            hasNextPage = true;
            nextPageLock = false;
            list.clear();
            preLast = 0;
            reloadCount++;
            blogSearch(true, true);
        }
    }

    /**
     * Same reset as goToNews, for the highlight type.
     */
    public void goToHighlights() {
        if(type.equals("highlight") == false) {
            type = "highlight";
            pagenum = 1;
            hasNextPage = true;
            nextPageLock = false;
            list.clear();
            preLast = 0;
            reloadCount++;
            blogSearch(true, true);
        }
    }

    /**
     * Routes by registration progress: confirmed users see CodeActivity; with no person code the
     * register form opens; with a code but no uploaded photo CaptureActivity opens; otherwise the
     * register form opens in confirm mode.
     */
    public void showQRCode() {

        AppDelegate a = (AppDelegate) getApplicationContext();

        if(a.isConfirmed == true) {
            Intent i = new Intent(BlogActivity.this, CodeActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_up_1, R.anim.slide_stay);
        } else if(a.personCode.equals("")){
            Intent i = new Intent(BlogActivity.this, RegisterActivity.class);
            i.putExtra("action", "register");
            startActivity(i);
            overridePendingTransition(R.anim.slide_up_1, R.anim.slide_stay);
        } else if(!a.isUploaded) {
            Intent i = new Intent(BlogActivity.this, CaptureActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_up_1, R.anim.slide_stay);
        } else {
            Intent i = new Intent(BlogActivity.this, RegisterActivity.class);
            i.putExtra("action", "confirm");
            startActivity(i);
            overridePendingTransition(R.anim.slide_up_1, R.anim.slide_stay);
        }

    }

    // reload from the first page

    public void onRefresh() {
        // State is cleared and reloadCount raised before blogSearch, so the new task captures page
        // 1 and the new generation.
        pagenum = 1;
        hasNextPage = true;
        nextPageLock = false;
        list.clear();
        preLast = 0;
        reloadCount++;
        blogSearch(true, true);
    }

    // load more rows

    private int preLast;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(view.getId() == R.id.search_list){
            final int lastItem = firstVisibleItem + visibleItemCount;
            // Example: 20 rows with rows 12 to 19 visible gives lastItem 20 equal to
            // totalItemCount 20; preLast becomes 20 and page 2 is requested, and later scroll
            // events at 20 are ignored until the list grows.
            if(lastItem == totalItemCount){
                if(preLast!=lastItem){
                    Log.i(LOG_TAG, ">>>>>>>>>>>> last reached");
                    preLast = lastItem;

                    // nextPageLock stops a second page request while one is running; hasNextPage
                    // is false after an empty page.
                    if(nextPageLock == false && hasNextPage == true) {
                        Log.i(LOG_TAG, ">>>>> load more rows");
                        nextPageLock = true;
                        // pagenum is raised before the task is built, since the task copies it in
                        // its constructor.
                        pagenum++;
                        blogSearch(false, false);
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    // detail

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes list directly.
        HashMap<String,Object> item = list.get(position);
        // Skips the empty placeholder row.
        if(item != null && !item.isEmpty()) {
            Intent i = new Intent(this, WebActivity.class);
            i.putExtra("title", (String) item.get("title"));
            // The content field is passed to WebActivity as its url extra.
            i.putExtra("url", (String) item.get("content"));
            startActivity(i);
            overridePendingTransition(R.anim.slide_to_1, R.anim.slide_to_2);
        }
    }

}
