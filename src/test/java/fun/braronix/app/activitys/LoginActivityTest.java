/*
 * Drives the login screen end to end with the Portal class serving the login endpoint. It checks
 * the two empty-field refusals, a wrong password showing the portal's own message, and a correct
 * sign-in saving the session and moving on to MainActivity.
 */
package fun.braronix.app.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fun.braronix.app.TestApp;
import portal.Portal;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void loginRefusesEmptyFieldsShowsThePortalsMessageAndSavesTheSession() throws Exception {
        Portal.start();
        AppStart.launch();
        Activity login = TestApp.next();
        // With nobody signed in, launching the app first shows LoginActivity.
        assertTrue(login instanceof LoginActivity);
        SharedPreferences prefs = login.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);

        // An empty password is refused locally with the fixed prompt.
        AppStart.signIn(login, "demo", "");
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        AppStart.signIn(login, "", "demo123");
        // The empty name is refused too, so there are two toasts so far.
        assertEquals(2, ShadowToast.shownToastCount());

        // The portal's answer is the only message after the two refusals: they sent nothing.
        AppStart.signIn(login, "demo", "wrong");
        assertTrue(AppStart.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(3, ShadowToast.shownToastCount());
        // A refused sign-in stores no token and keeps the login screen open.
        assertNull(prefs.getString("auth_token", null));
        assertFalse(login.isFinishing());

        AppStart.signIn(login, "demo", "demo123");
        // Success opens MainActivity, saves the name and a non-empty token, and finishes the login
        // screen.
        assertTrue(TestApp.next() instanceof MainActivity);
        assertEquals("demo", prefs.getString("auth_user", null));
        assertFalse(prefs.getString("auth_token", "").isEmpty());
        assertTrue(login.isFinishing());
    }
}
