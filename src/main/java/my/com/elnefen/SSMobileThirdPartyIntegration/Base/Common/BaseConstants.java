package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common;

import java.util.UUID;

public final class BaseConstants {
    public static final String BASE_KEY_LIB_VERSION = "VERSION";
    /**
     * Stored as text, so "1.8" compared with "1.10" as Strings orders by characters, not by
     * number.
     */
    public static final String BASE_VALUE_LIB_VERSION = "1.8";
    public static final String BASE_KEY_LIB_COPYRIGHT = "COPYRIGHT";
    public static final String BASE_VALUE_LIB_COPYRIGHT = "Example Vendor Ltd";

    /**
     * The supported Bluepad Malaysia software versions. [Change these values only if you know what they represent.]
     */
    public static final String BLUEPAD_MALAYSIA_C_VERSION   = "3.3.0.4";
    /**
     * Both Bluepad versions are four dot-separated parts held as Strings, so any match against
     * them must be exact text.
     */
    public static final String BLUEPAD_MALAYSIA_H_VERSION   = "5.0.0.6";

    /**
     * The AES-256 secret key.
     */
    public static final String BASE_KEY_AES256 = "CM47LavPXTNIPzgSGRV7WXq39plJ0FdiOuxuDciKl/s=";
    
    /**
     * The super APK file name. [Change these values only if you know what they represent]
     */
    public static final String BASE_SUPERAPK_FILE_NAME = "7935AAC76325DC4A614E676D46534EDF052B3424F65A9289BA6853C1AD54EB87";

    /**
     * Serial port profile Bluetooth connection UUID.
     */
    public static final UUID    BASE_UUID_PIN = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    /**
     * Shell command strings. [Change these values only if you know what they represent.]
     */
    public static final String BASE_SHELL_CMD_STRING_1 = "3708A36FCF7E4409DFCC23C99C3D1FB7661512EC575E11083ED71A0076637D0C";

    /**
     * Stays a plain String constant and is inlined into any caller like the first shell string.
     */
    public static final String BASE_SHELL_CMD_STRING_2 = "7B20CAF3B95FA82990009C31A143CD71";

    /* TGV magstripe data lengths and cashier prefix */
    public static final byte BASE_MAGSTRIPE_TGV_DATA_MEMBER_LENGTH = 12;

    /**
     * Held as a byte, so any length kept here must stay within -128 to 127; the cashier length 16
     * is 4 longer than the member length 12.
     */
    public static final byte BASE_MAGSTRIPE_TGV_DATA_CASHIER_LENGTH = 16;
    /**
     * Five characters including the colon, so text after the prefix starts at index 5.
     */
    public static final String BASE_MAGSTRIPE_TGV_DATA_CASHIER_PREFIX = "USER:";

    /**
     *  The encoding string
     */
    public static final String BASE_STRING_ENCODING		= "UTF-8";

    /**
     * A nested enum is static by default, so the explicit static adds nothing; DEFAULT and TGV are
     * the only two result kinds.
     */
    public static enum MAGSTRIPE_RESULT_TYPE{
        DEFAULT,
        TGV
    };

    /**
     * Third Party Error Codes
     */
    public static final String BASE_ERR_CODE_INVALID_VERSION            = "5020";
    /**
     * Error codes are Strings, so callers must compare them with equals; == only works when both
     * sides are the same interned literal.
     */
    public static final String BASE_ERR_CODE_VOID_NOT_PERMITTED         = "9804";
    public static final String BASE_ERR_CODE_ACTION_TYPE_NOT_SUPPORTED  = "9805";
    public static final String BASE_ERR_CODE_INVALID_WEB_HASH           = "9806";
    public static final String BASE_ERR_CODE_UNEXPECTED_EXCEPTION       = "9992";

    /**
     * Constant keys for third party request value object
     */
    public static final String  THIRD_PARTY_REQUEST_VO_KEY                          = "thirdPartyRequest";
    /**
     * Several request keys share their text with response keys: currency, amount, dscp,
     * transaction_unique_id, transaction_reader_sn, is_array_of_objects and recurring_payment_vo
     * appear in both groups. A bundle holding both a request and a response under these keys would
     * let one overwrite the other.
     */
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_RETURN_URL               = "url";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_DEVELOPER_ID             = "id";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_STATUS_URL               = "status_url";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_CURRENCY                 = "currency";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_AMOUNT                   = "amount";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_ITEM_DESC                = "dscp";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_CUSTOMER_MOBILE_NO       = "cust_mobile";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_CUSTOMER_EMAIL           = "cust_email";
	
