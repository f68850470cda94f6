package fun.braronix.app.webview_core;

/**
 * The cloud storage page behaves as the market page does: the behaviour is written once, in
 * Market_WebView_class.
 */
public abstract class CloudStorage_WebView_class extends Market_WebView_class {
}
