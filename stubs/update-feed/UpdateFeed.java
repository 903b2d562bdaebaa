// Stand-in for the update feed https://updates.example/homepayroll/android/latest.json, which can't be
// had here. It serves that feed over HTTPS on this machine for one APK: versionCode, versionName,
// apkUrl (relative to the feed), the APK's SHA-256 and notes, and the APK itself beside it.
// make.sh makes its key, the trust store, the hosts file and a signed APK.
// Usage: java UpdateFeed.java SERVER_P12 APK VERSION_CODE VERSION_NAME [NOTES] [PORT, default 443]
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateFeed {
    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(args[0])) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        byte[] apk = Files.readAllBytes(Path.of(args[1]));
        String apkName = "homepayroll-" + args[2] + ".apk";
        String feed = String.format("{\"versionCode\": %d, \"versionName\": \"%s\", \"apkUrl\": \"%s\", \"sha256\": \"%s\", \"notes\": \"%s\"}",
            Integer.parseInt(args[2]), json(args[3]), apkName,
            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)),
            json(args.length > 4 ? args[4] : ""));
        Map<String, byte[]> files = Map.of(
            "/homepayroll/android/latest.json", feed.getBytes(StandardCharsets.UTF_8),
            "/homepayroll/android/" + apkName, apk);

        int port = args.length > 5 ? Integer.parseInt(args[5]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type",
                body == apk ? "application/vnd.android.package-archive" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Update feed for " + apkName + " at https://updates.example:" + port + "/homepayroll/android/latest.json");
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
