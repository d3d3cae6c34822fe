package com.telberex.merchant.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telberex.merchant.sdk.IM.messgae.modules.MightyMessageResponse;
import com.telberex.merchant.sdk.factory.Factory;
import com.telberex.merchant.sdk.kernel.Config;
import com.telberex.merchant.sdk.kernel.Signer;
import com.telberex.merchant.sdk.safety.auth.modules.MightyauthorizeResponse;
import com.aliyun.tea.TeaException;
import com.aliyun.tea.TeaUnretryableException;
import com.telberex.merchant.sdk.transaction.convert.modules.MightyConvertResponse;
import com.telberex.merchant.sdk.transaction.order.modules.MightyOrderCancelResponse;
import com.telberex.merchant.sdk.transaction.order.modules.MightyOrderCreateResponse;
import com.telberex.merchant.sdk.transaction.order.modules.MightyOrderQueryResponse;
import com.telberex.merchant.sdk.transaction.transfer.modules.MightyTransferResponse;
import com.telberex.merchant.sdk.utils.ResponseChecker;

import com.sun.net.httpserver.HttpServer;

import gateway.StandInGateway;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the SDK through Factory and the real clients, against the stand-in gateway in stubs/.
 */
public class GatewayJobsTest {

    private static final String AWKWARD = "a b+/=中文";

    private static StandInGateway gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new StandInGateway(0, key("merchant-test-public"), key("gateway-test-private"));
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Before
    public void configure() throws Exception {
        // Runs before every test because Factory's options are global and several tests replace
        // them.
        Factory.setOptions(config(key("merchant-test-private"), key("gateway-test-public"), "localhost:" + gateway.port()));
    }

    private static String key(String name) throws Exception {
        // Paths are relative, so tests must run from the project root; trim drops a trailing
        // newline, which the Base64 decoder would reject.
        return new String(Files.readAllBytes(Paths.get("stubs/keys/" + name + ".key")), StandardCharsets.UTF_8).trim();
    }

    private static Config config(String merchantPrivateKey, String mightypayPublicKey, String gatewayHost) {
        Config config = new Config();
        config.protocol = "http";
        config.appId = "test-app";
        config.gatewayHost = gatewayHost;
        config.merchantPrivateKey = merchantPrivateKey;
        config.mightypayPublicKey = mightypayPublicKey;
        return config;
    }

    /**
     * Checks a verified answer from the stand-in and returns its data: the parameters it received.
     */
    private static Map<?, ?> answered(String code, Object message, Object data, String path) {
        assertEquals("0", code);
        assertEquals("success", message);
        // The echoed JSON object arrives as a Map; any other shape makes this cast throw
        // ClassCastException.
        Map<?, ?> received = (Map<?, ?>) data;
        assertEquals(path, received.get("path"));
        assertNotNull(received.get("timestamp"));
        return received;
    }

    @Test
    public void factoryHandsOutEveryClient() throws Exception {
        for (Class<?> client : new Class<?>[] {
                com.telberex.merchant.sdk.transaction.order.Client.class,
                com.telberex.merchant.sdk.transaction.convert.Client.class,
                com.telberex.merchant.sdk.transaction.integral.Client.class,
                com.telberex.merchant.sdk.transaction.transfer.Client.class,
                com.telberex.merchant.sdk.safety.auth.Client.class,
                com.telberex.merchant.sdk.IM.messgae.Client.class}) {
            // Factory.getClient must give an instance of exactly the class asked for, for each of
            // the six clients.
            assertTrue(client.isInstance(Factory.getClient(client)));
        }
        MightyMessageResponse reply = Factory.getClient(com.telberex.merchant.sdk.IM.messgae.Client.class)
                .sendGsnOfficialMessage("user-1", "TEXT");
        // One call through a client from getClient shows it carries the configured gateway and
        // keys.
        answered(reply.code, reply.message, reply.data, "/api/im/sendGsnOfficialMessage");
    }

    @Test
    public void orders() throws Exception {
        MightyOrderCreateResponse created = Factory.Transaction.order()
                .createOrder("10.50", "30m", "out-1", "USDT", AWKWARD, "http://localhost/notify");
        Map<?, ?> data = answered(created.code, created.message, created.data, "/api/order/create");
        // Amounts travel as strings, so "10.50" must come back with its trailing zero.
        assertEquals("10.50", data.get("totalAmount"));
        assertEquals("out-1", data.get("outOrderNo"));
        assertEquals(AWKWARD, data.get("subject"));

        // optional returns a client that keeps orderId, and the same client serves both the query
        // and the cancel below.
        com.telberex.merchant.sdk.transaction.order.Client order = Factory.Transaction.order().optional("orderId", AWKWARD);
        MightyOrderQueryResponse queried = order.queryOrder();
        assertEquals(AWKWARD, answered(queried.code, queried.message, queried.data, "/api/order/getOrderInfo").get("orderId"));
        MightyOrderCancelResponse cancelled = order.cancelOrder();
        assertEquals(AWKWARD, answered(cancelled.code, cancelled.message, cancelled.data, "/api/order/cancel").get("orderId"));

        // Only the echoed fields are checked here, not code and message.
        Map<?, ?> refunded = (Map<?, ?>) order.refundOrder("order-9", "USDT", "1.5", "0.5").data;
        assertEquals("/api/order/refund", refunded.get("path"));
        assertEquals("order-9", refunded.get("orderId"));
        assertEquals("0.5", refunded.get("unsettleSpending"));
    }

