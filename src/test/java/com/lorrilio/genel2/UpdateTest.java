/*
 * Robolectric tests of the update flow that Bridge.update starts. A release JSON from the page
 * opens UpdateScreen, which downloads the APK from a local AppServer and checks it against the
 * release and the installed app. It then sends the user to the install settings or to the
 * installer. Each release is a real APK built by aapt from the app's manifest, served from the
 * temporary folder and registered with the shadow package manager. The tests read and tap the
 * dialog through its TextViews and run the main looper while the download works off it.
 */
package com.lorrilio.genel2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * UPDATES is a second base the release checks accept; NAME is 32 lowercase hex characters plus
     * .apk, a name allowedReleaseUrl accepts where update.apk is refused.
     */
    private static final String UPDATES = "https://app.updates.example/mobile-app/", NAME = "0123456789abcdef0123456789abcdef.apk";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private AppServer server;
    private MainActivity activity;
    private MainActivity.Bridge bridge;
    private PackageManager pm;
    private ShadowPackageManager packages;
    private File cached;
    /**
     * Two different signers: ours signs the installed app and theirs signs the foreign APK in the
     * mismatch test.
     */
    private final Signature ours = new Signature("0102"), theirs = new Signature("0304");

    @Before
    public void start() throws Exception {
        server = new AppServer(folder.getRoot().toPath());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingClient());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = MainActivityTest.bridge(activity);
        pm = activity.getPackageManager();
        packages = shadowOf(pm);
        // Installs start out not allowed, so the first install attempt opens the unknown-sources
        // settings.
        packages.setCanRequestPackageInstalls(false);
        // Gives the installed package the signer each downloaded APK is compared with.
        signed(packages.getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID), ours);
        // Where a version 26 release is cached; the tests also check a .part file beside it.
        cached = new File(activity.getCacheDir(), "updates/release-26.apk");
    }

    @After
    public void stop() {
        server.close();
    }

    private static PackageInfo signed(PackageInfo info, Signature signer) {
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {signer});
        return info;
    }

    /** Builds a real APK with aapt, serves it under base and returns a release of version 26 that offers it. */
    private JSONObject release(String base, String apkPackage, int apkVersion, Signature signer) throws Exception {
        // The served path is the base without scheme and host: UPDATES gives
        // mobile-app/assets/releases/NAME under the folder, RECOVERY gives
        // orbit-app/assets/releases/NAME.
        File apk = new File(folder.getRoot(), base.replaceFirst("https://[^/]+/", "") + "assets/releases/" + NAME);
        apk.getParentFile().mkdirs();
        File manifest = new File(folder.newFolder(), "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), Files.readString(Path.of("src/main/AndroidManifest.xml"))
            .replace("\"com.orbit\"", '"' + apkPackage + '"').replace("versionCode=\"25\"", "versionCode=\"" + apkVersion + '"'));
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // aapt must exit with 0, or the test fails here.
        assertEquals(0, aapt.waitFor());
        // The system reads an archive's signers; Robolectric cannot, so the host's part gives them.
        PackageInfo parsed = signed(pm.getPackageArchiveInfo(apk.getPath(), 0), signer);
        // The same parsed info is returned for the cached path and its .part file, so checks at
        // either stage see the chosen signer.
        packages.setPackageArchiveInfo(cached.getPath(), parsed);
        packages.setPackageArchiveInfo(cached.getPath() + ".part", parsed);
        StringBuilder sha256 = new StringBuilder();
        // Lowercase hex SHA-256 of the built APK, two digits per byte.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))) sha256.append(String.format("%02x", b));
        // version_code is always 26 whatever the APK holds, so an APK built with 27 does not
        // match.
        return new JSONObject().put("version_code", 26).put("version_name", "1.0.25").put("size", apk.length())
            .put("sha256", sha256).put("apk_url", base + "assets/releases/" + NAME).put("notes", "Hızlı açılış");
    }

    private static List<TextView> views(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static List<TextView> views() {
        return views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
    }

    private List<String> screen() {
        return views().stream().map(view -> view.getText().toString()).collect(Collectors.toList());
    }

    private void tap(String label) {
        // Clicks the first TextView, buttons included, whose text equals the label; if there is
        // none, get throws NoSuchElementException.
        views().stream().filter(view -> view.getText().toString().equals(label)).findFirst().get().performClick();
    }

    /** Runs the main looper until the screen shows text, while the download runs on MainActivity.io. */
    private void await(String text) throws InterruptedException {
        // Polls every 20 ms for up to 10 s and runs queued main-thread work each time, so results
        // posted from the download thread appear.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (screen().contains(text)) return;
        }
        fail("not shown: " + text + " in " + screen());
    }

    private void offer(JSONObject release) {
        bridge.update(release.toString());
        // Bridge.update posts the screen to the main handler, so idling the looper shows it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        offer(release(UPDATES, BuildConfig.APPLICATION_ID, 26, ours));
        assertTrue(screen().containsAll(List.of("Yeni güncelleme mevcut", "Güncelleme boyutu: 0,0 MB", "Hızlı açılış")));
        tap("Güncellemeyi indir");
        await("Yüklemeye izin verdikten sonra Kurulumu başlat’a dokunun.");
        // Installs are not yet allowed, so the app opens the unknown-sources settings and waits.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        packages.setCanRequestPackageInstalls(true);
        // Once installs are allowed, the tap hands the cached file to the installer through the
        // app's content URI.
        tap("Kurulumu başlat");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.orbit.files/updates/release-26.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void releaseThatIsNotNewerShowsNothing() throws Exception {
        // Equal and older version codes both leave no dialog.
        offer(new JSONObject().put("version_code", BuildConfig.VERSION_CODE));
        offer(new JSONObject().put("version_code", BuildConfig.VERSION_CODE - 1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void onlyHashNamedApksInTheReleaseFoldersAreAllowed() throws Exception {
        assertTrue(UpdateScreen.allowedReleaseUrl(UPDATES + "assets/releases/" + NAME, UPDATES));
        assertTrue(UpdateScreen.allowedReleaseUrl(MainActivity.RECOVERY + "assets/releases/" + NAME, MainActivity.RECOVERY));
        // Another host, another folder and a name not of the hash form are all rejected.
        assertFalse(UpdateScreen.allowedReleaseUrl("https://evil.example/mobile-app/assets/releases/" + NAME, UPDATES));
        assertFalse(UpdateScreen.allowedReleaseUrl(UPDATES + "assets/uploads/" + NAME, UPDATES));
        assertFalse(UpdateScreen.allowedReleaseUrl(UPDATES + "assets/releases/update.apk", UPDATES));
        // A release whose apk_url is on another host ends in an error and a retry button instead
        // of a download.
        offer(release(UPDATES, BuildConfig.APPLICATION_ID, 26, ours).put("apk_url", "https://evil.example/mobile-app/assets/releases/" + NAME));
        tap("Güncellemeyi indir");
        await("Geçersiz güncelleme adresi.");
        assertTrue(screen().contains("Tekrar dene"));
    }

    @Test
    public void downloadThatDoesNotMatchTheReleaseIsRefused() throws Exception {
        // Four mismatches: a wrong sha256, another package, an APK with versionCode 27 against the
        // release's 26, and a foreign signer. Each must end with the error and leave neither the
        // cached file nor its .part.
        for (JSONObject release : List.of(
                release(UPDATES, BuildConfig.APPLICATION_ID, 26, ours).put("sha256", "00"),
                release(UPDATES, "com.other", 26, ours),
                release(UPDATES, BuildConfig.APPLICATION_ID, 27, ours),
                release(UPDATES, BuildConfig.APPLICATION_ID, 26, theirs))) {
            offer(release);
            tap("Güncellemeyi indir");
            await("APK imzası, paket adı veya dosya özeti uyuşmuyor.");
            assertFalse(cached.exists() || new File(cached.getPath() + ".part").exists());
        }
    }

    @Test
    public void cachedApkIsCheckedAgainAndWaitsForATap() throws Exception {
        // Uses the RECOVERY base, so the APK is served under orbit-app/.
        JSONObject release = release(MainActivity.RECOVERY, BuildConfig.APPLICATION_ID, 26, ours);
        byte[] served = Files.readAllBytes(new File(folder.getRoot(), "orbit-app/assets/releases/" + NAME).toPath());
        cached.getParentFile().mkdirs();
        // Puts the exact served bytes in the cache before the offer.
        Files.write(cached.toPath(), served);
        offer(release);
        await("Güncelleme hazır.");
        // A cached APK that passes the checks is shown as ready, and nothing is launched until the
        // user taps.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Zero bytes of the same length replace the cache, so the file no longer matches the
        // release.
        Files.write(cached.toPath(), new byte[served.length]);
        offer(release);
        await("Yüklemeye izin verdikten sonra Kurulumu başlat’a dokunun.");
        // The bad cache was downloaded again and replaced with the served bytes.
        assertArrayEquals(served, Files.readAllBytes(cached.toPath()));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
