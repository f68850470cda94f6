/*
 * Signs a user in against the portal's login endpoint. login() reads the two fields and refuses to
 * send when either is empty. Otherwise it posts them as a form through an OkHttp call queued off
 * the main thread. A "success" status stores the returned app_token and the trimmed name, then
 * opens MainActivity and finishes this screen. A network failure, any other status or a body that
 * is not JSON each end in a toast and leave the screen open. OkHttp runs its callbacks on its own
 * thread, so every view or activity step inside them goes through runOnUiThread.
 */
package fun.braronix.app.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import fun.braronix.app.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the name and password to the portal. On success the token and the name are saved in
 * "UserPrefs", where the other pages read them, and MainActivity opens.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Bound once in onCreate; login() reads them on each tap of the button.
     */
    private EditText etUsername;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // Only the name is trimmed: "  demo " is sent and saved as "demo", while a password is
        // sent exactly as typed, spaces included.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        // 用户名或密码为空时不发送请求
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // A new client is built for each attempt. A connect or read that takes longer than 10
        // seconds ends in onFailure, not onResponse.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        FormBody requestBody = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .build();

        Request request = new Request.Builder()
                .url("https://uc.portal.example/api/app/login.php")
                .post(requestBody)
                .build();

        // enqueue returns at once; one of the two callbacks below runs later on an OkHttp thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The toast shows the exception's own message after the fixed prefix, for example
                // the text of a timeout.
                runOnUiThread(() -> Toast.makeText(LoginActivity.this, "网络错误: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed whatever the HTTP status is; only its JSON decides
                // success.
                String responseBody = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // A missing "status" falls back to "", so it counts as a refusal rather than
                    // throwing.
                    if ("success".equals(jsonObject.optString("status", ""))) {
                        // getString throws when "app_token" is absent. That happens before apply()
                        // runs, so such an answer saves nothing and lands in the catch below.
                        // apply() updates the in-memory preferences at once, so MainActivity can
                        // read the token as soon as it starts.
                        getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
                                .putString("auth_token", jsonObject.getString("app_token"))
                                .putString("auth_user", username)
                                .apply();
                        runOnUiThread(() -> {
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            // Finishing here keeps back in MainActivity from returning to the
                            // login screen.
                            finish();
                        });
                    } else {
                        // The portal's own "msg" is shown when present, otherwise the default
                        // failure text.
                        String msg = jsonObject.optString("msg", "登录失败");
                        runOnUiThread(() -> Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show());
                    }
                } catch (JSONException e) {
                    // Reached for a body that is not JSON, and for a success answer with no token.
                    runOnUiThread(() -> Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show());
                }
            }
        });
    }
}
