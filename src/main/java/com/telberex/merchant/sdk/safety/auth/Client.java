/*
 * Calls five /api/auth endpoints through the Tea HTTP runtime, with a shared Kernel handling
 * configuration lookup, signing, parameter building, JSON reading and reply verification. Each
 * endpoint method builds a timestamped parameter map and signs it with the merchant private key.
 * It sends the result as a query string for GET or as a JSON body for POST, then reads the reply
 * as JSON and checks its signature with the configured public key before mapping it to a
 * MightyauthorizeResponse. All five use the same retry loop and 15-second timeouts, and leave the
 * retry decision to Tea. optional and batchOptional push extra values into the kernel and return
 * this, so they can be chained before an endpoint call.
 */
package com.telberex.merchant.sdk.safety.auth;

import com.google.gson.Gson;
import com.telberex.merchant.sdk.kernel.Kernel;
import com.telberex.merchant.sdk.safety.auth.modules.MightyauthorizeResponse;
import com.aliyun.tea.Tea;
import com.aliyun.tea.TeaConverter;
import com.aliyun.tea.TeaException;
import com.aliyun.tea.TeaModel;
import com.aliyun.tea.TeaPair;
import com.aliyun.tea.TeaRequest;
import com.aliyun.tea.TeaResponse;
import com.aliyun.tea.TeaUnretryableException;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state of its own beyond the kernel. Two Clients built on the same Kernel see each
 * other's optional and batchOptional injections, because those go into the kernel rather than into
 * the Client.
 */
public class Client {
    /**
     * Every endpoint method reads config keys from this object (protocol, appId, gatewayHost,
     * merchantPrivateKey, mightypayPublicKey). It is public and not final, so replacing it changes
     * the target of every later call.
     */
    public Kernel kernel;

    /**
     * Stores the reference without checking it. A null kernel is not caught here and only fails
     * when an endpoint, optional or batchOptional first uses it.
     */
    public Client(Kernel kernel) throws Exception {
        this.kernel = kernel;
    }