    @Test
    public void convert() throws Exception {
        MightyConvertResponse created = Factory.Transaction.convert().createConvert("CONVERT_SELL", "2", "3.5", "ETH", "FIXED_PRICE");
        assertEquals("3.5", answered(created.code, created.message, created.data, "/api/convert/create").get("entrustPrice"));
        MightyConvertResponse price = Factory.Transaction.convert().getLatestTransactionPrice("BTC", "ETH");
        assertEquals("ETH", answered(price.code, price.message, price.data, "/api/convert/getLatestTransactionPrice").get("convertCoin"));
    }

    @Test
    public void integralAirdropSendsTheAmountAsPlainDecimalText() throws Exception {
        // The BigDecimal must reach the gateway as "0.10", keeping its scale, not as 0.1 or a
        // number in exponent form.
        Object data = Factory.Transaction.integral().integralAirdrop("a,b", new BigDecimal("0.10")).data;
        assertEquals("0.10", ((Map<?, ?>) data).get("amount"));
        assertEquals("a,b", ((Map<?, ?>) data).get("accounts"));
    }

    @Test
    public void transfer() throws Exception {
        MightyTransferResponse sent = Factory.Transaction.transfer().transfer("USDT", "7.25", "user-2");
        assertEquals("user-2", answered(sent.code, sent.message, sent.data, "/api/fund/merchantTransfer").get("toUserAccount"));
        MightyTransferResponse history = Factory.Transaction.transfer().getMerchantTransferHistory();
        answered(history.code, history.message, history.data, "/api/fund/getMerchantTransferHistory");
        // getMerchantCoinBalance is a GET, so the awkward coin name is checked through URL
        // encoding.
        MightyTransferResponse balance = Factory.Transaction.transfer().getMerchantCoinBalance(AWKWARD);
        assertEquals(AWKWARD, answered(balance.code, balance.message, balance.data, "/api/fund/getMerchantCoinBalance").get("coin"));
    }

    @Test
    public void auth() throws Exception {
        // One auth client is reused for five calls, so nothing a call leaves behind may break the
        // next.
        com.telberex.merchant.sdk.safety.auth.Client auth = Factory.Safety.auth();
        MightyauthorizeResponse reply = auth.authorize();
        answered(reply.code, reply.message, reply.data, "/api/auth/authorize");
        reply = auth.getUserBasicInfo();
        answered(reply.code, reply.message, reply.data, "/api/auth/getUserBasicInfo");
        reply = auth.getUserSeniorInfo();
        answered(reply.code, reply.message, reply.data, "/api/auth/getUserSeniorInfo");
        reply = auth.accessToken("authorization_code");
        assertEquals("authorization_code", answered(reply.code, reply.message, reply.data, "/api/auth/accessToken").get("grantType"));
        reply = auth.checkAccessToken(AWKWARD);
        assertEquals(AWKWARD, answered(reply.code, reply.message, reply.data, "/api/auth/checkAccessToken").get("accessToken"));
    }

    @Test
    public void optionalParamsAreSignedSentAndKeptButNeverOverrideTheCallsOwn() throws Exception {
        // Mixes a clash with the call's own msgType, an AWKWARD value and a non-string count.
        Map<String, Object> extra = new HashMap<>();
        extra.put("content", AWKWARD);
        extra.put("msgType", "INJECTED");
        extra.put("count", 3);
        com.telberex.merchant.sdk.IM.messgae.Client messages = Factory.IM.messgae().batchOptional(extra).optional("title", "hi");
        // Parameters can also be injected straight into the client's kernel, alongside
        // batchOptional and optional.
        messages.kernel.injectTextParam("lang", "zh");
        // Two calls on the same client show the optional and injected parameters are kept, not
        // used up by the first call.
        for (int call = 0; call < 2; call++) {
            MightyMessageResponse reply = messages.sendGsnOfficialMessage("user-1", "TEXT");
            Map<?, ?> data = answered(reply.code, reply.message, reply.data, "/api/im/sendGsnOfficialMessage");
            assertEquals(AWKWARD, data.get("content"));
            assertEquals("hi", data.get("title"));
            assertEquals("zh", data.get("lang"));
            // The call's own msgType wins over the injected "INJECTED".
            assertEquals("TEXT", data.get("msgType"));
            assertEquals("3", data.get("count"));
        }
    }

