/*
 * Robolectric tests of the push path against a local AppServer. The page stores a session through
 * the bridge, and messages are made on the server and handed straight to
 * GoldenMessagingService.onMessageReceived. The tests then check the notifications posted and the
 * receipts the server got. Each test gets a new server in a temporary folder, an activity for its
 * bridge and a created messaging service. Notifications are allowed unless the test denies them.
 */
package com.lorrilio.genel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import com.google.firebase.messaging.RemoteMessage;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The server's files live here, and the image test writes uploads under it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private AppServer server;
    private MainActivity.Bridge bridge;
    private GoldenMessagingService messaging;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("golden", Context.MODE_PRIVATE);
    /**
     * Robolectric's notification manager records every posted notification for the assertions.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void start() throws Exception {
        server = new AppServer(folder.getRoot().toPath());
        // Lets the app's HTTPS connections accept the test server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingClient());
        bridge = MainActivityTest.bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        messaging = Robolectric.buildService(GoldenMessagingService.class).create().get();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Signs in on the server and hands the bridge the session JSON the web app would send, with
     * installation inst-1 and OneSignal id os-1. Floor and reset flag are chosen per test, and the
     * bearer token is returned.
     */
    private String signIn(long floor, boolean reset) throws Exception {
        String token = server.signIn("ayse");
        bridge.session(new JSONObject().put("token", token).put("installation", "inst-1")
            .put("push_config", new JSONObject().put("onesignal_app_id", "os-1"))
            .put("notification_floor", floor).put("reset_required", reset).toString());
        return token;
    }

    private void deliver(Map<String, String> data) {
        // RemoteMessage is built from a Bundle, so each data pair is copied into one.
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        messaging.onMessageReceived(new RemoteMessage(bundle));
    }

    private Map<String, String> message(String link, String image) {
        // Creates a message on the server, sends it and returns the data map a push would carry,
        // including message_id.
        return server.send(server.create("Kampanya", "Yeni fırsatlar", link, image));
    }

    @Test
    public void sessionStoresWhatTheOtherJobsRead() throws Exception {
        String token = signIn(12, true);
        assertEquals(token, prefs.getString("token", ""));
        assertEquals("inst-1", prefs.getString("installation", ""));
        assertEquals("os-1", new JSONObject(prefs.getString("push_config", "")).getString("onesignal_app_id"));
        assertEquals(12, prefs.getLong("notification_floor", 0));
        assertTrue(prefs.getBoolean("reset_required", false));
    }

    @Test
    public void newTokenIsKeptAndUploadedWithTheSessionBearer() throws Exception {
        // Before any session, the token is kept locally but not uploaded.
        messaging.onNewToken("fcm-before-session");
        assertEquals("fcm-before-session", bridge.pushToken());
        assertEquals(null, server.fcmToken("ayse"));
        signIn(0, false);
        // After sign-in, a new token is uploaded with the session's bearer and replaces the stored
        // one.
        messaging.onNewToken("fcm-2");
        assertEquals("fcm-2", server.fcmToken("ayse"));
        assertEquals("fcm-2", bridge.pushToken());
    }

    @Test
    public void messageIsShownOnceWithItsLinkAndReceiptIsSent() throws Exception {
        signIn(0, false);
        Map<String, String> data = message("/orbit-app/news/7", "");
        deliver(data);
        // The same message delivered twice shows one notification, yet a "received" receipt is
        // sent both times.
        deliver(data);
        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Kampanya", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yeni fırsatlar", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The tap intent targets MainActivity with the message's link and id, which open turns
        // into a page load and an "opened" receipt.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/orbit-app/news/7", tap.getStringExtra("link"));
        assertEquals(data.get("message_id"), tap.getStringExtra("message_id"));
        assertEquals(List.of("received", "received"), server.receipts(data.get("message_id"), 2));
    }

    @Test
    public void messagesNotForThisDeviceShowNothingAndSendNoReceipt() throws Exception {
        // The stored floor of 2 is what the atFloor message below is checked against.
        signIn(2, false);
        Map<String, String> other = message("", "");
        other.put("golden_app", "other-app");
        Map<String, String> atFloor = message("", "");
        deliver(other);
        deliver(atFloor);
        // A session that requires a reset blocks display.
        signIn(0, true);
        Map<String, String> afterReset = message("", "");
        deliver(afterReset);
        signIn(0, false);
        // With the permission denied, nothing is shown either.
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        Map<String, String> denied = message("", "");
        deliver(denied);
        assertEquals(0, notifications.size());
        for (Map<String, String> data : List.of(other, atFloor, afterReset, denied)) {
            // None of the four dropped messages sends a receipt.
            assertEquals(List.of(), server.receipts(data.get("message_id"), 0));
        }
    }

    @Test
    public void receiptRefusedBeforeTheMessageIsSentIsSentAgainOnce() throws Exception {
        signIn(0, false);
        // The message is created but not sent yet, so the server refuses the first receipt.
        Map<String, String> data = server.create("Kampanya", "Yeni fırsatlar", "", "");
        deliver(data);
        assertEquals(List.of(), server.receipts(data.get("message_id"), 0));
        server.send(data);
        // Advancing the main looper by 2.5 s runs the retry, which now succeeds, and exactly one
        // receipt arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(List.of("received"), server.receipts(data.get("message_id"), 1));
    }

    @Test
    public void uploadImageBecomesTheLargeIconAndOtherImagesGiveTheLauncherIcon() throws Exception {
        signIn(0, false);
        File uploads = new File(folder.getRoot(), "orbit-app/assets/uploads");
        uploads.mkdirs();
        // A 1000 by 600 image in the uploads folder; scaled to a width of 48 it is 48 × 600 / 1000
        // = 28.8 high, which the bitmap shows as 28.
        ImageIO.write(new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB), "png", new File(uploads, "ab12.png"));
        Map<String, String> inUploads = message("", "/orbit-app/assets/uploads/ab12.png");
        // Same file name, but on an absolute URL outside the uploads folder, so the launcher icon
        // is used.
        Map<String, String> outside = message("", "https://app.orbit.example/orbit-app/assets/ab12.png");
        deliver(inUploads);
        deliver(outside);
        // Notifications are looked up by the hashCode of their message id, which is the id they
        // were posted under.
        Bitmap upload = notifications.getNotification(inUploads.get("message_id").hashCode()).getLargeIcon().getBitmap();
        Bitmap launcher = notifications.getNotification(outside.get("message_id").hashCode()).getLargeIcon().getBitmap();
        // The notification scales its large icon to 48 px: the upload keeps its 5:3 shape, the icon is square.
        assertEquals(List.of(48, 28), List.of(upload.getWidth(), upload.getHeight()));
        assertEquals(List.of(48, 48), List.of(launcher.getWidth(), launcher.getHeight()));
    }

    @Test
    public void pageNotificationIsShown() throws Exception {
        signIn(0, false);
        // The page posts this notification itself, and the bridge returns true when it is shown.
        assertTrue(bridge.notify("41", "Sipariş", "Siparişiniz yolda", "/orbit-app/orders"));
        assertEquals("Sipariş", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tapOpensTheLinkAndSendsOpened() throws Exception {
        signIn(0, false);
        Map<String, String> data = message("/orbit-app/news/7", "");
        deliver(data);
        Intent tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Starting the activity from the tap intent loads the origin plus the link and adds
        // "opened" after "received".
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://app.orbit.example/orbit-app/news/7", shadowOf(MainActivityTest.web(opened)).getLastLoadedUrl());
        assertEquals(List.of("received", "opened"), server.receipts(data.get("message_id"), 2));
    }
}
