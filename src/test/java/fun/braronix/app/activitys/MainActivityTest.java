/*
 * Checks MainActivity's page wiring after a full sign-in. Every bar item must select its own page,
 * with only that item's icon selected and only its text in the selected colour. Back on the Files
 * page must go to the home screen while the activity stays open.
 */
package fun.braronix.app.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fun.braronix.app.R;
import fun.braronix.app.TestApp;
import fun.braronix.app.download_core.DownloadListFragment;
import fun.braronix.app.main_fragment.CloudStorageFragment;
import fun.braronix.app.main_fragment.FeaturesFragment;
import fun.braronix.app.main_fragment.MarketFragment;
import fun.braronix.app.main_fragment.ProfileFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These three arrays are indexed by bar position, in the same order as MainActivity's pages.
     */
    private static final int[] CONTAINERS = {R.id.nav_home_container, R.id.nav_cloud_container,
            R.id.nav_files_container, R.id.nav_features_container, R.id.nav_profile_container};
    private static final int[] ICONS = {R.id.nav_home_icon, R.id.nav_cloud_icon, R.id.nav_files_icon,
            R.id.nav_features_icon, R.id.nav_profile_icon};
    private static final int[] TEXTS = {R.id.nav_home_text, R.id.nav_cloud_text, R.id.nav_files_text,
            R.id.nav_features_text, R.id.nav_profile_text};
    private static final Class<?>[] PAGES = {MarketFragment.class, CloudStorageFragment.class,
            DownloadListFragment.class, FeaturesFragment.class, ProfileFragment.class};

    @Test
    public void eachBarItemShowsItsPageAndBackGoesToThatPage() throws Exception {
        MainActivity activity = TestApp.signedIn("demo", "demo123");
        assertSame(activity, MainActivity.getMainActivity());
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        for (int page = 0; page < PAGES.length; page++) {
            // All five pages exist right after start, each under the tag "f" plus its position,
            // because the offscreen limit covers every page.
            assertTrue(PAGES[page].isInstance(activity.getSupportFragmentManager().findFragmentByTag("f" + page)));
        }
        assertHighlighted(activity, pager, 0);
        // Clicking from the last item down to the first changes the page on every click, with the
        // first page as the one at rest.
        for (int item = CONTAINERS.length - 1; item >= 0; item--) {
            activity.findViewById(CONTAINERS[item]).performClick();
            assertHighlighted(activity, pager, item);
        }

        // On the Files page, back is expected to start the home screen and not finish the
        // activity.
        activity.findViewById(R.id.nav_files_container).performClick();
        TestApp.pressBack(activity);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(!activity.isFinishing());
    }

    /**
     * Checks the pager position, then that exactly one icon, the given one, is selected and every
     * label has the selected or unselected colour to match.
     */
    private static void assertHighlighted(MainActivity activity, ViewPager2 pager, int item) {
        assertEquals(item, pager.getCurrentItem());
        for (int i = 0; i < ICONS.length; i++) {
            assertEquals(i == item, activity.findViewById(ICONS[i]).isSelected());
            assertEquals(activity.getColor(i == item ? R.color.bottom_nav_selected : R.color.bottom_nav_unselected),
                    activity.<TextView>findViewById(TEXTS[i]).getCurrentTextColor());
        }
    }
}
