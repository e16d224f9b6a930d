package com.dorsazo.stepbysteplibrary.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Captive-portal login: MainActivity starts it for result when the 204 probe is answered with
 * something else. It opens the probe URL, which the portal redirects to its login page, and on
 * leaving returns result 1, which lets MainActivity probe again.
 */
public class WifiPortalActivity extends Activity {

    private static final String PORTAL_PROBE_URL = "http://connect.rom.miui.com/generate_204";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Pages, redirects included, stay in this WebView.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        mWebView.loadUrl(PORTAL_PROBE_URL);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        setResult(1);
        finish();
    }
}
