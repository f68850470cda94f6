package fun.braronix.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import fun.braronix.app.activitys.MainActivity;
import portal.Portal;
import start.AppStart;

/** Runs the app as a user does, with the portal stand-in serving, and serves files to download. */
public final class TestApp {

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
        Activity login = next();
        login.<android.widget.TextView>findViewById(R.id.et_username).setText(user);
        login.<android.widget.TextView>findViewById(R.id.et_password).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return (MainActivity) next();
    }

    /** Waits for the next activity of the app to be started, and shows it. */
    public static Activity next() {
        AtomicReference<Activity> next = new AtomicReference<>();
        assertTrue(AppStart.waitFor(() -> next.updateAndGet(shown -> shown != null ? shown : AppStart.next()) != null));
        return next.get();
    }

    /**
     * Serves body at path on this machine over HTTP, with the given status and Content-Disposition
     * (none when null), and returns its URL.
     */
    public static synchronized String serve(String path, int status, String contentDisposition, byte[] body) throws Exception {
        if (files == null) {
            files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            files.start();
        }
        files.createContext(path, exchange -> {
            if (contentDisposition != null) {
                exchange.getResponseHeaders().set("Content-Disposition", contentDisposition);
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + files.getAddress().getPort() + path;
    }
}
