/*
 * Hosts the app's five main pages in a ViewPager2 and switches among them only through the custom
 * bottom bar. The Fragment instances are built once with the activity and handed out by position,
 * in the same order as navIds. A static field exposes the running instance to other code. Back
 * presses go first to the current page, and only fall back to the default when that page does not
 * consume the event.
 */
package fun.braronix.app.activitys;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import fun.braronix.app.CustomBottomNavigation;
import fun.braronix.app.R;
import fun.braronix.app.download_core.DownloadListFragment;
import fun.braronix.app.main_fragment.CloudStorageFragment;
import fun.braronix.app.main_fragment.FeaturesFragment;
import fun.braronix.app.main_fragment.MarketFragment;
import fun.braronix.app.main_fragment.ProfileFragment;
import fun.braronix.app.webview_core.Market_WebView_class;

/**
 * The launcher screen: five pages in a ViewPager2, switched by the bottom bar. Every page is kept
 * alive, so the Files page hears downloads started on the web pages.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy. The clear only happens when the field still points
     * at this instance, so a newer MainActivity created before an older one is destroyed stays
     * registered.
     */
    private static MainActivity mainActivity;

    // 页面顺序与底部导航栏一致
    private final Fragment[] pages = {new MarketFragment(), new CloudStorageFragment(),
            new DownloadListFragment(), new FeaturesFragment(), new ProfileFragment()};
    /**
     * Parallel to pages: the bar item with navIds[i] shows pages[i].
     */
    private final int[] navIds = {R.id.nav_home, R.id.nav_cloud, R.id.nav_files,
            R.id.nav_features, R.id.nav_profile};

    private ViewPager2 viewPager;

    /**
     * The running MainActivity, or null when there is none.
     */
    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainActivity = this;

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Returns the prebuilt instance for the position instead of constructing a new
                // one.
                return pages[position];
            }

            @Override
            public int getItemCount() {
                return pages.length;
            }
        });
        // 所有页面同时创建；页面只由底部导航栏切换
        viewPager.setOffscreenPageLimit(pages.length - 1);
        // Swipes are ignored, so a page only changes when the bar's listener calls setCurrentItem.
        viewPager.setUserInputEnabled(false);

        CustomBottomNavigation bottomNavigation = findViewById(R.id.custom_bottom_navigation);
        // The loop maps the clicked id to its index; an id not in navIds leaves the page as it is.
        // The false argument switches without the scroll animation.
        bottomNavigation.setOnNavigationItemSelectedListener(itemId -> {
            for (int i = 0; i < navIds.length; i++) {
                if (navIds[i] == itemId) {
                    viewPager.setCurrentItem(i, false);
                }
            }
        });
    }

    /**
     * Back goes to the current page's own onBackPressed(). FragmentStateAdapter tags each page
     * "f" + its position, also for the pages that it restores after a configuration change.
     */
    @Override
    public void onBackPressed() {
        // A null result, such as a page not yet created, matches none of the checks below and
        // falls through to the default back handling.
        Fragment page = getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
        boolean handled = false;
        // A page of none of these four types, for example the cloud page unless it extends one of
        // them, leaves handled false.
        if (page instanceof Market_WebView_class) {
            handled = ((Market_WebView_class) page).onBackPressed();
        } else if (page instanceof DownloadListFragment) {
            handled = ((DownloadListFragment) page).onBackPressed();
        } else if (page instanceof FeaturesFragment) {
            handled = ((FeaturesFragment) page).onBackPressed();
        } else if (page instanceof ProfileFragment) {
            handled = ((ProfileFragment) page).onBackPressed();
        }
        // Each page's onBackPressed returns whether it consumed the event; only an unconsumed
        // press reaches the activity's default, which would close it.
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The comparison is what lets a newer instance keep its registration when an older one is
        // destroyed later.
        if (mainActivity == this) {
            mainActivity = null;
        }
    }
}
