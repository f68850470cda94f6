/*
 * Drives the profile page of a signed-in MainActivity, with the portal answering. The first test
 * waits until the fetched name and avatar show, checks the notification badge and the four order
 * counts, opens each entry, matches the page it opens and then logs out. Two more tests cover an
 * account with nothing unread or ordered, and a saved token the portal rejects. centerColor and
 * LAUNCHER_ICON_COLOR are shared with ProfilePortalUnreachableTest, which uses them to tell the
 * fetched avatar from the launcher icon.
 */
package fun.braronix.app.main_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import fun.braronix.app.R;
import fun.braronix.app.TestApp;
import fun.braronix.app.activitys.GeneralWebviewActivity;
import fun.braronix.app.activitys.LoginActivity;
import fun.braronix.app.activitys.MainActivity;
import portal.Portal;
import start.AppStart;

/**
 * Native graphics mode makes drawing into a Bitmap produce real pixels, which centerColor relies
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileFragmentTest {

    private static final String PORTAL = "https://uc.portal.example/module_page/";
    /**
     * ENTRIES and ADDRESSES are parallel arrays of 22 items each, and the view at index i must
     * open ADDRESSES[i]. The avatar opens an edit page on another host, and two entries share one
     * address. A shorter ADDRESSES fails with an index error, and a longer one leaves addresses
     * unchecked.
     */
    private static final int[] ENTRIES = {R.id.profile_avatar, R.id.view_profile_homepage, R.id.settings_icon,
            R.id.notification_icon, R.id.btn_mbjs_lishigoumai, R.id.btn_gjjs_lishigoumai, R.id.btn_gjjs_jiaoyizhong,
            R.id.btn_gjjs_daichuli, R.id.btn_gjjs_daipingjia, R.id.btn_wallet, R.id.btn_daoju, R.id.btn_xinxirenzheng,
            R.id.btn_shoucangjia, R.id.btn_liulanjilu, R.id.btn_yinbiduihuan, R.id.btn_zhuangbanliebiao,
            R.id.btn_guanzhuyonghu, R.id.btn_wodeguanzhu, R.id.btn_jiaoyizhangdan, R.id.menu_item_2,
            R.id.menu_item_4, R.id.menu_item_5};
    private static final String[] ADDRESSES = {"https://uc.portal-alt.example/module_page/page_user_info/edit.php",
            PORTAL + "page_user_info/index.php", PORTAL + "page_user_info/index.php", PORTAL + "page_app/tips_list.php",
            PORTAL + "page_muban/other_list/list_buy.php", PORTAL + "page_jiegao/list_trade.php?type=1",
            PORTAL + "page_jiegao/list_trade.php?type=2", PORTAL + "page_jiegao/list_trade.php?type=3",
            PORTAL + "page_jiegao/list_trade.php?type=4", PORTAL + "page_app/other_page/wallet/",
            PORTAL + "page_items_pages/", PORTAL + "page_app/other_page/bind_manage.php",
            PORTAL + "page_app/other_page/star/list_star.php", PORTAL + "page_other/history/list_history.php",
            PORTAL + "page_items_pages/ExChange_List_YB.php", PORTAL + "page_other/ZhuangShi/",
            PORTAL + "page_other/Follow/list_fans.php", PORTAL + "page_other/Follow/list_follow.php",
            PORTAL + "page_other/Trade_List/trade_index.php", PORTAL + "page_app/shanghu_page/",
            PORTAL + "page_other/Tickets/", PORTAL + "page_app/other_page/about_us.html"};
    /**
     * The colour at the centre of the avatar while it still shows the launcher icon.
     * Package-private so the unreachable-portal test can require the opposite outcome.
     */
    static final int LAUNCHER_ICON_COLOR = 0xFF3949AB;

    @Test
    public void profileShowsThePortalAccountOpensEachEntryAndLogsOut() throws Exception {
        MainActivity activity = TestApp.signedIn("demo", "demo123");
        View profile = TestApp.page(activity, 4);
        activity.findViewById(R.id.nav_profile_container).performClick();
        // Name and avatar both come from the portal, so the looper is run in steps until both
        // show. A false result means ten seconds passed without either one.
        assertTrue(AppStart.waitFor(() -> "演示用户".contentEquals(profile.<TextView>findViewById(R.id.prof_user_name).getText())
                && centerColor(profile.findViewById(R.id.profile_avatar)) != LAUNCHER_ICON_COLOR));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.notification_badge).getVisibility());
        // Expected texts in assertCounts order, where null means the view must be hidden: 2, 1, no
        // pending count, and 1.
        assertCounts(profile, "2", "1", null, "1");

        for (int i = 0; i < ENTRIES.length; i++) {
            profile.findViewById(ENTRIES[i]).performClick();
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(GeneralWebviewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(ADDRESSES[i], page.getStringExtra("url"));
        }

        // Logout is checked by three effects: LoginActivity comes next, UserPrefs is emptied
        // entirely, and MainActivity finishes.
        profile.findViewById(R.id.btn_logout).performClick();
        assertTrue(TestApp.next() instanceof LoginActivity);
        assertTrue(activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noUnreadNotificationsAndNoOrdersShowNoBadges() throws Exception {
        MainActivity activity = TestApp.signedIn("lily", "lily456");
        View profile = TestApp.page(activity, 4);
        assertTrue(AppStart.waitFor(() -> "Lily".contentEquals(profile.<TextView>findViewById(R.id.prof_user_name).getText())));
        assertEquals(View.GONE, profile.findViewById(R.id.notification_badge).getVisibility());
        // Four nulls: zero orders in every state must hide each count view rather than show 0.
        assertCounts(profile, null, null, null, null);
    }

    @Test
    public void aTokenThePortalDoesNotKnowLogsOut() throws Exception {
        Portal.start();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        // A token the portal never issued is saved before launch. The launch must then end on
        // LoginActivity with every UserPrefs entry removed.
        prefs.edit().putString("auth_token", "unknown").putString("auth_user", "demo").apply();
        AppStart.launch();
        assertTrue(TestApp.next() instanceof LoginActivity);
        assertTrue(prefs.getAll().isEmpty());
    }

    /**
     * counts is indexed in step with views, so callers pass exactly four values in the order
     * yuegao, jiegao, pending, review, and fewer throw an index error. A null expects the view
     * GONE, and any other value expects it VISIBLE with exactly that text.
     */
    private static void assertCounts(View profile, String... counts) {
        int[] views = {R.id.tv_yuegao_num, R.id.tv_jiegao_num, R.id.tv_pending_num, R.id.tv_review_num};
        for (int i = 0; i < views.length; i++) {
            TextView count = profile.findViewById(views[i]);
            assertEquals(counts[i] == null ? View.GONE : View.VISIBLE, count.getVisibility());
            if (counts[i] != null) {
                assertEquals(counts[i], count.getText().toString());
            }
        }
    }

    /**
     * Draws the drawable into a 64×64 ARGB bitmap and reads pixel (32, 32), so only the middle
     * colour counts. A view with no drawable gives 0, which an opaque colour such as
     * LAUNCHER_ICON_COLOR never equals.
     */
    static int centerColor(ImageView view) {
        if (view.getDrawable() == null) {
            return 0;
        }
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        view.getDrawable().setBounds(0, 0, 64, 64);
        view.getDrawable().draw(new Canvas(bitmap));
        return bitmap.getPixel(32, 32);
    }
}
