/*
 * Robolectric tests of MainActivity. They cover which URL the WebView loads at launch and on new
 * intents, the proof bridge method with the keystore stub installed, and how the push SDKs start
 * from stored settings and follow a new session. The static web and bridge helpers are shared with
 * PushTest and UpdateTest.
 */
package com.lorrilio.genel2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.google.firebase.FirebaseApp;
import com.onesignal.OneSignal;
import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebView web(MainActivity activity) {
        // setContentView makes the WebView the first and only child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        // Gives the very object MainActivity registered under "Golden", so tests call bridge
        // methods directly rather than from JavaScript.
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("Golden");
    }

    private static MainActivity.Bridge bridge() {
        // Each call builds and starts a new activity.
        return bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void startShowsTheAppAndNotificationLinksOpenUnderTheOrigin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        WebView web = web(controller.get());
        // The launch intent carries no link, so the base itself is loaded.
        assertEquals("https://app.orbit.example/orbit-app/", shadowOf(web).getLastLoadedUrl());

        controller.newIntent(new Intent(launch).putExtra("link", "/orbit-app/news/7"));
        assertEquals("https://app.orbit.example/orbit-app/news/7", shadowOf(web).getLastLoadedUrl());
        // The path matches, but the host does not, so RECOVERY is loaded instead.
        controller.newIntent(new Intent(launch).putExtra("link", "https://elsewhere.example/orbit-app/"));
        assertEquals(MainActivity.RECOVERY, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void proofSignsTheChallengeWithAKeyThatIsDeletedAfterwards() throws Exception {
        // Provides the AndroidKeyStore services that proof's key handling needs under Robolectric.
        Security.addProvider(new AndroidKeyStoreProvider());
        MainActivity.Bridge bridge = bridge();
        String challenge = Base64.encodeToString("nonce-7".getBytes(UTF_8), Base64.NO_WRAP);
        JSONObject proof = new JSONObject(bridge.proof(challenge));
        assertEquals(challenge, proof.getString("challenge"));
        // The stub's keys are never in secure hardware, so the proof reports false.
        assertFalse(proof.getBoolean("hardware"));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        // The first certificate of the chain holds the public key that must verify the signature
        // over the raw challenge bytes.
        signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Base64.decode(proof.getJSONArray("chain").getString(0), Base64.NO_WRAP))));
        signature.update("nonce-7".getBytes(UTF_8));
        assertTrue(signature.verify(Base64.decode(proof.getString("signature"), Base64.NO_WRAP)));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Nothing is left in the store once the proof has been made.
        assertEquals(0, keyStore.size());
        // "A" is not valid Base64, so the answer is empty.
        assertEquals("", bridge.proof("A"));
    }

    @Test
    public void pushSdksStartOnlyWithTheirStoredIdsAndFollowTheSession() throws Exception {
        GoldenApplication app = (GoldenApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("golden", Context.MODE_PRIVATE).edit().putString("installation", "inst-1")
            .putString("push_config", new JSONObject().put("fcm_app_id", "1:42:android:ab").toString()).commit();
        app.onCreate();
        // Only fcm_app_id is stored, so Firebase is not initialised and OneSignal stays off.
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        assertFalse(GoldenApplication.osStarted);
        app.getSharedPreferences("golden", Context.MODE_PRIVATE).edit().putString("push_config", new JSONObject().put("fcm_app_id", "1:42:android:ab")
            .put("fcm_api_key", "AIzaTestKey").put("fcm_project_id", "orbit-test").put("fcm_sender_id", "42")
            .put("onesignal_app_id", "b2f7f966-d8cc-11e4-bed1-df8f05be55ba").toString()).commit();
        app.onCreate();
        // With the full FCM set and a OneSignal id, both SDKs start, and OneSignal logs in with
        // the stored installation.
        assertEquals("AIzaTestKey", FirebaseApp.getApps(app).get(0).getOptions().getApiKey());
        assertTrue(GoldenApplication.osStarted);
        assertEquals("inst-1", OneSignal.getUser().getExternalId());
        // A session from the page moves the OneSignal external id to the new installation.
        bridge().session(new JSONObject().put("installation", "inst-2").toString());
        assertEquals("inst-2", OneSignal.getUser().getExternalId());
    }
}
