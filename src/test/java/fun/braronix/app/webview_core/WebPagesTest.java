/*
 * Checks the app's web views under Robolectric. The first two pages of MainActivity must load
 * their portal addresses, with JavaScript and DOM storage on. A download started from the cloud
 * page must be fetched with that page's cookie, saved, and listed on the files page. The back key
 * must walk web history before leaving the screen, in MainActivity and GeneralWebviewActivity
 * alike. Saving and listing the download are not done by the time the listener returns, so those
 * checks go through AppStart.waitFor.
 */
package fun.braronix.app.webview_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import fun.braronix.app.R;
import fun.braronix.app.TestApp;
import fun.braronix.app.activitys.GeneralWebviewActivity;
import fun.braronix.app.activitys.MainActivity;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void pagesLoadTheirAddressesAndHandDownloadsToTheFilesPage() throws Exception {
        MainActivity activity = TestApp.signedIn("demo", "demo123");
        WebView market = TestApp.page(activity, 0).findViewById(R.id.webview);
        WebView cloud = TestApp.page(activity, 1).findViewById(R.id.webview);
        assertEquals("https://uc.vendor-portal.example/module_page/page_app/", shadowOf(market).getLastLoadedUrl());
        assertEquals("https://uc.vendor-portal.example/module_page/page_app/cloudstorage.php", shadowOf(cloud).getLastLoadedUrl());
        assertTrue(market.getSettings().getJavaScriptEnabled());
        assertTrue(market.getSettings().getDomStorageEnabled());

        // TestApp.serve gives the URL the download is fetched from. The cookie set for that URL
        // must arrive with the request, as the check on TestApp.COOKIES for the same path shows.
        String url = TestApp.serve("/cloud/report.pdf", 200, null, "report".getBytes(StandardCharsets.UTF_8));
        CookieManager.getInstance().setCookie(url, "session=cloud");
        // Calls the cloud page's download listener as the WebView would, with 6 as the length of
        // the six bytes of "report".
        shadowOf(cloud).getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", 6);
        assertTrue(AppStart.waitFor(() -> TestApp.saved("report.pdf").exists()));
        assertEquals("report", Files.readString(TestApp.saved("report.pdf").toPath()));
        assertEquals("session=cloud", TestApp.COOKIES.get("/cloud/report.pdf"));
        // The files list must hold exactly this one name, so a leftover or duplicate row fails.
        assertTrue(AppStart.waitFor(() -> TestApp.rows(activity).equals(List.of("report.pdf"))));

        // Back goes back in the page's history, then, with none left, to the home screen.
        shadowOf(market).pushEntryToHistory("https://uc.vendor-portal.example/module_page/page_app/");
        // The item page is pushed last, so one back must land on the first entry.
        shadowOf(market).pushEntryToHistory("https://uc.vendor-portal.example/module_page/page_app/item.php");
        TestApp.pressBack(activity);
        assertEquals("https://uc.vendor-portal.example/module_page/page_app/", market.getUrl());
        // null shows that the first back stayed inside the web view and started nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        TestApp.pressBack(activity);
        // With no history left, MainActivity starts an intent with the home category.
        // GeneralWebviewActivity below finishes instead.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void generalWebviewLoadsItsUrlAndBackClosesItWithNoHistoryLeft() throws Exception {
        MainActivity activity = TestApp.signedIn("demo", "demo123");
        activity.findViewById(R.id.nav_features_container).performClick();
        activity.findViewById(R.id.feature_item_2).performClick();
        Activity general = TestApp.next();
        WebView webView = general.findViewById(R.id.webview);
        assertTrue(general instanceof GeneralWebviewActivity);
        // The activity shows the address that the second card passed in its "url" extra.
        assertEquals("https://fz.vendor-tools.example/", shadowOf(webView).getLastLoadedUrl());

        // Same two-entry history as above: the first back only goes back a page, so the activity
        // must not be finishing, and the second back finishes it.
        shadowOf(webView).pushEntryToHistory("https://fz.vendor-tools.example/");
        shadowOf(webView).pushEntryToHistory("https://fz.vendor-tools.example/result");
        TestApp.pressBack(general);
        assertEquals("https://fz.vendor-tools.example/", webView.getUrl());
        assertFalse(general.isFinishing());
        TestApp.pressBack(general);
        assertTrue(general.isFinishing());
    }
}
