/*
 * Holds the outcome of an integration call: status code and message, error type, approval and
 * trace data, transaction identifiers, card details, QR identifiers, recurring-payment and EPP
 * package data, plus the echoed currency, amount, references, custom fields and timeouts. It
 * reuses the ActionType, QRType and NFCType enums from ThirdPartyIntegrationRequestVO, so a
 * response carries the same constants as a request. Every field is plain state behind a getter and
 * setter with no checks or conversions, so unset reference fields read null and unset numbers read
 * 0.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO;

import java.util.LinkedHashMap;
import java.util.List;

public class ThirdPartyIntegrationResponseVO {

    //Success or Error
    private String statusCode;
    private String statusMessage;
    private String currency;
    /**
     * Kept as a String rather than as ThirdPartyIntegrationRequestVO.ErrorType; nothing in this
     * class converts between the two.
     */
    private String errorType;
    private String approvalCode;
    private String transactionID;
    private String amount;
    private String traceNo;

    /**
     * Card fields are stored exactly as given to their setters, with no formatting applied here.
     */
    private String cardNo;
    private String cardType;
    private String cardHolderName;

    private String thirdPartyUrl;
    private String thirdPartyAppIntentName;
    private String transactionRequestID;
    private String transactionDetailID;
    private String applicationLabel;

    @Deprecated
    private String uuid;

    private LinkedHashMap<String, String> customField;
    /**
     * The explicit null matches the default, so getItemDescriptionArray returns null, not an empty
     * list, until a list is set.
     */
    private List<ThirdPartyDescriptionVO> itemDescriptionArray = null;
    private String transactionUniqueID;
    private String transactionReaderSN;
    private String referenceNo;
    private String refundReferenceNo;

    /**
     * Typed with the request VO's enum, so a response's action can be compared directly with the
     * action of the request it answers.
     */
    private ThirdPartyIntegrationRequestVO.ActionType actionType;

    //QR
    private String qrID;
    private String rppID;
    private String qrOriID;
    private String rppOriID;
    private ThirdPartyIntegrationRequestVO.QRType qrType;
    private ThirdPartyIntegrationRequestVO.NFCType nfcType;

    /**
     * Same types as the request's timeout fields; unset, both read 0.
     */
    private long timeout;
    private int returnTimeout;

    private ThirdPartyRecurringPaymentVO thirdPartyRecurringPaymentVO;
    private ThirdPartyEppPackageVO thirdPartyEppPackageVO;

    //Getters & Setter
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * No check against any code list is made, so any string, including null, is stored.
     */
    public void setStatusCode(String _statusCode) {
        statusCode = _statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String _statusMessage) {
        statusMessage = _statusMessage;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String _currency) {
        currency = _currency;
    }

    public String getErrorType() {
        return errorType;
    }

    /**
     * Any string is accepted, whether or not it appears in one of ErrorType's code lists.
     */
    public void setErrorType(String _errorType) {
        errorType = _errorType;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String _approvalCode) {
        approvalCode = _approvalCode;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String _transactionID) {
        transactionID = _transactionID;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String _amount) {
        amount = _amount;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String _traceNo) {
        traceNo = _traceNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String _cardNo) {
        cardNo = _cardNo;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String _cardType) {
        cardType = _cardType;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String _cardHolderName) {
        cardHolderName = _cardHolderName;
    }

    public String getThirdPartyUrl() {
        return thirdPartyUrl;
    }

    public void setThirdPartyUrl(String _thirdPartyUrl) {
        thirdPartyUrl = _thirdPartyUrl;
    }

    public String getThirdPartyAppIntentName() {
        return thirdPartyAppIntentName;
    }

    public void setThirdPartyAppIntentName(String _thirdPartyAppIntentName) {
        thirdPartyAppIntentName = _thirdPartyAppIntentName;
    }

    @Deprecated
    public String getUuid() {
        return uuid;
    }

    @Deprecated
    public void setUuid(String _uuid) {
        uuid = _uuid;
    }

    /**
     * Returns the stored map itself, so a caller who changes it also changes this response.
     */
    public LinkedHashMap<String, String> getCustomField() {
        return customField;
    }

    public void setCustomField(LinkedHashMap<String, String> _customField) {
        customField = _customField;
    }

    public List<ThirdPartyDescriptionVO> getItemDescriptionArray() {
        return itemDescriptionArray;
    }

    /**
     * Stores the given list reference; passing null puts the field back to its initial state.
     */
    public void setItemDescriptionArray(List<ThirdPartyDescriptionVO> _itemDescriptionArray) {
        itemDescriptionArray = _itemDescriptionArray;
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

    public ThirdPartyIntegrationRequestVO.ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ThirdPartyIntegrationRequestVO.ActionType actionType) {
        this.actionType = actionType;
    }

    public String getTransactionRequestID() {
        return transactionRequestID;
    }

    public void setTransactionRequestID(String transactionRequestID) {
        this.transactionRequestID = transactionRequestID;
    }

    public String getTransactionDetailID() {
        return transactionDetailID;
    }

    public void setTransactionDetailID(String transactionDetailID) {
        this.transactionDetailID = transactionDetailID;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public ThirdPartyRecurringPaymentVO getThirdPartyRecurringPaymentVO() {
        return thirdPartyRecurringPaymentVO;
    }

    public void setThirdPartyRecurringPaymentVO(ThirdPartyRecurringPaymentVO thirdPartyRecurringPaymentVO) {
        this.thirdPartyRecurringPaymentVO = thirdPartyRecurringPaymentVO;
    }

    public ThirdPartyEppPackageVO getThirdPartyEppPackageVO() {
        return thirdPartyEppPackageVO;
    }

    /**
     * Stored by reference like the recurring-payment object; no copy is taken.
     */
    public void setThirdPartyEppPackageVO(ThirdPartyEppPackageVO thirdPartyEppPackageVO) {
        this.thirdPartyEppPackageVO = thirdPartyEppPackageVO;
    }

    public String getQrID() {
        return qrID;
    }


    public void setQrID(String qrID) {
        this.qrID = qrID;
    }

    public String getQrOriID() {
        return qrOriID;
    }

    public void setQrOriID(String qrOriID) {
        this.qrOriID = qrOriID;
    }

    /**
     * The accessor spells QR in capitals while the field is qrType; getQrID and getQrOriID use the
     * lower-case form.
     */
    public ThirdPartyIntegrationRequestVO.QRType getQRType() {
        return qrType;
    }

    public void setQRType(ThirdPartyIntegrationRequestVO.QRType qrType) {
        this.qrType = qrType;
    }

    public String getRppID() {
        return rppID;
    }

    public void setRppID(String rppID) {
        this.rppID = rppID;
    }

    public String getRppOriID() {
        return rppOriID;
    }

    public void setRppOriID(String rppOriID) {
        this.rppOriID = rppOriID;
    }
    public ThirdPartyIntegrationRequestVO.NFCType getNFCType() {
        return nfcType;
    }

    public void setNFCType(ThirdPartyIntegrationRequestVO.NFCType nfcType) {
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

    /**
     * Takes an int, while setTimeout takes a long.
     */
    public void setReturnTimeout(int returnTimeout) {
        this.returnTimeout = returnTimeout;
    }
}
