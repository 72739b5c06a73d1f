/*
 * Runs the web app in a single WebView and gives it native features through Bridge, which the page
 * reaches as window.Golden. Each launch or new intent goes through open: it loads the intent's
 * link only if it lies under RECOVERY, otherwise RECOVERY itself. When the intent carries a
 * message id, open then sends an "opened" ack on the io pool. Bridge methods store the session in
 * the "golden" preferences, read the push token, post notifications, offer updates through the ui
 * handler and sign challenges.
 */
package com.lorrilio.genel2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.onesignal.OneSignal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the web app in a WebView and gives it the native side through the "Golden" bridge. Links
 * from notifications open only inside the app's own base; anything else opens the base itself.
 */
public class MainActivity extends Activity {
    static final String RECOVERY = BuildConfig.APP_ORIGIN + "/" + BuildConfig.APP_ROUTE + "/";
    final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Bridge calls arrive on the WebView's own thread, so anything that builds UI is posted
     * through this main-thread handler.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    private WebView web;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // GoldenMessagingService.show posts nothing on API 33+ until this is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 1);
        }
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Registered before open loads the first page, because WebView injects interfaces on the
        // next page load.
        web.addJavascriptInterface(new Bridge(), "Golden");
        setContentView(web);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    // A "/" link is taken relative to the origin, as notification images are.
    private void open(Intent intent) {
        String link = intent.getStringExtra("link");
        String url = link == null ? "" : link.startsWith("/") ? BuildConfig.APP_ORIGIN + link : link;
        web.loadUrl(url.startsWith(RECOVERY) ? url : RECOVERY);
        String id = intent.getStringExtra("message_id");
        if (id != null) io.execute(() -> GoldenMessagingService.ack(this, id, "opened"));
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    int dp(int value) {
        // Rounds to the nearest pixel; at density 2.0, dp(14) gives 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    TextView text(String value, int sizeSp, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        text.setPadding(0, dp(4), 0, dp(4));
        return text;
    }

    GradientDrawable bg(int color, int radiusDp, boolean outlined) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(radiusDp));
        if (outlined) background.setStroke(dp(1), BuildConfig.ACCENT);
        return background;
    }

    Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xFFF5F3EF);
        button.setBackground(bg(BuildConfig.PANEL, 14, true));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /** What the web app calls as window.Golden; it runs on the WebView's bridge thread. */
    final class Bridge {
        @JavascriptInterface
        public void session(String json) {
            try {
                // Missing fields are stored as empty text, 0 or false, except push_config, which
                // falls back to an empty JSON object. JSON that fails to parse leaves the
                // preferences untouched.
                JSONObject session = new JSONObject(json);
                String installation = session.optString("installation");
                getSharedPreferences("golden", MODE_PRIVATE).edit()
                    .putString("token", session.optString("token"))
                    .putString("installation", installation)
                    .putString("push_config", session.optString("push_config", "{}"))
                    .putLong("notification_floor", session.optLong("notification_floor"))
                    .putBoolean("reset_required", session.optBoolean("reset_required"))
                    .apply();
                // OneSignal switches to the new installation only after the application has
                // started it, and only for a non-empty id.
                if (GoldenApplication.osStarted && !installation.isEmpty()) OneSignal.login(installation);
            } catch (JSONException ignored) {
            }
        }

        @JavascriptInterface
        public String pushToken() {
            // Gives the token the messaging service stored, or an empty string before one has
            // arrived.
            return getSharedPreferences("golden", MODE_PRIVATE).getString("fcm_token", "");
        }

        @JavascriptInterface
        public boolean notify(String id, String title, String body, String link) {
            return GoldenMessagingService.show(MainActivity.this, id, title, body, link);
        }

        @JavascriptInterface
        public void update(String json) {
            try {
                JSONObject release = new JSONObject(json);
                // A missing or non-numeric version_code reads as 0 and is never newer. The screen
                // is built on the main thread through ui.
                if (release.optInt("version_code") > BuildConfig.VERSION_CODE) ui.post(() -> new UpdateScreen(MainActivity.this, release).show());
            } catch (JSONException ignored) {
            }
        }

        // An empty answer tells the page that no proof could be made.
        @JavascriptInterface
        public String proof(String challenge) {
            try {
                // A challenge that is not valid Base64, such as "A", throws here and gets the
                // empty answer, as does any failure while making the proof.
                return DeviceKeyProof.createProof(Base64.decode(challenge, Base64.NO_WRAP)).toString();
            } catch (Exception e) {
                return "";
            }
        }
    }
}
