/*
 * Talks to remote HTTP endpoints: a paged blog listing, an on-site registration that yields a
 * person code, and a multipart photo upload tied to that code. Each network method first checks
 * the active connection through ConnectivityManager, builds a URL from a base in Setting plus the
 * current time in milliseconds, posts a form-encoded body built by getQuery, reads the whole reply
 * as text and parses a JSON object whose state field must be 1 for success. The remaining public
 * methods return fixed values without touching the network. All methods are static and share no
 * state.
 */
package com.alrotro.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {
    private static String LOG_TAG = "API";

    // application logic
    public static Client clientGet(Context context, String auth) throws IOException {
        // Context is not consulted; the Client is built from the auth string alone.
        return new Client(auth);
    }

    /**
     * Returns the blogs array for page pagenum of the given type and language, or null when no
     * network is connected, the reply's state is not 1, or the reply is not valid JSON; I/O
     * failures propagate as IOException.
     */
    public static JSONArray blogSearch(Context context, int pagenum, String type, String lang) throws IOException {

        JSONArray blogs = null;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // A missing network is reported as null rather than as an exception, so callers must treat
        // null as no data.
        if(networkInfo == null || (! networkInfo.isConnected()))
            return blogs;

        // Page, type and language travel in the URL path, e.g. type show, page 2, lang en gives
        // blog_search/show/2/en after the base; the ts parameter varies the URL with the current
        // time.
        String url = Setting.API_BASE_URL + "blog_search/" + type + "/" + String.valueOf(pagenum) + "/" + lang +
                "?ts=" + String.valueOf(System.currentTimeMillis());

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(Setting.READ_TIMEOUT_INTERVAL);
        c.setConnectTimeout(Setting.CONNECTION_TIMEOUT_INTERVAL);
        c.setRequestMethod("POST");
        c.setDoInput(true);
        c.setDoOutput(true);
        c.setUseCaches(false);

        //****** compose list

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        //****** write post data

        OutputStream os = c.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter( os, "UTF-8"));
        // No parameters are added to the list, so the form body carries nothing and all inputs are
        // in the URL.
        writer.write(getQuery(params));
        writer.flush();
        writer.close();
        os.close();

        //****** read response

        c.connect();
        BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine strips line terminators, so each line gets a newline back before the text is
        // parsed.
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        reader.close();

        //****** parse results

        try{
            JSONObject obj = new JSONObject(sb.toString());
            // state arrives as a string and is compared as an integer, so "1" succeeds and any
            // other number leaves blogs null.
            if(Integer.parseInt(obj.getString("state")) == 1){
                blogs = obj.getJSONArray("blogs");
            }
        } catch (JSONException e){
        }

        return blogs;
    }

    /**
     * Submits the registration form fields to the newreg endpoint and returns person_code from a
     * reply whose state is 1; null covers no network, a non-success state or unparseable JSON.
     */
    public static String onsiteRegister(Context context,
                                        String company,
                                        String title,
                                        String firstname,
                                        String lastname,
                                        int countryid,
                                        String addr1,
                                        String addr2,
                                        String addr3,
                                        String email,
                                        String tel,
                                        String website,
                                        String sponsor_part1,
                                        String sponsor_part2,
                                        String categoryids,
                                        String biznatureids,
                                        String unsub1,
                                        String unsub2
    ) throws IOException {

        String person_code = null;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if(networkInfo == null || (! networkInfo.isConnected()))
            return person_code;

        String url = Setting.ONSITE_API_BASE_URL + "newreg" +
                "?ts=" + String.valueOf(System.currentTimeMillis());

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(Setting.READ_TIMEOUT_INTERVAL);
        c.setConnectTimeout(Setting.CONNECTION_TIMEOUT_INTERVAL);
        c.setRequestMethod("POST");
        c.setDoInput(true);
        c.setDoOutput(true);
        c.setUseCaches(false);

        //****** compose list

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // These names are the form keys sent to the server; countryid is sent as its decimal text,
        // e.g. 44 becomes "44".
        params.add(new BasicNameValuePair("company", company));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("firstname", firstname));
        params.add(new BasicNameValuePair("lastname", lastname));
        params.add(new BasicNameValuePair("countryid", String.valueOf(countryid)));
        params.add(new BasicNameValuePair("addr1", addr1));
        params.add(new BasicNameValuePair("addr2", addr2));
        params.add(new BasicNameValuePair("addr3", addr3));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("tel", tel));
        params.add(new BasicNameValuePair("website", website));
        params.add(new BasicNameValuePair("sponsor_part1", sponsor_part1));
        params.add(new BasicNameValuePair("sponsor_part2", sponsor_part2));
        params.add(new BasicNameValuePair("categoryids", categoryids));
        params.add(new BasicNameValuePair("biznatureids", biznatureids));
        params.add(new BasicNameValuePair("unsub1", unsub1));
        params.add(new BasicNameValuePair("unsub2", unsub2));

        //****** write post data

        OutputStream os = c.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter( os, "UTF-8"));
        writer.write(getQuery(params));
        writer.flush();
        writer.close();
        os.close();

        //****** read response

        c.connect();
        BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        reader.close();

        //****** parse results

        try{
            JSONObject obj = new JSONObject(sb.toString());
            if(Integer.parseInt(obj.getString("state")) == 1){
                person_code = obj.getString("person_code");
            }
        } catch (JSONException e){
        }

        return person_code;
    }

    /**
     * Unlike the other calls, a missing network is an IOException here, and any failure inside
     * MultipartUtility is wrapped as IOException, so callers handle a single exception type.
     */
    public static void uploadBusinessCard(Context context, String personCode, Bitmap bitmap) throws IOException {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if(networkInfo == null || (! networkInfo.isConnected()))
            throw new IOException("no network");

        String url = Setting.ONSITE_UPLOAD_API_BASE_URL + "uploadphoto" +
                "?ts=" + String.valueOf(System.currentTimeMillis());

        try {

            MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
            multipart.addFormField("person_code", personCode);
            // The bitmap is sent as the photo part under a fixed file name, with the person_code
            // form field in the same request.
            multipart.addBitmap("photo", "dummyfilename.jpg",  bitmap);
            multipart.finish();

        } catch (Exception e) {
            throw new IOException(e);
        }

    }

    /**
     * Builds a form-encoded string by URL-encoding each name and value in UTF-8 and joining pairs
     * with &, e.g. [(a, "x y"), (b, "1&2")] gives a=x+y&b=1%262; an empty list produces no pairs.
     */
    private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            // The first flag puts & only between pairs, never before the first or after the last.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Always reports version 1 without a network call.
     */
    public static int checkAppVer(Context context) throws IOException {
        return 1;
    }

    /**
     * Always returns the same fixed code without contacting a server.
     */
    public static String clientCreate(Context context) throws IOException {
        return "99999999";
    }

    /**
     * Always returns false without sending the token.
     */
    public static boolean clientSetPushToken(Context context, String personCode, String token) throws IOException {
        return false;
    }

}