	/**
	 * Indented with a tab rather than spaces, unlike its neighbours; the value itself is an
	 * ordinary key.
	 */
	public static final String  THIRD_PARTY_REQUEST_VO_KEY_RETURN_INTENT_NM         = "return_intent_name";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_AUTH_TOKEN               = "auth_token";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_TRANSACTION_TOKEN        = "transaction_token";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_MPOS_AUTO_LOGOUT         = "mpos_auto_logout";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_IS_HTTPS                 = "isHTTPS";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_THIRD_PARTY_USER_ID      = "third_party_user_id";
    /**
     * The request side uses "action_type", while the response side uses "response_action_type", so
     * the two never collide.
     */
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_ACTION_TYPE              = "action_type";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_IS_DESCRIPTION_ARRAY_OF_OBJECTS   = "is_array_of_objects";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_VALUE_SEPARATOR   = "value_separator";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_TRANSACTION_UNIQUE_ID    = "transaction_unique_id";
    public static final String  THIRD_PARTY_REQUEST_VO_KEY_TRANSACTION_READER_SN    = "transaction_reader_sn";
    /**
     * Like the other keys, these are only names; the type of the value stored under them is
     * decided by the code that fills the bundle.
     */
    public static final String	THIRD_PARTY_REQUEST_VO_KEY_IS_VOID_PAYMENT			= "is_void_payment";
    public static final String	THIRD_PARTY_REQUEST_VO_KEY_INTEGRATION_TYPE			= "integration_type";
    public static final String	THIRD_PARTY_REQUEST_VO_KEY_RECURRING_PAYMENT_VO		= "recurring_payment_vo";

    /**
     * Root key of the response object, paired with THIRD_PARTY_REQUEST_VO_KEY "thirdPartyRequest"
     * for the request side.
     */
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY                         = "thirdPartyResponse";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_STATUS_CODE             = "status";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_STATUS_MSG              = "status_msg";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_CURRENCY                = "currency";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_ERROR_TYPE              = "error_type";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_APPROVAL_CODE           = "approval_code";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_TRANSACTION_ID          = "trans_id";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_AMOUNT                  = "amount";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_TRANSACTION_REQUEST_ID  = "trans_request_id";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_TRANSACTION_DETAIL_ID   = "trans_detail_id";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_APPLICATION_LABEL       = "app_label";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_TRACE_NO                = "trace_no";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_CARD_NO                 = "card_no";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_CARD_TYPE               = "card_type";
	public static final String  THIRD_PARTY_RESPONSE_VO_KEY_CARD_HOLDER_NAME        = "card_holder";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_TRANSACTION_UNIQUE_ID   = "transaction_unique_id";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_TRANSACTION_READER_SN   = "transaction_reader_sn";
    /**
     * Differs from the request key "action_type", so an action type read from a response must use
     * this constant.
     */
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_ACTION_TYPE             = "response_action_type";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_RECURRING_PAYMENT_VO    = "recurring_payment_vo";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_INSTALLMENT_PAYMENT_VO  = "installment_payment_vo";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_ITEM_DESC               = "dscp";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_IS_DESCRIPTION_ARRAY_OF_OBJECTS   = "is_array_of_objects";

    /**
     * The THIRD_PARTY_VO_KEY_ names carry no request or response prefix, while qr_ori_id, rpp_id
     * and rpp_ori_id in this block keep the RESPONSE prefix.
     */
    public static final String  THIRD_PARTY_VO_KEY_UUID							= "uuid";
    public static final String  THIRD_PARTY_VO_KEY_REFERENCE_NO					= "reference_no";
    public static final String  THIRD_PARTY_VO_KEY_REFUND_REFERENCE_NO			= "refund_reference_no";
    public static final String  THIRD_PARTY_VO_KEY_QR_ID						= "qr_id";
    public static final String  THIRD_PARTY_VO_KEY_QR_TYPE						= "qr_type";
    /**
     * These three carry the RESPONSE prefix although they are listed among the shared keys.
     */
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_QR_ORI_ID			= "qr_ori_id";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_RPP_ID             = "rpp_id";
    public static final String  THIRD_PARTY_RESPONSE_VO_KEY_RPP_ORI_ID          = "rpp_ori_id";
    public static final String  THIRD_PARTY_VO_KEY_CUSTOM_FIELD					= "custom_field";
    public static final String  THIRD_PARTY_VO_KEY_HASH							= "hash";
    public static final String  THIRD_PARTY_VO_KEY_NFC_TYPE                     = "nfc_type";
    public static final String  THIRD_PARTY_VO_KEY_TIMEOUT                      = "timeout";
    public static final String  THIRD_PARTY_VO_KEY_RETURN_TIMEOUT               = "return_timeout";
    public static final String  THIRD_PARTY_VO_KEY_BUNDLE_ID                    = "bundle_id";
    public static final String  THIRD_PARTY_VO_KEY_SIGNATURE                    = "signature";

