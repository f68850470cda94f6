/*
 * Checks the profile page of a launch with a saved token while portal requests fail. It must keep
 * the saved login name and the launcher icon as avatar, and hide the notification badge and all
 * four order counts.
 */
package fun.braronix.app.main_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import fun.braronix.app.R;
import fun.braronix.app.TestApp;
import fun.braronix.app.activitys.MainActivity;
import start.AppStart;

/** The portal stand-in does not run in this test's JVM, so every request of the profile page fails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePortalUnreachableTest {

    @Test
    public void anUnreachablePortalLeavesTheSavedNameTheLauncherIconAndNoBadges() throws Exception {
        // Saving token and user before AppStart.launch makes MainActivity start signed in. The
        // name that must show is the saved auth_user, since no portal answer replaces it.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
                .putString("auth_token", "saved").putString("auth_user", "lily").apply();
        MainActivity activity = (MainActivity) AppStart.launch();
        View profile = TestApp.page(activity, 4);
        // Unlike ProfileFragmentTest, the avatar's centre must still equal LAUNCHER_ICON_COLOR
        // once the name shows.
        assertTrue(AppStart.waitFor(() -> "lily".contentEquals(profile.<TextView>findViewById(R.id.prof_user_name).getText())
                && ProfileFragmentTest.centerColor(profile.findViewById(R.id.profile_avatar)) == ProfileFragmentTest.LAUNCHER_ICON_COLOR));
        assertEquals(View.GONE, profile.findViewById(R.id.notification_badge).getVisibility());
        // Each order count must be GONE, with no value shown for any of them.
        for (int count : new int[]{R.id.tv_yuegao_num, R.id.tv_jiegao_num, R.id.tv_pending_num, R.id.tv_review_num}) {
            assertEquals(View.GONE, profile.findViewById(count).getVisibility());
        }
    }
}
