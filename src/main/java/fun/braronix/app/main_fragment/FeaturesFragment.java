/*
 * Shows four cards that each open a page when tapped. Three fixed addresses load inside
 * GeneralWebviewActivity. The fourth card reads a saved auth token and, depending on whether one
 * exists, opens either an in-app page carrying it or the external browser. onCreateView inflates
 * the layout and then runs initViews before setupClickListeners, because the listeners are
 * attached to the cards that initViews looks up. The back handler sends the user to the home
 * screen rather than stepping back.
 */
package fun.braronix.app.main_fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import fun.braronix.app.R;
import fun.braronix.app.activitys.GeneralWebviewActivity;
import fun.braronix.app.activitys.MainActivity;

public class FeaturesFragment extends Fragment {

    /**
     * These stay null until initViews runs from onCreateView, so nothing may touch them earlier.
     */
    private CardView featureItem1, featureItem2, featureItem3, featureItem4;
    /**
     * These name the preference file and key that the fourth card reads the token from.
     */
    private static final String PREFS_NAME = "UserPrefs";
    private static final String KEY_AUTH_TOKEN = "auth_token";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vp2_features, container, false);

        initViews(view);
        // Must follow initViews, or each setOnClickListener call would hit a null card.
        setupClickListeners();

        return view;
    }

    private void initViews(View view) {
        featureItem1 = view.findViewById(R.id.feature_item_1);
        featureItem2 = view.findViewById(R.id.feature_item_2);
        featureItem3 = view.findViewById(R.id.feature_item_3);
        featureItem4 = view.findViewById(R.id.feature_item_4);
    }

    private void setupClickListeners() {
        featureItem1.setOnClickListener(v -> openUrlInWebView("https://function.vendor-tools.example/DaBiaoJi_New/"));
        featureItem2.setOnClickListener(v -> openUrlInWebView("https://fz.vendor-tools.example/"));
        featureItem3.setOnClickListener(v -> openUrlInWebView("http://tool.vendor-tools.example:4200/#/viewer"));
        featureItem4.setOnClickListener(v -> {
            // The preferences are read through MainActivity's static accessor, not this fragment's
            // context; if it returns null, the tap silently does nothing.
            Activity mainActivity = MainActivity.getMainActivity();
            if (mainActivity == null) {
                return;
            }
            SharedPreferences prefs = mainActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String authToken = prefs.getString(KEY_AUTH_TOKEN, null);
            // The stored token goes in the app_token query parameter of a page opened inside the
            // app, so that no outside browser keeps it in its history or hands it on. With no
            // token, the external browser opens the portal without one.
            if (authToken == null) {
                openUrlInExternalBrowser("https://uc.vendor-portal.example/");
            } else {
                openUrlInWebView("https://uc.vendor-portal.example/?app_token=" + authToken);
            }
        });
    }

    /**
     * The target page travels to GeneralWebviewActivity as a string extra named url.
     */
    private void openUrlInWebView(String url) {
        Intent intent = new Intent(getActivity(), GeneralWebviewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * ACTION_VIEW with the parsed address lets the system choose an app that handles the link; if
     * none is installed, startActivity throws ActivityNotFoundException.
     */
    private void openUrlInExternalBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * A home intent with FLAG_ACTIVITY_NEW_TASK brings up the launcher and leaves this task in the
     * background. The method always returns true.
     */
    public boolean onBackPressed() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        return true;
    }
}
