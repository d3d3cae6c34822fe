package com.telberex.merchant.sdk.kernel;

/**
 * The config, SDK version and signer that the kernels of one Factory share.
 */
public class Context {

    private final Config config;

    private String sdkVersion;

    private final Signer signer = new Signer();

    public Context(Config config, String sdkVersion) {
        this.config = config;
        this.sdkVersion = sdkVersion;
    }

    /**
     * The Config field named by key.
     */
    public String getConfig(String key) throws Exception {
        return (String) Config.class.getField(key).get(config);
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public Signer getSigner() {
        return signer;
    }
}
