/*
 * Fills in the layout, start address and log tag hooks of CloudStorage_WebView_class for the cloud
 * storage page, and asks Android to keep this fragment instance across configuration changes.
 */
package fun.braronix.app.main_fragment;

import android.os.Bundle;

import fun.braronix.app.R;
import fun.braronix.app.webview_core.CloudStorage_WebView_class;

public class CloudStorageFragment extends CloudStorage_WebView_class {

    private static boolean isCloudStoragePreloaded = false;

    @Override
    protected int getLayoutId() {
        return R.layout.vp2_cloud_storage;
    }

    @Override
    protected String getInitialUrl() {
        //默认加载地址
        return "https://uc.vendor-portal.example/module_page/page_app/cloudstorage.php";
    }

    @Override
    protected String getLogTag() {
        return "CloudStorageFragment";
    }

    public static void preloadCloudStorage() {
        isCloudStoragePreloaded = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With this set, a change such as rotation keeps this same fragment object instead of
        // destroying and rebuilding it.
        setRetainInstance(true);
    }
}
