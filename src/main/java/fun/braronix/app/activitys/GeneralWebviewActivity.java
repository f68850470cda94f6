package fun.braronix.app.activitys;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import fun.braronix.app.R;
import fun.braronix.app.webview_core.Market_WebView_class;

/**
 * Shows the page given in the "url" extra, with downloads handed to DownloadManager as on the web
 * pages of MainActivity.
 */
public class GeneralWebviewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_webview);
        webView = findViewById(R.id.webview);
        // The WebView is set up before loadUrl so the first page already runs with JavaScript,
        // in-view links and the download listener.
        Market_WebView_class.setupWebView(webView, this);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * Back goes back in the page history while it can, else closes the page.
     */
    @Override
    public void onBackPressed() {
        // webView is set in onCreate, which always runs before the first back press.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
