/*
 * Builds a profile screen in a fragment that shows the user's name, avatar, a notification badge
 * and four order counters, and opens fixed web pages from its buttons. The login token and
 * username are read from the "UserPrefs" shared preferences, and each of the three network
 * requests adds the token to its address as app_token. Each request is enqueued on OkHttp, so its
 * callback runs on a worker thread. Widget changes are posted back with runOnUiThread, each
 * guarded by a getActivity() check. initViews has to run before setupClickListeners and before any
 * callback, because both use the view fields it fills. Logging out empties the preferences and
 * restarts the login screen in a fresh task.
 */
package fun.braronix.app.main_fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import fun.braronix.app.R;
import fun.braronix.app.activitys.GeneralWebviewActivity;
import fun.braronix.app.activitys.LoginActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its views in fields so that the request callbacks, which finish after onCreateView has
 * returned, can still reach them. The fields stay null until initViews runs.
 */
public class ProfileFragment extends Fragment {

    private LinearLayout btnMBJS_lishigoumai;
    private LinearLayout btnGJJS_lishigoumai;
    private TextView profUserName;
    private LinearLayout btnGJJS_jiaoyizhong,btnGJJS_daichuli,btnGJJS_daipingjia;
    /**
     * Each of these is bound in initViews and given a listener in setupClickListeners without a
     * null check, so each id has to exist in vp2_profile.
     */
    private LinearLayout btnDaoju,btnguanzhuyonghu,btnwodeguanzhu,btnLogout,btnWallet,btnxinxirenzheng,btnjiaoyizhangdan,menuItem4,menuItem5,menuItem2,btnCoinExchange,btnLiulanjilu,btnShoucangjia,btnZhuangbanLiebiao;
    private ImageView notificationIcon;
    private ImageView settingsIcon;
    private ImageView profileAvatar;
    private TextView viewProfileHomepage;
    
    // 通知小红点
    private View notificationBadge;
    
    // 订单数量显示组件
    private TextView tvYuegaoNum;
    /**
     * These labels, like tvYuegaoNum, are written only by updateOrderNumberUI, which hides any
     * label whose count is zero or less.
     */
    private TextView tvJiegaoNum;
    private TextView tvPendingNum;
    private TextView tvReviewNum;

    /**
     * The order here matters: setupClickListeners and the request callbacks use the fields that
     * initViews fills, so initViews has to run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.vp2_profile, container, false);

        initViews(view);
        setupClickListeners();
        // This only starts the username request; the name and avatar appear once that request
        // ends, whatever its outcome.
        loadUserAvatar();
        
        // 获取通知数量
        fetchNotificationCount();
        
        return view;
    }

    /**
     * Either value can be null, when nothing is stored or the fragment has no context. Both are
     * passed on, and the stored username is the fallback for the displayed name.
     */
    private void loadUserAvatar() {
        String token = null;
        String username = null;
        
        // 获取用户token和用户名
        if (getContext() != null) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
            token = sharedPreferences.getString("auth_token", null);
            username = sharedPreferences.getString("auth_user", null);
        }
        
