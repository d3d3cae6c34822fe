/*
 * Builds SDK clients that all share one static Context. setOptions must run first. After that,
 * getClient or the nested accessors wrap that Context in a new Kernel for each client, so clients
 * share settings but each keeps its own injected params. getClient needs a public constructor that
 * takes a Kernel, and it passes a per-client version string to the Context before building.
 */
package com.telberex.merchant.sdk.factory;

import com.telberex.merchant.sdk.kernel.Config;
import com.telberex.merchant.sdk.kernel.Kernel;

import java.lang.reflect.Constructor;

public class Factory {

    public static final String SDK_VERSION = "merchant-sdk-1.0.0";

    /**
     * Replaced on each setOptions call and null until the first one.
     */
    private static com.telberex.merchant.sdk.kernel.Context context;

    public static void setOptions(Config options) {
        try {
            context = new com.telberex.merchant.sdk.kernel.Context(options, SDK_VERSION);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T getClient(Class<T> client) {
        try {
            Constructor<T> constructor = client.getConstructor(Kernel.class);
            // Runs against the shared context, so calling getClient before setOptions fails here
            // and the error is wrapped below.
            context.setSdkVersion(getSdkVersion(client));
            return constructor.newInstance(new Kernel(context));
        } catch (Exception e) {
            // The "" + turns a null message into the text "null" rather than passing null.
            throw new RuntimeException("" + e.getMessage(), e);
        }
    }

    /**
     * For com.telberex.merchant.sdk.IM.messgae.Client the suffix is "IM-messgae", which gives
     * "merchant-sdk-1.0.0-IM-messgae" however many clients were made before.
     */
    private static <T> String getSdkVersion(Class<T> client) {
        return SDK_VERSION + "-" +
                client
                        .getCanonicalName()
                        .replace("com.telberex.merchant.sdk.", "")
                        .replace(".Client", "")
                        .replace(".", "-");
    }

    /**
     * These accessors construct clients directly and skip getClient, so they pass no version
     * string to the context.
     */
    public static class Transaction {

        public static com.telberex.merchant.sdk.transaction.order.Client order() throws Exception {
            return new com.telberex.merchant.sdk.transaction.order.Client(new Kernel(context));
        }

        public static com.telberex.merchant.sdk.transaction.convert.Client convert() throws Exception {
            return new com.telberex.merchant.sdk.transaction.convert.Client(new Kernel(context));
        }

        public static com.telberex.merchant.sdk.transaction.integral.Client integral() throws Exception {
            return new com.telberex.merchant.sdk.transaction.integral.Client(new Kernel(context));
        }
        public static com.telberex.merchant.sdk.transaction.transfer.Client transfer() throws Exception {
            return new com.telberex.merchant.sdk.transaction.transfer.Client(new Kernel(context));
        }
    }

    public static class Safety {

        public static com.telberex.merchant.sdk.safety.auth.Client auth() throws Exception {
            return new com.telberex.merchant.sdk.safety.auth.Client(new Kernel(context));
        }
    }

    public static class IM {

        public static com.telberex.merchant.sdk.IM.messgae.Client messgae() throws Exception {
            return new com.telberex.merchant.sdk.IM.messgae.Client(new Kernel(context));
        }
        
    }
}
