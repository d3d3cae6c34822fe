/*
 * Sends a signed POST to the gateway's integral airdrop path with a comma-separated account list
 * and an amount, and maps the reply into MightyIntegralResponse. The request runs in a
 * Tea.allowRetry loop with 15000 ms timeouts. On each pass it signs the business parameters
 * through Kernel with the merchant private key and sends them as a JSON body. Unless the reply has
 * a non-"0" code and no data, its signature is checked against the configured public key before
 * conversion. The Kernel given at construction is shared by the request method and by optional and
 * batchOptional.
 */
package com.telberex.merchant.sdk.transaction.integral;

import com.google.gson.Gson;
import com.telberex.merchant.sdk.kernel.Kernel;
import com.aliyun.tea.Tea;
import com.aliyun.tea.TeaConverter;
import com.aliyun.tea.TeaException;
import com.aliyun.tea.TeaModel;
import com.aliyun.tea.TeaPair;
import com.aliyun.tea.TeaRequest;
import com.aliyun.tea.TeaResponse;
import com.aliyun.tea.TeaUnretryableException;
import com.telberex.merchant.sdk.transaction.integral.modules.MightyIntegralResponse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class Client {

    /**
     * Supplies config, signing, reply parsing, verification and model conversion; set once in the
     * constructor.
     */
    public Kernel kernel;

    public Client(Kernel kernel) throws Exception {
        this.kernel = kernel;
    }

    /**
     * 发放积分
     *
     * @param accounts
     *           商户的用户列表，以英文逗号(,)分隔
     * @param amount
     *           当商户的总积分足够且用户数量>1时为每个人发送该积分数量
     * @return MightyIntegralResponse
     */
    public MightyIntegralResponse integralAirdrop(String accounts, BigDecimal amount) throws Exception {
        // Runtime options: 15000 ms timeouts and a retry map with maxAttempts 0. No backoff entry
        // is set, so getBackoffTime below receives null.
        Map<String, Object> runtime = TeaConverter.buildMap(
            new TeaPair("connectTimeout", 15000),
            new TeaPair("readTimeout", 15000),
            new TeaPair("retry",
                TeaConverter.buildMap(
                    new TeaPair("maxAttempts", 0)
                )
            )
        );
        // Kept for the TeaUnretryableException after the loop; it stays null if no pass runs.
        TeaRequest lastRequest = null;
        long now = System.currentTimeMillis();
        int retryTimes = 0;
        // Tea.allowRetry decides each pass from the retry map, the pass count and the start time.
        while (Tea.allowRetry((java.util.Map<String, Object>) runtime.get("retry"), retryTimes, now)) {
            if (retryTimes > 0) {
                int backoffTime = Tea.getBackoffTime(runtime.get("backoff"), retryTimes);
                if (backoffTime > 0) {
                    Tea.sleep(backoffTime);
                }
            }
            // Counted before the attempt, so failed passes count toward the limit.
            retryTimes = retryTimes + 1;
            try {
                // A null amount makes amount.toPlainString() throw NullPointerException inside
                // this try, so it reaches the catch below. For an amount of 1E+3, toPlainString
                // gives "1000" where toString would give "1E+3".
                TeaRequest request_ = new TeaRequest();
                // amount goes in as its plain decimal text, as Kernel signs string values. The
                // timestamp is fresh on each attempt.
                Map<String, Object> bizParams = TeaConverter.buildMap(
                    new TeaPair("accounts", accounts),
                    new TeaPair("amount", amount.toPlainString()),
                    new TeaPair("timestamp", String.valueOf(System.currentTimeMillis()))
                );
                request_.protocol = kernel.getConfig("protocol");
                request_.method = "POST";
                request_.pathname = "/api/integral/integralAirdrop";
                request_.headers = TeaConverter.buildMap(
                    new TeaPair("appId", kernel.getConfig("appId")),
                    new TeaPair("host", kernel.getConfig("gatewayHost")),
                    new TeaPair("content-type", "application/json;charset=utf-8")
                );
                // Always empty. Both kernel.sign and kernel.buildParams receive it along with
                // bizParams.
                Map<String, String> textParams = new HashMap<String, String>();
                // The signature is computed first, because arguments are evaluated left to right.
                // It is then merged with the built params, and Gson turns the result into the
                // request body.
                request_.body = Tea.toReadable(
                    new Gson().toJson(
                        TeaConverter.merge(String.class,
                        TeaConverter.buildMap(
                            new TeaPair("sign", kernel.sign(
                                bizParams,
                                textParams,
                                kernel.getConfig("merchantPrivateKey")
                            ))
                        ),
                        kernel.buildParams(bizParams, textParams))
                    )
                );
                lastRequest = request_;
                TeaResponse response_ = Tea.doAction(request_, runtime);
                Map<String, Object> respMap = kernel.readAsJson(response_);
                Object resCode = respMap.get("code");
                // Codes other than "0" return unverified only when the reply has no data. A
                // missing code still goes to signature verification.
                if (null != resCode && !resCode.equals("0") && respMap.get("data") == null) {
                    return TeaModel.toModel(kernel.toRespModel(respMap), new MightyIntegralResponse());
                }
                // A false result throws a TeaException, which the catch below retries or wraps.
                boolean verifyResult = kernel.verify(respMap, kernel.getConfig("mightypayPublicKey"));
                if (!verifyResult) {
                    throw new TeaException(TeaConverter.buildMap(
                        new TeaPair("message", "验签失败，请检查公钥设置是否正确。")
                    ));
                }
                return TeaModel.toModel(kernel.toRespModel(respMap), new MightyIntegralResponse());
            } catch (Exception e) {
                // Non-retryable failures, including a failed signature check, are rethrown wrapped
                // in a RuntimeException.
                if (Tea.isRetryable(e)) {
                    continue;
                }
                throw new RuntimeException(e);
            }
        }
        // Reached only when allowRetry refuses another pass.
        throw new TeaUnretryableException(lastRequest);
    }

    /**
     * Forwards one value to the shared Kernel and returns this for chaining.
     */
    public Client optional(String key, Object value) {
        this.kernel.injectBizParam(key, value);
        return this;
    }

    /**
     * Forwards each entry in iteration order. A null map throws NullPointerException, and an empty
     * map does nothing.
     */
    public Client batchOptional(Map<String, Object> optionalArgs) {
        for (Map.Entry<String, Object> pair : optionalArgs.entrySet()) {
            this.kernel.injectBizParam(pair.getKey(), pair.getValue());
        }
        return this;
    }
}
