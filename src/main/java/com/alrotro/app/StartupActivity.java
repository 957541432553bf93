/*
 * Runs the app's startup sequence: it restores the saved language into the shared application
 * object, then asks the server for a version code in the background. On code 1 it loads the saved
 * profile fields and either fetches the client with a stored auth token or creates a new client.
 * Each background task hands its result back through a matching ...Finish method, which moves the
 * sequence on, retries on failure, or opens the blog screen and finishes this activity. A
 * full-screen mask and an animated image are shown while some of the network calls run.
 */
package com.alrotro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

public class StartupActivity extends Activity {

    /**
     * Tag used by both the activity and its inner tasks, so all startup log lines share one
     * filter.
     */
    private static String LOG_TAG = "StartupActivity";

    private View loadingMask;
    private ImageView imageLoading;
    private AnimationDrawable animationLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        loadingMask = findViewById(R.id.loadingMask);
        imageLoading = (ImageView) findViewById(R.id.loading);
        imageLoading.setImageResource(R.drawable.loading);
        // The cast requires R.drawable.loading to be an animation drawable; the animation is
        // started once here and later only hidden or shown.
        animationLoading = (AnimationDrawable) imageLoading.getDrawable();
        animationLoading.start();

        // Start hidden so the mask appears only once doCheckVersion shows it.
        hideLoading();
        doStartup();

    }

    /**
     * Both views always switch together; INVISIBLE keeps their layout space, so content does not
     * shift.
     */
    public void showLoading() {
        loadingMask.setVisibility(View.VISIBLE);
        imageLoading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingMask.setVisibility(View.INVISIBLE);
        imageLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * The language lookup is synchronous, so app.lang is set before any network task starts.
     */
    public void doStartup() {
        doGetLang();
        doCheckVersion();
    }

    public void doGetLang() {
        // Falls back to "en" only when no "lang" key exists; a stored empty string is kept as is.
        String lang = "en";
        AppDelegate app = (AppDelegate)getApplicationContext();
        // Every method uses the same prefs file.
        SharedPreferences prefs = this.getSharedPreferences("AlroTroSeriesPrefs", MODE_PRIVATE);
        if(prefs.contains("lang")) { lang = prefs.getString("lang", ""); }
        app.lang = lang;
    }

    /**
     * Each call starts a fresh task; doCheckVersionFinish calls this again on an unknown code, so
     * checking repeats until a recognized code arrives.
     */
    public void doCheckVersion() {
        showLoading();
        new CheckVersionTask(StartupActivity.this).execute();
    }

    /**
     * Called with the parsed task result: 1 continues startup, 2 and 3 leave the mask visible and
     * stop here, and any other value retries. Example: an IOException leaves "0", which parses to
     * 0, falls to the else branch and starts a new check.
     */
    public void doCheckVersionFinish(int version) {
        if(version == 1) {
            hideLoading();
            // The profile is copied into the app before the client step, so it is in place before
            // BlogActivity can open.
            doGetCodeString();
            doGetClient();
        } else if (version == 2) {      // no action
        } else if (version == 3) {      // no action
        } else {                        // error: retry
            Log.i(LOG_TAG, "ERROR: doCheckVersion");
            hideLoading();
            doCheckVersion();
        }
    }

    /**
     * Copies the saved profile into the application object; any missing key leaves its default of
     * an empty string, 0 or false.
     */
    public void doGetCodeString() {
        AppDelegate app = (AppDelegate)getApplicationContext();
        SharedPreferences prefs = this.getSharedPreferences("AlroTroSeriesPrefs", MODE_PRIVATE);

        String personCode = "";
        String company = "";
        String title = "";
        String firstname = "";
        String lastname = "";
        int countryid = 0;
        String country = "";
        String email = "";
        String tel = "";
        String productcatids = "";
        String biznatureids = "";
        String unsub1 = "";
        String unsub2 = "";
        boolean isUploaded = false;
        boolean isConfirmed = false;
        if(prefs.contains("personCode")) { personCode = prefs.getString("personCode", ""); }
        if(prefs.contains("company")) { company = prefs.getString("company", ""); }
        if(prefs.contains("title")) { title = prefs.getString("title", ""); }
        if(prefs.contains("firstname")) { firstname = prefs.getString("firstname", ""); }
        if(prefs.contains("lastname")) { lastname = prefs.getString("lastname", ""); }
        if(prefs.contains("countryid")) { countryid = prefs.getInt("countryid", 0); }
        if(prefs.contains("country")) { country = prefs.getString("country", ""); }
        if(prefs.contains("email")) { email = prefs.getString("email", ""); }
        if(prefs.contains("tel")) { tel = prefs.getString("tel", ""); }
        if(prefs.contains("productcatids")) { productcatids = prefs.getString("productcatids", ""); }
        if(prefs.contains("biznatureids")) { biznatureids = prefs.getString("biznatureids", ""); }
        if(prefs.contains("unsub1")) { unsub1 = prefs.getString("unsub1", ""); }
        if(prefs.contains("unsub2")) { unsub2 = prefs.getString("unsub2", ""); }
        // These flags become true whenever the key exists, whatever value is stored under it.
        if(prefs.contains("isUploaded")) { isUploaded = true; }
        if(prefs.contains("isConfirmed")) { isConfirmed = true; }
        app.personCode = personCode;
        app.company = company;
        app.title = title;
        app.firstname = firstname;
        app.lastname = lastname;
        app.countryid = countryid;
        app.country = country;
        app.email = email;
        app.tel = tel;
        app.productcatids = productcatids;
        app.biznatureids = biznatureids;
        app.unsub1 = unsub1;
        app.unsub2 = unsub2;
        app.isUploaded = isUploaded;
        app.isConfirmed = isConfirmed;
    }

    /**
     * With a stored auth token the existing client is fetched behind the loading mask; without one
     * a new client is created, and that path does not call showLoading.
     */
    public void doGetClient() {
        SharedPreferences prefs = this.getSharedPreferences("AlroTroSeriesPrefs", MODE_PRIVATE);
        if(prefs.contains("auth")) {
            showLoading();

            new GetClientTask(StartupActivity.this).execute(prefs.getString("auth", ""));
        } else {
            new CreateClientTask(StartupActivity.this).execute();
        }
    }

    /**
     * A null client sends the flow back to doGetClient with the same stored token, repeating until
     * a fetch succeeds.
     */
    public void doGetClientFinish(Client client) {
        if(client != null) {
            ((AppDelegate) getApplicationContext()).client = client;
            hideLoading();
            goToBlogView();
        } else {
            Log.i(LOG_TAG, "ERROR: doGetClient");
            hideLoading();
            doGetClient();
        }
    }

    /**
     * Saving "auth" makes later launches take the GetClientTask path; commit writes synchronously
     * before moving on. On an empty token nothing is saved, so doGetClient starts another
     * CreateClientTask.
     */
    public void doCreateClientFinish(String auth) {
        if(!auth.isEmpty()) {
            SharedPreferences prefs = this.getSharedPreferences("AlroTroSeriesPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("auth", auth);
            editor.putBoolean("begin", true);
            editor.commit();

            AppDelegate app = (AppDelegate) getApplicationContext();
            app.client = new Client(auth);

            hideLoading();
            goToBlogView();
        } else {
            Log.i(LOG_TAG, "ERROR: doCreateClient");
            hideLoading();
            doGetClient();
        }
    }

    /**
     * finish removes this activity from the back stack, so Back from the blog screen does not
     * return to startup.
     */
    public void goToBlogView() {
        Intent intent = new Intent(this, BlogActivity.class);
        startActivity(intent);
        finish();
    }

    // ===============================================================================
    // Async Tasks

    private class CheckVersionTask extends AsyncTask<Void, Void, String> {
        /**
         * Each task keeps the activity it was started from and delivers its result to it.
         */
        private StartupActivity myActivity;

        public CheckVersionTask(StartupActivity act) {
            this.myActivity = act;
        }

        @Override
        protected String doInBackground(Void... p) {
            int r;
            // The "0" default turns a failed request into the retry branch of
            // doCheckVersionFinish.
            String result = "0";
            try {
                r = API.checkAppVer(myActivity);
                Log.i(LOG_TAG, "CheckVersionTask > checkVersion:" + r);
                result = Integer.toString(r);
            } catch (IOException e) {
                Log.i(LOG_TAG, "CheckVersionTask > EXCEPTION: checkAppVer");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, so the finish handler can change views
            // directly.
            myActivity.doCheckVersionFinish(Integer.parseInt(result));
        }
    }

    private class GetClientTask extends AsyncTask<String, Void, Client> {
        private StartupActivity myActivity;

        public GetClientTask(StartupActivity act) {
            this.myActivity = act;
        }

        @Override
        protected Client doInBackground(String... p) {
            Client c = null;
            try {
                // p[0] is the auth token passed by doGetClient; c stays null if the call throws.
                c = API.clientGet(myActivity, p[0]);
            } catch (IOException e) {
                Log.i(LOG_TAG, "GetClientTask > EXCEPTION: clientGet");
            }
            return c;
        }

        @Override
        protected void onPostExecute(Client client) {
            myActivity.doGetClientFinish(client);
        }
    }

    private class CreateClientTask extends AsyncTask<Void, Void, String> {
        private StartupActivity myActivity;

        public CreateClientTask (StartupActivity act) {
            this.myActivity = act;
        }

        @Override
        protected String doInBackground(Void... p) {
            // empty result on failure makes doCreateClientFinish retry
            String c = "";
            try {
                c = API.clientCreate(myActivity);
            } catch (IOException e) {
                Log.i(LOG_TAG, "CheckVersionTask > EXCEPTION: checkAppVer");
            }
            return c;
        }

        @Override
        protected void onPostExecute(String client) {
            myActivity.doCreateClientFinish(client);
        }
    }

}
