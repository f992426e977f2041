/*
 * A WebViewClient whose page-finished callback only defers to the base class, so loaded pages get
 * the default WebView handling.
 */
package app.service;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dordetor.softstarsdk.dordetorPayment;

public class PaymentWebViewClient extends WebViewClient {
    public PaymentWebViewClient(dordetorPayment _dordetorPayment) {
        super();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

}