    /**
     * Request types
     */
    public static final String THIRD_PARTY_REQUEST_TYPE_NATIVE_LIB = "payment";
    /**
     * Three request type names: "payment" for the native library, "nativePayment" and
     * "webPayment"; matching is by exact, case-sensitive text.
     */
    public static final String THIRD_PARTY_REQUEST_TYPE_NATIVE = "nativePayment";
    public static final String THIRD_PARTY_REQUEST_TYPE_WEB = "webPayment";
    /**
     * Scheme names only, lower case and without "://", so callers add the separator themselves.
     */
    public static final String THIRD_PARTY_WEB_PROTOCOL_HTTP = "http";
    public static final String THIRD_PARTY_WEB_PROTOCOL_HTTPS = "https";
    
    public static final String THIRD_PARTY_WEB_RANDOM_KEY_1 = "ExampleVendor";
    public static final String THIRD_PARTY_WEB_RANDOM_KEY_2 = "qoJOUaHOkpmsBU";
    
    /**
     * Declared as int, while the reader timeouts below are long; 30000 fits either type.
     */
    public static final int THIRD_PARTY_WAIT_FOR_CARD_TIMEOUT = 30000;

    /**
     * Maximum buffer length
     */
    public static final int MAX_BUF_LEN = 82944;
	
	/**
     * Reader data command timeout
     */
    public static final long READER_DATA_COMMAND_TIMEOUT = 15000;
	
	/**
     * Reader connectivity check timeout
     */
    public static final long READER_CHECK_CONNECTIVITY_TIMEOUT = 3000;

    /**
     * Connection timeout
     */
    public static final long READER_CONNECTION_TIMEOUT = 8000;


    /**
     * Maximum number of bytes for single line to print.
     */
    public static final int MAX_PRINTER_BUFFER_BYTES = 2048;


    /**
     * The cast is needed because 0xFE is the int 254, outside the byte range; the stored byte is
     * -2.
     */
    public static final byte BASE_CHECK_READER_CONNECTIVITY_COMMAND_TAG = (byte)0xFE;

    /**
     * 0xFF is the int 255; after the cast the byte holds -1.
     */
    public static final byte BASE_DEVICE_END_COMMAND_TAG = (byte)0xFF;

    /**
     * Three fixed bytes; as ints they are 174, 190 and 206, and as Java bytes -82, -66 and -50.
     */
    public static final byte [] BASE_READER_BT_HEADER = {(byte)0xAE, (byte)0xBE, (byte)0xCE};               // Header for command package send by application

    /**
     * Each tail byte is one more than the header byte in the same position, which keeps the head
     * and tail of a package distinct.
     */
    public static final byte [] BASE_READER_BT_TAIL = {(byte)0xAF, (byte)0xBF, (byte)0xCF};                 // Tail for command package send by application

    /**
     * Message type values 0, 2, 3 and 4 are each distinct within this group.
     */
    public static final byte BASE_READER_COMMAND_TYPE = 0;
    public static final byte BASE_READER_DATA_TYPE = 2;
    public static final byte BASE_READER_HANDSHAKE_TYPE = 3;
    public static final byte BASE_READER_FAILED_COMMAND_TYPE = 4;

    /**
     * 0xA is 10 and fits in a byte, so the cast does not change the value.
     */
    public static final byte BASE_ENCRYPTION_KEY_EXCHANGE_DATA_TAG                         = (byte)0xA;

    /**
     * The value 0x28 is also used by BASE_THIRD_PARTY_START_PRINTING_COMMAND_TAG and
     * BASE_COMMAND_IO_SHOW_TRANSACTION_IN_PROGRESS, so tag values repeat across groups and are not
     * unique on their own.
     */
    public static final byte BASE_THIRD_PARTY_PRINT_LINE_DATA_TAG                           = 0x28;

