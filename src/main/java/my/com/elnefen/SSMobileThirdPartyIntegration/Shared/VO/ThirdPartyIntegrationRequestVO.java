/*
 * Carries the parameters an integration request is built from: the action to perform, amount and
 * currency, customer contact details, tokens, URLs, references to earlier transactions, QR, NFC
 * and recurring-payment choices, and timeouts. Plain setters store values without checks, so each
 * field stays null, false or 0 until a caller sets it. The nested enums that have int codes
 * rebuild constants from numbers through static maps filled once when the class loads. Item
 * descriptions added through addItemDescription go to the ThirdPartyIntegration singleton, not
 * into this object.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.ThirdPartyIntegration;

public class ThirdPartyIntegrationRequestVO {

    /**
     * Each constant carries a fixed int code, here 0 to 19 in declaration order, which getInt
     * returns; valueOf(int) turns a code back into its constant, so valueOf(11) gives
     * ActionTypeQRPayment.
     */
    public static enum ActionType {
        ActionTypeUndefined(0),
        ActionTypeGetToken(1),
        ActionTypePayment(2),
        ActionTypeSalesHistory(3),
        ActionTypeGetTransactionStatus(4),
        ActionTypeVoidPayment(5),
        ActionTypeCreditSettlement(6),
        ActionTypeRefund(7),
        ActionTypeRecurringPayment(8),
        ActionTypeSuperks(9),
        ActionTypePaymentOption(10),
        ActionTypeQRPayment(11),
        ActionTypeQRPaymentOption(12),
        ActionTypeQRRefund(13),
        ActionTypeQRCheckStatus(14),
        ActionTypeRegistration(15),
        ActionTypeInstallmentPayment(16),
        ActionTypeQuickChip(17),
        ActionTypeQuickChipCompletion(18),
        ActionTypeReadCard(19);

        private final int value;
        /**
         * Enum constants are built before static fields are assigned, so this map is still null
         * inside the constructor. It exists by the time the static block below fills it, because
         * static initializers run in source order.
         */
        private static Map map = new HashMap<>();

        private ActionType(int value) {
            this.value = value;
        }
        static {
            // Keys are the boxed int codes. If two constants ever shared a code, the later one in
            // declaration order would replace the earlier one in the map.
            for (ActionType actionType : ActionType.values()) {
                map.put(actionType.value, actionType);
            }
        }

        public int getInt() {
            return value;
        }

        /**
         * Overloads the compiler-made valueOf(String). This version returns null for a code that
         * has no constant, such as valueOf(20), instead of throwing, so callers must check the
         * result for null.
         */
        public static ActionType valueOf(int actionType) {
            return (ActionType) map.get(actionType);
        }
    }

    /**
     * Uses the same code-to-constant scheme as ActionType, with SSO as 0 and Normal as 1;
     * valueOf(int) gives null for any other number.
     */
    public static enum IntegrationType {
        IntegrationTypeSSO(0),
        IntegrationTypeNormal(1);

        private final int value;
        private static Map map = new HashMap<>();

        private IntegrationType(int value) {
            this.value = value;
        }
        static {
            for (IntegrationType integrationType : IntegrationType.values()) {
                map.put(integrationType.value, integrationType);
            }
        }

        public int getInt() {
            return value;
        }

        public static IntegrationType valueOf(int integrationType) {
            return (IntegrationType) map.get(integrationType);
        }
    }

    /**
     * These constants carry no int code and no lookup map, so only their names and their
     * declaration-order ordinals identify them.
     */
    public static enum QRType {
        QRTypeAliPay,
        QRTypeWechat,
        QRTypeCIMBPay,
        QRTypeDuitNow,
        QRTypeTouchNGo,
        QRTypePromptPay,
        QRTypeFasspay,
        QRTypeBoost,
        QRTypeMaybank,
        QRTypeUnionPay,
        QRTypeMCash,
        QRTypeGrabPay,
        QRTypeWeChatPayCN,
        QRTypeShopeePay,
        QRTypeNETSPay,
        QRTypeAeon,
        QRTypeJoyWallet,
        QRTypeMyDebit,
        QRTypePayPay,
        QRTypeDPay,
        QRTypeRakutenPay,
        QRTypeAuPay,
        QRTypeMaya,
        QRTypePH,
        QRTypeAAPocket,
        QRTypePay2Me,
        QRTypeSakuPay,
        QRTypeATLAS
    }

    /**
     * Four plain constants with no code of their own and no lookup map; a request holds one
     * through setNFCType.
     */
    public static enum NFCType {
        NFCTypePhoneFront,
        NFCTypePhoneBack,
        NFCTypeTabletFront,
        NFCTypeTabletBack
    }

    /**
     * Each constant groups one or more error code strings, kept in declaration order in
     * stringList; ERROR_BACKEND, for example, holds eight codes.
     */
    public static enum ErrorType {
        ERROR_APP("9808"),
        ERROR_ATTESTATION("ATTESTATION_ERROR"),
        ERROR_CARD("CARD_NOT_SUPPORTED", "CARD_DECLINED", "OPERATION_CANCELLED"),
        ERROR_BACKEND("120", "121", "130", "131", "401", "502", "503", "600"),
        ERROR_CUBIC("7201", "1014", "5006", "7001", "7103");

        private final List stringList;
        /**
         * Declared with Integer keys but held as a raw Map. None of the code strings is a key, so
         * a code such as "401" cannot be looked up through valueOf.
         */
        private static Map map = new HashMap<Integer, ErrorType>();

        private ErrorType(String... value) {
            // Arrays.asList wraps the varargs array in a fixed-size list, so calling add or remove
            // on the list from getStringList throws UnsupportedOperationException.
            this.stringList = Arrays.asList(value);
        }
        // With no code of its own, a constant is looked up by its ordinal: valueOf(2) gives
        // ERROR_CARD, an int with no constant gives null.
        static {
            for (ErrorType errorType : ErrorType.values()) {
                map.put(errorType.ordinal(), errorType);
            }
        }

        public List getStringList() {
            return stringList;
        }

        public static ErrorType valueOf(int errorType) {
            return (ErrorType) map.get(errorType);
        }
    }

    //To send url
    private String mposUrl;
    private String returnUrl;
    @Deprecated
    private String statusUrl;
    private String returnIntentName;
    private String developerId;
    private String currency;
    private String amount;
    private String customerMobileNo;
    private String customerEmail;
    private String authToken;
    private String transactionToken;
    /**
     * Primitive flags read false until their setters run.
     */
    private boolean isMposAutoLogout;
    private boolean isHTTPS;
    private String thirdPartyUserID;
    private ActionType actionType;
    /**
     * Starts as "|" on every new request; setValueSeparator can replace it with any string,
     * including null.
     */
    private String valueSeparator = "|";//default

    @Deprecated
    private LinkedHashMap<String, String> itemDescriptionHashMap;
    private List<ThirdPartyDescriptionVO> itemDescriptionArray;
    @Deprecated
    private String uuid;
    /**
     * LinkedHashMap keeps custom keys in insertion order. setCustomField stores the caller's map
     * itself, not a copy.
     */
    private LinkedHashMap<String, String> customField;

    private String transactionUniqueID;
    private String transactionReaderSN;
    private boolean isThirdPartyVoidPayment;
    private String referenceNo;
    private String refundReferenceNo;// for refund request
    private String errorCode;

    //Integration Type
    private IntegrationType integrationType; // sso or normal
    /**
     * Two fields are declared on this line: the QR id text and the chosen QRType.
     */
    private String qrID; private QRType qrType;
    private ThirdPartyRecurringPaymentVO thirdPartyRecurringPaymentVO;

    private NFCType nfcType;

    /**
     * No unit is fixed here. Both timeouts read 0 until they are set; timeout is a long and
     * returnTimeout is an int.
     */
    private long timeout;
    private int returnTimeout;

    //Methods
    public void addItemDescription(ThirdPartyDescriptionVO thirdPartyDescriptionVO) {
        // Hands the description to the ThirdPartyIntegration singleton and changes no field of
        // this object, so getItemDescriptionArray does not show the addition by itself.
        ThirdPartyIntegration.getInstance().thirdPartyIntegrationRequestAddDescription(thirdPartyDescriptionVO);
    }

    /**
     * Getters & Setter
     */
    public String getMposUrl() {
        return mposUrl;
    }

    public void setMposUrl(String _mposUrl) {
        mposUrl = _mposUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String _returnUrl) {
        returnUrl = _returnUrl;
    }

    @Deprecated
    public String getStatusUrl() {
        return statusUrl;
    }

    @Deprecated
    public void setStatusUrl(String _statusUrl) {
        statusUrl = _statusUrl;
    }

    public String getReturnIntentName() {
        return returnIntentName;
    }

    public void setReturnIntentName(String _returnIntentName) {
        returnIntentName = _returnIntentName;
    }

    public String getDeveloperId() {
        return developerId;
    }

    public void setDeveloperId(String _developerId) {
        developerId = _developerId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String _currency) {
        currency = _currency;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String _amount) {
        amount = _amount;
    }

    public String getCustomerMobileNo() {
        return customerMobileNo;
    }

    public void setCustomerMobileNo(String _customerMobileNo) {
        customerMobileNo = _customerMobileNo;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String _customerEmail) {
        customerEmail = _customerEmail;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String _authToken) {
        authToken = _authToken;
    }

    public String getTransactionToken() {
        return transactionToken;
    }

    public void setTransactionToken(String _transactionToken) {
        transactionToken = _transactionToken;
    }

    public boolean isMposAutoLogout() {
        return isMposAutoLogout;
    }

    public void setMposAutoLogout(boolean _isMposAutoLogout) {
        isMposAutoLogout = _isMposAutoLogout;
    }

    @Deprecated
    public LinkedHashMap<String, String> getItemDescriptionHashMap() {
        return itemDescriptionHashMap;
    }

    @Deprecated
    public void setItemDescriptionHashMap(LinkedHashMap<String, String> _itemDescriptionHashMap) {
        itemDescriptionHashMap = _itemDescriptionHashMap;
    }

    public List<ThirdPartyDescriptionVO> getItemDescriptionArray() {
        return itemDescriptionArray;
    }

    public void setItemDescriptionArray(List<ThirdPartyDescriptionVO> _itemDescriptionArray) {
        // Stores the caller's list reference, so any later change the caller makes to that list
        // shows up here too.
        itemDescriptionArray = _itemDescriptionArray;
    }

    public boolean isHTTPS() {
        return isHTTPS;
    }

    public void setHTTPS(boolean isHTTPS) {
        this.isHTTPS = isHTTPS;
    }

    public String getThirdPartyUserID() {
        return thirdPartyUserID;
    }

    public void setThirdPartyUserID(String thirdPartyUserID) {
        this.thirdPartyUserID = thirdPartyUserID;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType _actionType) {
        // Accepts null, and nothing checks that the chosen action agrees with other fields such as
        // qrType or refundReferenceNo.
        actionType = _actionType;
    }

    public String getValueSeparator() {
        // After setValueSeparator(null) the field stays null, but callers still receive "|", so a
        // separator is always returned.
        if(valueSeparator==null){
            return "|";
        }
        return valueSeparator;
    }

    public void setValueSeparator(String _valueSeparator) {
        valueSeparator = _valueSeparator;
    }

    @Deprecated
    public String getUuid() {
        return uuid;
    }

    @Deprecated
    public void setUuid(String _uuid) {
        uuid = _uuid;
    }

    public LinkedHashMap<String, String> getCustomField() {
        return customField;
    }

    public void setCustomField(LinkedHashMap<String, String> _customField) {
        customField = _customField;
    }

    public String getTransactionUniqueID() {
        return transactionUniqueID;
    }

    public void setTransactionUniqueID(String _transactionUniqueID) {
        transactionUniqueID = _transactionUniqueID;
    }

    public String getTransactionReaderSN() {
        return transactionReaderSN;
    }

    public void setTransactionReaderSN(String _transactionReaderSN) {
        transactionReaderSN = _transactionReaderSN;
    }

    public boolean isThirdPartyVoidPayment() {
        return isThirdPartyVoidPayment;
    }

    public void setThirdPartyVoidPayment(boolean _isThirdPartyVoidPayment) {
        isThirdPartyVoidPayment = _isThirdPartyVoidPayment;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String _referenceNo) {
        referenceNo = _referenceNo;
    }

    public String getRefundReferenceNo() {
        return refundReferenceNo;
    }

    public void setRefundReferenceNo(String _refundReferenceNo) {
        refundReferenceNo = _refundReferenceNo;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public IntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(IntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    public ThirdPartyRecurringPaymentVO getThirdPartyRecurringPaymentVO() {
        return thirdPartyRecurringPaymentVO;
    }

    public void setThirdPartyRecurringPaymentVO(ThirdPartyRecurringPaymentVO thirdPartyRecurringPaymentVO) {
        this.thirdPartyRecurringPaymentVO = thirdPartyRecurringPaymentVO;
    }

    public String getQrID() {
        return qrID;
    }

    public void setQrID(String qrID) {
        this.qrID = qrID;
    }

    public QRType getQRType() {
        return qrType;
    }

    public void setQRType(QRType qrType) {
        this.qrType = qrType;
    }

    public NFCType getNFCType() {
        return nfcType;
    }

    public void setNFCType(NFCType nfcType) {
        this.nfcType = nfcType;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getReturnTimeout() {
        return returnTimeout;
    }

    public void setReturnTimeout(int returnTimeout) {
        this.returnTimeout = returnTimeout;
    }
}
