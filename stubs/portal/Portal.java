/*
 * Stand-in for the portal (uc.portal.example), which these machines cannot reach; it is not the
 * portal itself. It keeps the accounts, unread notifications and orders of portal-data.tsv beside
 * this file and answers the app's requests from them over HTTPS on 127.0.0.1:443. The JVM reaches
 * it under the portal's name through -Djdk.net.hosts.file=stubs/hosts and trusts its key through
 * -Djavax.net.ssl.trustStore (pom.xml), so the app's URLs stay as they are.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Portal {

    private static final String[] ORDER_STATES = {"yuegao", "jiegao", "pending", "review"};
    private static boolean serving;

    private final Map<String, String[]> accounts = new HashMap<>(); // login -> password, display name
    private final Map<String, Integer> unreadNotifications = new HashMap<>();
    private final Map<String, Integer> orders = new HashMap<>(); // login + "/" + state -> count
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> login
    private final SecureRandom random = new SecureRandom();

    private Portal() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/portal/portal-data.tsv"))) {
            String[] f = line.split("\t");
            if (f[0].equals("account")) {
                accounts.put(f[1], new String[]{f[2], f[3]});
            } else if (f[0].equals("notification") && f[2].equals("unread")) {
                unreadNotifications.merge(f[1], 1, Integer::sum);
            } else if (f[0].equals("order")) {
                orders.merge(f[1] + "/" + f[2], 1, Integer::sum);
            }
        }
    }

    /**
     * Serves on 127.0.0.1:443 until the JVM ends. A second call, also from another class loader
     * of the same JVM (each Robolectric sandbox has its own), finds the port taken and leaves the
     * serving portal alone.
     */
    public static synchronized void start() throws Exception {
        if (serving) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("portal.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyServing) {
            serving = true;
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Portal portal = new Portal();
        server.createContext("/", exchange -> {
            try (exchange) {
                portal.answer(exchange);
            }
        });
        server.start();
        serving = true;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String login = tokens.get(params.getOrDefault("app_token", ""));
        switch (exchange.getRequestURI().getPath()) {
            case "/api/app/login.php": {
                String[] account = accounts.get(params.get("username"));
                if (account == null || !account[0].equals(params.get("password"))) {
                    json(exchange, "{\"status\":\"error\",\"msg\":\"用户名或密码错误\"}");
                    return;
                }
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                String token = new BigInteger(1, bytes).toString(16);
                tokens.put(token, params.get("username"));
                json(exchange, "{\"status\":\"success\",\"app_token\":\"" + token + "\"}");
                return;
            }
            case "/module_page/page_app/api/getName.php":
                json(exchange, "{\"username\":\"" + (login == null ? "***logi_out_to_login***" : accounts.get(login)[1]) + "\"}");
                return;
            case "/api/app/num/getNotifyNum.php":
                json(exchange, login == null ? "{\"status\":\"error\",\"msg\":\"未登录\"}"
                        : "{\"status\":\"success\",\"notify_num\":" + unreadNotifications.getOrDefault(login, 0) + "}");
                return;
            case "/api/app/num/getJieGaoOrderNum.php": {
                if (login == null) {
                    json(exchange, "{\"status\":\"error\",\"msg\":\"未登录\"}");
                    return;
                }
                StringBuilder answer = new StringBuilder("{\"status\":\"success\"");
                for (String state : ORDER_STATES) {
                    answer.append(",\"").append(state).append("_num\":").append(orders.getOrDefault(login + "/" + state, 0));
                }
                json(exchange, answer.append('}').toString());
                return;
            }
            case "/module_page/page_user_info/ajax/getHeadIco.php":
                if (accounts.containsKey(params.get("user"))) {
                    send(exchange, "image/png", avatar(params.get("user")));
                    return;
                }
                break;
            default:
                break;
        }
        exchange.sendResponseHeaders(404, -1);
    }

    /** A square of one colour, taken from the login name. */
    private static byte[] avatar(String login) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, login.hashCode() & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