    /**
     * Four data tags run in sequence from 0x32 to 0x35, which is 50 to 53.
     */
    public static final byte BASE_GET_TRANSACTION_DATA_WITH_THIRD_PARTY_REF_ID_DATA_TAG     = 0x32;

    public static final byte BASE_TRANSACTION_UNIQUE_ID_DATA_TAG                          = 0x33;

    public static final byte BASE_TRANSACTION_DATA_RESULT_DATA_TAG                        = 0x34;

    /**
     * 0x35 equals BASE_COMMAND_IO, another value shared across groups.
     */
    public static final byte BASE_THIRD_PARTY_PRINT_RECEIPT_DONE_WITH_STATUS_CODE_DATA_TAG = 0x35;


    /**
     * Encryption crypto duKPT not required
     */
    public static final byte BASE_ENCRYPTION_CRYPTO_DUKPT_NOT_REQUIRED      = 0;

    /**
     * AES key tag
     */
    public static final byte BASE_ENCRYPTION_AES_KEY_TAG                    = 0x0;



    /**
     * Command tags
     */
    public static final byte BASE_REQUEST_READER_SN_COMMAND_TAG                = 0xB;

    /**
     * Init is 0x27 and start is 0x28, one apart, here and in the print command tags.
     */
    public static final byte BASE_THIRD_PARTY_INIT_PRINTING_COMMAND_TAG    = 0x27;

    public static final byte BASE_THIRD_PARTY_START_PRINTING_COMMAND_TAG   = 0x28;

    /**
     * Reader command tags
     */
    public static final byte BASE_PERFORM_THIRD_PARTY_ADD_PRINTLINE_DONE_READER_COMMAND_TAG    = 0x12;

    /**
     * Done tags: add-printline is 0x12 and print-receipt is 0x11, the reverse of the failed tags
     * below where add-printline fails with 0x11 and print fails with 0x12.
     */
    public static final byte BASE_PERFORM_THIRD_PARTY_PRINT_RECEIPT_DONE_READER_COMMAND_TAG    = 0x11;


    /**
     * Failed command tags
     */
    public static final byte BASE_FAILED_COMMAND_PERFORM_THIRD_PARTY_ADD_PRINTLINE_FAILED_TAG                 = 0x11;

    /**
     * Swapped against the reader done tags above, so a value such as 0x11 means a different event
     * depending on its group.
     */
    public static final byte BASE_FAILED_COMMAND_PERFORM_THIRD_PARTY_PRINT_FAILED_TAG                         = 0x12;
    /**
     * 0x14, which is 20; no done tag uses this value.
     */
    public static final byte BASE_FAILED_COMMAND_THIRD_PARTY_GET_TRANSACTION_STATUS_TAG                        = 0x14;

    /**
     * Printing status codes
     */
    public static final byte BASE_PRINTING_STATUS_SUCCESS               = 0;
    /**
     * Status values are 0, 2 and 8 plus 0xF0, with 0 meaning success.
     */
    public static final byte BASE_PRINTING_STATUS_OUT_OF_PAPER          = 2;
    public static final byte BASE_PRINTING_STATUS_PRINTER_OVERHEAT      = 8;
    /**
     * 0xF0 is 240 as an int; the cast stores -16, so a status byte read from a stream must be
     * compared as a byte, not as the int 240.
     */
    public static final byte BASE_PRINTING_STATUS_PRINT_UNFINISHED      = (byte)0xF0;


    /**
     * Status codes are Strings like the error codes above: "100" when a transaction is found,
     * "9998" and "9999" for the two reader errors.
     */
    public static final String BASE_GET_TRANSACTION_STATUS_FOUND                    = "100";
    public static final String BASE_GET_TRANSACTION_STATUS_READER_NOT_CONNECTED     = "9998";
    public static final String BASE_GET_TRANSACTION_STATUS_READER_UNKNOWN_ERROR     = "9999";


