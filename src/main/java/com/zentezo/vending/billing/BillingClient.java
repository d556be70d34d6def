/*
 * Sends a signed billing request over HTTP and turns the server's reply into a purchase status.
 * buildRequest signs the request with the phone or pad SDK, posts it up to three times and parses
 * the reply into licenseInfo. processResponse calls buildRequest, then maps the parsed return code
 * to a StatusCode, and verifies the embedded license only when that code is "0". Both methods
 * write the shared status field, which getStatus reports afterward, and getLicenseInfo returns the
 * parsed reply, so both getters only have meaning after a billing call has run.
 */
package com.zentezo.vending.billing;

import android.content.Context;
import android.os.Message;

import com.zentezo.vending.license.LicenseVerifier;
import com.zentezo.vending.core.BillingCallback;
import com.zentezo.vending.core.BillingPayload;
import com.zentezo.vending.core.BillingResult;
import com.zentezo.vending.core.BillingState;
import com.zentezo.vending.util.Logger;
import com.zentezo.vending.util.NetworkConfig;
import com.ccit.wlan.MMClientSDK_ForPad;
import com.ccit.wlan.SignView;
import com.ccit.wlan.phone.MMClientSDK_ForPhone;

import java.io.UnsupportedEncodingException;

import mm.vending.OnPurchaseListener.StatusCode;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class BillingClient implements BillingCallback {
    /**
     * Set only when buildRequest parses a reply; after a failed call it keeps the previous reply,
     * and it is null before the first parse.
     */
    private LicenseInfo licenseInfo;
    private Context context;
    /**
     * Starts as BILL_SUCCEED and is overwritten by each failure path or by the license check; it
     * is never reset between calls, so getStatus reports the last value written.
     */
    private StatusCode status = StatusCode.BILL_SUCCEED;
    private Message message;
    /**
     * Picks the signing SDK in buildRequest: the phone SDK when true, the pad SDK when false; it
     * is unboxed there, so null throws a NullPointerException.
     */
    private Boolean phoneMode = true;

    public BillingClient(final Context context, final Message message,
            Boolean phoneMode) {
        this.context = context;
        this.message = message;
        this.phoneMode = phoneMode;
    }

    @Override
    public Boolean processResponse(BillingPayload payload,
            String markText) {
        // payload must be a BillRequest, otherwise this cast throws ClassCastException.
        BillRequest  br = (BillRequest) payload;
        // buildRequest does the whole network round trip and refreshes licenseInfo; an empty or
        // null result means it has already set status, so the method returns false without
        // overwriting it.
        String billResponse = buildRequest(payload);
        if (billResponse == null || billResponse.length() == 0) {
            return false;
        }
        Logger.log(0, "BillingNetwork",
                "billing code: " + licenseInfo.getReturnCode());

        // Only return code "0" can produce true; every other branch only sets status and falls
        // through to the final false.
        if ("0".equals(licenseInfo.getReturnCode())) {
            // extract the license from the response
            String licenseToken = LicenseVerifier
                    .extractLicense(billResponse);

            if (licenseToken == null || licenseToken.length() == 0) {
                Logger.log(2, "BillingNetwork",
                        "no license file");

                status = StatusCode.AUTH_PARSE_FAIL;
                return false;
            }
            // The verification result replaces status, so a return code of "0" can still end with
            // a failure status, and the method returns true only for AUTH_SUCCEED.
            status = LicenseVerifier.verifyLicense(licenseToken,br, markText,
                    this.context, licenseInfo.getVerifyData());
            return (status.equals(StatusCode.AUTH_SUCCEED)) ? true : false;
        } else if ("1".equals(licenseInfo.getReturnCode())) {
            // 计费返回验码错误时
            status = StatusCode.BILL_CHECKCODE_ERROR;

        } else if ("36".equals(licenseInfo.getReturnCode())) {
            status = StatusCode.BILL_PW_FAIL;

        } else if ("14".equals(licenseInfo.getReturnCode())) {
            try {
                // For code "14" the locally stored phone certificate is destroyed first; an
                // exception there is only printed, so status is still set to BILL_INVALID_USER.
                MMClientSDK_ForPhone.DestorySecCert(null);
                // 清除手机对接本地的证书
            } catch (Exception e) {
                e.printStackTrace();
            }
            status = StatusCode.BILL_INVALID_USER;

        } else if ("13".equals(licenseInfo.getReturnCode())) {
            status = StatusCode.BILL_INTERNAL_FAIL;

        } else if ("11".equals(licenseInfo.getReturnCode())) {
            status = StatusCode.BILL_INVALID_SESSION;

        } else if ("12".equals(licenseInfo.getReturnCode())) {
            status = StatusCode.BILL_CSSP_BUSY;

        } else if ("15".equals(licenseInfo.getReturnCode())) {
            status = StatusCode.BILL_INVALID_APP;

        } else if ("16".equals(licenseInfo.getReturnCode())) {
            status = StatusCode.BILL_LICENSE_ERROR;

        } else if ("17".equals(licenseInfo.getReturnCode())) {
            status = StatusCode.BILL_INVALID_SIGN;

        } else if ("18".equals(licenseInfo.getReturnCode())) {
            status = StatusCode.BILL_NO_ABILITY;
            
        } else if ("19".equals(licenseInfo.getReturnCode())) {
            status = StatusCode.BILL_NO_APP;

        } else if ("101".equals(licenseInfo.getReturnCode())) {
            status = StatusCode.BILL_NO_BUSINESS;

        } else if ("42".equals(licenseInfo.getReturnCode())) {
            status = StatusCode.BILL_DYMARK_ERROR;

        } else if ("38".equals(licenseInfo.getReturnCode())) {
            status = StatusCode.BILL_SMSCODE_ERROR;

        } else {
            // Any code not listed, including a null return code, ends here with
            // BILL_UNDEFINED_ERROR.
            Logger.log(2, "BillingNetwork",
                    "unknown error code: " + licenseInfo.getReturnCode());

            status = StatusCode.BILL_UNDEFINED_ERROR;
        }
        return false;
    }

    @Override
    public StatusCode getStatus() {
        return (status);
    }

    @Override
    public String buildRequest(BillingPayload params) {
    	
        String request = null;
        BillRequest  br = (BillRequest) params;

        int responseCode = 0;
        String billResponse = null;

        // A null client skips the whole exchange and sets BILL_NETWORK_FAIL in the else branch at
        // the end.
        HttpClient httpClient = NetworkConfig.getHttpClient(context);

        if (httpClient != null) {
            HttpPost httpPost = new HttpPost(NetworkConfig.getBillingUrl(context));
            // Up to three attempts, and each one signs and builds the body again. A signing or
            // body failure returns at once without another try; only a non-200 reply or an HTTP
            // exception leads to the next attempt.
            for (int i = 0; i < 3; i++) {
            	if(phoneMode){
            		SignView sign = null;
	                try {
	                    // The signature is attached to br before its result is checked, so br
	                    // keeps even a failed signature.
	                    sign = MMClientSDK_ForPhone.SIDSign(br.getAppId(),
	                            null);
	                    
	                    br.setSignView(sign);
	                    if (sign.getResult() != 0) {
	
	                        // create se signature failed
	                        status = StatusCode.BILL_INVALID_SIDSIGN;
	                        Logger.log(
	                                2,
	                                "BillingNetwork",
	                                "mobile create sidsignature failed.code="
	                                        + status);
	                        return null;
	                    }
	                } catch (Exception e) {
	                    // create se signature failed
	                    status = StatusCode.BILL_INVALID_SIDSIGN;
	                    Logger.log(
	                            2,
	                            "BillingNetwork",
	                            "mobile create sidsignature exception.code="
	                                    + status);
	                    return null;
	                }
            	}
            	else{
            		//signature forPad
            		BillingState.signState = 0;
                    // On the pad path the shared BillingState.signState is reset to 0 before
                    // signing, and the signature is attached only after its result is 0.
                    SignView sign = MMClientSDK_ForPad.sidSign_PAD(
                            br.getAppId(), null, null, null);
                    if (sign.getResult() != 0) {
                        // create se signature failed
                        status = StatusCode.BILL_INVALID_SIDSIGN;
                        Logger.log(2, "BillingNetwork",
                                "pad create sidsignature failed.code="
                                        + status);
                        return null;
                    }
                    br.setSignView(sign);
            	}
                try {
                    // br.toString() builds the request body; null means BillRequest failed, and
                    // its own status code is copied into status.
                    request = br.toString();
                    if (request == null) {
                        // create request failed
                        status = br.getStatusCode();
                        Logger.log(2, "BillingNetwork",
                                "create request failed.code=" + status);
                        return null;
                    }

                    Logger.log(0, "BillingNetwork",
                            request);


                } catch (Exception e) {
                    // create request failed
                    status = br.getStatusCode();
                    Logger.log(2, "BillingNetwork",
                            "failed to make bill request"
                                    + status, e);

                    return null;
                }
                StringEntity entity = null;
                try {
                    // An UnsupportedEncodingException is reported as BILL_SDK_ERROR and ends the
                    // call.
                    entity = new StringEntity(request);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    status = StatusCode.BILL_SDK_ERROR;
                    return null;
                }
                // set body
                httpPost.setEntity(entity);
                try {
                    long start = System.currentTimeMillis();
                    // Every attempt reuses the same HttpPost, which carries the entity set just
                    // above.
                    HttpResponse response = httpClient
                            .execute(httpPost);
                    long end = System.currentTimeMillis();
                    Logger.log(0, "BillingNetwork",
                            "Bill Req/Resp Time: "
                                    + String.valueOf(end - start));
                    responseCode = response.getStatusLine()
                            .getStatusCode();
                    if (responseCode == 200) {
                        billResponse = EntityUtils.toString(
                                response.getEntity(), "utf-8");
                        Logger.log(0, "BillingNetwork",
                                billResponse);
                        // responseCode doubles as a success flag: 1 only after a 200 reply whose
                        // body was read. For example, a 500 reply, then an exception, then a 200
                        // sets it to 1 on the third pass and leaves the loop.
                        responseCode = 1;
                        break;
                    } else {
                        // A non-200 reply clears the flag and drains the body before the loop
                        // retries.
                        responseCode = 0;
                        // frees the connection for the next attempt
                        EntityUtils.consume(response.getEntity());
                    }
                } catch (Exception e) {
                    // An exception leaves responseCode at 0, because it is never 1 inside the
                    // loop, so the next attempt runs.
                    Logger.log(2, "BillingNetwork",
                            "network failed.http excepiton", e);
                }
            }
            // After three failed attempts the flag is still 0, and the call reports a network
            // failure.
            if (responseCode != 1) {
                status = StatusCode.BILL_NETWORK_FAIL;
                Logger.log(2, "BillingNetwork",
                        "http response status code is " + status);
                return null;
            }
            // EntityUtils.toString returns null when the reply has no entity, which is treated as
            // a network failure.
            if (billResponse == null) {
                status = StatusCode.BILL_NETWORK_FAIL;
                Logger.log(2, "BillingNetwork",
                        "cannot read order response.code =" + status);
                return null;
            }
            try {
                // getBytes uses the platform default charset. On success the raw text is returned,
                // because processResponse extracts the license from it.
                licenseInfo = LicenseParser.parse(billResponse.getBytes());
                return billResponse;
            } catch (Exception e) {
                status = StatusCode.BILL_PARSE_FAIL;
                Logger.log(2, "BillingNetwork",
                        "billing response parse failed.code=" + status, e);
                return null;
            }
        } else {
            status = StatusCode.BILL_NETWORK_FAIL;
            Logger.log(2, "BillingNetwork",
                    "network failed,HttpClient is null.code=" + status);
            return null;
        }
    }

    @Override
    public BillingResult getLicenseInfo() {
        return licenseInfo;
    }

}
