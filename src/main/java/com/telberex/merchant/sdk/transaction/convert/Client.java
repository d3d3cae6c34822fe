/*
 * Sends two signed POST calls to the gateway, one to create a convert order and one to fetch the
 * latest price between two coins, and maps each reply into MightyConvertResponse. Both methods run
 * a Tea.allowRetry loop with 15000 ms timeouts. On each pass they build business parameters with a
 * fresh timestamp, sign them through Kernel with the merchant private key, send a JSON body and
 * read the reply. A reply with a non-"0" code and no data is returned as is; any other reply must
 * pass Kernel.verify with the configured public key. The Kernel given to the constructor supplies
 * config, signing and parsing, and also receives the values passed to optional and batchOptional.
 */
package com.telberex.merchant.sdk.transaction.convert;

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
import com.telberex.merchant.sdk.transaction.convert.modules.MightyConvertResponse;

import java.util.HashMap;
import java.util.Map;

public class Client {

    /**
     * Gives both request methods their config values, signing, JSON reading, signature checks and
     * model conversion. It is set in the constructor, but being public it can be replaced later.
     */
    public Kernel kernel;

    public Client(Kernel kernel) throws Exception {
        this.kernel = kernel;
    }

    /**
     * 
     * @param convertType
     *           兑换方向（CONVERT_SELL时为兑换，BUY_CONVERT为购买）
     * @param entrustAmount
     *           委托金额（兑换出金额）
     * @param entrustPrice
     *           委托价格（entrustCoin/convertCoin）
     * @param convertCoinName
     *           兑换币种（兑换成的币名称，settleChannel：BPAY、ETH)
     * @param type
     *           FIXED_PRICE
     * @return MightyConvertResponse
     */
    public MightyConvertResponse createConvert(String convertType, String entrustAmount, String entrustPrice, String convertCoinName, String type) throws Exception {
        // Runtime options for this call: 15000 ms connect and read timeouts and a retry map with
        // maxAttempts 0. No backoff key is added, so runtime.get("backoff") below yields null.
        Map<String, Object> runtime = TeaConverter.buildMap(
            new TeaPair("connectTimeout", 15000),
            new TeaPair("readTimeout", 15000),
            new TeaPair("retry",
                TeaConverter.buildMap(
                    new TeaPair("maxAttempts", 0)
                )
            )
        );
        // Kept outside the loop so the TeaUnretryableException at the end can carry the last
        // request built; it stays null if no pass ever runs.
        TeaRequest lastRequest = null;
        // Start time of the whole call. Tea.allowRetry gets it together with the retry map and the
        // pass count, and from these decides whether to run another pass.
        long now = System.currentTimeMillis();
        int retryTimes = 0;
        while (Tea.allowRetry((java.util.Map<String, Object>) runtime.get("retry"), retryTimes, now)) {
            // The first pass runs at once; later passes sleep only when Tea.getBackoffTime returns
            // a positive value.
            if (retryTimes > 0) {
                int backoffTime = Tea.getBackoffTime(runtime.get("backoff"), retryTimes);
                if (backoffTime > 0) {
                    Tea.sleep(backoffTime);
                }
            }
            // Counted before the attempt, so a pass that throws still counts toward the limit
            // checked by allowRetry.
            retryTimes = retryTimes + 1;
            try {
                TeaRequest request_ = new TeaRequest();
                // Rebuilt on every pass, so each attempt carries a new millisecond timestamp and
                // gets a new signature.
                Map<String, Object> bizParams = TeaConverter.buildMap(
                    new TeaPair("convertType", convertType),
                    new TeaPair("entrustAmount", entrustAmount),
                    new TeaPair("entrustPrice", entrustPrice),
                    new TeaPair("convertCoinName", convertCoinName),
                    new TeaPair("type", type),
                    new TeaPair("timestamp", String.valueOf(System.currentTimeMillis()))
                );
                // The protocol comes from Kernel config, and so do the appId header and the host
                // header, which takes the gatewayHost value.
                request_.protocol = kernel.getConfig("protocol");
                request_.method = "POST";
                request_.pathname = "/api/convert/create";
                request_.headers = TeaConverter.buildMap(
                    new TeaPair("appId", kernel.getConfig("appId")),
                    new TeaPair("host", kernel.getConfig("gatewayHost")),
                    new TeaPair("content-type", "application/json;charset=utf-8")
                );
                // Always empty here. It goes to both kernel.sign and kernel.buildParams along with
                // bizParams.
                Map<String, String> textParams = new HashMap<String, String>();
                // Java evaluates the arguments left to right, so kernel.sign runs before
                // kernel.buildParams. TeaConverter.merge then joins the one-key sign map with the
                // built params, and Gson writes the result as the JSON request body.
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
                // Sends the request with the runtime timeouts; any exception from sending or
                // reading goes to the catch block below.
                TeaResponse response_ = Tea.doAction(request_, runtime);
                Map<String, Object> respMap = kernel.readAsJson(response_);
                Object resCode = respMap.get("code");
                // A present code other than "0" with no data is returned as a model without
                // checking the signature. A missing code or any data falls through to verification.
                if (null != resCode && !resCode.equals("0") && respMap.get("data") == null) {
                    return TeaModel.toModel(kernel.toRespModel(respMap), new MightyConvertResponse());
                }
                // Uses the gateway public key from config. A false result throws a TeaException,
                // which the catch below either retries or wraps.
                boolean verifyResult = kernel.verify(respMap, kernel.getConfig("mightypayPublicKey"));
                if (!verifyResult) {
                    throw new TeaException(TeaConverter.buildMap(
                        new TeaPair("message", "验签失败，请检查公钥设置是否正确。")
                    ));
                }
                return TeaModel.toModel(kernel.toRespModel(respMap), new MightyConvertResponse());
            } catch (Exception e) {
                // Retryable failures go back to the loop head, where allowRetry decides whether to
                // run another pass. Anything else, including a failed signature check that is not
                // retryable, is rethrown wrapped in a RuntimeException.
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
     * 获取最新交易币种价格
     *
     * @param entrustCoin
     *           委托币种(地址，如BTC)
     * @param convertCoin
     *           兑换币种(地址，如BTC)
     * @return MightyConvertResponse
     */
    public MightyConvertResponse getLatestTransactionPrice(String entrustCoin, String convertCoin) throws Exception {
        // Same steps as createConvert; only the business parameters and the path differ.
        Map<String, Object> runtime = TeaConverter.buildMap(
                new TeaPair("connectTimeout", 15000),
                new TeaPair("readTimeout", 15000),
                new TeaPair("retry",
                        TeaConverter.buildMap(
                                new TeaPair("maxAttempts", 0)
                        )
                )
        );
        TeaRequest lastRequest = null;
        long now = System.currentTimeMillis();
        int retryTimes = 0;
        while (Tea.allowRetry((java.util.Map<String, Object>) runtime.get("retry"), retryTimes, now)) {
            if (retryTimes > 0) {
                int backoffTime = Tea.getBackoffTime(runtime.get("backoff"), retryTimes);
                if (backoffTime > 0) {
                    Tea.sleep(backoffTime);
                }
            }
            retryTimes = retryTimes + 1;
            try {
                TeaRequest request_ = new TeaRequest();
                // Only the two coin names and a fresh timestamp are signed and sent; injected
                // optional values depend on Kernel.
                Map<String, Object> bizParams = TeaConverter.buildMap(
                        new TeaPair("entrustCoin", entrustCoin),
                        new TeaPair("convertCoin", convertCoin),
                        new TeaPair("timestamp", String.valueOf(System.currentTimeMillis()))
                );
                request_.protocol = kernel.getConfig("protocol");
                request_.method = "POST";
                request_.pathname = "/api/convert/getLatestTransactionPrice";
                request_.headers = TeaConverter.buildMap(
                        new TeaPair("appId", kernel.getConfig("appId")),
                        new TeaPair("host", kernel.getConfig("gatewayHost")),
                        new TeaPair("content-type", "application/json;charset=utf-8")
                );
                Map<String, String> textParams = new HashMap<String, String>();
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
                if (null != resCode && !resCode.equals("0") && respMap.get("data") == null) {
                    // Built the same way as the verified reply below, but without passing through
                    // kernel.verify.
                    return TeaModel.toModel(kernel.toRespModel(respMap), new MightyConvertResponse());
                }
                boolean verifyResult = kernel.verify(respMap, kernel.getConfig("mightypayPublicKey"));
                if (!verifyResult) {
                    throw new TeaException(TeaConverter.buildMap(
                            new TeaPair("message", "验签失败，请检查公钥设置是否正确。")
                    ));
                }
                return TeaModel.toModel(kernel.toRespModel(respMap), new MightyConvertResponse());
            } catch (Exception e) {
                if (Tea.isRetryable(e)) {
                    continue;
                }
                throw new RuntimeException(e);
            }
        }
        throw new TeaUnretryableException(lastRequest);
    }

    /**
     * Hands one key and value to the shared Kernel through injectBizParam and returns this for
     * chaining; any effect on later requests depends on Kernel.
     */
    public Client optional(String key, Object value) {
        this.kernel.injectBizParam(key, value);
        return this;
    }

    /**
     * Passes each entry to injectBizParam in the map's iteration order. A null map throws
     * NullPointerException, and an empty one changes nothing.
     */
    public Client batchOptional(Map<String, Object> optionalArgs) {
        for (Map.Entry<String, Object> pair : optionalArgs.entrySet()) {
            this.kernel.injectBizParam(pair.getKey(), pair.getValue());
        }
        return this;
    }
}
