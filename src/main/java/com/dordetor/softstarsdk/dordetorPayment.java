/*
 * A full-screen WebView activity that loads the URL it was started with. JavaScript is enabled,
 * and page handling goes to a PaymentWebViewClient that is given this activity.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import app.service.PaymentWebViewClient;

/**
 * The SDK's payment page in a WebView; the kit hands it the signed URL in the "url" extra.
 */
public class dordetorPayment extends Activity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PaymentWebViewClient(this));
        setContentView(webView);
        // Expects the url extra that sdk_buy() sets with the signed query string.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
