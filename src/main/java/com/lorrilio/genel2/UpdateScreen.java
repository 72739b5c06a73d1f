/*
 * Shows a full-screen update dialog that the user cannot dismiss, for a release described by a
 * JSON object. It downloads that APK on a background executor into the cache, checks it, and hands
 * it to the Android package installer. show() builds the views and keeps the progress bar, status
 * text and action button in fields. prepare(), displayProgress() and install() later change those
 * fields through app.ui posts. The button runs prepare() until verified is set, then runs
 * install(). A download is renamed into place only after valid() accepts it.
 */
package com.lorrilio.genel2;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateScreen {
    /**
     * 150 MiB (157,286,400 bytes), the upper limit for the declared size, for the bytes read and
     * for the file length checked in valid().
     */
    private static final long MAX = 150L * 1024L * 1024L;
    private final MainActivity app;
    private final JSONObject release;
    /**
     * optInt gives 0 when version_code is missing. The value names the cache file and must equal
     * the archive's versionCode.
     */
    private final int version;
    /**
     * Zero or negative means the size is unknown: valid() skips the exact-length check and the
     * download falls back to the Content-Length header.
     */
    private final long expectedSize;
    /**
     * For version 42 this is cacheDir/updates/release-42.apk, so a cached file from another
     * version is never picked up as this one.
     */
    private final File apk;
    private ProgressBar progress;
    private TextView status;
    private Button action;
    /**
     * Set only on the UI thread after prepare() succeeds. It switches the button from preparing to
     * installing.
     */
    private boolean verified;

    UpdateScreen(MainActivity app, JSONObject release) {
        this.app = app;
        this.release = release;
        version = release.optInt("version_code");
        expectedSize = release.optLong("size");
        apk = new File(new File(app.getCacheDir(), "updates"), "release-" + version + ".apk");
    }

    void show() {
        Dialog d = new Dialog(app); d.requestWindowFeature(Window.FEATURE_NO_TITLE); d.setCancelable(false);
        LinearLayout root = app.column(); root.setBackgroundColor(Color.BLACK);
        // Height 0 with weight 1 lets the scroll area take only the leftover space, so the bottom
        // panel with the button always stays on screen.
        ScrollView scroll = new ScrollView(app); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout body = app.column(); body.setPadding(app.dp(20), app.dp(24), app.dp(20), app.dp(18)); scroll.addView(body);
        ImageView logo = new ImageView(app); logo.setImageResource(R.drawable.golden_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        body.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, app.dp(66)));
        TextView title = app.text("Yeni güncelleme mevcut", 26, 0xFFF5F3EF);
        title.setGravity(Gravity.CENTER); body.addView(title);
        TextView version = app.text(BuildConfig.VERSION_NAME + "   →   " + release.optString("version_name"), 21, BuildConfig.ACCENT);
        version.setGravity(Gravity.CENTER); body.addView(version);
        body.addView(app.text("Devam etmek için uygulamayı güncelleyin.", 15, 0xFFF5F3EF));
        if (expectedSize > 0) body.addView(app.text("Güncelleme boyutu: " + size(expectedSize), 14, BuildConfig.ACCENT));
        String notes = release.optString("notes").trim();
        if (!notes.isEmpty()) {
            LinearLayout box = app.column(); box.setPadding(app.dp(15), app.dp(13), app.dp(15), app.dp(13));
            box.setBackground(app.bg(BuildConfig.PANEL, 16, false)); box.addView(app.text("Yenilikler", 17, 0xFFF5F3EF));
            box.addView(app.text(notes, 14, 0xFFF5F3EF)); body.addView(box);
        }
        TextView help = app.text("APK indirildikten sonra Android’in kurulum ekranı açılır. Gerekirse bu uygulamadan yüklemeye izin verin.", 14, 0xFFF5F3EF);
        help.setVisibility(View.GONE);
        // Each tap toggles the help text between GONE and VISIBLE.
        body.addView(app.button("Nasıl yüklenir?", () -> help.setVisibility(help.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)));
        body.addView(help);

        LinearLayout bottom = app.column(); bottom.setBackgroundColor(BuildConfig.PANEL); bottom.setPadding(app.dp(20), app.dp(12), app.dp(20), app.dp(18));
        // A polite live region makes screen readers announce each new status text.
        status = app.text("", 14, 0xFFF5F3EF); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); bottom.addView(status);
        progress = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setVisibility(View.GONE);
        progress.setProgressTintList(ColorStateList.valueOf(BuildConfig.ACCENT)); bottom.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, app.dp(14)));
        action = app.button("Güncellemeyi indir", () -> { if (verified) install(); else prepare(); }); bottom.addView(action); root.addView(bottom);
        // The window is given its background and full-screen size only after show().
        d.setContentView(root); d.show(); d.getWindow().setBackgroundDrawableResource(android.R.color.black);
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A cached APK is checked right away. If it still passes, it waits for a tap instead of
        // auto-installing.
        if (apk.isFile()) prepare();
    }

    /**
     * Divides by 1,048,576 and keeps one decimal with Turkish formatting, so 5,242,880 bytes
     * becomes "5,0 MB".
     */
    private static String size(long bytes) {
        return String.format(Locale.forLanguageTag("tr-TR"), "%.1f MB", bytes / 1_048_576d);
    }

    /**
     * The button stays disabled until the worker posts success or failure, which keeps two runs
     * from sharing the .part file.
     */
    private void prepare() {
        action.setEnabled(false); progress.setVisibility(View.VISIBLE); progress.setIndeterminate(true); status.setText("Güncelleme hazırlanıyor…");
        app.io.execute(() -> {
            // Bytes go to a sibling .part file, which is deleted on any failure, so the final name
            // only ever holds a file that passed valid().
            File part = new File(apk.getPath() + ".part");
            try {
                // A cached APK that fails the checks is removed so that the code below downloads
                // it again.
                if (apk.isFile() && !valid(apk)) apk.delete();
                // Install automatically only when the APK had to be downloaded now.
                boolean ready = apk.isFile();
                if (!ready) {
                    if (!apk.getParentFile().isDirectory() && !apk.getParentFile().mkdirs()) throw new IOException("İndirme klasörü açılamadı.");
                    String url = release.optString("apk_url");
                    // The URL must be a hash-named APK under one of the two bases. Anything else
                    // stops before any connection is made.
                    if (!allowedReleaseUrl(url, "https://app.updates.example/mobile-app/") && !allowedReleaseUrl(url, MainActivity.RECOVERY)) throw new IOException("Geçersiz güncelleme adresi.");
                    // With redirects off, a 3xx answer is not followed. It shows up as a non-200
                    // code and fails on the next line.
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(30000);
                    try {
                        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("APK indirilemedi.");
                        // The declared release size is preferred. getContentLengthLong() returns
                        // -1 when unknown, and total <= 0 later gives an indeterminate bar with no
                        // overrun check.
                        long total = expectedSize > 0 ? expectedSize : c.getContentLengthLong();
                        if (total > MAX) throw new IOException("APK boyut sınırı aşıldı.");
                        long done = 0, posted = 0; byte[] b = new byte[65536];
                        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                            for (int n; (n = in.read(b)) != -1; ) {
                                // The counter is checked before writing, so a stream longer than
                                // expected aborts without putting the extra bytes on disk.
                                done += n; if (done > MAX || (total > 0 && done > total)) throw new IOException("APK boyutu uyuşmuyor.");
                                out.write(b, 0, n);
                                // Post progress every 128 KB and once at the end.
                                if (done - posted >= 128 * 1024 || done == total) { long same = done; app.ui.post(() -> displayProgress(same, total)); posted = done; }
                            }
                        }
                    } finally { c.disconnect(); }
                    // renameTo returning false counts as a failure too, so no partly moved file is
                    // reported as ready.
                    if (!valid(part) || !part.renameTo(apk)) throw new IOException("APK imzası, paket adı veya dosya özeti uyuşmuyor.");
                }
                // Skips UI work if the activity is gone. Installs at once only after a fresh
                // download; a cached file waits for the tap.
                app.ui.post(() -> { if (app.isDestroyed()) return; verified = true; progress.setIndeterminate(false); progress.setProgress(100); status.setText("Güncelleme hazır."); action.setText("Kurulumu başlat"); action.setEnabled(true); if (!ready) install(); });
            } catch (Exception e) { part.delete(); app.ui.post(() -> { if (app.isDestroyed()) return; progress.setVisibility(View.GONE); status.setText(e.getMessage()); action.setText("Tekrar dene"); action.setEnabled(true); }); }
        });
    }

    /**
     * Percent uses long math: 3,145,728 of 6,291,456 gives 50 and "%50 · 3,0 MB / 6,0 MB".
     */
    private void displayProgress(long done, long total) {
        progress.setIndeterminate(total <= 0); if (total > 0) { int pct = (int) (done * 100 / total); progress.setProgress(pct); status.setText("%" + pct + "  ·  " + size(done) + " / " + size(total)); }
        else status.setText("İndiriliyor: " + size(done));
    }

    // Accepts only a hash-named APK directly under the release folder of the given base.
    static boolean allowedReleaseUrl(String url, String base) {
        // Without the prefix, rest is empty and fails the pattern. '/' and uppercase hex never
        // match, so subfolders and other names are rejected.
        String prefix = base + "assets/releases/", rest = url.startsWith(prefix) ? url.substring(prefix.length()) : "";
        return rest.matches("[a-f0-9]{32}[.]apk");
    }

    // Checks size, SHA-256, package name, version code and that the signers match the installed app.
    private boolean valid(File file) throws Exception {
        // Empty files and files over MAX are rejected before any hashing. When the size is known,
        // the length must match it exactly.
        if (file.length() < 1 || file.length() > MAX || (expectedSize > 0 && file.length() != expectedSize)) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) { byte[] b = new byte[65536]; for (int n; (n = in.read(b)) != -1; ) digest.update(b, 0, n); }
        // Builds lowercase hex two digits per byte. The comparison ignores case, and a missing
        // sha256 field yields "" and never matches.
        StringBuilder hex = new StringBuilder(); for (byte x : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", x));
        if (!hex.toString().equalsIgnoreCase(release.optString("sha256"))) return false;
        PackageManager pm = app.getPackageManager();
        // Android P and later report signers through signingInfo. Older releases only fill the
        // signatures array.
        int signingFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo update = pm.getPackageArchiveInfo(file.getPath(), signingFlag);
        // The archive must carry this app's package name and exactly the announced version code.
        // getPackageArchiveInfo returns null for a file it cannot parse.
        if (update == null || !app.getPackageName().equals(update.packageName) || update.versionCode != version) return false;
        PackageInfo current = pm.getPackageInfo(app.getPackageName(), signingFlag);
        Signature[] currentSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && current.signingInfo != null ? current.signingInfo.getApkContentsSigners() : current.signatures;
        Signature[] updateSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && update.signingInfo != null ? update.signingInfo.getApkContentsSigners() : update.signatures;
        // Arrays.equals compares the signers in order with Signature.equals. An installed app
        // reporting no signers fails rather than matching an empty set.
        return currentSigners != null && currentSigners.length > 0 && Arrays.equals(currentSigners, updateSigners);
    }

    private void install() {
        try {
            // On Android O and later, without install permission the user is sent to the settings
            // page and the method returns. Since verified is already true, the next tap calls
            // install() again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.getPackageManager().canRequestPackageInstalls()) {
                status.setText("Yüklemeye izin verdikten sonra Kurulumu başlat’a dokunun.");
                app.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + app.getPackageName()))); return;
            }
            // getUriForFile throws if no provider with this authority covers the cache path. The
            // catch turns that into a status message.
            Uri u = FileProvider.getUriForFile(app, app.getPackageName() + ".files", apk);
            // The read grant lets the installer open the content URI without direct file access.
            app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) { status.setText("Android kurulum ekranı açılamadı. Tekrar deneyin."); }
    }
}
