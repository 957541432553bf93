/*
 * Shows a web page in an embedded WebView under a title, both taken from the launching intent's
 * "title" and "url" extras, and plays a slide-back animation when the user presses Back.
 */
package com.alrotro.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebActivity extends Activity {

    private String title;
    private String myUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // The launching intent must carry extras, since getExtras returns null when there are
        // none.
        Bundle extras = getIntent().getExtras();
        title=extras.getString("title");
        myUrl=extras.getString("url");

        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(title);

        WebView myWebView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps link clicks loading inside this WebView instead of opening
        // another app.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl(myUrl);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so the transition applies to the activity closing.
        overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
    }

}
