/*
 * A stand-in for the payment gateway, which can't be had here. It is not the gateway: it answers
 * the paths that the SDK's clients call, checks the merchant's signature and answers with the
 * parameters it received, signed with the gateway's key, so that the SDK's own code runs for real.
 * Start it with the README's command; its test keys lie in stubs/keys.
 */
package gateway;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

public class StandInGateway {

    private static final Set<String> ROUTES = new HashSet<>(Arrays.asList(
            "POST /api/order/create", "GET /api/order/getOrderInfo", "POST /api/order/cancel",
            "POST /api/order/refund", "POST /api/convert/create",
            "POST /api/convert/getLatestTransactionPrice", "POST /api/integral/integralAirdrop",
            "POST /api/fund/merchantTransfer", "POST /api/fund/getMerchantTransferHistory",
            "GET /api/fund/getMerchantCoinBalance", "GET /api/auth/authorize",
            "POST /api/auth/getUserBasicInfo", "POST /api/auth/getUserSeniorInfo",
            "POST /api/auth/accessToken", "GET /api/auth/checkAccessToken",
            "POST /api/im/sendGsnOfficialMessage"));

    private final Gson gson = new Gson();
    private final PublicKey merchantPublicKey;
    private final PrivateKey gatewayPrivateKey;
    private final HttpServer server;

    /**
     * Listens on the loopback port (0 for a free one) with the merchant's public key and the
     * gateway's private key, both Base64 text.
     */
    public StandInGateway(int port, String merchantPublicKey, String gatewayPrivateKey) throws Exception {
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        this.merchantPublicKey = rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(merchantPublicKey.trim())));
        this.gatewayPrivateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(gatewayPrivateKey.trim())));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!ROUTES.contains(exchange.getRequestMethod() + " " + path)) {
                reply = error("404", "no such path: " + exchange.getRequestMethod() + " " + path);
            } else {
                reply = answer(path, "GET".equals(exchange.getRequestMethod())
                        ? fromQuery(exchange.getRequestURI().getRawQuery())
                        : fromJson(read(exchange.getRequestBody())));
            }
        } catch (Exception e) {
            reply = error("500", String.valueOf(e));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Checks the merchant's sign over the sorted, non-blank parameters, then answers them back
     * with the path under "data", signed over the raw text of "data".
     */
    private String answer(String path, Map<String, String> params) throws Exception {
        String sign = params.remove("sign");
        StringJoiner content = new StringJoiner("&");
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().trim().isEmpty() && param.getValue() != null && !param.getValue().trim().isEmpty()) {
                content.add(param.getKey() + "=" + param.getValue());
            }
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(merchantPublicKey);
        verifier.update(content.toString().getBytes(StandardCharsets.UTF_8));
        if (sign == null || !verifier.verify(Base64.getDecoder().decode(sign))) {
            return error("40002", "invalid sign");
        }
        Map<String, Object> data = new TreeMap<>(params);
        data.put("path", path);
        String dataText = gson.toJson(data);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(gatewayPrivateKey);
        signer.update(dataText.getBytes(StandardCharsets.UTF_8));
        return "{\"code\":\"0\",\"message\":\"success\",\"data\":" + dataText
                + ",\"sign\":" + gson.toJson(Base64.getEncoder().encodeToString(signer.sign())) + "}";
    }

    private String error(String code, String message) {
        return "{\"code\":" + gson.toJson(code) + ",\"message\":" + gson.toJson(message) + "}";
    }

    private Map<String, String> fromQuery(String rawQuery) throws Exception {
        Map<String, String> params = new TreeMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private Map<String, String> fromJson(String body) {
        Map<String, String> params = new TreeMap<>();
        Map<?, ?> json = gson.fromJson(body, Map.class);
        if (json != null) {
            for (Map.Entry<?, ?> entry : json.entrySet()) {
                params.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
        return params;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            text.write(buffer, 0, n);
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Runs on the port given as the first argument (8080 where none is), with the test keys in
     * stubs/keys, until stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInGateway gateway = new StandInGateway(port,
                new String(Files.readAllBytes(Paths.get("stubs/keys/merchant-test-public.key")), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(Paths.get("stubs/keys/gateway-test-private.key")), StandardCharsets.UTF_8));
        System.out.println("Stand-in gateway listening on localhost:" + gateway.port());
    }
}
