/*
 * The start: launches the app as Android does, from the MAIN/LAUNCHER entry of its manifest, under
 * Robolectric (the Android host here), with the portal stand-in of stubs/ serving. It follows each
 * screen that the showing one opens, signs in on the login screen with -Dstart.user and
 * -Dstart.password when they are given, then prints the screen that shows and the texts on it and
 * saves a picture of it as target/start.png. The tests launch the app through it too.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import fun.braronix.app.R;
import portal.Portal;

/**
 * The fixed qualifiers make the picture size steady: 360×640 dp at xhdpi (2×) gives a 720×1280
 * pixel PNG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Portal.start();
        String user = System.getProperty("start.user");
        Activity screen = launch();
        // The loop follows each started activity until none is left, and screen keeps the last one
        // shown.
        for (Activity next = screen; next != null; next = next()) {
            screen = next;
            settle();
            // user is cleared after the first try, so the sign-in happens at most once even if the
            // login screen shows again.
            if (user != null && screen.findViewById(R.id.btn_login) != null) {
                // Without -Dstart.password, an empty password is typed.
                signIn(screen, user, System.getProperty("start.password", ""));
                user = null;
                settle();
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView(), false);
        // This is often the message that explains why a screen stayed, such as a refused login.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Last message: " + ShadowToast.getTextOfLatestToast());
        }
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    /**
     * Starts the activity of the launcher entry, as the launcher does, and shows it. Each service
     * of the manifest is created first, so that binding to it connects as on Android, and the
     * public directories (Downloads) lie in the external storage directory, as on Android.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Each service is built and its binder registered for its own component, so an explicit
        // bindService to it gets that binder.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), Robolectric.buildService(type, intent).create().get().onBind(intent));
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        return show(intent.setClassName(launcher.packageName, launcher.name));
    }

    /** Types the name and password into the login screen and taps its button, as a user does. */
    public static void signIn(Activity login, String user, String password) {
        login.<TextView>findViewById(R.id.et_username).setText(user);
        login.<TextView>findViewById(R.id.et_password).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Shows the next activity of this app that was started, or returns null when there is none. */
    public static Activity next() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(app.getPackageName())));
        return intent == null ? null : show(intent);
    }

    private static Activity show(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs the activity through create, start, resume and visible. The idle then
            // runs the work it posted.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main thread until the condition holds, for at most ten seconds; says whether it held. */
    public static boolean waitFor(BooleanSupplier condition) {
        // idleFor only moves the simulated clock, while the sleep gives real threads, such as
        // network requests, time to answer. 200 rounds of 50 ms give the ten seconds.
        for (int i = 0; i < 200; i++) {
            // Moves the clock of the main thread on too, so that the screen draws its next frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait goes on.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Gives the requests under way two seconds to answer. */
    private static void settle() {
        long end = System.currentTimeMillis() + 2000;
        // The condition reads the wall clock, so this lasts about two real seconds whatever the
        // simulated clock does.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Prints the web pages and texts that show, marking the texts beside a selected view. A web
     * page prints when its parent shows: Robolectric's WebView takes no room.
     */
    private static void printTexts(View view, boolean besideSelected) {
        // A WebView is checked before the visible rect, which a WebView here never has.
        if (view instanceof WebView) {
            System.out.println("  [web page] " + ((WebView) view).getUrl());
        } else if (!view.getGlobalVisibleRect(new Rect())) {
            return;
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty fields print their hint instead.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text + (besideSelected ? "  [selected]" : ""));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean selected = false;
            for (int i = 0; i < group.getChildCount(); i++) {
                // If any child is selected, the texts of all its siblings are marked too.
                selected |= group.getChildAt(i).isSelected();
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), selected);
            }
        }
    }
}
