package fun.braronix.app.webview_core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fun.braronix.app.R;
import fun.braronix.app.download_core.DownloadManager;

/**
 * A page of MainActivity that shows getInitialUrl() in the WebView "webview" of getLayoutId().
 * CloudStorage_WebView_class behaves the same; GeneralWebviewActivity sets its WebView up through
 * setupWebView too.
 */
public abstract class Market_WebView_class extends Fragment {

    protected WebView webView;

    protected abstract int getLayoutId();

    protected abstract String getInitialUrl();

    protected abstract String getLogTag();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        webView = view.findViewById(R.id.webview);
        // setupWebView runs before loadUrl so the first load already has JavaScript, the client
        // and the download listener.
        setupWebView(webView, requireActivity());
        Log.d(getLogTag(), "Loading " + getInitialUrl());
        webView.loadUrl(getInitialUrl());
        return view;
    }

    /**
     * Enables JavaScript and DOM storage, keeps links inside the view and hands each download,
     * with the page's cookie for its URL, to DownloadManager.
     */
    public static void setupWebView(WebView webView, FragmentActivity activity) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        // The cookie is read when the download starts, so the request carries the page's current
        // session for that URL. CookieManager gives null when there is none.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                DownloadManager.getInstance(activity).onDownloadStartWithCookie(url, userAgent,
                        contentDisposition, mimeType, contentLength, CookieManager.getInstance().getCookie(url)));
    }

    /**
     * Back goes back in the page history while it can, else to the home screen as the other pages
     * do. It always returns true: the event is consumed.
     */
    public boolean onBackPressed() {
        // webView stays null until onCreateView has run.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Going to the home screen instead of finishing leaves MainActivity and all its pages
        // alive behind it.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        // It returns true even after going home, so MainActivity never calls
        // super.onBackPressed(), which would finish it.
        return true;
    }
}
