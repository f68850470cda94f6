/*
 * Checks, under Robolectric, what the feature cards open after sign-in and a tap on the features
 * tab. The first three cards must each start GeneralWebviewActivity with their own tool address in
 * the "url" extra. The fourth must pass the portal address with the saved auth_token appended, and
 * with no token it must fall back to an ACTION_VIEW intent for the bare address. Each click is
 * matched to its intent through getNextStartedActivity, so clicks and reads must alternate.
 */
package fun.braronix.app.main_fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fun.braronix.app.R;
import fun.braronix.app.TestApp;
import fun.braronix.app.activitys.GeneralWebviewActivity;
import fun.braronix.app.activitys.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FeaturesFragmentTest {

    @Test
    public void cardsOpenTheirToolsAndTheLastOpensThePortalWithTheTokenInsideTheApp() throws Exception {
        MainActivity activity = TestApp.signedIn("demo", "demo123");
        activity.findViewById(R.id.nav_features_container).performClick();
        // cards and urls are parallel arrays: the card at index i must open urls[i], so a new card
        // needs its address at the same index.
        int[] cards = {R.id.feature_item_1, R.id.feature_item_2, R.id.feature_item_3};
        String[] urls = {"https://function.vendor-tools.example/DaBiaoJi_New/", "https://fz.vendor-tools.example/",
                "http://tool.vendor-tools.example:4200/#/viewer"};
        for (int i = 0; i < cards.length; i++) {
            activity.findViewById(cards[i]).performClick();
            Intent tool = shadowOf(activity).getNextStartedActivity();
            assertEquals(GeneralWebviewActivity.class.getName(), tool.getComponent().getClassName());
            assertEquals(urls[i], tool.getStringExtra("url"));
        }

        // The token stays in the app: no outside browser gets it.
        SharedPreferences prefs = activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        activity.findViewById(R.id.feature_item_4).performClick();
        Intent portal = shadowOf(activity).getNextStartedActivity();
        assertEquals(GeneralWebviewActivity.class.getName(), portal.getComponent().getClassName());
        // The expected address is built from the token that sign-in saved, so the check holds
        // whatever token the portal issued.
        assertEquals("https://uc.vendor-portal.example/?app_token=" + prefs.getString("auth_token", null), portal.getStringExtra("url"));

        // With no token, the browser opens the portal without one, not with the text "null".
        prefs.edit().remove("auth_token").commit();
        activity.findViewById(R.id.feature_item_4).performClick();
        portal = shadowOf(activity).getNextStartedActivity();
        // Without a token the address travels as the intent's data URI, not as a "url" extra.
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals("https://uc.vendor-portal.example/", portal.getDataString());
    }
}
