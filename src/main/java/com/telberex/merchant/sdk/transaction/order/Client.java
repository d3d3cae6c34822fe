/*
 * Sends order requests to the gateway and turns each JSON reply into a typed response model. Each
 * of the four operations repeats one pattern: set runtime options, loop under Tea's retry rules,
 * fill a TeaRequest, sign a freshly timestamped parameter map, send it, read the reply and map it.
 * The reply's signature is checked only when the reply is not an error. Query puts its signed
 * parameters in the URL of a GET. Create, cancel and refund send a signed JSON body in a POST. All
 * calls share the one Kernel, which also receives extra business parameters through the chaining
 * optional and batchOptional methods.
 */
package com.telberex.merchant.sdk.transaction.order;

import com.telberex.merchant.sdk.kernel.Kernel;
import com.aliyun.tea.Tea;
import com.aliyun.tea.TeaConverter;
import com.aliyun.tea.TeaException;
import com.aliyun.tea.TeaModel;
import com.aliyun.tea.TeaPair;
import com.aliyun.tea.TeaRequest;
import com.aliyun.tea.TeaResponse;
import com.aliyun.tea.TeaUnretryableException;
import com.telberex.merchant.sdk.transaction.order.modules.MightyOrderCancelResponse;
import com.telberex.merchant.sdk.transaction.order.modules.MightyOrderCreateResponse;
import com.telberex.merchant.sdk.transaction.order.modules.MightyOrderQueryResponse;
import com.telberex.merchant.sdk.transaction.order.modules.MightyOrderRefundResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Order operations against the gateway. Each method builds a request from kernel config
 * ("protocol", "appId", "gatewayHost"), signs it with "merchantPrivateKey", sends it through
 * Tea and maps the JSON reply onto its response model.
 */
public class Client {

    /**
     * Shared by every call for config lookups, signing, verification, JSON reading and model
     * conversion. It is public and reassignable, so replacing it changes every later request made
     * by this client.
     */
    public Kernel kernel;

