/*
 * Carries requests and responses between a third-party app and the MPOS app, either as encrypted
 * intent extras or, for web payments, as hashed URLs. Senders pass each extra's name and value
 * through performEncryption. The process methods decrypt the extras into a map, fill a request or
 * response VO, then remove the consumed extras. Web requests arrive as a URI query checked against
 * a SHA-256 hash, and are answered by a hashed query URL opened with ACTION_VIEW. Static flags set
 * while parsing a request steer the later response, and queued descriptions feed the next request.
 * Reader and printer calls go to ThirdPartyReaderHandler, whose callbacks reach btDelegate.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConstants;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseLogger;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseUtils;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine.MessageProcessException;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.MessageProcessEngine.ServiceMessageHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Security.SecurityHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.Reader.ThirdPartyReaderHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.Reader.ThirdPartyReaderHandlerDelegate;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyDescriptionListVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyDescriptionVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyEppPackageVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationRequestVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationResponseVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyRecurringPaymentVO;

/**
 * The public entry points are static and reach instance helpers through getInstance(), while the
 * Bluetooth API and the description queue are called on the instance. Request-side and
 * response-side code share the same plain extra names, so renaming a key means changing it where
 * it is put, where it is read and where it is removed.
 */
public final class ThirdPartyIntegration implements ThirdPartyReaderHandlerDelegate
{
    // - Constants, property keys
    // =========================================================================================
    private static final String LOG_TAG = "SSMobileThirdPartyIntegration";


    // - Public Delegates methods
    // =========================================================================================
    public static void setDelegate(final ThirdPartyIntegrationDelegate delegateIn)
    {
        // Calls getInstance(), so it also creates the singleton and its description list when none
        // exists yet. The new delegate replaces any earlier one. Passing null stops launch
        // callbacks, because launchAppWithIntent checks for null before each call.
        ThirdPartyIntegration.getInstance().delegate = delegateIn;
    }

    /**
     * Callbacks fired by launchAppWithIntent around its startActivity call, for both outgoing
     * requests and intent-routed responses. The web-payment response path calls startActivity
     * directly and fires neither.
     */
    public interface ThirdPartyIntegrationDelegate
    {
        // MPOS Integration, request to MPOS
        public abstract void thirdPartyIntegrationReceiverAppWillLaunch();
        /**
         * Receives the exception thrown by startActivity. WillLaunch has already been called for
         * the same launch attempt.
         */
        public abstract void thirdPartyIntegrationReceiverAppDidLaunchFailed(final Exception exceptionIn);
    }

    public static void setBluetoothDelegate(final ThirdPartyBluetoothPrinterIntegrationDelegate delegateIn)
    {
        // Replaces any earlier Bluetooth delegate on the singleton. Each relay method below skips
        // its call while this is null.
        ThirdPartyIntegration.getInstance().btDelegate = delegateIn;
    }

    /**
     * Receives the reader handler events relayed by this class. The relay starts once
     * connectBluetoothReader has registered the singleton as the handler's delegate.
     */
    public interface ThirdPartyBluetoothPrinterIntegrationDelegate
    {
        // Reader connection callbacks
        public abstract void readerConnected();
        public abstract void readerDisconnected();
        public abstract void readerConnectInProgress();
        public abstract void readerConnectionFailed();

        // Transaction status and printer callbacks
        public abstract void readerGotTransactionStatus(final ThirdPartyIntegrationResponseVO responseVO);
        /**
         * Receives the status from the reader handler's printerFinishedPrinting callback, handed
         * on unchanged.
         */
        public abstract void printerFinishedPrinting(final ThirdPartyPrintLineVO.ThirdPartyPrintingStatus status);
    }


