/*
 * Fills in the layout, start address and log tag hooks of Market_WebView_class for the market
 * page, and asks Android to keep this fragment instance across configuration changes.
 */
package fun.braronix.app.main_fragment;

import android.os.Bundle;

import fun.braronix.app.R;
import fun.braronix.app.webview_core.Market_WebView_class;

public class MarketFragment extends Market_WebView_class {

    private static boolean isMarketPreloaded = false;

    @Override
    protected int getLayoutId() {
        return R.layout.vp2_market;
    }

    @Override
    protected String getInitialUrl() {
        return "https://uc.vendor-portal.example/module_page/page_app/";
    }

    @Override
    protected String getLogTag() {
        return "MarketFragment";
    }

    public static void preloadMarket() {
        isMarketPreloaded = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With this set, a change such as rotation keeps this same fragment object instead of
        // destroying and rebuilding it.
        setRetainInstance(true);
    }
}
