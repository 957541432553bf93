/*
 * Holds app-wide state in the Application object, so every activity casting getApplicationContext
 * sees the same values: language, registration form fields, and the person-code, photo-upload and
 * confirmation flags.
 */
package com.alrotro.app;

import android.app.Application;

public class AppDelegate extends Application {
    public Client client;
    public boolean isConfirmed = false;
    /**
     * BlogActivity calls equals on this, so it must be non-null before that activity starts.
     */
    public String personCode;
    public boolean isUploaded = false;
    public String lang;
    public String company;
    public String title;
    public String firstname;
    public String lastname;
    public int countryid;
    public String country;
    public String addr1;
    public String addr2;
    public String addr3;
    public String email;
    public String tel;
    public String website;
    public String sponsorPart1;
    public String sponsorPart2;
    public String productcatids;
    public String biznatureids;
    public String unsub1;
    public String unsub2;

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