        // 首先从服务器获取用户名
        fetchUsernameFromServer(token, username);
    }
    
    /**
     * Builds a new client on each call with 10-second connect and read timeouts, and enqueues a
     * GET, so the callback never blocks the main thread.
     */
    private void fetchUsernameFromServer(String token, String fallbackUsername) {
        String url = "https://uc.portal.example/module_page/page_app/api/getName.php";
        // An empty token counts as no token, and the URL then goes out with no query at all. For
        // example, token abc gives getName.php?app_token=abc.
        if (token != null && !token.isEmpty()) {
            url += "?app_token=" + token;
        }
        
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 网络错误时使用fallback用户名
                if (getActivity() != null) {
                    // Views can only be changed on the main thread, so the update is posted; the
                    // getActivity check above skips it when the fragment is detached.
                    getActivity().runOnUiThread(() -> {
                        // In every branch the avatar is requested by the stored username, never by
                        // the name the server returns.
                        loadAvatarWithUserId(fallbackUsername, token);
                        // 如果无法获取app_token用户名，则显示key_user的值
                        if (profUserName != null) {
                            // Shows the fixed placeholder text when no username was stored.
                            profUserName.setText(fallbackUsername != null ? fallbackUsername : "用户名");
                        }
                    });
                }
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A status outside 2xx, or a detached fragment, falls to the else branch, which
                // also does nothing while detached.
                if (response.isSuccessful() && getActivity() != null) {
                    // string() reads the whole body into memory, and a response body can be read
                    // this way only once.
                    String responseBody = response.body().string();
                    
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // If the key is missing, username becomes the stored name, which may
                        // itself be null; the null check before setText handles that case.
                        String username = jsonObject.optString("username", fallbackUsername);
                        
                        // 检查是否返回了退出登录信号
                        if ("***logi_out_to_login***".equals(username)) {
                            // 自动退出登录
                            logout();
                            // Returning here skips the UI update, so no name or avatar is drawn
                            // before the login screen opens.
                            return;
                        }
                        
                        // 更新UI
                        getActivity().runOnUiThread(() -> {
                            loadAvatarWithUserId(fallbackUsername, token);
                            if (profUserName != null) {
                                profUserName.setText(username != null ? username : "用户名");
                            }
                        });
                        
                    } catch (JSONException e) {
                        // JSON解析错误，使用fallback用户名
                        getActivity().runOnUiThread(() -> {
                            // A body that is not a JSON object ends here, and the screen then
                            // looks the same as after a network failure.
                            loadAvatarWithUserId(fallbackUsername, token);
                            // 如果无法获取app_token用户名，则显示key_user的值
                            if (profUserName != null) {
                                profUserName.setText(fallbackUsername != null ? fallbackUsername : "用户名");
                            }
                        });
                    }
                } else if (getActivity() != null) {
                    // 请求失败，使用fallback用户名
                    getActivity().runOnUiThread(() -> {
                        loadAvatarWithUserId(fallbackUsername, token);
                        // 如果无法获取app_token用户名，则显示key_user的值
                        if (profUserName != null) {
                            profUserName.setText(fallbackUsername != null ? fallbackUsername : "用户名");
                        }
                    });
                }
                // Closing the response frees its connection so the client can reuse it.
                response.close();
            }
        });
    }
    
    private void loadAvatarWithUserId(String userId, String token) {
        // The request may end after the fragment has left its activity, where Glide cannot load.
        if (getActivity() == null) {
            return;
        }
        // userId is concatenated as it is, so a null id becomes the text null, as in
        // getHeadIco.php?user=null.
        String avatarUrl = "https://uc.portal.example/module_page/page_user_info/ajax/getHeadIco.php?user=" + userId;
        
        // For example, user alice with token abc gives getHeadIco.php?user=alice&app_token=abc.
        if (token != null && !token.isEmpty()) {
            if (avatarUrl.contains("?")) {
                avatarUrl += "&app_token=" + token;
            } else {
                avatarUrl += "?app_token=" + token;
            }
        }

        // Glide.with(this) ties the load to this fragment's lifecycle. Skipping both caches
        // fetches the image again on every load, so a changed avatar shows at once. The launcher
        // icon is shown while loading and on error.
        Glide.with(this)
                .load(avatarUrl)
                .placeholder(R.mipmap.ic_launcher_round)
                .error(R.mipmap.ic_launcher_round)
                .circleCrop()
                .skipMemoryCache(true)  // 跳过内存缓存
                .diskCacheStrategy(DiskCacheStrategy.NONE)  // 跳过磁盘缓存
                .into(profileAvatar);
    }

    /**
     * Looks up views only under the root it is given, because getView() is still null while
     * onCreateView runs. At the end it starts fetchOrderNumbers, after the four count labels are
     * bound, since that request's callbacks write to them.
     */
    private void initViews(View view) {
        menuItem2 = view.findViewById(R.id.menu_item_2);
        menuItem4 = view.findViewById(R.id.menu_item_4);
        menuItem5 = view.findViewById(R.id.menu_item_5);
        btnLogout = view.findViewById(R.id.btn_logout);
        viewProfileHomepage = view.findViewById(R.id.view_profile_homepage);
        profUserName = view.findViewById(R.id.prof_user_name);
        notificationIcon = view.findViewById(R.id.notification_icon);
        
        // 初始化通知小红点
        notificationBadge = view.findViewById(R.id.notification_badge);
        settingsIcon = view.findViewById(R.id.settings_icon);
        profileAvatar = view.findViewById(R.id.profile_avatar);
        
        btnWallet = view.findViewById(R.id.btn_wallet);
        btnxinxirenzheng = view.findViewById(R.id.btn_xinxirenzheng);
        btnDaoju = view.findViewById(R.id.btn_daoju);
        
        btnShoucangjia = view.findViewById(R.id.btn_shoucangjia);
        btnLiulanjilu = view.findViewById(R.id.btn_liulanjilu);
        btnCoinExchange = view.findViewById(R.id.btn_yinbiduihuan);
        
        btnguanzhuyonghu = view.findViewById(R.id.btn_guanzhuyonghu);
        btnwodeguanzhu = view.findViewById(R.id.btn_wodeguanzhu);

		btnMBJS_lishigoumai = view.findViewById(R.id.btn_mbjs_lishigoumai);
        btnGJJS_lishigoumai = view.findViewById(R.id.btn_gjjs_lishigoumai);
		btnGJJS_jiaoyizhong = view.findViewById(R.id.btn_gjjs_jiaoyizhong);
        btnGJJS_daichuli = view.findViewById(R.id.btn_gjjs_daichuli);
        btnGJJS_daipingjia = view.findViewById(R.id.btn_gjjs_daipingjia);
        
        // 初始化订单数量显示组件
        tvYuegaoNum = view.findViewById(R.id.tv_yuegao_num);
        tvJiegaoNum = view.findViewById(R.id.tv_jiegao_num);
        tvPendingNum = view.findViewById(R.id.tv_pending_num);
        tvReviewNum = view.findViewById(R.id.tv_review_num);
        
        btnZhuangbanLiebiao = view.findViewById(R.id.btn_zhuangbanliebiao);
        
        btnjiaoyizhangdan = view.findViewById(R.id.btn_jiaoyizhangdan);
        
        // 获取订单数量
        fetchOrderNumbers();
    }

    /**
     * Every listener except the logout button passes a fixed address to openUrlInWebView, and no
     * listener adds the token to that address.
     */
    private void setupClickListeners() {
        profileAvatar.setOnClickListener(v -> {
            // Unlike the other entries, the avatar opens a page on a different host.
            String HeadIco_url = "https://uc.portal-alt.example/module_page/page_user_info/edit.php";
            openUrlInWebView(HeadIco_url);
        });

        viewProfileHomepage.setOnClickListener(v -> {
            String profile_homepage_url = "https://uc.portal.example/module_page/page_user_info/index.php";
            openUrlInWebView(profile_homepage_url);
        });

        // The settings icon opens the same address as the homepage link above it.
        settingsIcon.setOnClickListener(v -> {
            String settings_url = "https://uc.portal.example/module_page/page_user_info/index.php";
            openUrlInWebView(settings_url);
        });

        notificationIcon.setOnClickListener(v -> {
            String notificationUrl = "https://uc.portal.example/module_page/page_app/tips_list.php";
            openUrlInWebView(notificationUrl);
        });
        
        // MBJS - 历史购买
        btnMBJS_lishigoumai.setOnClickListener(v -> {
            String url = "https://uc.portal.example/module_page/page_muban/other_list/list_buy.php";
            openUrlInWebView(url);
        });
        
        // GJJS - 历史购买
        btnGJJS_lishigoumai.setOnClickListener(v -> {
            // The four btnGJJS_ entries share list_trade.php and differ only in the type value, 1
            // to 4.
            String url = "https://uc.portal.example/module_page/page_jiegao/list_trade.php?type=1";
            openUrlInWebView(url);
        });
        
        // GJJS - 交易中
        btnGJJS_jiaoyizhong.setOnClickListener(v -> {
            String url = "https://uc.portal.example/module_page/page_jiegao/list_trade.php?type=2";
            openUrlInWebView(url);
        });
        
        // GJJS - 待处理
        btnGJJS_daichuli.setOnClickListener(v -> {
            String url = "https://uc.portal.example/module_page/page_jiegao/list_trade.php?type=3";
            openUrlInWebView(url);
        });
        
        // GJJS - 待评价
        btnGJJS_daipingjia.setOnClickListener(v -> {
            String url = "https://uc.portal.example/module_page/page_jiegao/list_trade.php?type=4";
            openUrlInWebView(url);
        });

        btnWallet.setOnClickListener(v -> {
            String walletUrl = "https://uc.portal.example/module_page/page_app/other_page/wallet/";
            openUrlInWebView(walletUrl);
        });


        btnDaoju.setOnClickListener(v -> {
            String DaoJu_url = "https://uc.portal.example/module_page/page_items_pages/";
            openUrlInWebView(DaoJu_url);
        });


        btnxinxirenzheng.setOnClickListener(v -> {
            String xinxirenzheng_url = "https://uc.portal.example/module_page/page_app/other_page/bind_manage.php";
            openUrlInWebView(xinxirenzheng_url);
        });



        btnShoucangjia.setOnClickListener(v -> {
            String shoucangjia_url = "https://uc.portal.example/module_page/page_app/other_page/star/list_star.php";
            openUrlInWebView(shoucangjia_url);
        });

        btnLiulanjilu.setOnClickListener(v -> {
            String liulanjilu_url = "https://uc.portal.example/module_page/page_other/history/list_history.php";
            openUrlInWebView(liulanjilu_url);
        });


        btnCoinExchange.setOnClickListener(v -> {
            String BtnCoinExchange_url = "https://uc.portal.example/module_page/page_items_pages/ExChange_List_YB.php";
            openUrlInWebView(BtnCoinExchange_url);
        });

        btnZhuangbanLiebiao.setOnClickListener(v -> {
            String zhuangbanliebiao_url = "https://uc.portal.example/module_page/page_other/ZhuangShi/";
            openUrlInWebView(zhuangbanliebiao_url);
        });


        btnguanzhuyonghu.setOnClickListener(v -> {
            String guanzhuyonghu = "https://uc.portal.example/module_page/page_other/Follow/list_fans.php";
            openUrlInWebView(guanzhuyonghu);
        });

		btnwodeguanzhu.setOnClickListener(v -> {
            String wodeguanzhu = "https://uc.portal.example/module_page/page_other/Follow/list_follow.php";
            openUrlInWebView(wodeguanzhu);
        });


		btnjiaoyizhangdan.setOnClickListener(v -> {
            String jiaoyizhangdan_url = "https://uc.portal.example/module_page/page_other/Trade_List/trade_index.php";
            openUrlInWebView(jiaoyizhangdan_url);
        });


        
		// 转化门户
		menuItem2.setOnClickListener(v -> {
            String shanghu_url = "https://uc.portal.example/module_page/page_app/shanghu_page/";
            openUrlInWebView(shanghu_url);
        });
        
		//工单列表
		menuItem4.setOnClickListener(v -> {
            String BtnWorkOrderList_url = "https://uc.portal.example/module_page/page_other/Tickets/";
            openUrlInWebView(BtnWorkOrderList_url);
        });
        
		//关于我们
		menuItem5.setOnClickListener(v -> {
            String BtnAboutUs_url = "https://uc.portal.example/module_page/page_app/other_page/about_us.html";
            openUrlInWebView(BtnAboutUs_url);
        });
        
        // The button and the server's sentinel username both lead to this same logout method.
        btnLogout.setOnClickListener(v -> {
            logout();
        });

    }

    /**
     * Needs a non-null getContext(), so it may only be called while the fragment is attached.
     */
    public void logout() {
	    SharedPreferences.Editor editor = getContext()
		    .getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
		    .edit();
	    // clear() removes every key in UserPrefs, not just the token and the username.
	    editor.clear();
	    // apply() writes to disk in the background, but the in-memory preferences are already
	    // empty, so the login screen finds no token.
	    editor.apply();

	    Intent intent = new Intent(getContext(), LoginActivity.class);
	    // NEW_TASK together with CLEAR_TASK drops every activity in the current task, so Back from
	    // the login screen cannot return to this one.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    startActivity(intent);

	    if (getActivity() != null) {
		getActivity().finish();
	    }
	}

    /**
     * The address goes in the extra named url, so GeneralWebviewActivity has to read that same
     * key.
     */
    private void openUrlInWebView(String url) {
        Intent intent = new Intent(getActivity(), GeneralWebviewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Fragment declares no such method, so this runs only if the host activity calls it. It sends
     * the user to the home screen instead of closing anything, and returns true to mark the press
     * as handled.
     */
    public boolean onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
    }
    
    /**
     * 获取通知数量并更新小红点显示
     */
    public void fetchNotificationCount() {
        // 获取用户token
        String token = null;
        if (getContext() != null) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
            token = sharedPreferences.getString("auth_token", null);
        }
        
        String url = "https://uc.portal.example/api/app/num/getNotifyNum.php";
        
        // 如果有token，作为URL参数传递
        if (token != null && !token.isEmpty()) {
            url += "?app_token=" + token;
        }
        
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        
        // 创建POST请求
        final String finalToken = token;
        // The token goes out twice, once in the query string and once as the form body
        // app_token=token. With no token the body is empty but the request is still a POST. OkHttp
        // calls writeTo later, and the anonymous class needs a final copy because token is
        // reassigned above.
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                // The UTF-8 charset matches the writeUtf8 call that fills the body.
                return MediaType.get("application/x-www-form-urlencoded; charset=utf-8");
            }
            
            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                if (finalToken != null && !finalToken.isEmpty()) {
                    sink.writeUtf8("app_token=" + finalToken);
                }
            }
        };
        
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        
        // Every outcome sets the badge explicitly, so it never keeps a state from an earlier call.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 网络错误时隐藏小红点
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> updateNotificationBadgeVisibility(false));
                }
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && getActivity() != null) {
                    String responseBody = response.body().string();
                    
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        String status = jsonObject.optString("status", "");
                        // optInt gives 0 when notify_num is missing or cannot be read as a number.
                        // For example, {"status":"success","notify_num":3} shows the badge, while
                        // the same count with any other status hides it.
                        int notifyNum = jsonObject.optInt("notify_num", 0);
                        
                        // 根据status和notify_num决定是否显示小红点
                        if ("success".equals(status) && notifyNum > 0) {
                            getActivity().runOnUiThread(() -> updateNotificationBadgeVisibility(true));
                        } else {
                            getActivity().runOnUiThread(() -> updateNotificationBadgeVisibility(false));
                        }
                        
                    } catch (JSONException e) {
                        // JSON解析错误时隐藏小红点
                        getActivity().runOnUiThread(() -> updateNotificationBadgeVisibility(false));
                    }
                } else if (getActivity() != null) {
                    // 请求失败时隐藏小红点
                    getActivity().runOnUiThread(() -> updateNotificationBadgeVisibility(false));
                }
                response.close();
            }
        });
    }
    
    /**
     * 更新小红点的可见性
     * @param show 是否显示小红点
     */
    public void updateNotificationBadgeVisibility(boolean show) {
        // The null check covers a layout without this id. GONE instead of INVISIBLE means the
        // hidden badge takes no space.
        if (notificationBadge != null) {
            notificationBadge.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * 获取订单数量并更新显示
     */
    public void fetchOrderNumbers() {
        // 获取用户token
        String token = null;
        if (getContext() != null) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
            token = sharedPreferences.getString("auth_token", null);
        }
        
        String url = "https://uc.portal.example/api/app/num/getJieGaoOrderNum.php";
        
        // 如果有token，作为URL参数传递
        if (token != null && !token.isEmpty()) {
            url += "?app_token=" + token;
        }
        
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        
        // 创建POST请求
        final String finalToken = token;
        // Same request shape as fetchNotificationCount: the token is sent both in the query and as
        // the form body, and the body is empty when there is no token.
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/x-www-form-urlencoded; charset=utf-8");
            }
            
            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                if (finalToken != null && !finalToken.isEmpty()) {
                    sink.writeUtf8("app_token=" + finalToken);
                }
            }
        };
        
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 网络错误时隐藏红点
                if (getActivity() != null) {
                    // Zero for every count hides all four labels, so a failed request leaves no
                    // stale numbers on screen.
                    getActivity().runOnUiThread(() -> updateOrderNumberUI(0, 0, 0, 0));
                }
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && getActivity() != null) {
                    String responseBody = response.body().string();
                    
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        String status = jsonObject.optString("status", "");
                        
                        // Counts are read only when status is success; any other status sets all
                        // four to zero. For example, {"status":"success","yuegao_num":2} shows 2
                        // on tvYuegaoNum and hides the other three, whose missing keys default to
                        // 0.
                        if ("success".equals(status)) {
                            int yuegaoNum = jsonObject.optInt("yuegao_num", 0);
                            int jiegaoNum = jsonObject.optInt("jiegao_num", 0);
                            int pendingNum = jsonObject.optInt("pending_num", 0);
                            int reviewNum = jsonObject.optInt("review_num", 0);
                            
                            getActivity().runOnUiThread(() -> updateOrderNumberUI(yuegaoNum, jiegaoNum, pendingNum, reviewNum));
                        } else {
                            getActivity().runOnUiThread(() -> updateOrderNumberUI(0, 0, 0, 0));
                        }
                        
                    } catch (JSONException e) {
                        // JSON解析错误时隐藏红点
                        getActivity().runOnUiThread(() -> updateOrderNumberUI(0, 0, 0, 0));
                    }
                } else if (getActivity() != null) {
                    // 请求失败时隐藏红点
                    getActivity().runOnUiThread(() -> updateOrderNumberUI(0, 0, 0, 0));
                }
                response.close();
            }
        });
    }
    
    /**
     * 更新订单数量显示
     */
    public void updateOrderNumberUI(int yuegaoNum, int jiegaoNum, int pendingNum, int reviewNum) {
        // Must run on the main thread, and every caller here posts it through runOnUiThread. Each
        // label is handled on its own: a positive count sets the text and shows the label, while
        // zero or less hides it and leaves the old text in place.
        if (tvYuegaoNum != null) {
            if (yuegaoNum > 0) {
                tvYuegaoNum.setText(String.valueOf(yuegaoNum));
                tvYuegaoNum.setVisibility(View.VISIBLE);
            } else {
                tvYuegaoNum.setVisibility(View.GONE);
            }
        }
        
        if (tvJiegaoNum != null) {
            if (jiegaoNum > 0) {
                tvJiegaoNum.setText(String.valueOf(jiegaoNum));
                tvJiegaoNum.setVisibility(View.VISIBLE);
            } else {
                tvJiegaoNum.setVisibility(View.GONE);
            }
        }
        
        if (tvPendingNum != null) {
            if (pendingNum > 0) {
                tvPendingNum.setText(String.valueOf(pendingNum));
                tvPendingNum.setVisibility(View.VISIBLE);
            } else {
                tvPendingNum.setVisibility(View.GONE);
            }
        }
        
        if (tvReviewNum != null) {
            if (reviewNum > 0) {
                tvReviewNum.setText(String.valueOf(reviewNum));
                tvReviewNum.setVisibility(View.VISIBLE);
            } else {
                tvReviewNum.setVisibility(View.GONE);
            }
        }
    }


    
}