    /**
     * Only stores the kernel. No config is read here, so a missing key shows up only when a
     * request is built.
     */
    public Client(Kernel kernel) throws Exception {
        this.kernel = kernel;
    }

    
    /**
     * 查询交易订单信息
     */
    public MightyOrderQueryResponse queryOrder() throws Exception {
        // Per-call runtime options: connect and read timeouts of 15000 each, and a retry map with
        // maxAttempts 0 that Tea.allowRetry consults before each pass. No backoff entry is set, so
        // getBackoffTime below receives null.
        Map<String, Object> _runtime = TeaConverter.buildMap(
            new TeaPair("connectTimeout", 15000),
            new TeaPair("readTimeout", 15000),
            new TeaPair("retry", TeaConverter.buildMap(
                new TeaPair("maxAttempts", 0)
            ))
        );
        TeaRequest _lastRequest = null;
        // Taken once before the loop, so every retry check measures from the start of the call
        // rather than from the latest attempt.
        long _now = System.currentTimeMillis();
        int _retryTimes = 0;
        // Each pass is one attempt. It ends by returning, by throwing, or by a retryable exception
        // that sends control back here.
        while (Tea.allowRetry((Map<String, Object>) _runtime.get("retry"), _retryTimes, _now)) {
            if (_retryTimes > 0) {
                int _backoffTime = Tea.getBackoffTime(_runtime.get("backoff"), _retryTimes);
            if (_backoffTime > 0) {
                Tea.sleep(_backoffTime);
                }
            }
            // Counted before the attempt runs, so the next allowRetry and backoff calls see the
            // number of attempts already made, for example 1 after the first.
            _retryTimes = _retryTimes + 1;
            try {
                TeaRequest request_ = new TeaRequest();
                // Built inside the loop so each attempt gets a new timestamp and therefore a new
                // signature. A map built once outside would resend the first attempt's timestamp.
                Map<String, Object> bizParmas = TeaConverter.buildMap(
                    new TeaPair("timestamp", String.valueOf(System.currentTimeMillis()))
                );
                // Empty for this call, but still passed to both sign and generateOrderString
                // alongside bizParmas.
                Map<String, String>     textParams = new HashMap<String, String>();
                request_.protocol = kernel.getConfig("protocol");
                request_.method   = "GET";
                request_.headers  = TeaConverter.buildMap(
                    new TeaPair("appId", kernel.getConfig("appId")),
                    new TeaPair("host", kernel.getConfig("gatewayHost")),
                    new TeaPair("content-type", "application/x-www-form-urlencoded;charset=utf-8")
                );
                // Must run before the path is built, because the query string carries this
                // signature.
                String sign = kernel.sign(bizParmas, textParams, kernel.getConfig("merchantPrivateKey"));
                // A GET here has no body. The parameters and the signature travel as a query
                // string appended to the fixed path.
                request_.pathname = "/api/order/getOrderInfo" + "?" + kernel.generateOrderString(bizParmas, textParams, sign);
                // Kept so that, if the loop ends without returning, the exception at the end can
                // report the last request that was built.
                _lastRequest = request_;
                TeaResponse _response = Tea.doAction(request_, _runtime);
                // Parsed into a map so the code and data entries can be tested before any model
                // mapping.
                Map<String, Object> _respMap = kernel.readAsJson(_response);
                Object _errorCode = _respMap.get("code");
                // The code must be absent or equal to the String "0", or the reply must carry
                // data. equals would not match a numeric 0. The response signature is checked only
                // on this path, against "mightypayPublicKey".
                if(_errorCode == null || _errorCode.equals("0") || _respMap.get("data") != null) {
                    // A failed check throws a TeaException. The catch below then wraps it, so it
                    // never reaches the caller as a TeaException directly.
                    if (!kernel.verify(_respMap, kernel.getConfig("mightypayPublicKey"))) {
                         throw new TeaException(TeaConverter.buildMap(
                            new TeaPair("message", "验签失败，请检查公钥设置是否正确。")));
                    }

                    // Verified path: the reply passed the signature check before being mapped.
                    return TeaModel.toModel(kernel.toRespModel(_respMap), new MightyOrderQueryResponse());
                } else {
                    // Error path: a reply with a code other than "0" and no data is mapped the
                    // same way but without a signature check. The returned model is how callers
                    // see the error.
                    return TeaModel.toModel(kernel.toRespModel(_respMap), new MightyOrderQueryResponse());
                }
            } catch (Exception e) {
                // Retryable failures go back to the loop head. Everything else, including the
                // signature failure above, is rethrown inside a RuntimeException, with the
                // original as its cause.
                if(Tea.isRetryable(e)) {
                    continue;
                }
                throw new RuntimeException(e);
            }
        }
        // Reached only when allowRetry refuses a pass. _lastRequest holds the last request built,
        // or null if no attempt got that far.
        throw new TeaUnretryableException(_lastRequest);
    }


    
    /**
     * 创建交易订单
     */
    public MightyOrderCreateResponse createOrder(String totalAmount, String timeoutExpress, String outOrderNo, String coin, String subject, String notifyUrl) throws Exception {
        // Same runtime options as queryOrder. They are rebuilt per call, so no state carries over
        // between calls.
        Map<String, Object> _runtime = TeaConverter.buildMap(
            new TeaPair("connectTimeout", 15000),
            new TeaPair("readTimeout", 15000),
            new TeaPair("retry", TeaConverter.buildMap(
                new TeaPair("maxAttempts", 0)
            ))
        );
        TeaRequest _lastRequest = null;
        long _now = System.currentTimeMillis();
        int _retryTimes = 0;
        while (Tea.allowRetry((Map<String, Object>) _runtime.get("retry"), _retryTimes, _now)) {
            if (_retryTimes > 0) {
                int _backoffTime = Tea.getBackoffTime(_runtime.get("backoff"), _retryTimes);
            if (_backoffTime > 0) {
                Tea.sleep(_backoffTime);
                }
            }
            _retryTimes = _retryTimes + 1;
            try {
                TeaRequest request_ = new TeaRequest();
                // All six arguments go into the signed map as given, with no checks here, plus a
                // fresh timestamp on each attempt.
                Map<String, Object> bizParmas = TeaConverter.buildMap(
                    new TeaPair("totalAmount", totalAmount),
                    new TeaPair("timeoutExpress", timeoutExpress),
                    new TeaPair("outOrderNo", outOrderNo),
                    new TeaPair("coin", coin),
                    new TeaPair("subject", subject),
                    new TeaPair("notifyUrl", notifyUrl),
                    new TeaPair("timestamp", String.valueOf(System.currentTimeMillis()))
                );
                request_.protocol = kernel.getConfig("protocol");
                request_.method   = "POST";
                // Unlike queryOrder, the path stays fixed and the parameters go in the body.
                request_.pathname = "/api/order/create";
                request_.headers  = TeaConverter.buildMap(
                    new TeaPair("appId", kernel.getConfig("appId")),
                    new TeaPair("host", kernel.getConfig("gatewayHost")),
                    new TeaPair("content-type", "application/json;charset=utf-8")
                );
                // Empty, but passed to both sign and buildParams, so both see the same pair of
                // maps.
                Map<String, String>     textParams = new HashMap<String, String>();
                // The body is a single JSON object: the sign entry merged with the output of
                // buildParams, then serialised by Gson. Java evaluates arguments left to right, so
                // sign runs before buildParams on the same two maps.
                request_.body = Tea.toReadable(new com.google.gson.Gson().toJson(TeaConverter.merge(String.class,
                    TeaConverter.buildMap(
                        new TeaPair("sign", kernel.sign(bizParmas, textParams, kernel.getConfig("merchantPrivateKey")))
                    ),
                    kernel.buildParams(bizParmas, textParams))));
                _lastRequest = request_;
                // Sent with the per-call timeouts. A transport failure lands in the catch below.
                TeaResponse _response = Tea.doAction(request_, _runtime);
                Map<String, Object> _respMap = kernel.readAsJson(_response);
                Object _errorCode = _respMap.get("code");
                // Same rule as in queryOrder: only an absent code, the String "0" or data triggers
                // the signature check.
                if(_errorCode == null || _errorCode.equals("0") || _respMap.get("data") != null) {
                    if (!kernel.verify(_respMap, kernel.getConfig("mightypayPublicKey"))) {
                         throw new TeaException(TeaConverter.buildMap(
                            new TeaPair("message", "验签失败，请检查公钥设置是否正确。")));
                    }

                    // Verified reply mapped onto the create response.
                    return TeaModel.toModel(kernel.toRespModel(_respMap), new MightyOrderCreateResponse());
                } else {
                    // Unverified error reply, mapped onto the same model type.
                    return TeaModel.toModel(kernel.toRespModel(_respMap), new MightyOrderCreateResponse());
                }
            } catch (Exception e) {
                // Same retry-or-wrap handling as queryOrder. A non-retryable failure surfaces as a
                // RuntimeException.
                if(Tea.isRetryable(e)) {
                    continue;
                }
                throw new RuntimeException(e);
            }
        }
        // Same end-of-loop exception as queryOrder, carrying the last request built.
        throw new TeaUnretryableException(_lastRequest);
    }


    
    /**
     * 取消交易订单
     */
    public MightyOrderCancelResponse cancelOrder() throws Exception {
        // Same per-call runtime options and retry setup as the other operations.
        Map<String, Object> _runtime = TeaConverter.buildMap(
            new TeaPair("connectTimeout", 15000),
            new TeaPair("readTimeout", 15000),
            new TeaPair("retry", TeaConverter.buildMap(
                new TeaPair("maxAttempts", 0)
            ))
        );
        TeaRequest _lastRequest = null;
        long _now = System.currentTimeMillis();
        int _retryTimes = 0;
        while (Tea.allowRetry((Map<String, Object>) _runtime.get("retry"), _retryTimes, _now)) {
            if (_retryTimes > 0) {
                int _backoffTime = Tea.getBackoffTime(_runtime.get("backoff"), _retryTimes);
            if (_backoffTime > 0) {
                Tea.sleep(_backoffTime);
                }
            }
            _retryTimes = _retryTimes + 1;
            try {
                TeaRequest request_ = new TeaRequest();
                // The only field this method adds to the signed map is the timestamp, fresh on
                // each attempt.
                Map<String, Object> bizParmas = TeaConverter.buildMap(
                    new TeaPair("timestamp", String.valueOf(System.currentTimeMillis()))
                );
                request_.protocol = kernel.getConfig("protocol");
                request_.method   = "POST";
                // A POST to a fixed path, with the signed JSON body built as in createOrder.
                request_.pathname = "/api/order/cancel";
                request_.headers  = TeaConverter.buildMap(
                    new TeaPair("appId", kernel.getConfig("appId")),
                    new TeaPair("host", kernel.getConfig("gatewayHost")),
                    new TeaPair("content-type", "application/json;charset=utf-8")
                );
                Map<String, String>     textParams = new HashMap<String, String>();
                // Built like createOrder's body: the sign entry merged with buildParams and
                // serialised to JSON. Signing runs first, by Java's argument order.
                request_.body = Tea.toReadable(new com.google.gson.Gson().toJson(TeaConverter.merge(String.class,
                    TeaConverter.buildMap(
                        new TeaPair("sign", kernel.sign(bizParmas, textParams, kernel.getConfig("merchantPrivateKey")))
                    ),
                    kernel.buildParams(bizParmas, textParams))));
                _lastRequest = request_;
                TeaResponse _response = Tea.doAction(request_, _runtime);
                Map<String, Object> _respMap = kernel.readAsJson(_response);
                Object _errorCode = _respMap.get("code");
                // Same verification rule as the other operations: only an absent code, the String
                // "0", or present data leads to the signature check.
                if(_errorCode == null || _errorCode.equals("0") || _respMap.get("data") != null) {
                    if (!kernel.verify(_respMap, kernel.getConfig("mightypayPublicKey"))) {
                         throw new TeaException(TeaConverter.buildMap(
                            new TeaPair("message", "验签失败，请检查公钥设置是否正确。")));
                    }

                    // Verified reply mapped onto the cancel response.
                    return TeaModel.toModel(kernel.toRespModel(_respMap), new MightyOrderCancelResponse());
                } else {
                    // Unverified error reply, mapped onto the same model type.
                    return TeaModel.toModel(kernel.toRespModel(_respMap), new MightyOrderCancelResponse());
                }
            } catch (Exception e) {
                // Retryable failures loop again. Any other failure is wrapped in a
                // RuntimeException.
                if(Tea.isRetryable(e)) {
                    continue;
                }
                throw new RuntimeException(e);
            }
        }
        // Reached only when allowRetry refuses a pass. It carries the last request built, or null.
        throw new TeaUnretryableException(_lastRequest);
    }


    
    /**
     * 退款交易订单
     */
    public MightyOrderRefundResponse refundOrder(String orderId, String coin, String balanceSpending, String unsettleSpending) throws Exception {
        // Same per-call runtime options as the other operations.
        Map<String, Object> _runtime = TeaConverter.buildMap(
            new TeaPair("connectTimeout", 15000),
            new TeaPair("readTimeout", 15000),
            new TeaPair("retry", TeaConverter.buildMap(
                new TeaPair("maxAttempts", 0)
            ))
        );
        TeaRequest _lastRequest = null;
        long _now = System.currentTimeMillis();
        int _retryTimes = 0;
        while (Tea.allowRetry((Map<String, Object>) _runtime.get("retry"), _retryTimes, _now)) {
            if (_retryTimes > 0) {
                int _backoffTime = Tea.getBackoffTime(_runtime.get("backoff"), _retryTimes);
            if (_backoffTime > 0) {
                Tea.sleep(_backoffTime);
                }
            }
            _retryTimes = _retryTimes + 1;
            try {
                TeaRequest request_ = new TeaRequest();
                // The four arguments go in as given, alongside a fresh timestamp per attempt. The
                // amount fields are strings, so this code applies no numeric formatting or range
                // check.
                Map<String, Object> bizParmas = TeaConverter.buildMap(
                    new TeaPair("timestamp", String.valueOf(System.currentTimeMillis())),
                    new TeaPair("orderId", orderId),
                    new TeaPair("coin", coin),
                    new TeaPair("balanceSpending", balanceSpending),
                    new TeaPair("unsettleSpending", unsettleSpending)
                );
                // Empty, and passed to both sign and buildParams.
                Map<String, String>     textParams = new HashMap<String, String>();
                request_.protocol = kernel.getConfig("protocol");
                request_.method   = "POST";
                request_.pathname = "/api/order/refund";
                request_.headers  = TeaConverter.buildMap(
                    new TeaPair("appId", kernel.getConfig("appId")),
                    new TeaPair("host", kernel.getConfig("gatewayHost")),
                    new TeaPair("content-type", "application/json;charset=utf-8")
                );
                // Same body pattern as createOrder: the signature is computed first, then merged
                // with buildParams into one JSON object.
                request_.body = Tea.toReadable(new com.google.gson.Gson().toJson(TeaConverter.merge(String.class,
                    TeaConverter.buildMap(
                        new TeaPair("sign", kernel.sign(bizParmas, textParams, kernel.getConfig("merchantPrivateKey")))
                    ),
                    kernel.buildParams(bizParmas, textParams))));
                _lastRequest = request_;
                TeaResponse _response = Tea.doAction(request_, _runtime);
                // Parsed before any check so the code and data entries can decide the path.
                Map<String, Object> _respMap = kernel.readAsJson(_response);
                Object _errorCode = _respMap.get("code");
                // Only an absent code, the String "0" or data leads to the signature check.
                if(_errorCode == null || _errorCode.equals("0") || _respMap.get("data") != null) {
                    if (!kernel.verify(_respMap, kernel.getConfig("mightypayPublicKey"))) {
                         throw new TeaException(TeaConverter.buildMap(
                            new TeaPair("message", "验签失败，请检查公钥设置是否正确。")));
                    }

                    // Verified reply mapped onto the refund response.
                    return TeaModel.toModel(kernel.toRespModel(_respMap), new MightyOrderRefundResponse());
                } else {
                    // Unverified error reply, mapped onto the same model type.
                    return TeaModel.toModel(kernel.toRespModel(_respMap), new MightyOrderRefundResponse());
                }
            } catch (Exception e) {
                // Retryable failures loop again. Others are wrapped in a RuntimeException.
                if(Tea.isRetryable(e)) {
                    continue;
                }
                throw new RuntimeException(e);
            }
        }
        // Thrown when no attempt returned, carrying the last request built, or null.
        throw new TeaUnretryableException(_lastRequest);
    }


    
    /**
     * Stores one extra business parameter in the shared kernel and returns this for chaining, for
     * example client.optional(k, v).createOrder(...). The value is held by the kernel, not by this
     * client.
     */
    public Client optional(String key, Object value) {
        this.kernel.injectBizParam(key, value);
        return this;
    }

    /**
     * Injects each entry in the map's iteration order and returns this for chaining. A null map
     * throws NullPointerException at entrySet; an empty map changes nothing.
     */
    public Client batchOptional(Map<String, Object> optionalArgs) {
        for (Map.Entry<String, Object> pair : optionalArgs.entrySet()) {
            this.kernel.injectBizParam(pair.getKey(), pair.getValue());
        }
        return this;
    }
    
}
