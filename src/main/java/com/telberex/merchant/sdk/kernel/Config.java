/*
 * Settings that clients look up by these field names through Kernel.getConfig, e.g. "gatewayHost".
 */
package com.telberex.merchant.sdk.kernel;

import com.aliyun.tea.TeaModel;

public class Config extends TeaModel {
    public String
            protocol,
            appId,
            mightypayPublicKey,
            merchantPrivateKey,
            gatewayHost;
}