    // System commands
    public static final byte BASE_COMMAND_SYSTEM                              = 0x36;
    /**
     * Each group byte (system 0x36, MS 0x34, IO 0x35, file 0x39, receipt 0x3A, 3DES 0x31) is
     * followed in this file by its own sub-command constants, and those sub-command values repeat
     * between groups.
     */
    public static final byte BASE_COMMAND_SYSTEM_SET_DATE                     = 0x02;
    public static final byte BASE_COMMAND_SYSTEM_GET_SYSTEM_INFO              = 0x09;
    public static final byte BASE_COMMAND_SYSTEM_EVENTS                       = 0x10;
    public static final byte BASE_COMMAND_SYSTEM_RESTART_INTERFACE            = 0x11;
    /**
     * 0x6C and 0x6D are 108 and 109, inside the byte range, so no cast is needed.
     */
    public static final byte BASE_COMMAND_SYSTEM_HANDSHAKE                    = 0x6C;
    public static final byte BASE_COMMAND_SYSTEM_SHARED_KEY_HANDSHAKE         = 0x6D;
    
    // MS commands
    public static final byte BASE_COMMAND_MS                                  = 0x34;
    /**
     * MS sub-commands 0x01, 0x04 and 0x12; 0x12 is also the add-printline done tag.
     */
    public static final byte BASE_COMMAND_MS_START                            = 0x01;
    public static final byte BASE_COMMAND_MS_STOP                             = 0x04;
    public static final byte BASE_COMMAND_MS_GET_PLAIN_DATA                       = 0x12;

    // IO commands
    public static final byte BASE_COMMAND_IO                                  = 0x35;
    /**
     * IO screen sub-commands; the five show-screen values run in sequence from 0x27 to 0x2B.
     */
    public static final byte BASE_COMMAND_IO_OPEN_TEXT_WINDOW                 = 0x05;
    public static final byte BASE_COMMAND_IO_KEYBOARD_CONTROL                 = 0x06;
    public static final byte BASE_COMMAND_IO_INIT_SCREEN                      = 0x23;
    public static final byte BASE_COMMAND_IO_SHOW_INSERT_AND_SWIPE_CARD      = 0x27;
    public static final byte BASE_COMMAND_IO_SHOW_TRANSACTION_IN_PROGRESS     = 0x28;
    public static final byte BASE_COMMAND_IO_SHOW_TRANSACTION_CANCELLED       = 0x29;
    public static final byte BASE_COMMAND_IO_SHOW_TRANSACTION_SUCCESS         = 0x2A;
    public static final byte BASE_COMMAND_IO_SHOW_TRANSACTION_FAILED          = 0x2B;

    // File Command

    public static final byte BASE_COMMAND_FILE                                               = 0x39;
    /**
     * 0x07 under the file group, while the data tag with the same name elsewhere is 0x32.
     */
    public static final byte BASE_COMMAND_FILE_GET_TRANSACTION_DATA_WITH_THIRD_PARTY_REF_ID_DATA_TAG   = 0x07;


    // Printer commands
    public static final byte BASE_COMMAND_RECEIPT                                           = 0x3A;
    /**
     * Receipt sub-commands 0x02, 0x05 and 0x06 differ from the print command tags 0x27 and 0x28
     * with similar names.
     */
    public static final byte BASE_COMMAND_RECEIPT_THIRD_PARTY_PRINT_LINE_DATA_TAG           = 0x02;
    public static final byte BASE_COMMAND_RECEIPT_THIRD_PARTY_INIT_PRINTING                 = 0x05;
    public static final byte BASE_COMMAND_RECEIPT_THIRD_PARTY_START_PRINTING                = 0x06;

    // Event codes
    public static final int BASE_EVENT_SWITCH1_ON               = 0x01;
    public static final int BASE_EVENT_SWITCH1_OFF              = 0x02;
    public static final int BASE_EVENT_SWITCH2_ON               = 0x03;
    public static final int BASE_EVENT_SWITCH2_OFF              = 0x04;
    public static final int BASE_EVENT_MAGNETIC_CARD            = 0x06;
    /**
     * 0x49 is 73 and 0x4C is 76; the file and printer events that follow are 77 and 78.
     */
    public static final int BASE_EVENT_WAIT_FOR_CARD_TIMEOUT    = 0x49;
    public static final int BASE_EVENT_NON_PAYMENT_FAILED       = 0x4C;

    public static final int BASE_EVENT_FILE                     = 0x4D;
    public static final int BASE_EVENT_PRINTER                  = 0x4E;

    
    // 3des commands
    public static final byte BASE_COMMAND_3DES                                  = 0x31;
    /**
     * 0x0E, which is 14, under the 3DES group byte 0x31.
     */
    public static final byte BASE_COMMAND_3DES_GET_KEY_CHECKSUM_VALUE           = 0x0E;
}
