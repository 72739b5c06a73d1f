/*
 * Stand-in for the app's server (https://app.orbit.example/orbit-app/) and its update host
 * (https://app.updates.example/mobile-app/), which cannot be had here. It listens on 127.0.0.1:443
 * (stubs/hosts points both names at it) with a certificate for both names made when it starts.
 * It signs users in, keeps their FCM tokens, creates and sends push messages, records receipts and
 * serves uploads and releases from a folder.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppServer implements AutoCloseable {
    static final String APP = "app.orbit.example", UPDATES = "app.updates.example", ROUTE = "orbit-app";
    private final Path files;
    private final HttpsServer https;
    private final KeyStore identity = KeyStore.getInstance("PKCS12");
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> sent = new ConcurrentHashMap<>();
    private final Map<String, List<String>> receipts = new ConcurrentHashMap<>();
    private final AtomicLong lastMessage = new AtomicLong();

    /** Serves GET /orbit-app/assets/… and /mobile-app/assets/… from files/orbit-app/assets/… and files/mobile-app/assets/…. */
    public AppServer(Path files) throws Exception {
        this.files = files.toAbsolutePath().normalize();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Date now = new Date();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(new X500Name("CN=" + APP), BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60_000),
                new Date(now.getTime() + 86_400_000), new X500Name("CN=" + APP), pair.getPublic())
                .addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName[] {new GeneralName(GeneralName.dNSName, APP), new GeneralName(GeneralName.dNSName, UPDATES)}))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        identity.load(null);
        identity.setKeyEntry("server", pair.getPrivate(), new char[0], new X509Certificate[] {certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", this::handle);
        https.start();
    }

    /** What a device that trusts this server's certificate connects with. */
    public SSLSocketFactory trustingClient() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null);
        trusted.setCertificateEntry("server", identity.getCertificate("server"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    /** Signs a user in and returns the bearer token of the new session. */
    public String signIn(String user) {
        String token = new BigInteger(130, new SecureRandom()).toString(32);
        sessions.put(token, user);
        return token;
    }

    public String fcmToken(String user) {
        return fcmTokens.get(user);
    }

    /** Creates a push message and returns its FCM data; it counts as sent once send is called. */
    public Map<String, String> create(String title, String body, String link, String image) {
        Map<String, String> data = new HashMap<>();
        data.put("message_id", String.valueOf(lastMessage.incrementAndGet()));
        data.put("title", title);
        data.put("body", body);
        data.put("link", link);
        data.put("image", image);
        data.put("golden_app", ROUTE);
        return data;
    }

    /** Sends a created message through FCM: returns the data that FCM delivers to the device. */
    public Map<String, String> send(Map<String, String> message) {
        // No request goes to FCM here: the stub only marks the message id as sent, so later
        // push-receipt posts for it are accepted, and hands back the same map it was given as the
        // data a device would receive.
        sent.put(message.get("message_id"), true);
        return message;
    }

    /** The receipt states recorded for a message, waiting up to five seconds until there are at least count. */
    public List<String> receipts(String messageId, int count) throws InterruptedException {
        List<String> states = receipts.computeIfAbsent(messageId, id -> new ArrayList<>());
        synchronized (states) {
            for (long end = System.currentTimeMillis() + 5000; states.size() < count && System.currentTimeMillis() < end; ) states.wait(100);
            return new ArrayList<>(states);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", ""), path = exchange.getRequestURI().getPath();
            String user = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
            if (host.equals(APP) && exchange.getRequestMethod().equals("POST") && path.startsWith("/" + ROUTE + "/api/")) {
                int status = user == null ? 401 : api(user, path, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                reply(exchange, status, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String assets = "/" + (host.equals(APP) ? ROUTE : host.equals(UPDATES) ? "mobile-app" : "-") + "/assets/";
            Path file = files.resolve(path.substring(1)).normalize();
            if (exchange.getRequestMethod().equals("GET") && path.startsWith(assets) && file.startsWith(files) && Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        }
    }

    /** A signed-in user's POST under /orbit-app/api/: returns its status. */
    private int api(String user, String path, JSONObject body) throws JSONException {
        if (path.equals("/" + ROUTE + "/api/push-token")) {
            fcmTokens.put(user, body.getString("fcm_token"));
            return 200;
        }
        if (!path.equals("/" + ROUTE + "/api/push-receipt")) return 404;
        if (!sent.containsKey(body.getString("message_id"))) return 409;
        List<String> states = receipts.computeIfAbsent(body.getString("message_id"), id -> new ArrayList<>());
        synchronized (states) {
            states.add(body.getString("state"));
            states.notifyAll();
        }
        return 200;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        https.stop(0);
        ((java.util.concurrent.ExecutorService) https.getExecutor()).shutdownNow();
    }
}