    /**
     * Sends a signed GET to /api/auth/authorize. The only business parameter is the timestamp,
     * plus anything already injected into the kernel.
     */
    public MightyauthorizeResponse authorize() throws Exception {
        // Stays null until the first pass builds a request. If allowRetry refused even the first
        // pass, the exception at the end would be built with null.
        TeaRequest _lastRequest = null;
        // These timeouts are in milliseconds and reach the HTTP call through Tea.doAction. The map
        // has no "backoff" entry, so the lookup inside the loop always yields null.
        Map<String, Object> _runtime = TeaConverter.buildMap(
            new TeaPair(
                "connectTimeout",
                15000
            ),
            new TeaPair(
                "readTimeout",
                15000
            ),
            new TeaPair(
                "retry",
                TeaConverter.buildMap(
                    new TeaPair(
                        "maxAttempts",
                        0
                    )
                )
            )
        );
        // Captured once before the loop, so every allowRetry check measures from the first attempt
        // rather than from the latest one.
        long _startTime = System.currentTimeMillis();
        int _retryTimes = 0;
        // Whether a pass runs is decided entirely by Tea.allowRetry. It gets the "retry" map
        // (maxAttempts 0), the number of passes made so far and the start time.
        while (Tea.allowRetry((Map) _runtime.get("retry"), _retryTimes, _startTime)) {
            // Backoff is only considered from the second pass on. Here it is asked for with a null
            // backoff setting, and it sleeps only if Tea returns a positive time.
            if (_retryTimes > 0) {
                int _backoffTime = Tea.getBackoffTime(_runtime.get("backoff"), _retryTimes);
                if (_backoffTime > 0) {
                    Tea.sleep(_backoffTime);
                }
            }
            // Counted before the try block, so a pass that throws still raises the count that
            // allowRetry sees on the next check.
            _retryTimes = _retryTimes + 1;
            try {
                TeaRequest request = new TeaRequest();
                // Rebuilt on every pass, so each attempt signs and sends a fresh timestamp; for
                // example, a second pass 200 ms later carries a value 200 larger.
                Map<String, Object> bizParams = TeaConverter.buildMap(
                    new TeaPair(
                        "timestamp",
                        String.valueOf(System.currentTimeMillis())
                    )
                );
                // The scheme, appId and host come from kernel config on every pass, so config
                // changes between passes take effect on the next attempt.
                request.protocol = kernel.getConfig("protocol");
                request.method = "GET";
                request.pathname = "/api/auth/authorize";
                request.headers = TeaConverter.buildMap(
                    new TeaPair(
                        "appId", kernel.getConfig("appId")
                    ),
                    new TeaPair(
                        "host", kernel.getConfig("gatewayHost")
                    ),
                    new TeaPair(
                        "content-type", "application/x-www-form-urlencoded;charset=utf-8"
                    )
                );
                // Starts empty. The same bizParams and textParams objects go to both sign and
                // buildParams, so the signature and the sent parameters come from identical input.
                Map<String, String> textParams = new HashMap<String, String>();
                // The query is the "sign" entry merged with the map from buildParams, with every
                // value typed as String. sign is evaluated before buildParams, as Java evaluates
                // arguments left to right.
                request.query = TeaConverter.merge(
                    String.class,
                    TeaConverter.buildMap(
                        new TeaPair(
                            "sign",
                            kernel.sign(bizParams, textParams, kernel.getConfig("merchantPrivateKey"))
                        )
                    ),
                    kernel.buildParams(bizParams, textParams)
                );
                // Recorded before sending, so if this pass fails and retries run out, the final
                // exception refers to the request that was actually tried last.
                _lastRequest = request;
                TeaResponse response = Tea.doAction(request, _runtime);
                // The whole reply body becomes a map. Both the code check and the verify call
                // below work on this same map.
                Map<String, Object> respMap = kernel.readAsJson(response);
                Object resCode = respMap.get("code");
                // A null code, the String "0" or any data reaches verify. equals is
                // type-sensitive, so a code parsed as a number never matches "0"; the data check
                // still sends such a reply to verify.
                if (resCode == null || resCode.equals("0") || respMap.get("data") != null) {
                    // Verification uses the public key from config, not a key carried in the
                    // reply, so a wrong key setting fails every reply that reaches this branch.
                    boolean verifyRet = kernel.verify(respMap, kernel.getConfig("mightypayPublicKey"));
                    if (verifyRet) {
                        // toRespModel reshapes the verified map, and TeaModel.toModel fills a new
                        // MightyauthorizeResponse from it.
                        return TeaModel.toModel(kernel.toRespModel(respMap), new MightyauthorizeResponse());
                    } else {
                        // This is thrown inside the try, so the catch below handles it. If
                        // Tea.isRetryable accepts it, the loop tries again; otherwise it
                        // surfaces wrapped in a RuntimeException.
                        throw new TeaException(
                            TeaConverter.buildMap(
                                new TeaPair(
                                    "message",
                                    "验签失败，请检查公钥设置是否正确。"
                                )
                            )
                        );
                    }
                }
                // Responses with any other code and no data are mapped to the model as they are,
                // and verify is never called on this path.
                return TeaModel.toModel(kernel.toRespModel(respMap), new MightyauthorizeResponse());
            }
            catch (Exception e) {
                // Retryable failures are swallowed and control returns to the allowRetry check.
                // Any other failure, including a failed signature check that Tea does not class as
                // retryable, leaves as a RuntimeException with the original as its cause.
                if (!Tea.isRetryable(e)) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Reached only when allowRetry turns down a further pass after every earlier pass ended in
        // a retryable failure.
        throw new TeaUnretryableException(_lastRequest);
    }

    /**
     * Same flow as authorize, but it sends a POST to /api/auth/getUserBasicInfo. The signed
     * parameters go in a JSON body instead of the query string.
     */
    public MightyauthorizeResponse getUserBasicInfo() throws Exception {
        TeaRequest _lastRequest = null;
        Map<String, Object> _runtime = TeaConverter.buildMap(
            new TeaPair(
                "connectTimeout",
                15000
            ),
            new TeaPair(
                "readTimeout",
                15000
            ),
            new TeaPair(
                "retry",
                TeaConverter.buildMap(
                    new TeaPair(
                        "maxAttempts",
                        0
                    )
                )
            )
        );
        long _startTime = System.currentTimeMillis();
        int _retryTimes = 0;
        while (Tea.allowRetry((Map) _runtime.get("retry"), _retryTimes, _startTime)) {
            if (_retryTimes > 0) {
                int _backoffTime = Tea.getBackoffTime(_runtime.get("backoff"), _retryTimes);
                if (_backoffTime > 0) {
                    Tea.sleep(_backoffTime);
                }
            }
            _retryTimes = _retryTimes + 1;
            try {
                TeaRequest request = new TeaRequest();
                // Only the timestamp is set here. As in authorize, it is renewed on each pass.
                Map<String, Object> bizParams = TeaConverter.buildMap(
                    new TeaPair(
                        "timestamp",
                        String.valueOf(System.currentTimeMillis())
                    )
                );
                request.protocol = kernel.getConfig("protocol");
                request.method = "POST";
                request.pathname = "/api/auth/getUserBasicInfo";
                // The content-type says JSON, matching the Gson-encoded body set below. The GET
                // methods declare form encoding instead.
                request.headers = TeaConverter.buildMap(
                    new TeaPair(
                        "appId", kernel.getConfig("appId")
                    ),
                    new TeaPair(
                        "host", kernel.getConfig("gatewayHost")
                    ),
                    new TeaPair(
                        "content-type", "application/json;charset=utf-8"
                    )
                );
                Map<String, String> textParams = new HashMap<String, String>();
                // The merged String map is turned into JSON text by a new Gson instance and
                // wrapped as a readable stream. Nothing is set on request.query for this call.
                request.body = Tea.toReadable(new Gson().toJson(TeaConverter.merge(
                    String.class,
                    TeaConverter.buildMap(
                        new TeaPair(
                            "sign",
                            kernel.sign(bizParams, textParams, kernel.getConfig("merchantPrivateKey"))
                        )
                    ),
                    kernel.buildParams(bizParams, textParams)
                )));
                _lastRequest = request;
                TeaResponse response = Tea.doAction(request, _runtime);
                Map<String, Object> respMap = kernel.readAsJson(response);
                Object resCode = respMap.get("code");
                // Same verify-or-pass-through decision as in authorize. Any reply carrying data is
                // verified, whatever its code.
                if (resCode == null || resCode.equals("0") || respMap.get("data") != null) {
                    boolean verifyRet = kernel.verify(respMap, kernel.getConfig("mightypayPublicKey"));
                    if (verifyRet) {
                        return TeaModel.toModel(kernel.toRespModel(respMap), new MightyauthorizeResponse());
                    } else {
                        throw new TeaException(
                            TeaConverter.buildMap(
                                new TeaPair(
                                    "message",
                                    "验签失败，请检查公钥设置是否正确。"
                                )
                            )
                        );
                    }
                }
                // This path also skips verification: a reply with a non-"0" code and no data is
                // mapped unchecked.
                return TeaModel.toModel(kernel.toRespModel(respMap), new MightyauthorizeResponse());
            }
            catch (Exception e) {
                // As in authorize, only exceptions Tea treats as non-retryable escape the loop,
                // wrapped in a RuntimeException.
                if (!Tea.isRetryable(e)) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new TeaUnretryableException(_lastRequest);
    }

    /**
     * POST to /api/auth/getUserSeniorInfo. Apart from the path it matches getUserBasicInfo:
     * timestamp only, JSON body, and the same verification rule.
     */
    public MightyauthorizeResponse getUserSeniorInfo() throws Exception {
        TeaRequest _lastRequest = null;
        Map<String, Object> _runtime = TeaConverter.buildMap(
            new TeaPair(
                "connectTimeout",
                15000
            ),
            new TeaPair(
                "readTimeout",
                15000
            ),
            new TeaPair(
                "retry",
                TeaConverter.buildMap(
                    new TeaPair(
                        "maxAttempts",
                        0
                    )
                )
            )
        );
        long _startTime = System.currentTimeMillis();
        int _retryTimes = 0;
        while (Tea.allowRetry((Map) _runtime.get("retry"), _retryTimes, _startTime)) {
            if (_retryTimes > 0) {
                int _backoffTime = Tea.getBackoffTime(_runtime.get("backoff"), _retryTimes);
                if (_backoffTime > 0) {
                    Tea.sleep(_backoffTime);
                }
            }
            _retryTimes = _retryTimes + 1;
            try {
                TeaRequest request = new TeaRequest();
                Map<String, Object> bizParams = TeaConverter.buildMap(
                    new TeaPair(
                        "timestamp",
                        String.valueOf(System.currentTimeMillis())
                    )
                );
                request.protocol = kernel.getConfig("protocol");
                request.method = "POST";
                request.pathname = "/api/auth/getUserSeniorInfo";
                request.headers = TeaConverter.buildMap(
                    new TeaPair(
                        "appId", kernel.getConfig("appId")
                    ),
                    new TeaPair(
                        "host", kernel.getConfig("gatewayHost")
                    ),
                    new TeaPair(
                        "content-type", "application/json;charset=utf-8"
                    )
                );
                Map<String, String> textParams = new HashMap<String, String>();
                // The body is built the same way as in getUserBasicInfo. The signature is computed
                // over the timestamp and any values injected into the kernel.
                request.body = Tea.toReadable(new Gson().toJson(TeaConverter.merge(
                    String.class,
                    TeaConverter.buildMap(
                        new TeaPair(
                            "sign",
                            kernel.sign(bizParams, textParams, kernel.getConfig("merchantPrivateKey"))
                        )
                    ),
                    kernel.buildParams(bizParams, textParams)
                )));
                _lastRequest = request;
                TeaResponse response = Tea.doAction(request, _runtime);
                Map<String, Object> respMap = kernel.readAsJson(response);
                Object resCode = respMap.get("code");
                // A successful verify returns at once, and a failed one throws into the catch
                // below.
                if (resCode == null || resCode.equals("0") || respMap.get("data") != null) {
                    boolean verifyRet = kernel.verify(respMap, kernel.getConfig("mightypayPublicKey"));
                    if (verifyRet) {
                        return TeaModel.toModel(kernel.toRespModel(respMap), new MightyauthorizeResponse());
                    } else {
                        throw new TeaException(
                            TeaConverter.buildMap(
                                new TeaPair(
                                    "message",
                                    "验签失败，请检查公钥设置是否正确。"
                                )
                            )
                        );
                    }
                }
                return TeaModel.toModel(kernel.toRespModel(respMap), new MightyauthorizeResponse());
            }
            catch (Exception e) {
                if (!Tea.isRetryable(e)) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new TeaUnretryableException(_lastRequest);
    }

    /**
     * POST to /api/auth/accessToken, with grantType added to the signed business parameters. The
     * value is passed through unchecked, so a null grantType goes to sign and buildParams as it
     * is.
     */
    public MightyauthorizeResponse accessToken(String grantType) throws Exception {
        TeaRequest _lastRequest = null;
        Map<String, Object> _runtime = TeaConverter.buildMap(
            new TeaPair(
                "connectTimeout",
                15000
            ),
            new TeaPair(
                "readTimeout",
                15000
            ),
            new TeaPair(
                "retry",
                TeaConverter.buildMap(
                    new TeaPair(
                        "maxAttempts",
                        0
                    )
                )
            )
        );
        long _startTime = System.currentTimeMillis();
        int _retryTimes = 0;
        while (Tea.allowRetry((Map) _runtime.get("retry"), _retryTimes, _startTime)) {
            if (_retryTimes > 0) {
                int _backoffTime = Tea.getBackoffTime(_runtime.get("backoff"), _retryTimes);
                if (_backoffTime > 0) {
                    Tea.sleep(_backoffTime);
                }
            }
            _retryTimes = _retryTimes + 1;
            try {
                TeaRequest request = new TeaRequest();
                // grantType is added before the timestamp. Both are signed together, so the
                // caller's value is covered by the same signature as the timestamp.
                Map<String, Object> bizParams = TeaConverter.buildMap(
                    new TeaPair(
                            "grantType", grantType
                    ),
                    new TeaPair(
                        "timestamp",
                        String.valueOf(System.currentTimeMillis())
                    )
                );
                request.protocol = kernel.getConfig("protocol");
                request.method = "POST";
                request.pathname = "/api/auth/accessToken";
                request.headers = TeaConverter.buildMap(
                    new TeaPair(
                        "appId", kernel.getConfig("appId")
                    ),
                    new TeaPair(
                        "host", kernel.getConfig("gatewayHost")
                    ),
                    new TeaPair(
                        "content-type", "application/json;charset=utf-8"
                    )
                );
                Map<String, String> textParams = new HashMap<String, String>();
                // As in the other POST calls, the signature and all parameters go only in the JSON
                // body.
                request.body = Tea.toReadable(new Gson().toJson(TeaConverter.merge(
                    String.class,
                    TeaConverter.buildMap(
                        new TeaPair(
                            "sign",
                            kernel.sign(bizParams, textParams, kernel.getConfig("merchantPrivateKey"))
                        )
                    ),
                    kernel.buildParams(bizParams, textParams)
                )));
                _lastRequest = request;
                TeaResponse response = Tea.doAction(request, _runtime);
                Map<String, Object> respMap = kernel.readAsJson(response);
                Object resCode = respMap.get("code");
                // Same rule as the other methods: a null code, the String "0" or any data leads to
                // verification.
                if (resCode == null || resCode.equals("0") || respMap.get("data") != null) {
                    boolean verifyRet = kernel.verify(respMap, kernel.getConfig("mightypayPublicKey"));
                    if (verifyRet) {
                        return TeaModel.toModel(kernel.toRespModel(respMap), new MightyauthorizeResponse());
                    } else {
                        throw new TeaException(
                            TeaConverter.buildMap(
                                new TeaPair(
                                    "message",
                                    "验签失败，请检查公钥设置是否正确。"
                                )
                            )
                        );
                    }
                }
                // Unverified pass-through for replies with another code and no data.
                return TeaModel.toModel(kernel.toRespModel(respMap), new MightyauthorizeResponse());
            }
            catch (Exception e) {
                if (!Tea.isRetryable(e)) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new TeaUnretryableException(_lastRequest);
    }

    /**
     * GET to /api/auth/checkAccessToken, with the caller's token signed and sent in the query
     * string. The token is not validated here.
     */
    public MightyauthorizeResponse checkAccessToken(String accessToken) throws Exception {
        TeaRequest _lastRequest = null;
        Map<String, Object> _runtime = TeaConverter.buildMap(
            new TeaPair(
                "connectTimeout",
                15000
            ),
            new TeaPair(
                "readTimeout",
                15000
            ),
            new TeaPair(
                "retry",
                TeaConverter.buildMap(
                    new TeaPair(
                        "maxAttempts",
                        0
                    )
                )
            )
        );
        long _startTime = System.currentTimeMillis();
        int _retryTimes = 0;
        while (Tea.allowRetry((Map) _runtime.get("retry"), _retryTimes, _startTime)) {
            if (_retryTimes > 0) {
                int _backoffTime = Tea.getBackoffTime(_runtime.get("backoff"), _retryTimes);
                if (_backoffTime > 0) {
                    Tea.sleep(_backoffTime);
                }
            }
            _retryTimes = _retryTimes + 1;
            try {
                TeaRequest request = new TeaRequest();
                // The token is placed next to the fresh timestamp, so both are covered by the
                // signature computed below.
                Map<String, Object> bizParams = TeaConverter.buildMap(
                    new TeaPair(
                        "accessToken", accessToken
                    ),
                    new TeaPair(
                        "timestamp",
                        String.valueOf(System.currentTimeMillis())
                    )
                );
                request.protocol = kernel.getConfig("protocol");
                request.method = "GET";
                request.pathname = "/api/auth/checkAccessToken";
                request.headers = TeaConverter.buildMap(
                    new TeaPair(
                        "appId", kernel.getConfig("appId")
                    ),
                    new TeaPair(
                        "host", kernel.getConfig("gatewayHost")
                    ),
                    new TeaPair(
                        "content-type", "application/x-www-form-urlencoded;charset=utf-8"
                    )
                );
                Map<String, String> textParams = new HashMap<String, String>();
                // As in authorize, the query is the "sign" entry plus whatever buildParams returns
                // for the token and timestamp.
                request.query = TeaConverter.merge(
                    String.class,
                    TeaConverter.buildMap(
                        new TeaPair(
                            "sign",
                            kernel.sign(bizParams, textParams, kernel.getConfig("merchantPrivateKey"))
                        )
                    ),
                    kernel.buildParams(bizParams, textParams)
                );
                _lastRequest = request;
                TeaResponse response = Tea.doAction(request, _runtime);
                Map<String, Object> respMap = kernel.readAsJson(response);
                Object resCode = respMap.get("code");
                // The caller gets a model only after verification passes, or on the unverified
                // path for other codes that carry no data.
                if (resCode == null || resCode.equals("0") || respMap.get("data") != null) {
                    boolean verifyRet = kernel.verify(respMap, kernel.getConfig("mightypayPublicKey"));
                    if (verifyRet) {
                        return TeaModel.toModel(kernel.toRespModel(respMap), new MightyauthorizeResponse());
                    } else {
                        throw new TeaException(
                            TeaConverter.buildMap(
                                new TeaPair(
                                    "message",
                                    "验签失败，请检查公钥设置是否正确。"
                                )
                            )
                        );
                    }
                }
                return TeaModel.toModel(kernel.toRespModel(respMap), new MightyauthorizeResponse());
            }
            catch (Exception e) {
                if (!Tea.isRetryable(e)) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Thrown only after allowRetry stops the loop following retryable failures. It carries the
        // last checkAccessToken request built.
        throw new TeaUnretryableException(_lastRequest);
    }


    /**
     * Hands one key and value to the kernel and returns this for chaining, for example
     * client.optional("a", 1).authorize(). The value is not checked here.
     */
    public Client optional(String key, Object val) {
        kernel.injectBizParam(key, val);
        return this;
    }

    /**
     * Injects each entry in the map's own iteration order, so for a HashMap the order of the
     * injection calls is not defined. A null map throws NullPointerException before anything is
     * injected.
     */
    public Client batchOptional(Map<String, Object> arg) {
        for (Map.Entry<String, Object> entry : arg.entrySet()) {
            kernel.injectBizParam(entry.getKey(), entry.getValue());
        }
        return this;
    }

}
