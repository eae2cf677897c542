/*
 * Stand-in for the order service (ShwsServlet) that AddOrderServiceImpl calls. The real service
 * belongs to another system and is not here. JDK only; start it with the keys that the service is given
 *
 *     ORDER_REQUEST_KEY=… ORDER_RESPONSE_KEY=… java stubs/ShwsServlet.java ORDERS_FILE
 *
 * It listens on 127.0.0.1:8080 at /ShwsServlet/AddOrder, takes {"param": …} with the order encrypted
 * like CodeCUntil (AES, Base64 text, the request key), checks the order (an order number, a non-empty
 * wx_order_item, an order number not taken before), appends each order it takes to ORDERS_FILE, one
 * JSON line each, and answers {"status":"success","result":"true"} or {"status":"fail","result":reason},
 * encrypted with the response key.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ShwsServlet {

    // the keys it shares with the service, from the environment like the service's settings
    static final String REQUEST_KEY = System.getenv("ORDER_REQUEST_KEY");
    static final String RESPONSE_KEY = System.getenv("ORDER_RESPONSE_KEY");

    static Path ordersFile;
    static final Set<String> taken = new HashSet<>();

    public static void main(String[] args) throws Exception {
        if (REQUEST_KEY == null || RESPONSE_KEY == null) {
            System.err.println("set ORDER_REQUEST_KEY and ORDER_RESPONSE_KEY (16 characters each)");
            System.exit(2);
        }
        ordersFile = Path.of(args.length > 0 ? args[0] : "shws-orders.txt");
        if (Files.exists(ordersFile)) {
            for (String line : Files.readAllLines(ordersFile, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    taken.add(orderNo(asMap(new Json(line).value())));
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/ShwsServlet/AddOrder", ShwsServlet::addOrder);
        server.start();
        System.out.println("order service stand-in on 127.0.0.1:8080, orders in " + ordersFile.toAbsolutePath());
    }

    static void addOrder(HttpExchange exchange) throws IOException {
        String status = "fail";
        String result;
        try {
            Map<String, Object> request = asMap(new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value());
            String orderText = crypt(Cipher.DECRYPT_MODE, REQUEST_KEY, String.valueOf(request.get("param")));
            result = takeOrder(orderText);
            if (result == null) {
                status = "success";
                result = "true";
            }
        } catch (Exception e) {
            result = "bad request: " + e.getMessage();
        }
        String answer = "{\"status\":\"" + status + "\",\"result\":\"" + result.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        System.out.println("AddOrder -> " + answer);
        byte[] body;
        try {
            body = crypt(Cipher.ENCRYPT_MODE, RESPONSE_KEY, answer).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Checks and keeps the order; answers null when it is taken, else the reason. */
    static synchronized String takeOrder(String orderText) throws IOException {
        Map<String, Object> order = asMap(new Json(orderText).value());
        String orderNo = orderNo(order);
        if (orderNo.isBlank()) {
            return "no order number";
        }
        if (!(order.get("wx_order_item") instanceof List<?> items) || items.isEmpty()) {
            return "order " + orderNo + " has no wx_order_item";
        }
        if (taken.contains(orderNo)) {
            return "order " + orderNo + " was taken before";
        }
        Files.writeString(ordersFile, orderText.replace("\n", " ") + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        taken.add(orderNo);
        return null;
    }

    /** The order number: order_no, or orderNo as the member platform names it. */
    static String orderNo(Map<String, Object> order) {
        Object no = order.containsKey("order_no") ? order.get("order_no") : order.get("orderNo");
        return no == null ? "" : String.valueOf(no);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return (Map<String, Object>) value;
    }

    static String crypt(int mode, String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    /** A small JSON reader: objects as maps, arrays as lists, numbers as text. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                check(s.charAt(i - 1) == '}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                check(s.charAt(i - 1) == ']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            check(!word.isEmpty());
            return word.equals("null") ? null : word;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n' -> out.append('\n');
                        case 't' -> out.append('\t');
                        case 'r' -> out.append('\r');
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'u' -> {
                            out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                            i += 4;
                        }
                        default -> out.append(c);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            check(s.charAt(i++) == c);
        }

        private void check(boolean ok) {
            if (!ok) {
                throw new IllegalArgumentException("bad JSON at " + i);
            }
        }
    }
}
