package fun.braronix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import fun.braronix.app.activitys.MainActivity;
import portal.Portal;
import start.AppStart;

/** Runs the app as a user does, with the portal stand-in serving, and serves files to download. */
public final class TestApp {

    /** The Cookie header of the last request for each served path. */
    public static final Map<String, String> COOKIES = new ConcurrentHashMap<>();

    /**
     * One server holds every served path. It starts on the first serve() and then lives for the
     * rest of the run.
     */
    private static HttpServer files;

    private TestApp() {
    }

    /**
     * Launches the app with no one signed in: the profile page logs out to the login screen, where
     * the given account signs in and MainActivity opens again.
     */
    public static MainActivity signedIn(String user, String password) throws Exception {
        Portal.start();
        AppStart.launch();
        // The activity that next() returns here is the login screen the profile page logged out
        // to.
        AppStart.signIn(next(), user, password);
        return (MainActivity) next();
    }

    /** Waits for the next activity of the app to be started, and shows it. */
    public static Activity next() {
        AtomicReference<Activity> next = new AtomicReference<>();
        // AppStart.next() is polled until it returns an activity; updateAndGet keeps the first one
        // found instead of asking again.
        assertTrue(AppStart.waitFor(() -> next.updateAndGet(shown -> shown != null ? shown : AppStart.next()) != null));
        return next.get();
    }

    /** Presses and releases the back key. */
    public static void pressBack(Activity activity) {
        // Both key events are sent because the activity acts on back only when the key comes up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The view of MainActivity's page at this position of the bar. */
    public static View page(MainActivity activity, int position) {
        // "f" + position is the tag FragmentStateAdapter gives each page, as
        // MainActivity.onBackPressed relies on too.
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position).getView();
    }

    /** Follows a download link on the market page, as the page's WebView does. */
    public static void download(MainActivity activity, String url, String contentDisposition, String mimeType) {
        WebView market = page(activity, 0).findViewById(R.id.webview);
        // The listener is called directly with contentLength -1 (unknown size). The cookie is then
        // read from CookieManager, as on a real tap.
        shadowOf(market).getDownloadListener().onDownloadStart(url, "agent", contentDisposition, mimeType, -1);
    }

    /** The file of this name in Downloads/muban. */
    public static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Download/muban/" + name);
    }

    /** The rows of the Files page, each as its file name. */
    public static List<String> rows(MainActivity activity) {
        RecyclerView list = page(activity, 2).findViewById(R.id.download_recycler_view);
        List<String> names = new ArrayList<>();
        // Only the rows laid out in the list are counted, which covers the few rows these tests
        // create.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(list.getChildAt(i).<TextView>findViewById(R.id.file_name).getText().toString());
        }
        return names;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Serves body at path on this machine over HTTP, with the given status and Content-Disposition
     * (none when null), and returns its URL.
     */
    public static synchronized String serve(String path, int status, String contentDisposition, byte[] body) throws Exception {
        if (files == null) {
            // Port 0 lets the system pick a free port; a backlog of 0 keeps the system default.
            files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            files.start();
        }
        // HttpServer refuses a path that already has a context, so each path can be served only
        // once per run.
        files.createContext(path, exchange -> {
            // A request with no Cookie header is recorded as the string "null", which keeps it
            // apart from an empty header.
            COOKIES.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            if (contentDisposition != null) {
                exchange.getResponseHeaders().set("Content-Disposition", contentDisposition);
            }
            // A length of -1 tells HttpServer there is no body. A length of 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            // 64 KB every 50 ms: a large file stays under way for a while.
            for (int sent = 0; sent < body.length; sent += 65536) {
                exchange.getResponseBody().write(body, sent, Math.min(65536, body.length - sent));
                exchange.getResponseBody().flush();
                sleep(50);
            }
            exchange.close();
        });
        return "http://127.0.0.1:" + files.getAddress().getPort() + path;
    }
}
