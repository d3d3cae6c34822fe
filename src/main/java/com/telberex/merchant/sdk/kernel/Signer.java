/*
 * Creates and checks RSA signatures: sign turns text and a Base64 private key into a Base64
 * signature, and the static verify checks one against a Base64 public key, so text verifies only
 * under the public half of the pair that signed it.
 */
package com.telberex.merchant.sdk.kernel;

import com.telberex.merchant.sdk.base.MightypayConstants;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA2 (SHA256WithRSA) over UTF-8 content, with Base64 signatures and Base64 keys: PKCS#8 for the
 * private key, X.509 for the public key.
 */
public class Signer {

    public String sign(String content, String privateKey) throws Exception {
        Signature signature = Signature.getInstance(MightypayConstants.SHA_256_WITH_RSA);
        // Keys must be bare Base64: PEM header lines or line breaks make the basic decoder throw
        // IllegalArgumentException.
        signature.initSign(KeyFactory.getInstance(MightypayConstants.RSA)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
        signature.update(content.getBytes(MightypayConstants.DEFAULT_CHARSET));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    public static boolean verify(String content, String sign, String publicKey) throws Exception {
        Signature signature = Signature.getInstance(MightypayConstants.SHA_256_WITH_RSA);
        signature.initVerify(KeyFactory.getInstance(MightypayConstants.RSA)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        signature.update(content.getBytes(MightypayConstants.DEFAULT_CHARSET));
        // A wrong key or altered text gives false here rather than an exception.
        return signature.verify(Base64.getDecoder().decode(sign));
    }
}
