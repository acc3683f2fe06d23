/*
 * Stand-in for the store-config server behind PubConfig.UWEB
 * (https://api.config-service.example/api/v1/other/get/store), which can't be had here.
 * Run it from the project's root with the JDK alone, as root: java stubs/StoreServer.java
 * It listens on 127.0.0.1:443 and answers POST /api/v1/other/get/store from its form: the channel
 * `ch` is looked up in stubs/channels.properties (channel = status,home URL). A known channel gets
 * {"code":200,"info":"<status>:<url>"}, an unknown one {"code":200,"info":"0"}, and a form without
 * `ch` or `vr` {"code":400,"info":""}. At its first start keytool makes its certificate for
 * api.config-service.example in stubs/store.p12 (password changeit, not committed), which the app
 * is pointed at with -Djavax.net.ssl.trustStore.
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {

    static final String HOST = "api.config-service.example";
    static final String PATH = "/api/v1/other/get/store";
    static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        Path store = Paths.get("stubs/store.p12");
        if (!Files.exists(store)) {
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", HOST, "-keyalg", "RSA",
                    "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        Properties channels = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/channels.properties"))) {
            channels.load(in);
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, exchange -> {
            if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String json;
            if (form.get("ch") == null || form.get("vr") == null) {
                json = "{\"code\":400,\"info\":\"\"}";
            } else if (channels.getProperty(form.get("ch")) == null) {
                json = "{\"code\":200,\"info\":\"0\"}";
            } else {
                String[] entry = channels.getProperty(form.get("ch")).split(",", 2);
                json = "{\"code\":200,\"info\":\"" + entry[0].trim() + ":" + entry[1].trim() + "\"}";
            }
            System.out.println(form + " -> " + json);
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Store-config stand-in on https://" + HOST + PATH + " (127.0.0.1:443)");
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
