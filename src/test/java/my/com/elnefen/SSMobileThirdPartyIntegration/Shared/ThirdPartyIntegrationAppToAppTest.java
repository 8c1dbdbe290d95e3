/*
 * Runs ThirdPartyIntegration end to end inside one Robolectric process. A request leaves through
 * requestMPOSIntegration as an explicit Intent whose extra names and values are encrypted, and the
 * MPOS side reads it with processRequestThirdPartyIntegration. The answer goes out through
 * responseThirdPartyIntegration and is read with processResponseMPOSIntegration. A request can
 * also arrive as a salted, hashed web link, and then the answer is a browser link instead of an
 * Intent. The delegate and the web-payment flag are static, so setUp clears both before each test.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConstants;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Security.SecurityHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyDescriptionVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyEppPackageVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyEppTierVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationRequestVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationRequestVO.ActionType;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationRequestVO.ErrorType;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationResponseVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyRecurringPaymentVO;

/**
 * The app-to-app jobs. One process plays both apps: the third-party app sends from the
 * application context, and an Activity built on the started Intent plays the receiving app.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyIntegrationAppToAppTest {

    /**
     * The MPOS package that paymentRequest targets and that installMposApp registers a launcher
     * activity under.
     */
    private static final String MPOS_PACKAGE = "my.mpos.app";
    private static final String CALLER_PACKAGE = "com.thirdparty.shop";
    /**
     * The action that the answer Intent carries back to the caller; CALLER_PACKAGE becomes that
     * Intent's package.
     */
    private static final String CALLER_INTENT = "com.thirdparty.shop.PAYMENT_RESULT";
    /**
     * The signing bytes given to the test app itself; the request's signature extra is their
     * SHA-256 in upper-case hex.
     */
    private static final byte[] SIGNATURE = {0x30, 0x31, 0x32, 0x33};
    /**
     * Put in front of the query text before hashing, both when a web request is checked and when
     * the browser answer is signed.
     */
    private static final String WEB_SALT = "HASH_SALT_PLACEHOLDER";

    private Application application;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        PackageManager packageManager = application.getPackageManager();
        // The app's own package is reinstalled with SIGNATURE, so the library finds known signing
        // bytes to hash into the signature extra.
        PackageInfo self = packageManager.getPackageInfo(application.getPackageName(), 0);
        self.signatures = new Signature[]{new Signature(SIGNATURE)};
        shadowOf(packageManager).installPackage(self);
        // The delegate is static, so a RecordingDelegate left by an earlier test would otherwise
        // hear this test's launches.
        ThirdPartyIntegration.setDelegate(null);
        // The two apps run in separate processes; here they share one, so the MPOS side's memory
        // of a web payment is cleared for each test.
        ReflectionHelpers.setStaticField(ThirdPartyIntegration.class, "isWebPayment", false);
    }

    @Test
    public void sendsAPaymentRequestThatTheMposAppReadsBack() throws Exception {
        // Without a launcher activity for MPOS_PACKAGE, the request takes the configuration-error
        // path tested further down.
        installMposApp();
        ThirdPartyIntegrationRequestVO request = paymentRequest();
        ThirdPartyDescriptionVO coffee = description("Coffee", "Large, no sugar");
        request.addItemDescription(coffee);
        // A second description goes in through the singleton rather than the request; both arrive,
        // with the request's own one first.
        ThirdPartyIntegration.getInstance().thirdPartyIntegrationRequestAddDescription(description("Cake", "Cheese"));
        RecordingDelegate delegate = new RecordingDelegate();
        ThirdPartyIntegration.setDelegate(delegate);

        ThirdPartyIntegration.requestMPOSIntegration(application, request);

        // Only willLaunch is heard, because a launch that succeeds brings no failure callback.
        assertEquals(Arrays.asList("willLaunch"), delegate.heard);
        Intent sent = shadowOf(application).getNextStartedActivity();
        assertEquals(MPOS_PACKAGE, sent.getComponent().getPackageName());
        // Extras are keyed by encrypted names, so there is no plain "amount" key; extra() rebuilds
        // the encrypted key to read the value.
        assertFalse(sent.hasExtra("amount"));
        assertEquals("12.34", extra(sent, "amount"));
        assertEquals(application.getPackageName(), extra(sent, "bundle_id"));
        // sha256Hex gives lower case, so it is upper-cased to match the signature extra.
        assertEquals(sha256Hex(SIGNATURE).toUpperCase(), extra(sent, "signature"));

        ThirdPartyIntegrationRequestVO read = ThirdPartyIntegration.processRequestThirdPartyIntegration(activity(sent));
        // The amount sent as "12.34" is read back without its decimal point, as "1234".
        assertEquals("1234", read.getAmount());
        assertEquals("MYR", read.getCurrency());
        assertEquals("dev-42", read.getDeveloperId());
        assertEquals(CALLER_PACKAGE, read.getReturnUrl());
        assertEquals(CALLER_INTENT, read.getReturnIntentName());
        assertEquals("INV-1001", read.getReferenceNo());
        assertEquals(ActionType.ActionTypePayment, read.getActionType());
        assertEquals(ThirdPartyIntegrationRequestVO.QRType.QRTypeDuitNow, read.getQRType());
        assertEquals(45000L, read.getTimeout());
        assertEquals("7", read.getCustomField().get("table"));
        assertEquals("A", read.getCustomField().get("waiter"));
        assertEquals("SUB-9", read.getThirdPartyRecurringPaymentVO().getReferenceId());
        // The quarterly frequency set in recurringPayment is read back as frequency value 1, while
        // the duration stays the string "12".
        assertEquals(1, read.getThirdPartyRecurringPaymentVO().getFrequencyValue());
        assertEquals("12", read.getThirdPartyRecurringPaymentVO().getDuration());
        assertEquals(2, read.getItemDescriptionArray().size());
        assertEquals("Coffee", read.getItemDescriptionArray().get(0).getTitle());
        assertEquals("Cheese", read.getItemDescriptionArray().get(1).getDescription());
        // A clean read leaves the error code null.
        assertNull(read.getErrorCode());
    }

    @Test
    public void sendsAKeyValueDescriptionWhenNoDescriptionObjectsAreAdded() throws Exception {
        installMposApp();
        ThirdPartyIntegrationRequestVO request = paymentRequest();
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        items.put("Coffee", "1");
        items.put("Cake", "2");
        // Only the key-value map is set, and the LinkedHashMap keeps Coffee before Cake.
        request.setItemDescriptionHashMap(items);

        ThirdPartyIntegration.requestMPOSIntegration(application, request);

        ThirdPartyIntegrationRequestVO read = ThirdPartyIntegration.processRequestThirdPartyIntegration(
                activity(shadowOf(application).getNextStartedActivity()));
        // The map arrives equal to what was sent, and the description array stays null because no
        // description objects were added.
        assertEquals(items, read.getItemDescriptionHashMap());
        assertNull(read.getItemDescriptionArray());
    }

    @Test
    public void answersByIntentAndTheCallerReadsEveryField() {
        ThirdPartyIntegrationResponseVO response = new ThirdPartyIntegrationResponseVO();
        response.setThirdPartyAppIntentName(CALLER_INTENT);
        response.setThirdPartyUrl(CALLER_PACKAGE);
        response.setStatusCode("00");
        response.setStatusMessage("Approved");
        response.setAmount("1234");
        response.setCurrency("MYR");
        response.setApprovalCode("AP123");
        response.setCardNo("411111******1111");
        response.setTransactionUniqueID("0A0B0C");
        response.setActionType(ActionType.ActionTypeInstallmentPayment);
        response.setErrorType("ERROR_CARD");
        response.setReturnTimeout(30);
        response.setThirdPartyEppPackageVO(eppPackage());
        response.setThirdPartyRecurringPaymentVO(recurringPayment());
        LinkedHashMap<String, String> custom = new LinkedHashMap<>();
        custom.put("table", "7");
        response.setCustomField(custom);
        response.setItemDescriptionArray(Arrays.asList(description("Coffee", "Large")));

        // No MPOS request was read earlier in this process, so the answer goes out as an Intent
        // rather than as a browser link.
        ThirdPartyIntegration.responseThirdPartyIntegration(application, response);

        Intent answer = shadowOf(application).getNextStartedActivity();
        assertEquals(CALLER_INTENT, answer.getAction());
        assertEquals(CALLER_PACKAGE, answer.getPackage());
        ThirdPartyIntegrationResponseVO read = ThirdPartyIntegration.processResponseMPOSIntegration(activity(answer));
        assertEquals("00", read.getStatusCode());
        assertEquals("Approved", read.getStatusMessage());
        assertEquals("1234", read.getAmount());
        assertEquals("AP123", read.getApprovalCode());
        assertEquals("411111******1111", read.getCardNo());
        assertEquals("0A0B0C", read.getTransactionUniqueID());
        assertEquals(ActionType.ActionTypeInstallmentPayment, read.getActionType());
        assertEquals("ERROR_CARD", read.getErrorType());
        // The error type travels as its name; ErrorType.valueOf with an ordinal maps a number back
        // to the very same constant.
        assertSame(ErrorType.ERROR_CARD, ErrorType.valueOf(ErrorType.ERROR_CARD.ordinal()));
        assertEquals(30, read.getReturnTimeout());
        // Fields never set come back null on the Intent path, unlike the browser path, where they
        // appear as empty parameters.
        assertNull(read.getQrID());
        assertNull(read.getRppOriID());
        assertEquals("PKG-6", read.getThirdPartyEppPackageVO().getEppPackageID());
        List<ThirdPartyEppTierVO> tiers = read.getThirdPartyEppPackageVO().getEppTierList();
        assertEquals(2, tiers.size());
        // Tiers keep their order: the second has term 12, and its install amount was 1234 / 12 =
        // 102 by integer division.
        assertEquals(12, tiers.get(1).getTerm());
        assertEquals("SUB-9", read.getThirdPartyRecurringPaymentVO().getReferenceId());
        assertEquals(custom, read.getCustomField());
        assertEquals("Large", read.getItemDescriptionArray().get(0).getDescription());
    }

    @Test
    public void readsAWebPaymentAnswersByBrowserAndAnswersALaterIntentRequestByIntent() throws Exception {
        // The amount carries a thousands comma and a decimal point, and the recurring payment
        // rides along as inline JSON.
        String query = "amount=1,012.50&currency=MYR&action_type=ActionTypePayment&recurring_payment_vo={\"referenceId\":\"SUB-9\"}";
        // The hash covers WEB_SALT followed by the query only; webUri puts the url parameter
        // before it and the hash after it.
        Activity mpos = activity(new Intent(Intent.ACTION_VIEW, webUri(query, sha256Hex((WEB_SALT + query).getBytes(StandardCharsets.UTF_8)))));

        ThirdPartyIntegrationRequestVO read = ThirdPartyIntegration.processRequestThirdPartyIntegration(mpos);
        assertNull(read.getErrorCode());
        // "1,012.50" is read as "101250": both the comma and the decimal point are dropped.
        assertEquals("101250", read.getAmount());
        // The url parameter becomes the return URL exactly as given, without a scheme.
        assertEquals("shop.example.com/paid", read.getReturnUrl());
        assertEquals("SUB-9", read.getThirdPartyRecurringPaymentVO().getReferenceId());
        // Once read, the link is taken off the Activity's Intent, so the Activity no longer holds
        // the request.
        assertNull(mpos.getIntent().getData());

        ThirdPartyIntegrationResponseVO response = new ThirdPartyIntegrationResponseVO();
        response.setThirdPartyUrl(read.getReturnUrl());
        response.setStatusCode("00");
        response.setStatusMessage("Approved & paid");
        response.setThirdPartyRecurringPaymentVO(recurringPayment());
        // The request read last came from a web link, so this answer is sent to the browser.
        ThirdPartyIntegration.responseThirdPartyIntegration(application, response);

        Intent browser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri answer = browser.getData();
        // http is put in front of the return URL, so shop.example.com/paid becomes host
        // shop.example.com with path /paid.
        assertEquals("http", answer.getScheme());
        assertEquals("shop.example.com", answer.getHost());
        assertEquals("/paid", answer.getPath());
        // The '&' inside the message is encoded, so the value decodes whole instead of splitting
        // the query.
        assertEquals("Approved & paid", answer.getQueryParameter("status_msg"));
        assertTrue(answer.getQueryParameter("recurring_payment_vo").contains("\"referenceId\":\"SUB-9\""));
        // The unset QR ID is sent as an empty parameter rather than left out.
        assertEquals("", answer.getQueryParameter("qr_id"));
        String text = answer.toString();
        // The signed content is everything between '?' and "hash=", including the '&' before
        // hash=; with WEB_SALT in front, it hashes to the lower-case hex in the hash parameter.
        String content = text.substring(text.indexOf('?') + 1, text.indexOf("hash="));
        assertEquals(sha256Hex((WEB_SALT + content).getBytes(StandardCharsets.UTF_8)), answer.getQueryParameter("hash"));

        // Reading an ordinary Intent request clears the web-payment flag, so the same response now
        // goes out as an Intent with no data link.
        installMposApp();
        ThirdPartyIntegration.requestMPOSIntegration(application, paymentRequest());
        ThirdPartyIntegration.processRequestThirdPartyIntegration(activity(shadowOf(application).getNextStartedActivity()));
        ThirdPartyIntegration.responseThirdPartyIntegration(application, response);
        assertNull(shadowOf(application).getNextStartedActivity().getData());
    }

    @Test
    public void flagsAWrongOrMissingWebHashAndAnUnknownActionType() throws Exception {
        String query = "amount=5&currency=MYR&action_type=ActionTypePayment";
        // A hash over the wrong text is rejected, and so is a link with no hash parameter at all.
        assertEquals(BaseConstants.BASE_ERR_CODE_INVALID_WEB_HASH, webRequest(query, sha256Hex("wrong".getBytes(StandardCharsets.UTF_8))).getErrorCode());
        assertEquals(BaseConstants.BASE_ERR_CODE_INVALID_WEB_HASH, webRequest("mpos://pay?url=shop.example.com&" + query).getErrorCode());

        String unknownAction = "amount=5&action_type=ActionTypeTeleport";
        // The hash is valid here, so the error comes only from the action name, which matches no
        // ActionType.
        ThirdPartyIntegrationRequestVO read = webRequest(unknownAction, sha256Hex((WEB_SALT + unknownAction).getBytes(StandardCharsets.UTF_8)));
        assertEquals(BaseConstants.BASE_ERR_CODE_ACTION_TYPE_NOT_SUPPORTED, read.getErrorCode());
        assertEquals(ActionType.ActionTypeUndefined, read.getActionType());

        // The return address may stand anywhere, and another parameter may hold its letters.
        String hashed = "cust_email=curl@shop.example.com&amount=5";
        // The url parameter sits in the middle and is cut out whole; the hashed text is the other
        // two parameters joined by '&', with cust_email's value kept intact.
        assertNull(webRequest("mpos://pay?cust_email=curl@shop.example.com&url=shop.example.com/paid&amount=5&hash="
                + sha256Hex((WEB_SALT + hashed).getBytes(StandardCharsets.UTF_8))).getErrorCode());
        // With the hash first and url after it, no content is left to hash, so the expected hash
        // covers WEB_SALT alone.
        assertNull(webRequest("mpos://pay?hash=" + sha256Hex(WEB_SALT.getBytes(StandardCharsets.UTF_8)) + "&url=shop.example.com/paid").getErrorCode());
    }

    @Test
    public void flagsUnreadableRequestValuesWithoutCrashing() throws Exception {
        // Every typed value here is unreadable or unknown, while the hash is correct, so only the
        // parsing can fail.
        String query = "amount=twelve&qr_type=QRTypeMars&nfc_type=NFCTypeWatch&timeout=soon&return_timeout=later&action_type=ActionTypePayment"
                + "&integration_type=IntegrationTypeOther&is_array_of_objects=TRUE&dscp={\"arrThirdPartyDescriptionList\":[]}";
        ThirdPartyIntegrationRequestVO read = webRequest(query, sha256Hex((WEB_SALT + query).getBytes(StandardCharsets.UTF_8)));
        // The whole request gets one error code instead of throwing; values that could not be read
        // stay null, and the timeout stays 0.
        assertEquals(BaseConstants.BASE_ERR_CODE_UNEXPECTED_EXCEPTION, read.getErrorCode());
        assertNull(read.getAmount());
        assertNull(read.getQRType());
        assertEquals(0L, read.getTimeout());
        assertNull(read.getItemDescriptionArray());

        installMposApp();
        ThirdPartyIntegrationRequestVO request = paymentRequest();
        // A letter prefix on the amount fails the same way on the Intent path, leaving the amount
        // null.
        request.setAmount("RM12");
        ThirdPartyIntegration.requestMPOSIntegration(application, request);
        read = ThirdPartyIntegration.processRequestThirdPartyIntegration(activity(shadowOf(application).getNextStartedActivity()));
        assertEquals(BaseConstants.BASE_ERR_CODE_UNEXPECTED_EXCEPTION, read.getErrorCode());
        assertNull(read.getAmount());
    }

    @Test
    public void answersTheCallerWithAConfigurationErrorWhenTheMposAppIsMissing() throws Exception {
        ThirdPartyIntegrationRequestVO request = paymentRequest();
        // No app with this package is installed, so the library cannot launch the MPOS side.
        request.setMposUrl("not.installed.mpos");

        ThirdPartyIntegration.requestMPOSIntegration(application, request);

        // Instead, the library answers the caller directly, using the intent name and package from
        // the request.
        Intent answer = shadowOf(application).getNextStartedActivity();
        assertEquals(CALLER_INTENT, answer.getAction());
        assertEquals(CALLER_PACKAGE, answer.getPackage());
        ThirdPartyIntegrationResponseVO read = ThirdPartyIntegration.processResponseMPOSIntegration(activity(answer));
        // The caller sees the UNEXPECTED_EXCEPTION code and a message that starts with
        // "Configuration error".
        assertEquals(BaseConstants.BASE_ERR_CODE_UNEXPECTED_EXCEPTION, read.getStatusCode());
        assertTrue(read.getStatusMessage().startsWith("Configuration error"));
    }

    @Test
    public void tellsTheDelegateWhenTheLaunchIsRefused() throws Exception {
        installMposApp();
        RecordingDelegate delegate = new RecordingDelegate();
        ThirdPartyIntegration.setDelegate(delegate);
        final ActivityNotFoundException refusal = new ActivityNotFoundException("refused");
        // A context that refuses every launch by throwing the same ActivityNotFoundException.
        ContextWrapper refusingContext = new ContextWrapper(application) {
            @Override
            public void startActivity(Intent intent) {
                throw refusal;
            }
        };

        ThirdPartyIntegration.requestMPOSIntegration(refusingContext, paymentRequest());

        // willLaunch comes first, then didLaunchFailed, and the delegate gets the exact exception
        // instance that was thrown, not a wrapper.
        assertEquals(Arrays.asList("willLaunch", "didLaunchFailed"), delegate.heard);
        assertSame(refusal, delegate.failure);
    }

    @Test
    public void givesTheLibraryVersion() {
        assertEquals("1.8", ThirdPartyIntegration.getSSMobileThirdPartyIntegrationVersion());
    }

    /**
     * Records the callback names in call order and the exception passed to the failure callback.
     */
    private static final class RecordingDelegate implements ThirdPartyIntegration.ThirdPartyIntegrationDelegate {
        final List<String> heard = new ArrayList<>();
        Exception failure;

        @Override public void thirdPartyIntegrationReceiverAppWillLaunch() { heard.add("willLaunch"); }
        @Override public void thirdPartyIntegrationReceiverAppDidLaunchFailed(Exception exceptionIn) {
            heard.add("didLaunchFailed");
            failure = exceptionIn;
        }
    }

    /**
     * Registers a MAIN/LAUNCHER activity under MPOS_PACKAGE with Robolectric's package manager, so
     * the library can resolve a launch target for it.
     */
    private void installMposApp() {
        ComponentName launcher = new ComponentName(MPOS_PACKAGE, MPOS_PACKAGE + ".MainActivity");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Builds a fresh request on every call, so no test sees changes another test made;
     * sendsAPaymentRequestThatTheMposAppReadsBack checks each value after a round trip.
     */
    private static ThirdPartyIntegrationRequestVO paymentRequest() {
        ThirdPartyIntegrationRequestVO request = new ThirdPartyIntegrationRequestVO();
        request.setMposUrl(MPOS_PACKAGE);
        request.setReturnUrl(CALLER_PACKAGE);
        request.setReturnIntentName(CALLER_INTENT);
        request.setDeveloperId("dev-42");
        request.setAmount("12.34");
        request.setCurrency("MYR");
        request.setReferenceNo("INV-1001");
        request.setActionType(ActionType.ActionTypePayment);
        request.setQRType(ThirdPartyIntegrationRequestVO.QRType.QRTypeDuitNow);
        request.setTimeout(45000L);
        LinkedHashMap<String, String> custom = new LinkedHashMap<>();
        custom.put("table", "7");
        custom.put("waiter", "A");
        request.setCustomField(custom);
        request.setThirdPartyRecurringPaymentVO(recurringPayment());
        return request;
    }

    private static ThirdPartyRecurringPaymentVO recurringPayment() {
        ThirdPartyRecurringPaymentVO recurring = new ThirdPartyRecurringPaymentVO();
        recurring.setReferenceId("SUB-9");
        recurring.setFrequency(ThirdPartyRecurringPaymentVO.ThirdPartyRecurringPaymentFrequency.ThirdPartyRecurringPaymentFrequencyQuarterly);
        recurring.setDuration("12");
        return recurring;
    }

    private static ThirdPartyEppPackageVO eppPackage() {
        ThirdPartyEppPackageVO epp = new ThirdPartyEppPackageVO();
        epp.setEppPackageID("PKG-6");
        epp.setEppPackageName("Zero interest");
        // Two tiers, with install amounts of 1234 / 6 = 205 and 1234 / 12 = 102.
        for (int term : new int[]{6, 12}) {
            ThirdPartyEppTierVO tier = new ThirdPartyEppTierVO();
            tier.setTerm(term);
            tier.setInstallAmount(String.valueOf(1234 / term));
            epp.getEppTierList().add(tier);
        }
        return epp;
    }

    private static ThirdPartyDescriptionVO description(String title, String text) {
        ThirdPartyDescriptionVO description = new ThirdPartyDescriptionVO();
        description.setTitle(title);
        description.setDescription(text);
        return description;
    }

    private static ThirdPartyIntegrationRequestVO webRequest(String query, String hash) {
        return webRequest(webUri(query, hash).toString());
    }

    private static ThirdPartyIntegrationRequestVO webRequest(String link) {
        // Builds the MPOS Activity on a VIEW Intent that carries the link as its data and reads it
        // as a request.
        return ThirdPartyIntegration.processRequestThirdPartyIntegration(activity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
    }

    /** A web-payment link: the return URL first and the hash last, as the hash rule expects. */
    private static Uri webUri(String query, String hash) {
        return Uri.parse("mpos://pay?url=shop.example.com/paid&" + query + "&hash=" + hash);
    }

    private static Activity activity(Intent intent) {
        // get() hands back the Activity without running its lifecycle; the library only needs the
        // Activity's Intent.
        return Robolectric.buildActivity(Activity.class, intent).get();
    }

    /** Reads one extra the way the receiving app does: the name and the value are encrypted. */
    private static String extra(Intent intent, String name) {
        // Encryption is deterministic, so encrypting the plain name gives the same key the sender
        // used.
        String key = SecurityHandler.processAes256Encryption(name, BaseConstants.BASE_KEY_AES256);
        return SecurityHandler.processAes256Decryption(intent.getStringExtra(key), BaseConstants.BASE_KEY_AES256);
    }

    private static String sha256Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lower-case hex digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
