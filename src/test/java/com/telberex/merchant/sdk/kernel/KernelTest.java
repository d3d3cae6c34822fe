/*
 * Generates two fresh RSA key pairs once for the class, Base64-encoded as Signer reads them, and
 * checks a Kernel built on an empty Config: what its sign covers, and that its verify finds the
 * signed data in the raw reply body. Each test also checks against the other pair's public key, so
 * a pass cannot come from a check that accepts any key.
 */
package com.telberex.merchant.sdk.kernel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class KernelTest {

    private static String merchantPrivateKey, merchantPublicKey, gatewayPrivateKey, gatewayPublicKey;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair merchant = generator.generateKeyPair();
        KeyPair gateway = generator.generateKeyPair();
        merchantPrivateKey = Base64.getEncoder().encodeToString(merchant.getPrivate().getEncoded());
        merchantPublicKey = Base64.getEncoder().encodeToString(merchant.getPublic().getEncoded());
        gatewayPrivateKey = Base64.getEncoder().encodeToString(gateway.getPrivate().getEncoded());
        gatewayPublicKey = Base64.getEncoder().encodeToString(gateway.getPublic().getEncoded());
    }

    private static Kernel kernel() {
        return new Kernel(new Context(new Config(), "test"));
    }

    @Test
    public void signCoversSortedNonBlankParamsWithInjectedOnesUnderTheCallsOwn() throws Exception {
        Kernel kernel = kernel().injectBizParam("a", "injected").injectBizParam("z", "9").injectTextParam("t", "x y");
        Map<String, Object> bizParams = new HashMap<>();
        bizParams.put("b", "2");
        bizParams.put("a", "1");
        bizParams.put("c", " ");
        bizParams.put("", "blank key");

        String sign = kernel.sign(bizParams, new HashMap<>(), merchantPrivateKey);

        // The expected content shows the rules: keys sorted, the call's a=1 over the injected a,
        // the blank value c and the empty key dropped, and x y kept unencoded.
        assertTrue(Signer.verify("a=1&b=2&t=x y&z=9", sign, merchantPublicKey));
        assertFalse(Signer.verify("a=1&b=2&t=x y&z=9", sign, gatewayPublicKey));
    }

    @Test
    public void verifyChecksTheRawTopLevelDataOfTheReply() throws Exception {
        String data = "{\"x\":\"a}b\\\"c\",\"data\":{\"n\":[1,{\"m\":\"]\"}]}}";
        String sign = new Signer().sign(data, gatewayPrivateKey);
        // Decoys surround the real data: a "data" inside a string, one inside an array, and spaces
        // around the colon, while data itself hides braces, brackets and an escaped quote inside
        // strings.
        String body = "{\"code\":\"0\",\"note\":\"\\\"data\\\":{}\",\"list\":[{\"data\":1}], \"data\" : " + data + ",\"sign\":\"" + sign + "\"}";
        Map<String, Object> reply = new HashMap<>();
        reply.put("sign", sign);
        reply.put("http_body", body);

        assertTrue(kernel().verify(reply, gatewayPublicKey));
        assertFalse(kernel().verify(reply, merchantPublicKey));
        // Changing one character inside data must fail, so the raw text is what gets checked.
        reply.put("http_body", body.replace("a}b", "a}B"));
        assertFalse(kernel().verify(reply, gatewayPublicKey));
    }
}