    @Test
    public void aReplyThatDoesNotVerifyIsRefused() throws Exception {
        Factory.setOptions(config(key("merchant-test-private"), key("merchant-test-public"), "localhost:" + gateway.port()));
        try {
            Factory.Transaction.convert().getLatestTransactionPrice("BTC", "ETH");
            fail("a reply signed by another key was accepted");
        } catch (RuntimeException e) {
            // The SDK wraps the TeaException carrying its fixed verification-failure message in a
            // RuntimeException, and the test pins both.
            assertTrue(e.getCause() instanceof TeaException);
            assertEquals("验签失败，请检查公钥设置是否正确。", e.getCause().getMessage());
        }
    }

    @Test
    public void aReplyCarryingDataIsVerifiedWhateverItsCode() throws Exception {
        String data = "{\"balance\":\"999\"}";
        // Signed with the merchant's private key, so checking it against the configured gateway
        // public key must fail.
        String sign = new Signer().sign(data, key("merchant-test-private"));
        // A one-element array lets the loop change the code that the handler lambda, which can
        // only capture effectively final variables, writes into each reply.
        String[] code = new String[1];
        HttpServer forger = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        forger.createContext("/", exchange -> {
            // The code is pasted in as raw JSON, so the loop's values give the string "1" and the
            // number 0.
            byte[] body = ("{\"code\":" + code[0] + ",\"message\":\"m\",\"data\":" + data + ",\"sign\":\"" + sign + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        forger.start();
        Factory.setOptions(config(key("merchant-test-private"), key("gateway-test-public"), "localhost:" + forger.getAddress().getPort()));
        // One call of every client method, each of which must refuse the forged reply.
        List<Callable<?>> calls = Arrays.asList(
                () -> Factory.Transaction.order().optional("orderId", "1").queryOrder(),
                () -> Factory.Transaction.order().createOrder("1", "30m", "out-1", "USDT", "s", "http://localhost/notify"),
                () -> Factory.Transaction.order().optional("orderId", "1").cancelOrder(),
                () -> Factory.Transaction.order().refundOrder("1", "USDT", "1", "0"),
                () -> Factory.Transaction.convert().createConvert("CONVERT_SELL", "2", "3.5", "ETH", "FIXED_PRICE"),
                () -> Factory.Transaction.convert().getLatestTransactionPrice("BTC", "ETH"),
                () -> Factory.Transaction.integral().integralAirdrop("a", BigDecimal.ONE),
                () -> Factory.Transaction.transfer().transfer("USDT", "1", "user-2"),
                () -> Factory.Transaction.transfer().getMerchantTransferHistory(),
                () -> Factory.Transaction.transfer().getMerchantCoinBalance("USDT"),
                () -> Factory.Safety.auth().authorize(),
                () -> Factory.Safety.auth().getUserBasicInfo(),
                () -> Factory.Safety.auth().getUserSeniorInfo(),
                () -> Factory.Safety.auth().accessToken("authorization_code"),
                () -> Factory.Safety.auth().checkAccessToken("t"),
                () -> Factory.IM.messgae().sendGsnOfficialMessage("user-1", "TEXT"));
        try {
            // A failing code and a success code both carry data, so each call must verify whenever
            // data is present, not only on success.
            for (String forged : new String[] {"\"1\"", "0"}) {
                code[0] = forged;
                for (Callable<?> call : calls) {
                    try {
                        call.call();
                        fail("a reply signed by another key with code " + forged + " was accepted");
                    } catch (RuntimeException e) {
                        assertEquals("验签失败，请检查公钥设置是否正确。", e.getCause().getMessage());
                    }
                }
            }
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            forger.stop(0);
        }
    }

    @Test
    public void aGatewayErrorComesBackUnverified() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String unknownKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        Factory.setOptions(config(unknownKey, key("gateway-test-public"), "localhost:" + gateway.port()));

        MightyOrderQueryResponse reply = Factory.Transaction.order().optional("orderId", "1").queryOrder();

        // The error reply comes back as a response rather than an exception, since it has no data
        // to verify.
        assertEquals("40002", reply.code);
        assertEquals("invalid sign", reply.message);
        assertNull(reply.data);
        assertTrue(ResponseChecker.success(reply));
        assertFalse(ResponseChecker.success(new MightyOrderQueryResponse().setCode(" ")));
    }

    @Test
    public void aGatewayThatIsNotListeningEndsTheCallAfterOneAttempt() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a local port that, most likely,
        // nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Factory.setOptions(config(key("merchant-test-private"), key("gateway-test-public"), "localhost:" + closedPort));
        try {
            Factory.Transaction.transfer().transfer("USDT", "1", "user-2");
            fail("a call to a closed port returned");
        } catch (TeaUnretryableException expected) {
            // the one attempt failed to connect
        }
    }
}
