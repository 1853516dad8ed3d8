/*
 * Handles page events for a MainActivity's WebView. Cookies are persisted on page start, page
 * finish and load error. On finish the handler also logs whether the page has cookies and
 * schedules a follow-up task on the view. SSL errors cancel the load. A link stays in the WebView
 * only when it uses https and is not a map-directions link; all others go to another app through a
 * VIEW intent.
 */
package app.location;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvaren.express.MainActivity;

import kotlin.text.StringsKt;

public final class WebClient extends WebViewClient {
    public final MainActivity activity;

    public WebClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        boolean cookiesPresent;
        // Persisting runs before the try block, so it still happens when inspecting the cookies
        // throws.
        this.activity.persistWebViewCookies();
        String pageUrl = url != null ? url : "";
        try {
            String cookie = CookieManager.getInstance().getCookie(pageUrl);
            if (cookie == null) {
                cookie = "";
            }
            // Only whether a cookie exists is logged, never its value.
            if (StringsKt.isBlank(cookie)) {
                cookiesPresent = false;
            } else {
                cookiesPresent = true;
            }
            Log.e("MainActivity", "onPageFinished url=" + pageUrl + " cookiesPresent=" + cookiesPresent);
            if (webView != null) {
                // The ActionTask runs 250 ms later on the UI thread, and only when a view was
                // passed.
                webView.postDelayed(new ActionTask(3, webView), 250L);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error inspeccionando cookies en onPageFinished", e);
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        this.activity.persistWebViewCookies();
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        Uri uri;
        CharSequence description = null;
        if (webResourceRequest != null) {
            uri = webResourceRequest.getUrl();
        } else {
            uri = null;
        }
        if (webResourceError != null) {
            description = webResourceError.getDescription();
        }
        Log.e("MainActivity", "onReceivedError url=" + uri + " error=" + description);
        this.activity.persistWebViewCookies();
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        if (sslErrorHandler != null) {
            // Cancelling stops the load, so a page whose certificate failed is not shown. With a
            // null handler nothing is done.
            sslErrorHandler.cancel();
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri uri;
        String url = "";
        if (webResourceRequest != null && (uri = webResourceRequest.getUrl()) != null) {
            url = uri.toString();
        }
        // map directions and non-https links go to an external app
        if (StringsKt.startsWith(url, "https://www.google.com/maps/dir/?api=1&destination=", false) || !StringsKt.startsWith(url, "https://", false)) {
            try {
                // A failure to start the activity, such as no app handling the URI, is ignored and
                // true is still returned, so the WebView does not load the URL either. A missing
                // request leaves url empty, and an empty url also takes this branch.
                this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (Exception unused) {
            }
            return true;
        }
        // Returning false lets the WebView load the https URL itself.
        return false;
    }
}
