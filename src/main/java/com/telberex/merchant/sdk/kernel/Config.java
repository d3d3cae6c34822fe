package com.telberex.merchant.sdk.kernel;

import com.telberex.merchant.sdk.temujin.TemujinModel;

/**
 * Field names match the keys that clients pass to getConfig.
 */
public class Config extends TemujinModel {
    public String
            protocol,
            appId,
            mightypayPublicKey,
            merchantPrivateKey,
            gatewayHost;
}