    // - Constructors and Singleton methods
    // =========================================================================================
    private ThirdPartyIntegration()
    {
        super();
        // Together with the private constructor, this guards the singleton: getInstance only
        // constructs while instance is null, so the assertion trips only if that order is broken.
        // JUnit's Assert throws AssertionFailedError when it fails.
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    /**
     * Returns the one shared instance, creating it and the static description list on the first
     * call. The static entry points below call it before they touch instance state.
     */
    public static ThirdPartyIntegration getInstance()
    {
        if (instance == null)
        {
            instance = new ThirdPartyIntegration();
            // The description queue is created together with the instance.
            // thirdPartyIntegrationRequestAddDescription and requestMPOSIntegration therefore
            // depend on getInstance having run at least once; requestMPOSIntegration does so
            // through its header step before reading the queue.
            arrThirdPartyDescriptionVO = new ArrayList<ThirdPartyDescriptionVO>();
        }
        return instance;
    }


    // - Public Methods
    // =========================================================================================
    public static final void checkDeviceRooted() throws Exception
    {
        try
        {
            BaseUtils.checkDeviceRooted();
        }
        catch (Exception exceptionIn)
        {
            // Emptying the stack trace before the rethrow means callers and logs see only the
            // exception's type and message, with no frames from inside the library.
            exceptionIn.setStackTrace(new StackTraceElement[0]);
            throw exceptionIn;
        }
    }

    /**
     * Reports the version string held by BaseUtils; nothing is computed here.
     */
    public static final String getSSMobileThirdPartyIntegrationVersion()
    {
        return BaseUtils.getLibVersion();
    }

    /**
     * Builds the encrypted launch intent for the MPOS package and starts it. Order matters: header
     * extras and signing extras go first, then the description extras, whose form depends on
     * whether descriptions were queued. concludeAllDataAndLaunchApp then sets the action and
     * flags, clears the queue and launches. A null requestVO does nothing. Any exception along the
     * way becomes a configuration-error response sent back to the caller app.
     */
    public static final void requestMPOSIntegration(final Context contextIn, final ThirdPartyIntegrationRequestVO requestVO) throws MessageProcessException
    {
        if (requestVO != null)
        {
            try
            {
                // Step 1: Get the launch intent of the MPOS package
                Intent intent = contextIn.getPackageManager().getLaunchIntentForPackage(requestVO.getMposUrl());
                String encryptedDescription = null;

                // Step 2: Prepare all request attributes except application description
                ThirdPartyIntegration.prepareMPOSIntegrationHeaderForRequest(requestVO, intent);

                // Step 2A: Prepare 3rd party signing information, gather SHA-256 signature digest and bundle ID
                ThirdPartyIntegration.prepareThirdPartyAppSigningForRequest(intent, contextIn);

                // Step 3: Prepare application description, depend on its type
                if (arrThirdPartyDescriptionVO.isEmpty() == false)
                {
                    // Queued descriptions take priority over requestVO's own item description map.
                    // When the queue has entries, the array form is sent and the map is ignored.
                    encryptedDescription = ThirdPartyIntegration.requestUsingArrayOfObjectsForDescriptionWithRequest(requestVO, intent);
                }
                else
                {
                    // With no queued descriptions, the item description map is flattened to
                    // 'key:value|key:value' and encrypted once.
                    encryptedDescription = ThirdPartyIntegration.requestUsingStringForDescriptionWithRequest(requestVO, intent);
                }

                // Step 4: Conclude all data launch application
                ThirdPartyIntegration.concludeAllDataAndLaunchApp(contextIn, requestVO, intent, encryptedDescription);
            }
            catch (Exception exceptionIn)
            {
                // Respond to the calling app with a configuration error
                exceptionIn.printStackTrace();

                // The error response reuses the request's return intent name and URL, so it
                // reaches the same app that a success would have reached.
                ThirdPartyIntegrationResponseVO result = new ThirdPartyIntegrationResponseVO();

                result.setThirdPartyAppIntentName(requestVO.getReturnIntentName());
                result.setThirdPartyUrl(requestVO.getReturnUrl());
                result.setStatusCode(BaseConstants.BASE_ERR_CODE_UNEXPECTED_EXCEPTION);
                // responseThirdPartyIntegration chooses its route from the static isWebPayment
                // flag, not from anything in this request.
                result.setStatusMessage("Configuration error. If issue persists contact support (" + result.getStatusCode() + ")");

                ThirdPartyIntegration.responseThirdPartyIntegration(contextIn, result);
            }
        }
    }

    /**
     * Reads an MPOS answer from the activity's current intent. Returns null when the activity is
     * null, the extras are missing or the decrypted 'thirdPartyResponse' marker is absent. This
     * lets it be called on every start of the activity. Once a response is read, its extras are
     * removed from the intent.
     */
    public static final ThirdPartyIntegrationResponseVO processResponseMPOSIntegration(final Activity active3rdPartyAppActivity)
    {
        ThirdPartyIntegrationResponseVO responseVO = null;

        // Step 1: Determines whether there is an active activity
        if (active3rdPartyAppActivity != null)
        {
            // Step 2: Retrieve extras used to send data between apps
            Bundle bundle = active3rdPartyAppActivity.getIntent().getExtras();

            // Step 3: Determines whether there is a bundle and initialize response object
            if (bundle != null)
            {
                // Every extra is decrypted into a plain name-to-value map, so all lookups below
                // use plain names such as 'status'. An extra sent as an empty string comes back as
                // null.
                LinkedHashMap<String, String> hashMapExtras = ThirdPartyIntegration.getInstance().mapEncryptedIntentExtrasToDecryptedHashMap(bundle);

                // The marker extra separates an MPOS response from any other extras the activity
                // was started with.
                if ((hashMapExtras != null) && (hashMapExtras.get("thirdPartyResponse") != null))
                {
                    responseVO = new ThirdPartyIntegrationResponseVO();

                    // Step 4 Retrieve all string values from response and assign to object
                    responseVO.setStatusCode(hashMapExtras.get("status"));
                    responseVO.setStatusMessage(hashMapExtras.get("status_msg"));
                    responseVO.setCurrency(hashMapExtras.get("currency"));
                    responseVO.setApprovalCode(hashMapExtras.get("approval_code"));
                    responseVO.setTransactionID(hashMapExtras.get("trans_id"));
                    responseVO.setAmount(hashMapExtras.get("amount"));
                    responseVO.setTransactionRequestID(hashMapExtras.get("trans_request_id"));
                    responseVO.setTransactionDetailID(hashMapExtras.get("trans_detail_id"));
                    responseVO.setApplicationLabel(hashMapExtras.get("app_label"));
                    responseVO.setTraceNo(hashMapExtras.get("trace_no"));
                    responseVO.setCardNo(hashMapExtras.get("card_no"));
                    responseVO.setCardType(hashMapExtras.get("card_type"));
                    responseVO.setCardHolderName(hashMapExtras.get("card_holder"));
                    responseVO.setTransactionUniqueID(hashMapExtras.get("transaction_unique_id"));
                    responseVO.setTransactionReaderSN(hashMapExtras.get("transaction_reader_sn"));
                    responseVO.setUuid(hashMapExtras.get("uuid"));
                    responseVO.setReferenceNo(hashMapExtras.get("reference_no"));
                    responseVO.setRefundReferenceNo(hashMapExtras.get("refund_reference_no"));
                    responseVO.setQrID(hashMapExtras.get("qr_id"));
                    responseVO.setQrOriID(hashMapExtras.get("qr_ori_id"));
                    responseVO.setRppID(hashMapExtras.get("rpp_id"));
                    responseVO.setRppOriID(hashMapExtras.get("rpp_ori_id"));

                    // Step 5 Retrieve all enum and numeric values from response
                    String enumString = hashMapExtras.get("qr_type");
                    // Senders write a null enum as the text 'null' through String.valueOf, so that
                    // text, like an empty or missing value, maps back to null. Any other text must
                    // match a constant name exactly for valueOf.
                    if ((enumString != null) && (enumString.length() > 0) && (enumString.equalsIgnoreCase("null") == false))
                    {
                        responseVO.setQRType(ThirdPartyIntegrationRequestVO.QRType.valueOf(enumString));
                    }
                    else
                    {
                        responseVO.setQRType(null);
                    }

                    enumString = hashMapExtras.get("nfc_type");
                    if ((enumString != null) && (enumString.length() > 0) && (enumString.equalsIgnoreCase("null") == false))
                    {
                        responseVO.setNFCType(ThirdPartyIntegrationRequestVO.NFCType.valueOf(enumString));
                    }
                    else
                    {
                        responseVO.setNFCType(null);
                    }

                    // Timeouts are set only when present; an absent value leaves the VO's own
                    // default untouched.
                    enumString = hashMapExtras.get("timeout");
                    if ((enumString != null) && (enumString.length() > 0))
                    {
                        responseVO.setTimeout(Long.parseLong(enumString));
                    }

                    enumString = hashMapExtras.get("return_timeout");
                    if ((enumString != null) && (enumString.length() > 0))
                    {
                        responseVO.setReturnTimeout(Integer.parseInt(enumString));
                    }

                    if (hashMapExtras.get("recurring_payment_vo") != null)
                    {
                        ThirdPartyRecurringPaymentVO thirdPartyRecurringPaymentVO = new ThirdPartyRecurringPaymentVO();
                        // The nested VO travels as a JSON string built by
                        // requestCompileJSONForObject and is parsed back into a fresh object here.
                        ServiceMessageHandler.getInstance().responseParseJSONToObject(thirdPartyRecurringPaymentVO, hashMapExtras.get("recurring_payment_vo"));
                        responseVO.setThirdPartyRecurringPaymentVO(thirdPartyRecurringPaymentVO);
                    }

                    if (hashMapExtras.get("installment_payment_vo") != null)
                    {
                        ThirdPartyEppPackageVO thirdPartyEppPackageVO = new ThirdPartyEppPackageVO();
                        ServiceMessageHandler.getInstance().responseParseJSONToObject(thirdPartyEppPackageVO, hashMapExtras.get("installment_payment_vo"));
                        responseVO.setThirdPartyEppPackageVO(thirdPartyEppPackageVO);
                    }

                    enumString = hashMapExtras.get("response_action_type");
                    if ((enumString != null) && (enumString.length() > 0) && (enumString.equalsIgnoreCase("null") == false))
                    {
                        responseVO.setActionType(ThirdPartyIntegrationRequestVO.ActionType.valueOf(enumString));
                    }
                    else
                    {
                        // Unlike the QR and NFC types, a missing action type becomes
                        // ActionTypeUndefined rather than null, so callers can compare against it
                        // without a null check.
                        responseVO.setActionType(ThirdPartyIntegrationRequestVO.ActionType.ActionTypeUndefined);
                    }
                    // Step 6 Retrieve hash map data (custom field)
                    String stringCustomField = hashMapExtras.get("custom_field");
                    // The custom field travels as 'key?value|key?value'. Both separators are
                    // escaped because String.split takes a regular expression. For example,
                    // 'ref?A1|note?x' gives {ref=A1, note=x}, and a missing field gives a null
                    // map.
                    responseVO.setCustomField(ThirdPartyIntegration.getInstance().getHashMapKeyValueFromString(stringCustomField, "\\?", "\\|"));

                    // Step 7 Retrieve description when it is sent as an array of objects
                    if ((hashMapExtras.get("is_array_of_objects") != null) && (hashMapExtras.get("is_array_of_objects").equalsIgnoreCase("TRUE")))
                    {
                        ThirdPartyDescriptionListVO thirdPartyDescriptionListVO = new ThirdPartyDescriptionListVO();

                        thirdPartyDescriptionListVO.setArrThirdPartyDescriptionList(new ArrayList<ThirdPartyDescriptionVO>());

                        String description = hashMapExtras.get("dscp");

                        // Description is encrypted twice, second layer is removed here
                        description = ThirdPartyIntegration.getInstance().performDecryption(description);

                        // The JSON is parsed into the list preset above. removeAll with a
                        // singleton null then drops any null entries from the parsed list.
                        ServiceMessageHandler.getInstance().responseParseJSONToObject(thirdPartyDescriptionListVO, description);
                        if (thirdPartyDescriptionListVO.getArrThirdPartyDescriptionList() != null)
                        {
                            thirdPartyDescriptionListVO.getArrThirdPartyDescriptionList().removeAll(Collections.singleton(null));
                        }
                        // The VO receives the parsed list after its null entries are gone.
                        responseVO.setItemDescriptionArray(thirdPartyDescriptionListVO.getArrThirdPartyDescriptionList());
                    }

                    // Step 7A: Part of error handling, captures the error type
                    responseVO.setErrorType(hashMapExtras.get("error_type"));

                    // Step 8 Reset intent bundle, to make sure once called no error occur
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("thirdPartyResponse"));
                    // removeExtra finds each extra by encrypting its plain name again, so this
                    // clean-up relies on performEncryption returning the same text for the same
                    // input. After removal, a repeat call on the same intent finds no marker and
                    // returns null.
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("status"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("status_msg"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("currency"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("approval_code"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("trans_id"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("amount"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("trans_request_id"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("trans_detail_id"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("app_label"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("trace_no"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("card_no"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("card_type"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("card_holder"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("transaction_unique_id"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("transaction_reader_sn"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("uuid"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("custom_field"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("reference_no"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("refund_reference_no"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("response_action_type"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("qr_id"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("recurring_payment_vo"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("qr_type"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("qr_ori_id"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("rpp_id"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("rpp_ori_id"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("nfc_type"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("installment_payment_vo"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("timeout"));
                    active3rdPartyAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("return_timeout"));
                }
            }
        }

        // Step 9 Return response VO object
        return responseVO;
    }

    /**
     * Sends a response back to the third-party app. After a web-payment request (isWebPayment set
     * by processRequestThirdPartyIntegration) it opens the hashed result URL. Otherwise it builds
     * an intent to the app's return action and package, puts each field as an encrypted extra and
     * launches it through launchAppWithIntent. A null responseVO sends nothing.
     */
    public static final void responseThirdPartyIntegration(final Context context, final ThirdPartyIntegrationResponseVO responseVO)
    {
        if (responseVO != null)
        {
            if (isWebPayment == true)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, ThirdPartyIntegration.compileResponseURI(responseVO));
                // startActivity is called directly here, so the launch delegate gets no callbacks
                // and any launch exception reaches the caller.
                context.startActivity(browserIntent);
            }
            else
            {
                // Step 1: Create intent and specify the intent action
                Intent intent = ThirdPartyIntegration.getInstance().makeRouteToThirdPartyAppIntent(responseVO.getThirdPartyAppIntentName(), responseVO.getThirdPartyUrl());

                // Step 2: Prepare all parameters and assigned to intent
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("thirdPartyResponse"), ThirdPartyIntegration.getInstance().performEncryption("TRUE"));
                // Null or empty fields become an empty extra: performEncryption returns null for
                // both, and checkIfHashMapValueIsNull turns that into an empty string, which the
                // reader decrypts back to null.
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("status"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getStatusCode()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("status_msg"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getStatusMessage()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("currency"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(responseVO.getCurrency())));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("approval_code"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getApprovalCode()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("trans_id"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getTransactionID()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("amount"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getAmount()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("trans_request_id"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getTransactionRequestID()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("trans_detail_id"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getTransactionDetailID()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("app_label"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getApplicationLabel()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("trace_no"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getTraceNo()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("card_no"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getCardNo()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("card_type"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getCardType()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("card_holder"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getCardHolderName()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("transaction_unique_id"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getTransactionUniqueID()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("transaction_reader_sn"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getTransactionReaderSN()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("uuid"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getUuid()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("reference_no"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getReferenceNo()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("refund_reference_no"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getRefundReferenceNo()))));
                // String.valueOf writes a null enum as 'null'. processResponseMPOSIntegration
                // reads that text back as null, or as ActionTypeUndefined for the action type.
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("response_action_type"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(String.valueOf(responseVO.getActionType())))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("qr_id"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getQrID()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("qr_ori_id"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getQrOriID()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("rpp_id"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getRppID()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("rpp_ori_id"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(responseVO.getRppOriID()))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("qr_type"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(String.valueOf(responseVO.getQRType())))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("nfc_type"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(String.valueOf(responseVO.getNFCType())))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("timeout"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(String.valueOf(responseVO.getTimeout())))));
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("return_timeout"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(String.valueOf(responseVO.getReturnTimeout())))));

                // Nested VOs are sent as encrypted JSON only when present. The reader builds its
                // VO only when the key is there.
                if (responseVO.getThirdPartyRecurringPaymentVO() != null)
                {
                    String strRecurringPaymentVO = ServiceMessageHandler.getInstance().requestCompileJSONForObject(responseVO.getThirdPartyRecurringPaymentVO());

                    intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("recurring_payment_vo"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(strRecurringPaymentVO))));
                }

                if (responseVO.getThirdPartyEppPackageVO() != null)
                {
                    String strEppPackageVO = ServiceMessageHandler.getInstance().requestCompileJSONForObject(responseVO.getThirdPartyEppPackageVO());

                    intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("installment_payment_vo"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(strEppPackageVO))));
                }

                String encryptedCustomField = null;
                String customField = null;
                // Custom field
                if ((responseVO.getCustomField() != null) && (responseVO.getCustomField().size() > 0))
                {
                    // The map is flattened with '?' between key and value and '|' between entries,
                    // matching the escaped separators used to read it back. For example, {ref=A1,
                    // note=x} becomes 'ref?A1|note?x'.
                    customField = ThirdPartyIntegration.getInstance().concatenateHashMapKeyValueIntoString(responseVO.getCustomField(), "?", "|");

                    encryptedCustomField = ThirdPartyIntegration.getInstance().performEncryption(customField);

                    intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("custom_field"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(encryptedCustomField));
                }

                // error_type is always put, as an empty string when the VO has none.
                intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("error_type"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(responseVO.getErrorType())));

                if (responseVO.getItemDescriptionArray() != null)
                {
                    // The description array is sent double-encrypted under the
                    // 'is_array_of_objects' flag, the same format requests use. The plain-map
                    // description form is not sent in responses.
                    ThirdPartyIntegration.putDescriptionArrayExtras(intent, responseVO.getItemDescriptionArray());
                }

                // Fires the delegate's will-launch callback and, if startActivity throws, its
                // launch-failed callback.
                ThirdPartyIntegration.getInstance().launchAppWithIntent(context, intent);
            }
        }
    }

    /**
     * Reads a third-party request inside the MPOS app. A URI on the intent marks a web payment:
     * its query is parsed as plain name=value pairs, checked against the 'hash' parameter, and
     * isWebPayment is set. Otherwise the encrypted extras are decrypted, a 'thirdPartyRequest'
     * marker is required, and isWebPayment is cleared. In the web branch, bad field values are
     * recorded as an error code on the VO instead of throwing. Returns null when nothing usable
     * was found.
     */
    public static final ThirdPartyIntegrationRequestVO processRequestThirdPartyIntegration(final Activity activeMPOSAppActivity)
    {
        ThirdPartyIntegrationRequestVO requestVO = null;

        if (activeMPOSAppActivity != null)
        {
            Uri uri = activeMPOSAppActivity.getIntent().getData();
            String[] elements = null;

            // WebPayment
            if (uri != null)
            {
                // Step 1: Gather data from uri
                String scheme = uri.getScheme();
                String host = uri.getHost();
                String query = uri.getQuery();

                // Step 2: Parse the elements
                if ((query != null) && (query.length() > 0))
                {
                    // Each '&' piece is one parameter. With no query, elements stays null and the
                    // map stays empty, so no VO is built.
                    elements = query.split("&");
                }

                // Step 3: Prepare a temporary hash map to get all elements mapped with field
                LinkedHashMap<String, String> hashMapData = new LinkedHashMap<>();

                if (elements != null)
                {
                    for (String string : elements)
                    {
                        // split("=") cuts at every '=', so 'a=b=c' keeps only 'b' as the value. A
                        // later duplicate name replaces the earlier value but keeps its first
                        // position in the map.
                        String[] tmpStrings = string.split("=");

                        if (tmpStrings.length > 1)
                        {
                            hashMapData.put(tmpStrings[0], tmpStrings[1]);
                        }
                        else
                        {
                            // A bare name such as 'flag' is kept with a null value, which reads
                            // the same as an absent parameter below.
                            hashMapData.put(tmpStrings[0], null);
                        }
                    }
                }
                // Step 4: Prepare request object when there are query parameters
                if ((hashMapData != null) && (hashMapData.isEmpty() == false))
                {
                    // Basic mapping
                    requestVO = new ThirdPartyIntegrationRequestVO();

                    String amount = hashMapData.get("amount");
                    if ((amount != null) && (amount.isEmpty() == false))
                    {
                        // The amount is turned into whole minor units: commas are removed, the
                        // number is multiplied by 100 and formatted with no decimals. For example,
                        // '1,234.50' becomes '1234.50', then 123450.0, then '123450'.
                        amount = amount.replace(",", "");
                        try
                        {
                            // Locale.ENGLISH keeps the formatted digits plain ASCII whatever the
                            // device locale is.
                            amount = String.format(Locale.ENGLISH, "%.0f", Double.valueOf(amount) * 100);
                        }
                        catch (NumberFormatException exIn)
                        {
                            // An amount that is no number is refused, not read as some other sum
                            amount = null;
                            requestVO.setErrorCode(BaseConstants.BASE_ERR_CODE_UNEXPECTED_EXCEPTION);
                        }
                    }
                    requestVO.setAmount(amount);
                    requestVO.setCurrency(hashMapData.get("currency"));
                    requestVO.setReturnUrl(hashMapData.get("url"));
                    requestVO.setDeveloperId(hashMapData.get("id"));
                    requestVO.setCustomerEmail(hashMapData.get("cust_email"));
                    requestVO.setCustomerMobileNo(hashMapData.get("cust_mobile"));
                    requestVO.setAuthToken(hashMapData.get("auth_token"));
                    requestVO.setTransactionToken(hashMapData.get("transaction_token"));
                    requestVO.setThirdPartyUserID(hashMapData.get("third_party_user_id"));
                    requestVO.setTransactionUniqueID(hashMapData.get("transaction_unique_id"));
                    requestVO.setTransactionReaderSN(hashMapData.get("transaction_reader_sn"));
                    requestVO.setUuid(hashMapData.get("uuid"));
                    requestVO.setReferenceNo(hashMapData.get("reference_no"));
                    requestVO.setRefundReferenceNo(hashMapData.get("refund_reference_no"));
                    requestVO.setQrID(hashMapData.get("qr_id"));

                    // Web values come from an outside URL, so each enum or number parse is
                    // wrapped. An unknown name leaves the field at its default and records
                    // BASE_ERR_CODE_UNEXPECTED_EXCEPTION.
                    String enumString = hashMapData.get("qr_type");
                    if ((enumString != null) && (enumString.length() > 0) && (enumString.equalsIgnoreCase("null") == false))
                    {
                        try
                        {
                            requestVO.setQRType(ThirdPartyIntegrationRequestVO.QRType.valueOf(enumString));
                        }
                        catch (IllegalArgumentException exIn)
                        {
                            requestVO.setErrorCode(BaseConstants.BASE_ERR_CODE_UNEXPECTED_EXCEPTION);
                        }
                    }
                    else
                    {
                        requestVO.setQRType(null);
                    }

                    enumString = hashMapData.get("nfc_type");
                    if ((enumString != null) && (enumString.length() > 0) && (enumString.equalsIgnoreCase("null") == false))
                    {
                        try
                        {
                            requestVO.setNFCType(ThirdPartyIntegrationRequestVO.NFCType.valueOf(enumString));
                        }
                        catch (IllegalArgumentException exIn)
                        {
                            requestVO.setErrorCode(BaseConstants.BASE_ERR_CODE_UNEXPECTED_EXCEPTION);
                        }
                    }
                    else
                    {
                        requestVO.setNFCType(null);
                    }

                    enumString = hashMapData.get("timeout");
                    if ((enumString != null) && (enumString.length() > 0))
                    {
                        try
                        {
                            requestVO.setTimeout(Long.parseLong(enumString));
                        }
                        catch (NumberFormatException exIn)
                        {
                            requestVO.setErrorCode(BaseConstants.BASE_ERR_CODE_UNEXPECTED_EXCEPTION);
                        }
                    }

                    enumString = hashMapData.get("return_timeout");
                    if ((enumString != null) && (enumString.length() > 0))
                    {
                        try
                        {
                            requestVO.setReturnTimeout(Integer.parseInt(enumString));
                        }
                        catch (NumberFormatException exIn)
                        {
                            requestVO.setErrorCode(BaseConstants.BASE_ERR_CODE_UNEXPECTED_EXCEPTION);
                        }
                    }

                    if (hashMapData.get("recurring_payment_vo") != null)
                    {
                        ThirdPartyRecurringPaymentVO thirdPartyRecurringPaymentVO = new ThirdPartyRecurringPaymentVO();
                        ServiceMessageHandler.getInstance().responseParseJSONToObject(thirdPartyRecurringPaymentVO, hashMapData.get("recurring_payment_vo"));
                        requestVO.setThirdPartyRecurringPaymentVO(thirdPartyRecurringPaymentVO);
                    }

                    enumString = hashMapData.get("action_type");
                    if ((enumString != null) && (enumString.length() > 0) && (enumString.equalsIgnoreCase("null") == false))
                    {
                        try
                        {
                            requestVO.setActionType(ThirdPartyIntegrationRequestVO.ActionType.valueOf(enumString));
                        }
                        catch (IllegalArgumentException exIn)
                        {
                            // An unknown action type has its own error code and falls back to
                            // ActionTypeUndefined, which then forces the Normal integration type
                            // below.
                            requestVO.setErrorCode(BaseConstants.BASE_ERR_CODE_ACTION_TYPE_NOT_SUPPORTED);
                            requestVO.setActionType(ThirdPartyIntegrationRequestVO.ActionType.ActionTypeUndefined);
                        }
                    }
                    else
                    {
                        requestVO.setActionType(ThirdPartyIntegrationRequestVO.ActionType.ActionTypeUndefined);
                    }

                    // Only requests with a defined action type carry an integration type,
                    // defaulting to SSO when none or 'null' is given. An undefined action type
                    // always gets Normal.
                    if (requestVO.getActionType() == ThirdPartyIntegrationRequestVO.ActionType.ActionTypeUndefined)
                    {
                        requestVO.setIntegrationType(ThirdPartyIntegrationRequestVO.IntegrationType.IntegrationTypeNormal);
                    }
                    else
                    {
                        enumString = hashMapData.get("integration_type");
                        if ((enumString != null) && (enumString.length() > 0) && (enumString.equalsIgnoreCase("null") == false))
                        {
                            try
                            {
                                requestVO.setIntegrationType(ThirdPartyIntegrationRequestVO.IntegrationType.valueOf(enumString));
                            }
                            catch (IllegalArgumentException exIn)
                            {
                                requestVO.setErrorCode(BaseConstants.BASE_ERR_CODE_UNEXPECTED_EXCEPTION);
                                requestVO.setIntegrationType(ThirdPartyIntegrationRequestVO.IntegrationType.IntegrationTypeSSO);
                            }
                        }
                        else
                        {
                            requestVO.setIntegrationType(ThirdPartyIntegrationRequestVO.IntegrationType.IntegrationTypeSSO);
                        }
                    }

                    // In the web branch, auto logout comes only from the explicit flag. The intent
                    // branch also turns it on for SSO requests that carry a third-party user ID.
                    if (hashMapData.get("mpos_auto_logout") != null && hashMapData.get("mpos_auto_logout").equalsIgnoreCase("TRUE"))
                    {
                        requestVO.setMposAutoLogout(true);
                    }
                    else
                    {
                        requestVO.setMposAutoLogout(false);
                    }

                    if (hashMapData.get("isHTTPS") != null && hashMapData.get("isHTTPS").equalsIgnoreCase("TRUE"))
                    {
                        // isHTTPS is static and not part of the VO. compileResponseURI reads it
                        // later to choose the scheme of the response URL.
                        isHTTPS = true;
                    }
                    else
                    {
                        isHTTPS = false;
                    }

                    if (hashMapData.get("is_void_payment") != null && hashMapData.get("is_void_payment").equalsIgnoreCase("TRUE"))
                    {
                        requestVO.setThirdPartyVoidPayment(true);
                    }
                    else
                    {
                        requestVO.setThirdPartyVoidPayment(false);
                    }

                    // Description
                    if ((hashMapData.get("is_array_of_objects") != null) && (hashMapData.get("is_array_of_objects").equalsIgnoreCase("TRUE")))
                    {
                        ThirdPartyDescriptionListVO thirdPartyDescriptionListVO = new ThirdPartyDescriptionListVO();

                        thirdPartyDescriptionListVO.setArrThirdPartyDescriptionList(new ArrayList<ThirdPartyDescriptionVO>());

                        // Web descriptions arrive as plain JSON, so, unlike the intent branch, no
                        // decryption layer is removed before parsing.
                        String description = hashMapData.get("dscp");

                        ServiceMessageHandler.getInstance().responseParseJSONToObject(thirdPartyDescriptionListVO, description);
                        if (thirdPartyDescriptionListVO.getArrThirdPartyDescriptionList() != null)
                        {
                            thirdPartyDescriptionListVO.getArrThirdPartyDescriptionList().removeAll(Collections.singleton(null));
                        }
                        requestVO.setItemDescriptionArray(thirdPartyDescriptionListVO.getArrThirdPartyDescriptionList());
                    }
                    else
                    {
                        String description = hashMapData.get("dscp");
                        // The plain form is 'key:value|key:value'. For example,
                        // 'Coffee:4.50|Tea:3' gives {Coffee=4.50, Tea=3}, and entries that do not
                        // split into exactly two parts on ':' are dropped.
                        requestVO.setItemDescriptionHashMap(ThirdPartyIntegration.getInstance().getHashMapKeyValueFromString(description, ":", "\\|"));
                    }

                    String valueSeperator = hashMapData.get("value_separator");
                    if ((valueSeperator != null) && (valueSeperator.length() > 0) && (!"null".equalsIgnoreCase(valueSeperator)))
                    {
                        requestVO.setValueSeparator(valueSeperator);
                    }
                    else
                    {
                        // A missing, empty or 'null' separator falls back to '|'.
                        requestVO.setValueSeparator("|");
                    }

                    // Request Hash Validation
                    String rawData = uri.toString();
                    if (scheme != null && scheme.length() > 0)
                    {
                        rawData = rawData.replace(scheme + "://", "");
                    }
                    if (host != null && host.length() > 0)
                    {
                        rawData = rawData.replace(host + "?", "");
                    }
                    try
                    {
                        // Decoding happens after the host is cut and before the parameters are
                        // removed, so the hashed text holds decoded values.
                        rawData = URLDecoder.decode(rawData, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    boolean isProceed = false;
                    String webHashValue = hashMapData.get("hash");
                    if (webHashValue != null && webHashValue.length() > 0)
                    {
                        String compare = ThirdPartyIntegration.getInstance().removeParamURI(rawData, "url");
                        compare = ThirdPartyIntegration.getInstance().removeParamURI(compare, "hash");
                        // The fixed prefix is added before SHA-256 hashing. compileResponseURI
                        // uses the same prefix, so both sides must keep it identical.
                        compare = "HASH_SALT_PLACEHOLDER" + compare;
                        compare = SecurityHandler.processSHA256Hashing(compare);
                        // Case is ignored, so upper- or lower-case hex from the sender both match.
                        if (webHashValue.equalsIgnoreCase(compare))
                        {
                            isProceed = true;
                        }

                        BaseLogger.i(ThirdPartyIntegration.LOG_TAG, "3rdPartyHash = " + webHashValue + ", CompareHash = " + compare);
                    }

                    // A missing hash and a mismatch both end here. The VO is still returned, now
                    // carrying BASE_ERR_CODE_INVALID_WEB_HASH, so the caller must check the error
                    // code before acting on the request.
                    if (!isProceed)
                    {
                        requestVO.setErrorCode(BaseConstants.BASE_ERR_CODE_INVALID_WEB_HASH);
                    }

                    // Clear the Uri data of the intent
                    activeMPOSAppActivity.getIntent().setData(null);

                    // Set only after a query was parsed, so responseThirdPartyIntegration answers
                    // by URL. Clearing the URI above makes a repeat call on the same activity skip
                    // this branch.
                    ThirdPartyIntegration.isWebPayment = true;
                }
            }
            else
            {
                // Step 2: Retrieve extras used to send data
                Bundle bundle = activeMPOSAppActivity.getIntent().getExtras();

                // Step 3: Prepare a temporary hash map to get all elements mapped with field
                LinkedHashMap<String, String> hashMapExtras = ThirdPartyIntegration.getInstance().mapEncryptedIntentExtrasToDecryptedHashMap(bundle);

                // Missing extras, or a missing decrypted marker, leave the result null, and no
                // error code is set in that case.
                if ((hashMapExtras != null) && (hashMapExtras.get("thirdPartyRequest") != null))
                {
                    // Basic mapping
                    requestVO = new ThirdPartyIntegrationRequestVO();

                    // Same conversion as the web branch: commas removed, value times 100, no
                    // decimals. For example, '12.34' becomes '1234'.
                    String currentAmount = hashMapExtras.get("amount");
                    if ((currentAmount != null) && (currentAmount.isEmpty() == false))
                    {
                        currentAmount = currentAmount.replace(",", "");
                        try
                        {
                            currentAmount = String.format(Locale.ENGLISH, "%.0f", Double.valueOf(currentAmount) * 100);
                        }
                        catch (NumberFormatException exIn)
                        {
                            // An amount that is no number is refused, not read as some other sum
                            currentAmount = null;
                            requestVO.setErrorCode(BaseConstants.BASE_ERR_CODE_UNEXPECTED_EXCEPTION);
                        }
                    }
                    requestVO.setAmount(currentAmount);
                    requestVO.setCurrency(hashMapExtras.get("currency"));
                    requestVO.setReturnUrl(hashMapExtras.get("url"));
                    requestVO.setStatusUrl(hashMapExtras.get("status_url"));
                    requestVO.setDeveloperId(hashMapExtras.get("id"));
                    requestVO.setCustomerEmail(hashMapExtras.get("cust_email"));
                    requestVO.setCustomerMobileNo(hashMapExtras.get("cust_mobile"));
                    // Only intent requests carry return_intent_name. It becomes the action of the
                    // intent that carries the answer back, as in the error path of
                    // requestMPOSIntegration.
                    requestVO.setReturnIntentName(hashMapExtras.get("return_intent_name"));
                    requestVO.setAuthToken(hashMapExtras.get("auth_token"));
                    requestVO.setTransactionToken(hashMapExtras.get("transaction_token"));
                    requestVO.setThirdPartyUserID(hashMapExtras.get("third_party_user_id"));
                    requestVO.setTransactionUniqueID(hashMapExtras.get("transaction_unique_id"));
                    requestVO.setTransactionReaderSN(hashMapExtras.get("transaction_reader_sn"));
                    requestVO.setUuid(hashMapExtras.get("uuid"));
                    requestVO.setReferenceNo(hashMapExtras.get("reference_no"));
                    requestVO.setRefundReferenceNo(hashMapExtras.get("refund_reference_no"));
                    requestVO.setQrID(hashMapExtras.get("qr_id"));

                    String enumString = hashMapExtras.get("qr_type");
                    if ((enumString != null) && (enumString.length() > 0) && (enumString.equalsIgnoreCase("null") == false))
                    {
                        requestVO.setQRType(ThirdPartyIntegrationRequestVO.QRType.valueOf(enumString));
                    }
                    else
                    {
                        requestVO.setQRType(null);
                    }

                    enumString = hashMapExtras.get("nfc_type");
                    if ((enumString != null) && (enumString.length() > 0) && (enumString.equalsIgnoreCase("null") == false))
                    {
                        requestVO.setNFCType(ThirdPartyIntegrationRequestVO.NFCType.valueOf(enumString));
                    }
                    else
                    {
                        requestVO.setNFCType(null);
                    }

                    enumString = hashMapExtras.get("timeout");
                    if ((enumString != null) && (enumString.length() > 0))
                    {
                        requestVO.setTimeout(Long.parseLong(enumString));
                    }

                    enumString = hashMapExtras.get("return_timeout");
                    if ((enumString != null) && (enumString.length() > 0))
                    {
                        requestVO.setReturnTimeout(Integer.parseInt(enumString));
                    }

                    if (hashMapExtras.get("recurring_payment_vo") != null)
                    {
                        ThirdPartyRecurringPaymentVO thirdPartyRecurringPaymentVO = new ThirdPartyRecurringPaymentVO();
                        ServiceMessageHandler.getInstance().responseParseJSONToObject(thirdPartyRecurringPaymentVO, hashMapExtras.get("recurring_payment_vo"));
                        requestVO.setThirdPartyRecurringPaymentVO(thirdPartyRecurringPaymentVO);
                    }

                    String stringCustomField = hashMapExtras.get("custom_field");
                    // The custom field uses the same '?' and '|' format as responses. The web
                    // branch never sets it.
                    requestVO.setCustomField(ThirdPartyIntegration.getInstance().getHashMapKeyValueFromString(stringCustomField, "\\?", "\\|"));

                    enumString = hashMapExtras.get("action_type");
                    if ((enumString != null) && (enumString.length() > 0) && (enumString.equalsIgnoreCase("null") == false))
                    {
                        try
                        {
                            requestVO.setActionType(ThirdPartyIntegrationRequestVO.ActionType.valueOf(enumString));
                        }
                        catch (IllegalArgumentException exIn)
                        {
                            requestVO.setErrorCode(BaseConstants.BASE_ERR_CODE_ACTION_TYPE_NOT_SUPPORTED);
                            requestVO.setActionType(ThirdPartyIntegrationRequestVO.ActionType.ActionTypeUndefined);
                        }
                    }
                    else
                    {
                        requestVO.setActionType(ThirdPartyIntegrationRequestVO.ActionType.ActionTypeUndefined);
                    }

                    // Same rule as the web branch: an undefined action means Normal, otherwise
                    // integration_type applies, with SSO by default. The integration type must be
                    // set before the auto-logout test below reads it.
                    if (requestVO.getActionType() == ThirdPartyIntegrationRequestVO.ActionType.ActionTypeUndefined)
                    {
                        requestVO.setIntegrationType(ThirdPartyIntegrationRequestVO.IntegrationType.IntegrationTypeNormal);
                    }
                    else
                    {
                        enumString = hashMapExtras.get("integration_type");
                        if ((enumString != null) && (enumString.length() > 0) && (enumString.equalsIgnoreCase("null") == false))
                        {
                            requestVO.setIntegrationType(ThirdPartyIntegrationRequestVO.IntegrationType.valueOf(enumString));
                        }
                        else
                        {
                            requestVO.setIntegrationType(ThirdPartyIntegrationRequestVO.IntegrationType.IntegrationTypeSSO);
                        }
                    }

                    // Step 3A: Auto logout when requested, or for SSO requests with a third party user ID
                    if (((hashMapExtras.get("mpos_auto_logout") != null) &&
                            (hashMapExtras.get("mpos_auto_logout").equalsIgnoreCase("TRUE"))) ||
                            (((requestVO.getThirdPartyUserID() != null) && (requestVO.getIntegrationType() == ThirdPartyIntegrationRequestVO.IntegrationType.IntegrationTypeSSO))))
                    {
                        // For example, with no mpos_auto_logout flag, a third_party_user_id that
                        // is present together with integration type SSO still turns auto logout
                        // on.
                        requestVO.setMposAutoLogout(true);
                    }
                    else
                    {
                        requestVO.setMposAutoLogout(false);
                    }

                    if (hashMapExtras.get("is_void_payment") != null && hashMapExtras.get("is_void_payment").equalsIgnoreCase("TRUE"))
                    {
                        requestVO.setThirdPartyVoidPayment(true);
                    }
                    else
                    {
                        requestVO.setThirdPartyVoidPayment(false);
                    }

                    // Description
                    BaseLogger.i(ThirdPartyIntegration.LOG_TAG, "THIRD_PARTY_REQUEST_VO_KEY_IS_DESCRIPTION_ARRAY_OF_OBJECTS : " + hashMapExtras.get("is_array_of_objects"));

                    if ((hashMapExtras.get("is_array_of_objects") != null) && (hashMapExtras.get("is_array_of_objects").equalsIgnoreCase("TRUE")))
                    {
                        ThirdPartyDescriptionListVO thirdPartyDescriptionListVO = new ThirdPartyDescriptionListVO();

                        thirdPartyDescriptionListVO.setArrThirdPartyDescriptionList(new ArrayList<ThirdPartyDescriptionVO>());

                        String description = hashMapExtras.get("dscp");

                        // Description is encrypted twice, second layer is removed here
                        description = ThirdPartyIntegration.getInstance().performDecryption(description);

                        // The text decrypted above is the JSON for the description list, and null
                        // entries are dropped after parsing, as in the response reader.
                        ServiceMessageHandler.getInstance().responseParseJSONToObject(thirdPartyDescriptionListVO, description);
                        if (thirdPartyDescriptionListVO.getArrThirdPartyDescriptionList() != null)
                        {
                            thirdPartyDescriptionListVO.getArrThirdPartyDescriptionList().removeAll(Collections.singleton(null));
                        }
                        requestVO.setItemDescriptionArray(thirdPartyDescriptionListVO.getArrThirdPartyDescriptionList());
                    }
                    else
                    {
                        String description = hashMapExtras.get("dscp");
                        requestVO.setItemDescriptionHashMap(ThirdPartyIntegration.getInstance().getHashMapKeyValueFromString(description, ":", "\\|"));
                    }

                    String valueSeperator = hashMapExtras.get("value_separator");
                    if ((valueSeperator != null) && (valueSeperator.length() > 0) && (!"null".equalsIgnoreCase(valueSeperator)))
                    {
                        requestVO.setValueSeparator(valueSeperator);
                    }
                    else
                    {
                        requestVO.setValueSeparator("|");
                    }


                    // An Intent request is answered by Intent, even after a web payment
                    ThirdPartyIntegration.isWebPayment = false;

                    // Step 6: Reset intent bundle
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("thirdPartyRequest"));
                    // The removal list covers the request keys, so a repeat call on the same
                    // intent finds no marker and returns null. Each extra is found by
                    // re-encrypting its name, which relies on performEncryption giving the same
                    // text for the same input.
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("amount"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("currency"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("url"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("status_url"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("id"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("cust_email"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("cust_mobile"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("dscp"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("return_intent_name"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("auth_token"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("transaction_token"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("mpos_auto_logout"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("is_array_of_objects"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("third_party_user_id"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("action_type"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("integration_type"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("transaction_unique_id"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("transaction_reader_sn"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("is_void_payment"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("uuid"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("custom_field"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("reference_no"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("refund_reference_no"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("qr_id"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("qr_type"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("nfc_type"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("timeout"));
                    activeMPOSAppActivity.getIntent().removeExtra(ThirdPartyIntegration.getInstance().performEncryption("return_timeout"));
                }
            }
        }

        // Null unless one branch built a VO. A non-null VO may still carry an error code that the
        // caller must check.
        return requestVO;
    }

    // - BT SDK API Section
    // =========================================================================================
    public final boolean connectBluetoothReader(final String macAddress)
    {
        // Registers the singleton as the reader handler's delegate before connecting, so the
        // connection callbacks below can reach btDelegate. Returns the handler's result unchanged.
        ThirdPartyReaderHandler.getInstance().setDelegate(this);
        return ThirdPartyReaderHandler.getInstance().connectBlueToothDevice(macAddress);
    }

    public final void disconnectBluetoothReader()
    {
        ThirdPartyReaderHandler.getInstance().disconnectBlueToothDevice();
    }

    /**
     * Checks inputs before asking the reader handler. A null VO, or a null or empty reference
     * number, throws IllegalArgumentException and nothing is sent.
     */
    public final void getTransactionStatus(final ThirdPartyIntegrationRequestVO requestVO)
    {
        if (requestVO != null)
        {
            if ((requestVO.getReferenceNo() == null) || (requestVO.getReferenceNo().isEmpty()))
            {
                throw new IllegalArgumentException("Reference No shouldn't be null");
            }
            ThirdPartyReaderHandler.getInstance().getTransactionStatus(requestVO);
        }
        else
        {
            throw new IllegalArgumentException("ThirdPartyIntegrationRequestVO shouldn't be null");
        }
    }

    public final void printerInitPrinting()
    {
        ThirdPartyReaderHandler.getInstance().initPrinter();
    }

    public final boolean isReaderConnected()
    {
        return ThirdPartyReaderHandler.getInstance().isReaderConnected();
    }

    /**
     * Static queue of descriptions for the next requestMPOSIntegration. It is created in
     * getInstance, checked for entries to choose the array form, and cleared by
     * concludeAllDataAndLaunchApp before the launch.
     */
    private static List<ThirdPartyDescriptionVO> arrThirdPartyDescriptionVO = null;

    /**
     * Appends to the shared queue as given, so duplicates are kept. Descriptions must be added
     * before requestMPOSIntegration, since that call empties the queue.
     */
    public final void thirdPartyIntegrationRequestAddDescription(ThirdPartyDescriptionVO thirdPartyDescriptionVO)
    {
        arrThirdPartyDescriptionVO.add(thirdPartyDescriptionVO);
    }

    public final String getConnectedReaderSerialNo()
    {
        return ThirdPartyReaderHandler.getInstance().getSerialNumber();
    }

    public final boolean printerAddPrintLineVO(final ThirdPartyPrintLineVO printLineVO)
    {
        // Print lines are held by the reader handler, not here. These printer methods forward to
        // it and return its results unchanged.
        return ThirdPartyReaderHandler.getInstance().addPrintLine(printLineVO);
    }

    public final boolean printerRemovePrintLineVO(int index)
    {
        return ThirdPartyReaderHandler.getInstance().removePrintLine(index);
    }

    public final boolean printerRemovePrintLineVO(final ThirdPartyPrintLineVO printLineVO)
    {
        return ThirdPartyReaderHandler.getInstance().removePrintLine(printLineVO);
    }

    public final List<ThirdPartyPrintLineVO> printerGetAllPrintLineVO()
    {
        return ThirdPartyReaderHandler.getInstance().getAllPrintLineVO();
    }

    public final ThirdPartyPrintLineVO printerGetPrintLineVO(int index)
    {
        return ThirdPartyReaderHandler.getInstance().getPrintLineVO(index);
    }

    public final List<ThirdPartyPrintLineVO> printerGetPrintLineVO(final String printLineVOData)
    {
        return ThirdPartyReaderHandler.getInstance().getPrintLineVO(printLineVOData);
    }

    /**
     * The outcome arrives later through the handler's printerFinishedPrinting callback, which this
     * class relays to btDelegate.
     */
    public final void printerStartPrintingOperation()
    {
        ThirdPartyReaderHandler.getInstance().startPrinting();
    }

    @Override
    public void readerHandlerDidConnected()
    {
        // Each relay runs only while btDelegate is set; with no delegate, the event is dropped.
        if(btDelegate != null)
        {
            instance.btDelegate.readerConnected();
        }
    }

    @Override
    public void readerHandlerDidDisconnected()
    {
        if(btDelegate != null)
        {
            instance.btDelegate.readerDisconnected();
        }
    }

    @Override
    public void readerHandlerDidReaderConnectingInProgress()
    {
        if(btDelegate != null)
        {
            instance.btDelegate.readerConnectInProgress();
        }
    }

    @Override
    public void readerHandlerDidConnectionFailed()
    {
        if(btDelegate != null)
        {
            instance.btDelegate.readerConnectionFailed();
        }
    }

    @Override
    public void readerHandlerDidReceiveSwipe()
    {
    }

    @Override
    public void readerHandlerDidReceiveMagStripeData(byte[] magStripData)
    {
    }

    @Override
    public void readerGotTransactionResult(ThirdPartyIntegrationResponseVO thirdPartyIntegrationResponseVO)
    {
        // Answers to getTransactionStatus arrive here and are passed to btDelegate as
        // readerGotTransactionStatus.
        if(btDelegate != null)
        {
            instance.btDelegate.readerGotTransactionStatus(thirdPartyIntegrationResponseVO);
        }
    }

    @Override
    public void printerFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus status)
    {
        if(btDelegate != null)
        {
            instance.btDelegate.printerFinishedPrinting(status);
        }
    }


    // - Private Methods
    // =========================================================================================
    private static final void prepareMPOSIntegrationHeaderForRequest(final ThirdPartyIntegrationRequestVO requestVO, Intent intent)
    {
        if (intent == null)
        {
            intent = new Intent();
        }

        // Step 2 Prepare all parameters and assigned to intent
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("thirdPartyRequest"), ThirdPartyIntegration.getInstance().performEncryption("TRUE"));
        // Each request field is put as an encrypted name and value. Null fields become empty
        // strings, and enums and numbers go through String.valueOf, so a null enum is sent as the
        // text 'null'.
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("url"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getReturnUrl())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("id"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getDeveloperId())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("status_url"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getStatusUrl())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("currency"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getCurrency())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("amount"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getAmount())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("cust_email"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getCustomerEmail())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("cust_mobile"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getCustomerMobileNo())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("return_intent_name"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getReturnIntentName())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("auth_token"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getAuthToken())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("transaction_token"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getTransactionToken())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("third_party_user_id"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getThirdPartyUserID())));
        // The reader maps 'null' or a missing action type to ActionTypeUndefined, which in turn
        // forces the Normal integration type whatever is sent below.
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("action_type"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(String.valueOf(requestVO.getActionType()))));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("integration_type"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(String.valueOf(requestVO.getIntegrationType()))));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("value_separator"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(String.valueOf(requestVO.getValueSeparator()))));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("transaction_unique_id"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getTransactionUniqueID())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("transaction_reader_sn"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getTransactionReaderSN())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("uuid"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getUuid())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("reference_no"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getReferenceNo())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("refund_reference_no"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getRefundReferenceNo())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("qr_id"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(requestVO.getQrID())));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("qr_type"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(String.valueOf(requestVO.getQRType()))));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("nfc_type"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(String.valueOf(requestVO.getNFCType()))));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("timeout"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(String.valueOf(requestVO.getTimeout()))));
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("return_timeout"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(ThirdPartyIntegration.getInstance().performEncryption(String.valueOf(requestVO.getReturnTimeout()))));
        // The recurring-payment VO is sent as encrypted JSON only when set, and
        // processRequestThirdPartyIntegration rebuilds it only when the key is present.
        if (requestVO.getThirdPartyRecurringPaymentVO() != null)
        {
            String strRecurringPaymentVO = ServiceMessageHandler.getInstance().requestCompileJSONForObject(requestVO.getThirdPartyRecurringPaymentVO());

            intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("recurring_payment_vo"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull((ThirdPartyIntegration.getInstance().performEncryption(strRecurringPaymentVO))));
        }

        // Custom Field
        String encryptedCustomField = null;
        String customField = null;

        // A null or empty custom field map puts no extra at all, so the reader gets a null map.
        if ((requestVO.getCustomField() != null) && (requestVO.getCustomField().size() > 0))
        {
            customField = ThirdPartyIntegration.getInstance().concatenateHashMapKeyValueIntoString(requestVO.getCustomField(), "?", "|");

            encryptedCustomField = ThirdPartyIntegration.getInstance().performEncryption(customField);

            intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("custom_field"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(encryptedCustomField));
        }

        // Boolean flags are sent only when true, as an encrypted 'TRUE'. The readers treat a
        // missing flag as false.
        if (requestVO.isMposAutoLogout() == true)
        {
            intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("mpos_auto_logout"), ThirdPartyIntegration.getInstance().performEncryption("TRUE"));
        }

        if (requestVO.isHTTPS() == true)
        {
            intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("isHTTPS"), ThirdPartyIntegration.getInstance().performEncryption("TRUE"));
        }

        if (requestVO.isThirdPartyVoidPayment() == true)
        {
            intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("is_void_payment"), ThirdPartyIntegration.getInstance().performEncryption("TRUE"));
        }
    }

    /**
     * Adds the caller's identity: a SHA-256 digest over the app's signing certificates, plus its
     * package name, both encrypted. If the package lookup or the digest algorithm fails, both
     * extras are left out and the request goes on without them.
     */
    private static final void prepareThirdPartyAppSigningForRequest(Intent intent, final Context contextIn)
    {
        try
        {
            // GET_SIGNATURES asks PackageManager to fill packageInfo.signatures for this app's own
            // package.
            PackageInfo packageInfo = contextIn.getPackageManager().getPackageInfo(contextIn.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // All signatures feed one digest in the order PackageManager returns them, so the
            // result stands for the whole set, not for a single certificate.
            for (Signature sign : signatures)
            {
                md.update(sign.toByteArray());
            }
            // BaseUtils.byte2hex turns the 32-byte digest into text before it is encrypted.
            String calculatedString = BaseUtils.byte2hex(md.digest());
            intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("signature"), ThirdPartyIntegration.getInstance().performEncryption(calculatedString));
            intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("bundle_id"), ThirdPartyIntegration.getInstance().performEncryption(contextIn.getPackageName()));

        }
        catch (PackageManager.NameNotFoundException e)
        {

        } catch (NoSuchAlgorithmException e)
        {

        }
    }

    /**
     * Attaches the queued descriptions to requestVO, then sends that array in the double-encrypted
     * array form.
     */
    private static final String requestUsingArrayOfObjectsForDescriptionWithRequest(final ThirdPartyIntegrationRequestVO requestVO, Intent intent) throws MessageProcessException
    {
        requestVO.setItemDescriptionArray(ThirdPartyIntegration.arrThirdPartyDescriptionVO);

        return ThirdPartyIntegration.putDescriptionArrayExtras(intent, requestVO.getItemDescriptionArray());
    }

    /**
     * Shared by requests and responses. It sets the array flag, then, when the list has entries,
     * compiles it to JSON and encrypts it twice. The receiving side removes one layer while
     * decrypting all extras and the second just before parsing. A null or empty list sends the
     * flag with no description and returns null.
     */
    private static String putDescriptionArrayExtras(Intent intent, final List<ThirdPartyDescriptionVO> descriptions)
    {
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("is_array_of_objects"), ThirdPartyIntegration.getInstance().performEncryption("TRUE"));

        String strDesc = null;
        String encryptedDescription = null;

        if ((descriptions != null) && (descriptions.size() > 0))
        {
            ThirdPartyDescriptionListVO thirdPartyDescriptionListVO = new ThirdPartyDescriptionListVO();

            thirdPartyDescriptionListVO.setArrThirdPartyDescriptionList(descriptions);

            strDesc = ServiceMessageHandler.getInstance().requestCompileJSONForObject(thirdPartyDescriptionListVO);

            // Description is encrypted twice
            encryptedDescription = ThirdPartyIntegration.getInstance().performEncryption(ThirdPartyIntegration.getInstance().performEncryption(strDesc));

            intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("dscp"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(encryptedDescription));
        }

        // Returns the double-encrypted text, or null when no description was put.
        return encryptedDescription;
    }

    /**
     * String form: the item description map becomes 'key:value|key:value', encrypted once, under
     * the 'FALSE' array flag. A null or empty map gives an empty description extra.
     */
    private static final String requestUsingStringForDescriptionWithRequest(final ThirdPartyIntegrationRequestVO requestVO, Intent intent)
    {
        // if is array of object is false, assume description is string data type
        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("is_array_of_objects"), ThirdPartyIntegration.getInstance().performEncryption("FALSE"));

        // Application Description
        String encryptedDescription = null;
        String description = ThirdPartyIntegration.getInstance().concatenateHashMapKeyValueIntoString(requestVO.getItemDescriptionHashMap(),
                ":", "|");

        encryptedDescription = ThirdPartyIntegration.getInstance().performEncryption(description);

        intent.putExtra(ThirdPartyIntegration.getInstance().performEncryption("dscp"), ThirdPartyIntegration.getInstance().checkIfHashMapValueIsNull(encryptedDescription));

        return encryptedDescription;
    }

    /**
     * Last step before launch: ACTION_VIEW with the launcher category; NEW_TASK, so a non-activity
     * context can start it; and CLEAR_TOP. setFlags replaces any flags the launch intent already
     * had.
     */
    private static final void concludeAllDataAndLaunchApp(final Context contextIn, final ThirdPartyIntegrationRequestVO requestVO, Intent intent, final String encryptedDescription)
    {
        // Step 5 Specify the intent action
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Step 6: Launch application
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Clear the queued descriptions before launching
        arrThirdPartyDescriptionVO.clear();

        ThirdPartyIntegration.getInstance().launchAppWithIntent(contextIn, intent);
    }

    /**
     * Flattens an ordered map into one string, keeping insertion order. With ':' and '|', {a=1,
     * b=null} gives 'a:1|b:', because a null value is written as empty. A null or empty map
     * returns null rather than an empty string.
     */
    private String concatenateHashMapKeyValueIntoString(final LinkedHashMap<String, String> hashMapDescription, final String keyValueSeparator, final String objectSeparator)
    {
        if ((hashMapDescription != null) && (hashMapDescription.size() > 0))
        {
            StringBuffer concatStringBuffer = new StringBuffer();
            concatStringBuffer.append("");

            // loop counts entries so that the separator goes between entries and not after the
            // last one.
            int loop = 0;
            // The iteration in LinkedHashMap is always in order
            for (String key : hashMapDescription.keySet())
            {
                concatStringBuffer.append(
                        key + keyValueSeparator +
                                (hashMapDescription.get(key) != null ? hashMapDescription.get(key) : "")
                );

                // If is not last use object separator, else didn't
                if (loop < hashMapDescription.size() - 1)
                {
                    concatStringBuffer.append(objectSeparator);
                }
                loop++;
            }
            return concatStringBuffer.toString();
        }

        return null;
    }

    /**
     * Inverse of concatenateHashMapKeyValueIntoString. Both separators are regular expressions, so
     * callers must escape '?' and '|'. Pieces that do not split into exactly two parts are
     * skipped: 'a:1|b:|c' gives {a=1}, since String.split drops the trailing empty part of 'b:'.
     * Null or empty input returns null.
     */
    private LinkedHashMap<String, String> getHashMapKeyValueFromString(final String data, final String keyValueSeparator, final String objectSeparator)
    {
        LinkedHashMap<String, String> hashMap = null;

        if ((data != null) && (data.length() > 0))
        {
            hashMap = new LinkedHashMap<String, String>();

            String[] objectStringArray = data.split(objectSeparator);
            for (String objectString : objectStringArray)
            {
                String[] keyValueStringArray = objectString.split(keyValueSeparator);
                if (keyValueStringArray.length == 2)
                {
                    hashMap.put(keyValueStringArray[0], keyValueStringArray[1]);
                }
            }
        }
        return hashMap;
    }

    /**
     * Decrypts each extra's name and value into a plain map in the bundle's key order.
     * Bundle.getString gives null for an extra that is not a String, and that null stays null. A
     * null bundle returns null; an empty one returns an empty map, which callers treat as no
     * request or response.
     */
    private LinkedHashMap<String, String> mapEncryptedIntentExtrasToDecryptedHashMap(Bundle bundle)
    {
        if (bundle != null)
        {
            Iterator<String> bundleIterator = bundle.keySet().iterator();
            LinkedHashMap<String, String> hashMapDecryptedExtras = new LinkedHashMap<>();

            while (bundleIterator.hasNext())
            {
                String key = bundleIterator.next();
                String decryptedKey = ThirdPartyIntegration.getInstance().performDecryption(key);
                String decryptedValue = ThirdPartyIntegration.getInstance().performDecryption(bundle.getString(key));
                hashMapDecryptedExtras.put(decryptedKey, decryptedValue);
            }

            return hashMapDecryptedExtras;
        }

        return null;
    }

    /**
     * Keeps each value extra present as a String. A null becomes '', so the reader's getString
     * returns text, which performDecryption then maps back to null.
     */
    private String checkIfHashMapValueIsNull(final String data)
    {
        if (data == null)
        {
            return "";
        }
        return data;
    }

    /**
     * Null or empty input returns null without calling SecurityHandler. All encryption in this
     * class uses the one BASE_KEY_AES256 constant, so both apps must share it.
     */
    private String performEncryption(final String data)
    {
        String encryptedData = null;

        if ((data != null) && (data.length() > 0))
        {
            encryptedData = SecurityHandler.processAes256Encryption(data, BaseConstants.BASE_KEY_AES256);
        }

        return encryptedData;
    }

    /**
     * Mirror of performEncryption: null or empty input returns null, so an empty extra reads back
     * as a missing value.
     */
    private String performDecryption(final String data)
    {
        String decryptedData = null;

        if ((data != null) && (data.length() > 0))
        {
            decryptedData = SecurityHandler.processAes256Decryption(data, BaseConstants.BASE_KEY_AES256);
        }

        return decryptedData;
    }

    /**
     * The answer goes to a named action inside the given package. thirdPartyUrl is used here as a
     * package name, not as a URL.
     */
    private Intent makeRouteToThirdPartyAppIntent(final String thirdPartyIntentName, final String thirdPartyUrl)
    {
        // Create intent as specified intent action
        Intent intent = new Intent();
        intent.setAction(thirdPartyIntentName);
        intent.setPackage(thirdPartyUrl);

        return intent;
    }

    /**
     * Wraps startActivity with delegate callbacks: WillLaunch before trying, and DidLaunchFailed
     * with the caught exception if startActivity throws. Success has no callback of its own. A
     * null intent does nothing and fires neither callback.
     */
    private void launchAppWithIntent(final Context contextIn, Intent encryptedIntent)
    {
        if (encryptedIntent != null)
        {
            boolean isLaunchSuccess = false;
            Exception errException = null;

            // Step 1: Notify delegate, then try launching application through context
            if (delegate != null)
            {
                delegate.thirdPartyIntegrationReceiverAppWillLaunch();
            }

            try
            {
                // startActivity throws, for example, ActivityNotFoundException when nothing
                // matches the intent; that exception is caught here instead of reaching the
                // caller.
                contextIn.startActivity(encryptedIntent);
                isLaunchSuccess = true;
            }
            catch (Exception exceptionIn)
            {
                errException = exceptionIn;
            }

            // Step 2: Notify delegate when launching failed
            if ((isLaunchSuccess == false) && (delegate != null))
            {
                delegate.thirdPartyIntegrationReceiverAppDidLaunchFailed(errException);
            }
        }
    }


    // - Private / Protected Static methods
    // =========================================================================================
    private static Uri compileResponseURI(ThirdPartyIntegrationResponseVO responseVO)
    {
        // Builds 'http(s)://<thirdPartyUrl>?name=value&...&hash=<hash>' from the response. Every
        // field is listed even when empty, each value is URL-encoded as UTF-8, and each pair ends
        // with '&'. The hash is SHA-256 over the fixed prefix plus the whole pair string,
        // including its trailing '&', and it is appended last.
        String header = (isHTTPS == true ? "https" : "http")
                + "://"
                + responseVO.getThirdPartyUrl() + "?";

        String contentString = "";
        // Both nested VOs are compiled to JSON before the pairs are built, and their text is
        // URL-encoded like the other values.
        String strRecurringPaymentVO = ServiceMessageHandler.getInstance().requestCompileJSONForObject(responseVO.getThirdPartyRecurringPaymentVO());
        String strEppPackageVO = ServiceMessageHandler.getInstance().requestCompileJSONForObject(responseVO.getThirdPartyEppPackageVO());
        try
        {
            contentString = contentString + "status" + "=" + (BaseUtils.isEmptyString(responseVO.getStatusCode()) ? "" : URLEncoder.encode(responseVO.getStatusCode(), "UTF-8")) + "&";
            contentString = contentString + "status_msg" + "=" + (BaseUtils.isEmptyString(responseVO.getStatusMessage()) ? "" : URLEncoder.encode(responseVO.getStatusMessage(), "UTF-8")) + "&";
            contentString = contentString + "currency" + "=" + (BaseUtils.isEmptyString(responseVO.getCurrency()) ? "" : URLEncoder.encode(responseVO.getCurrency(), "UTF-8")) + "&";
            contentString = contentString + "approval_code" + "=" + (BaseUtils.isEmptyString(responseVO.getApprovalCode()) ? "" : URLEncoder.encode(responseVO.getApprovalCode(), "UTF-8")) + "&";
            contentString = contentString + "trans_id" + "=" + (BaseUtils.isEmptyString(responseVO.getTransactionID()) ? "" : URLEncoder.encode(responseVO.getTransactionID(), "UTF-8")) + "&";
            contentString = contentString + "amount" + "=" + (BaseUtils.isEmptyString(responseVO.getAmount()) ? "" : URLEncoder.encode(responseVO.getAmount(), "UTF-8")) + "&";
            contentString = contentString + "trans_request_id" + "=" + (BaseUtils.isEmptyString(responseVO.getTransactionRequestID()) ? "" : URLEncoder.encode(responseVO.getTransactionRequestID(), "UTF-8")) + "&";
            contentString = contentString + "trans_detail_id" + "=" + (BaseUtils.isEmptyString(responseVO.getTransactionDetailID()) ? "" : URLEncoder.encode(responseVO.getTransactionDetailID(), "UTF-8")) + "&";
            contentString = contentString + "app_label" + "=" + (BaseUtils.isEmptyString(responseVO.getApplicationLabel()) ? "" : URLEncoder.encode(responseVO.getApplicationLabel(), "UTF-8")) + "&";
            contentString = contentString + "trace_no" + "=" + (BaseUtils.isEmptyString(responseVO.getTraceNo()) ? "" : URLEncoder.encode(responseVO.getTraceNo(), "UTF-8")) + "&";
            contentString = contentString + "card_no" + "=" + (BaseUtils.isEmptyString(responseVO.getCardNo()) ? "" : URLEncoder.encode(responseVO.getCardNo(), "UTF-8")) + "&";
            contentString = contentString + "card_type" + "=" + (BaseUtils.isEmptyString(responseVO.getCardType()) ? "" : URLEncoder.encode(responseVO.getCardType(), "UTF-8")) + "&";
            contentString = contentString + "card_holder" + "=" + (BaseUtils.isEmptyString(responseVO.getCardHolderName()) ? "" : URLEncoder.encode(responseVO.getCardHolderName(), "UTF-8")) + "&";
            contentString = contentString + "transaction_unique_id" + "=" + (BaseUtils.isEmptyString(responseVO.getTransactionUniqueID()) ? "" : URLEncoder.encode(responseVO.getTransactionUniqueID(), "UTF-8")) + "&";
            contentString = contentString + "transaction_reader_sn" + "=" + (BaseUtils.isEmptyString(responseVO.getTransactionReaderSN()) ? "" : URLEncoder.encode(responseVO.getTransactionReaderSN(), "UTF-8")) + "&";
            contentString = contentString + "uuid" + "=" + (BaseUtils.isEmptyString(responseVO.getUuid()) ? "" : URLEncoder.encode(responseVO.getUuid(), "UTF-8")) + "&";
            contentString = contentString + "reference_no" + "=" + (BaseUtils.isEmptyString(responseVO.getReferenceNo()) ? "" : URLEncoder.encode(responseVO.getReferenceNo(), "UTF-8")) + "&";
            contentString = contentString + "refund_reference_no" + "=" + (BaseUtils.isEmptyString(responseVO.getRefundReferenceNo()) ? "" : URLEncoder.encode(responseVO.getRefundReferenceNo(), "UTF-8")) + "&";
            // String.valueOf of a null enum is 'null', which is not empty, so a missing action, QR
            // or NFC type is sent as the text 'null'.
            contentString = contentString + "response_action_type" + "=" + (BaseUtils.isEmptyString(String.valueOf(responseVO.getActionType())) ? "" : URLEncoder.encode(String.valueOf(responseVO.getActionType()), "UTF-8")) + "&";
            contentString = contentString + "qr_id" + "=" + (BaseUtils.isEmptyString(responseVO.getQrID()) ? "" : URLEncoder.encode(responseVO.getQrID(), "UTF-8")) + "&";
            contentString = contentString + "recurring_payment_vo" + "=" + (BaseUtils.isEmptyString(strRecurringPaymentVO) ? "" : URLEncoder.encode(strRecurringPaymentVO, "UTF-8")) + "&";
            contentString = contentString + "qr_type" + "=" + (BaseUtils.isEmptyString(String.valueOf(responseVO.getQRType())) ? "" : URLEncoder.encode(String.valueOf(responseVO.getQRType()), "UTF-8")) + "&";
            contentString = contentString + "qr_ori_id" + "=" + (BaseUtils.isEmptyString(responseVO.getQrOriID()) ? "" : URLEncoder.encode(responseVO.getQrOriID(), "UTF-8")) + "&";
            contentString = contentString + "rpp_id" + "=" + (BaseUtils.isEmptyString(responseVO.getRppID()) ? "" : URLEncoder.encode(responseVO.getRppID(), "UTF-8")) + "&";
            contentString = contentString + "rpp_ori_id" + "=" + (BaseUtils.isEmptyString(responseVO.getRppOriID()) ? "" : URLEncoder.encode(responseVO.getRppOriID(), "UTF-8")) + "&";
            contentString = contentString + "nfc_type" + "=" + (BaseUtils.isEmptyString(String.valueOf(responseVO.getNFCType())) ? "" : URLEncoder.encode(String.valueOf(responseVO.getNFCType()), "UTF-8")) + "&";
            contentString = contentString + "installment_payment_vo" + "=" + (BaseUtils.isEmptyString(strEppPackageVO) ? "" : URLEncoder.encode(strEppPackageVO, "UTF-8")) + "&";
            contentString = contentString + "timeout" + "=" + (BaseUtils.isEmptyString(String.valueOf(responseVO.getTimeout())) ? "" : URLEncoder.encode(String.valueOf(responseVO.getTimeout()), "UTF-8")) + "&";
            contentString = contentString + "return_timeout" + "=" + (BaseUtils.isEmptyString(String.valueOf(responseVO.getReturnTimeout())) ? "" : URLEncoder.encode(String.valueOf(responseVO.getReturnTimeout()), "UTF-8")) + "&";

            // The hash is taken before 'hash=' is added, over exactly the text that precedes it,
            // so the receiver must hash that same text with the same prefix.
            String hashString = "HASH_SALT_PLACEHOLDER" + contentString;
            hashString = SecurityHandler.processSHA256Hashing(hashString);
            contentString = contentString + "hash" + "=" + URLEncoder.encode(hashString, "UTF-8");

            BaseLogger.i(ThirdPartyIntegration.LOG_TAG, "Response (WebPayment) : " + contentString);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        String responseURL = header + contentString;
        return Uri.parse(responseURL);
    }

    /**
     * Cuts one 'name=value' parameter out of an '&'-joined string and keeps the others in order.
     * Prepending '&' lets a match at the start be found the same way as one after an '&', and
     * requiring '=' keeps 'url' from matching 'url2'. Returns null when the input is null or
     * empty, or when the parameter is absent.
     */
    private String removeParamURI(String contentString, String paramName)
    {
        String outputContentString = null;

        if ((contentString != null) && (contentString.length() > 0))
        {
            // The parameter starts the content or follows an '&', and its name ends at '='
            int startIndexParamName = ("&" + contentString).indexOf("&" + paramName + "=");
            if (startIndexParamName >= 0)
            {
                // The index found in the prefixed string equals the name's position in the
                // original, because the extra '&' shifts everything by one. For
                // 'amount=10&url=x&hash=h' and 'url', it is 10.
                outputContentString = contentString.substring(startIndexParamName);

                int startIndexDelimiter = outputContentString.indexOf("&");
                if (startIndexDelimiter >= 0)
                {
                    // A later '&' means a first or middle parameter: keep the text before it and
                    // everything after its '&'. Continuing the example, 'amount=10&' + 'hash=h'
                    // gives 'amount=10&hash=h'.
                    outputContentString = contentString.substring(0, startIndexParamName) + outputContentString.substring(startIndexDelimiter + 1);
                }
                else
                {
                    // No later '&' means the last parameter: keep the text before it, minus the
                    // joining '&'. Removing 'hash' from 'amount=10&hash=h' gives 'amount=10', and
                    // a lone parameter gives ''.
                    outputContentString = contentString.substring(0, Math.max(startIndexParamName - 1, 0));
                }
            }
        }
        return outputContentString;
    }


    // - Instance Variables
    // =========================================================================================
    private ThirdPartyIntegrationDelegate delegate = null;
    /**
     * Bluetooth callback target. Each relay method checks it for null before calling it.
     */
    private ThirdPartyBluetoothPrinterIntegrationDelegate btDelegate = null;

    /**
     * The singleton, set by getInstance and checked for null in the constructor.
     */
    private static ThirdPartyIntegration instance = null;

    /**
     * Set by the web branch of processRequestThirdPartyIntegration from its isHTTPS parameter; it
     * picks http or https for the response URL.
     */
    private static boolean isHTTPS = false;
    /**
     * Set true after a web request is parsed and false after an intent request, it decides whether
     * responseThirdPartyIntegration opens a URL or sends an intent. It starts false, so responses
     * go by intent until a web request arrives.
     */
    private static boolean isWebPayment = false;
}
