import com.telberex.merchant.sdk.factory.Factory;
import com.telberex.merchant.sdk.kernel.Config;
import com.telberex.merchant.sdk.transaction.order.modules.MightyOrderCreateResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Creates one order through the SDK and prints the reply. Run against the stand-in gateway in
 * stubs/, whose test keys it uses; the first argument is the gateway's host (localhost:8080 where
 * none is given).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Config config = new Config();
        config.protocol = "http";
        config.gatewayHost = args.length > 0 ? args[0] : "localhost:8080";
        config.appId = "example-app";
        config.merchantPrivateKey = read("stubs/keys/merchant-test-private.key");
        config.mightypayPublicKey = read("stubs/keys/gateway-test-public.key");
        Factory.setOptions(config);

        MightyOrderCreateResponse response = Factory.Transaction.order()
                .createOrder("10.00", "30m", "example-order-1", "USDT", "Example order", "http://localhost/notify");
        System.out.println("code: " + response.getCode());
        System.out.println("message: " + response.getMessage());
        System.out.println("data: " + response.getData());
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
    }
}
