/*
 * Drives a Bluetooth card reader over a framed, encrypted byte protocol and turns its replies into
 * the transaction-status and printing callbacks of the IReader base class. Outgoing payloads pass
 * through SecurityHandler, are wrapped in a frame and are sent through the BluetoothAdapterHandler
 * singleton. Incoming frames are unframed, decrypted and dispatched by parseInputResponse, whether
 * they come back from a blocking send or arrive through didReceivedBTData. The decrypted payload
 * is left in a shared field that the result handlers read. The key-exchange handshake installs the
 * session key before the serial number is read, and printing and status queries run on background
 * threads and report only through callbacks.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Date;

import junit.framework.Assert;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConstants;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseLogger;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseUtils;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BluetoothAdapterHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BufferParser;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BufferParserBuilder;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Security.SecurityHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationRequestVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationResponseVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO;

/**
 * SSMobileThirdPartyIntegration
 *
 * d200接口类
 *
 */
public class D200Handler extends IReader {

    private static final String TAG = "d200";

    static {
        // Runs once at class load, before any instance exists. It loads the native library and
        // turns off HTTP keep-alive for the whole process, not only for this class.
        System.loadLibrary("chilkat");
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Set back to true at every exit of parseInputResponse, whatever the outcome of the frame.
     */
    private boolean isResponseDone = true;

    private static int TIMEOUT_INTERVAL = 60 * 1000;

    private String mac = null;


    private BluetoothDevice mBluetoothDevice = null;


    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Built once by init() while getInstance holds the class lock, and returned by
     * getBufferParser.
     */
    private BufferParser parser = null;

    private boolean isOfflineServiceCompleted = false;

    private final int timeoutInMiliSeconds = TIMEOUT_INTERVAL;

    /**
     * Volatile so that the unlocked first check in getInstance sees either null or a fully
     * initialised instance.
     */
    private static volatile D200Handler instance = null;



    /**
     * Running character count of the lines accepted since initPrinter. addPrintLine raises it and
     * takes it back down when it refuses a line.
     */
    private int printContentSize = 0;

    Date offlineServiceStartDate;
    Date offlineServiceEndDate;


    /**
     * Protected, so subclasses pass through this check as well. Once getInstance has published an
     * instance, any further construction fails the assertion and throws.
     */
    protected D200Handler() {
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    /**
     * Double-checked locking: the fast path returns without taking the lock once an instance is
     * published, and the second check stops two racing callers from both constructing one.
     */
    public static final D200Handler getInstance() {
        if (instance == null) {
            synchronized (D200Handler.class) {
                // init() runs inside the lock and the instance is published after it, so the parser
                // exists before any caller gets the instance.
                if (instance == null) {
                    D200Handler newInstance = new D200Handler();
                    newInstance.init();
                    instance = newInstance;
                }
            }
        }

        return instance;
    }



    /**
     * The answer is never returned from here. When the reader is connected, the request goes out
     * on a new thread. The reply frame is then routed by parseInputResponse to
     * handleGetTransactionStatusResult, which raises the result callback.
     */
    @Override
    public void getTransactionStatus(ThirdPartyIntegrationRequestVO requestVo) {
        super.getTransactionStatus(requestVo);
        if (isReaderConnected() == false) {
            ThirdPartyIntegrationResponseVO theVo = new ThirdPartyIntegrationResponseVO();
            theVo.setStatusCode(BaseConstants.BASE_GET_TRANSACTION_STATUS_READER_NOT_CONNECTED);
            super.raiseReaderGotTransactionResult(theVo);
        } else {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    processGetTransactionStatus(requestVo);
                }
            }).start();
        }
    }


    private Context applicationContext;

    /**
     * Clears the cached serial number so that getSerialNumber queries the reader again instead of
     * returning a value cached from an earlier session. If that query yields null, the setup
     * counts as failed.
     */
    private synchronized boolean initReader(BluetoothAdapterHandler device) {
        this.readerSerialNumber = null;
        this.readerSerialNumber = this.getSerialNumber();
        if (this.readerSerialNumber == null) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized void disconnectBlueToothDevice() {
        // Notifies the reader (end command, not awaited) before the link is dropped.
        sendBTReaderCommand(BaseConstants.BASE_DEVICE_END_COMMAND_TAG, false);
        BluetoothAdapterHandler.getInstance().disconnectBlueToothDevice();
        BaseLogger.i("D200", "stopBlueTooth");
    }





    @Override
    public BufferParser getBufferParser() {
        return parser;
    }

    /**
     * totalDataResponseBuffer holds the last frame without its three-byte start and end markers.
     * dataResponseBuffer holds that frame's decrypted payload, which the result handlers and
     * transmit read. Every parsed frame overwrites both fields.
     */
    private byte[] totalDataResponseBuffer;
    private byte[] dataResponseBuffer;
    // Held while a reply is parsed and read, so that concurrent exchanges and async frames do not
    // overwrite each other's response.
    private final Object responseLock = new Object();




    /**
     * Sends a data frame whose payload is encrypted before framing. When waitForResponse is true
     * and a valid reply arrives, the decrypted reply payload is returned. In every other case the
     * result is null.
     */
    public byte[] sendBTDataToReader(byte dataType, byte[] data, boolean waitForResponse) {
        return transmitToD200Reader(
                data, BaseConstants.BASE_READER_DATA_TYPE, dataType, waitForResponse);
    }


    /**
     * Commands carry an empty payload, and the command code travels in the data-type byte of the
     * frame.
     */
    public byte[] sendBTReaderCommand(byte command, boolean waitForResponse) {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        return transmitToD200Reader(
                byteArray.toByteArray(),
                BaseConstants.BASE_READER_COMMAND_TYPE,
                command,
                waitForResponse);
    }


    /**
     * Handshake frames always wait for a reply, because the caller needs the key material in it.
     */
    public byte[] sendBTReaderHandShakeCommand(byte handshakeDataType, byte[] handshakeData) {
        return transmitToD200Reader(
                handshakeData,
                BaseConstants.BASE_READER_HANDSHAKE_TYPE,
                handshakeDataType,
                true);
    }

    /**
     * The non-waiting path hands the bytes to the async sender and always returns null; any reply
     * then comes in through didReceivedBTData. On the waiting path, a reply of six bytes or fewer
     * also returns null.
     */
    public byte[] transmit(int len, byte[] apdu, boolean waitForResponse, long timeout) {

        byte[] result = null;

        if (waitForResponse) {
            byte[] data = BluetoothAdapterHandler.getInstance().send(apdu, timeout);
            if (data != null && data.length > 6) {
                synchronized (responseLock) {
                    parseInputResponse(data.length, data);
                    // The result is what parseInputResponse just stored in the shared field. It
                    // stays null when the frame is short, malformed or fails decryption.
                    result = dataResponseBuffer;
                }
            }
        } else {
            BluetoothAdapterHandler.getInstance().sendAsync(apdu);
        }

        return result;
    }

    /* D200读卡器BT通讯发书数据处理 */
    private byte[] transmitToD200Reader(byte[] requestData,
                                        byte requestDataType, byte dataType, boolean waitForResponse) {
        // Builds the frame: start marker, a zero byte, request type, data type, a two-byte
        // big-endian payload length, the payload, and the end marker. The length is that of the
        // payload returned by SecurityHandler, not of requestData.
        byte[] transmitResult = null;
        byte[] dataToSend = null;
        ByteArrayOutputStream totalByteArrayToSend = new ByteArrayOutputStream();
        // Ordinary exchanges wait up to 15 s. The connectivity check command and the
        // key-exchange handshake get only 3 s.
        long timeout = BaseConstants.READER_DATA_COMMAND_TIMEOUT;
        if (requestDataType == BaseConstants.BASE_READER_COMMAND_TYPE
                && dataType == BaseConstants.BASE_CHECK_READER_CONNECTIVITY_COMMAND_TAG) {
            timeout = BaseConstants.READER_CHECK_CONNECTIVITY_TIMEOUT;
        }

        else if (requestDataType == BaseConstants.BASE_READER_HANDSHAKE_TYPE
                && dataType == BaseConstants.BASE_ENCRYPTION_KEY_EXCHANGE_DATA_TAG) {
            timeout = BaseConstants.READER_CHECK_CONNECTIVITY_TIMEOUT;
        }
        // An IOException while building the frame skips the send, and the method returns null.
        try {
            // Security process
            dataToSend = SecurityHandler
                    .processSecurityRequestForReader(requestData);

            totalByteArrayToSend.write(BaseConstants.BASE_READER_BT_HEADER);
            totalByteArrayToSend.write(0);
            totalByteArrayToSend.write(requestDataType);
            totalByteArrayToSend.write(dataType);
            // High byte then low byte. For example, a 300-byte processed payload is written as
            // 0x01 0x2C.
            totalByteArrayToSend.write((byte) ((dataToSend.length >> 8) & 0xFF));
            totalByteArrayToSend.write((byte) (dataToSend.length & 0xFF));
            totalByteArrayToSend.write(dataToSend);
            totalByteArrayToSend.write(BaseConstants.BASE_READER_BT_TAIL);

            transmitResult = transmit(totalByteArrayToSend.toByteArray().length,
                    totalByteArrayToSend.toByteArray(), waitForResponse,
                    timeout);
        } catch (IOException e) {
        }

        return transmitResult;
    }


    /**
     * Returns true only when the buffer starts with one complete frame: the start marker, a
     * declared length in bytes 6 and 7, and the end marker at the computed end. Bytes past that
     * frame are ignored. Frames are parsed here only on async delivery, because synchronous
     * replies are parsed by transmit.
     */
    @Override
    public boolean didReceivedBTData(byte[] buffer, boolean async) {

        if (BaseLogger.checkLogEnabled())
            BaseLogger.i(TAG, "DidReceivedBTData with " + BaseUtils.byte2hex(buffer));

        boolean result = false;

        // The smallest frame is 8 header bytes plus 3 tail bytes, with no data between them.
        final int minimumRequiredBufferLength = 11;
        final int offsetLength1 = 6;
        final int offsetLength2 = 7;
        final int totalLengthBeforeData = 8;
        final int endFixLength = 3;


        if (buffer != null && buffer.length >= minimumRequiredBufferLength) {
            int offset = 0;
            int totalLength = buffer.length;
            final int minimumRequiredLength = offset + minimumRequiredBufferLength;
            int dataLength = 0;
            if (startOfBufferFoundInData(buffer, offset)
                    && totalLength >= minimumRequiredLength) {
                // getDataLength
                dataLength = ((buffer[offset + offsetLength1] & 0xFF) << 8)
                        | (buffer[offset + offsetLength2] & 0xFF);

                // Example: length bytes 0x00 0x10 give 16, so at least 8 + 16 + 3 = 27 bytes must
                // be present.
                result = (totalLength >= (totalLengthBeforeData + dataLength + endFixLength));
                if (result) {
                    // The frame is cut at its computed length, so trailing extra bytes do not hide
                    // the end marker from the check below.
                    byte[] tempBuffer = new byte[totalLengthBeforeData + dataLength
                            + endFixLength];
                    System.arraycopy(buffer, offset, tempBuffer, 0, totalLengthBeforeData + dataLength
                            + endFixLength);

                    result = endOfBufferFoundInData(tempBuffer, tempBuffer.length);
                    if (result) {

                        if (async) {
                            if (BaseLogger.checkLogEnabled()) {
                                if (offset > 0) {
                                    BaseLogger.e(TAG, "received continuous complete data : "
                                            + BaseUtils.byte2hex(tempBuffer));
                                } else {
                                    BaseLogger.i(TAG, "received complete data : "
                                            + BaseUtils.byte2hex(tempBuffer));
                                }
                            }

                            // Taken so that an async frame cannot overwrite dataResponseBuffer
                            // while transmit is reading a synchronous reply.
                            synchronized (responseLock) {
                                parseInputResponse(tempBuffer.length, tempBuffer);
                            }
                        }
                    }

                    offset += totalLengthBeforeData + dataLength + endFixLength;
                }
            }

        }

        return result;
    }

    /**
     * After the 3-byte start and end markers are dropped, the layout is: [0] a flag byte, [1]
     * message type, [2] tag, [3..4] big-endian length, then the encrypted payload. The decrypted
     * payload is left in dataResponseBuffer for the handlers and for transmit. On every early
     * return it stays null.
     */
    private void parseInputResponse(int noBytes, byte[] buffer) {

        final int dataLengthEndOffset = 5; // + dataLength

        dataResponseBuffer = null;
        // The shortest frame accepted is 11 bytes: 3 start-marker bytes, 5 fixed bytes and 3 tail
        // bytes, with zero data.
        if (buffer == null || noBytes > buffer.length
                || noBytes < 3 + dataLengthEndOffset + 3) {
            this.isResponseDone = true;
            return;
        }

        totalDataResponseBuffer = BaseUtils.createByteBuffer(buffer, 3, noBytes - 3);
        if (totalDataResponseBuffer == null
                || totalDataResponseBuffer.length < dataLengthEndOffset) {
            this.isResponseDone = true;
            return;
        }

        byte isCryptoRequired = totalDataResponseBuffer[0];
        byte messageType = totalDataResponseBuffer[1];
        byte type = totalDataResponseBuffer[2];

        // "%02x" prints a byte as two unsigned hex digits, so 0xFF becomes "ff". Appending "00"
        // and parsing therefore yields the high byte times 256. For example, 0x01 and 0x2C give
        // 256 + 44 = 300.
        int totalDataLength1 = Integer.parseInt(String.format("%02x00",
                totalDataResponseBuffer[3]), 16);
        int totalDataLength2 = Integer.parseInt(String.format("%02x",
                totalDataResponseBuffer[4]), 16);
        int totalTotalDataLength = totalDataLength1 + totalDataLength2;

        // A declared length longer than the bytes actually present stops parsing here, so the
        // slice below never reads past the buffer.
        if (dataLengthEndOffset + totalTotalDataLength > totalDataResponseBuffer.length) {
            this.isResponseDone = true;
            return;
        }

        byte[] encryptedDataResponseBuffer = BaseUtils.createByteBuffer(
                totalDataResponseBuffer, dataLengthEndOffset,
                dataLengthEndOffset + totalTotalDataLength);
        byte[] decryptedDataResponseBuffer = null;

        // The handshake reply (key exchange) is decrypted with the init routine. Every other
        // reply goes through the session routine.
        if (messageType == BaseConstants.BASE_READER_HANDSHAKE_TYPE && type == BaseConstants.BASE_ENCRYPTION_KEY_EXCHANGE_DATA_TAG) {
            decryptedDataResponseBuffer = SecurityHandler
                    .processSecurityInitResponseForReader(encryptedDataResponseBuffer);
        } else {
            decryptedDataResponseBuffer = SecurityHandler
                    .processSecurityResponseForReader(encryptedDataResponseBuffer);
        }

        // If decryption fails, dataResponseBuffer stays null and no handler below is called.
        if (decryptedDataResponseBuffer != null) {
            dataResponseBuffer = BaseUtils.createByteBuffer(
                    decryptedDataResponseBuffer, 0,
                    decryptedDataResponseBuffer.length);
        }

        if (dataResponseBuffer != null) {
            // Only four cases raise a callback: a data reply with the print-done or transaction
            // tag, and a failed-command reply for the status query or for add-printline. Any other
            // reply, such as the serial number, is left in dataResponseBuffer for the waiting
            // caller.
            switch (messageType) {
                case BaseConstants.BASE_READER_DATA_TYPE: {
                    switch (type) {
                        case BaseConstants.BASE_THIRD_PARTY_PRINT_RECEIPT_DONE_WITH_STATUS_CODE_DATA_TAG: {
                            handlePrintingFinish();
                        }
                        break;
                        case BaseConstants.BASE_GET_TRANSACTION_DATA_WITH_THIRD_PARTY_REF_ID_DATA_TAG: {
                            handleGetTransactionStatusResult(true);
                        }
                        break;
                        default:
                            break;

                    }
                }
                break;
                case BaseConstants.BASE_READER_FAILED_COMMAND_TYPE: {
                    switch (type) {
                        case BaseConstants.BASE_FAILED_COMMAND_THIRD_PARTY_GET_TRANSACTION_STATUS_TAG: {
                            handleGetTransactionStatusResult(false);
                        }
                        break;
                        case BaseConstants.BASE_FAILED_COMMAND_PERFORM_THIRD_PARTY_ADD_PRINTLINE_FAILED_TAG: {
                            this.raisePrinterFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingPrintLineBufferError);
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
        }
        this.isResponseDone = true;
    }

    /**
     * The length test comes first, so an array shorter than offset plus three returns false
     * instead of throwing.
     */
    private boolean startOfBufferFoundInData(byte[] data, int offset) {
        if (data.length >= (offset + 3) && data[offset] == (byte) 0xAE
                && data[offset + 1] == (byte) 0xBE && data[offset + 2] == (byte) 0xCE) {
            return true;
        }

        return false;
    }

    /**
     * There is no bounds check here; the only caller passes frames of at least 11 bytes.
     */
    private boolean endOfBufferFoundInData(byte[] data, int length) {
        if (data[length - 1] == (byte) 0xCF && data[length - 2] == (byte) 0xBF
                && data[length - 3] == (byte) 0xAF) {
            return true;
        }

        return false;
    }


    /**
     * After the first non-null answer, the cached value is returned without touching the reader.
     * Until then, each call blocks on a serial-number query.
     */
    @Override
    public String getSerialNumber() {
        if (this.readerSerialNumber != null) {
            return this.readerSerialNumber;
        }
        this.readerSerialNumber = BaseUtils.arrayToString(sendBTReaderCommand(
                BaseConstants.BASE_REQUEST_READER_SN_COMMAND_TAG, true));
        return this.readerSerialNumber;
    }

    /**
     * Runs on the thread started by startPrinting, because each line send blocks until the reader
     * answers.
     */
    private void doStartPrinting() {
        byte[] resp = null;

        // Each line is sent as [fontSize, fontSpace, content bytes] with data type 40, and the
        // loop waits for a reply before sending the next line. A line without a reply raises
        // PrintLineBufferError and ends the job unprinted.
        for (ThirdPartyPrintLineVO thePrintLineVo : getAllPrintLineVO()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                baos.write(thePrintLineVo.getFontSize() & 0xFF);
                baos.write(thePrintLineVo.getFontSpace() & 0xFF);

                // getBytes uses the platform default charset, so the byte count sent can differ
                // from the character count that addPrintLine limits.
                baos.write(thePrintLineVo.getContent().getBytes());

                resp = sendBTDataToReader(
                        BaseConstants.BASE_THIRD_PARTY_PRINT_LINE_DATA_TAG, baos.toByteArray(),
                        true);

                if (resp == null) {
                    raisePrinterFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingPrintLineBufferError);
                    return;
                }
            } catch (IOException e) {
                raisePrinterFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingPrintLineBufferError);
                return;
            }
        }

        // Sent only after every line got a reply, and not awaited. The printing outcome arrives
        // later as a print-done frame, which handlePrintingFinish maps to a status.
        sendBTReaderCommand(BaseConstants.BASE_THIRD_PARTY_START_PRINTING_COMMAND_TAG, false);

    }


    /**
     * Reads the payload left by parseInputResponse. On the success path the layout is: [0] result
     * tag, [1..2] total length, then records of one tag byte, a two-byte length and the value.
     */
    private void handleGetTransactionStatusResult(boolean successful) {
        ThirdPartyIntegrationResponseVO rspVo = null;

        if (successful) {
            if (dataResponseBuffer != null && dataResponseBuffer.length > 0) {
                rspVo = new ThirdPartyIntegrationResponseVO();

                if (dataResponseBuffer[0] == BaseConstants.BASE_TRANSACTION_DATA_RESULT_DATA_TAG && dataResponseBuffer.length >= 3) {
                    int totalDataLength1 = Integer.parseInt(String.format("%02x00", dataResponseBuffer[1]), 16);
                    int totalDataLength2 = Integer.parseInt(String.format("%02x", dataResponseBuffer[2]), 16);
                    int totalTotalDataLength = totalDataLength1 + totalDataLength2;
                    int totalDataTagLength;
                    int dataTagLength1;
                    int dataTagLength2;

                    // Each step skips 3 header bytes plus the record's value. Example: a total of
                    // 6 and a record length of 3 give the first record at i = 3, then i = 9, which
                    // ends the loop.
                    for (int i = 3; i < totalTotalDataLength + 3; i = i + totalDataTagLength + 3) {
                        // Both breaks stop at the last complete record when the declared lengths
                        // exceed the bytes present.
                        if (i + 3 > dataResponseBuffer.length) {
                            break;
                        }
                        int tag = dataResponseBuffer[i];
                        dataTagLength1 = Integer.parseInt(String.format("%02x00", dataResponseBuffer[i + 1]), 16);
                        dataTagLength2 = Integer.parseInt(String.format("%02x", dataResponseBuffer[i + 2]), 16);
                        totalDataTagLength = dataTagLength1 + dataTagLength2;
                        if (i + 3 + totalDataTagLength > dataResponseBuffer.length) {
                            break;
                        }

                        switch (tag) {
                            // The unique ID is stored as a hex string of its raw bytes. Only this
                            // tag sets the found status; all other tags are skipped.
                            case BaseConstants.BASE_TRANSACTION_UNIQUE_ID_DATA_TAG: {
                                byte[] transUniqueIdBytes = BaseUtils.createByteBuffer(dataResponseBuffer, i + 3, i + 3 + totalDataTagLength);
                                String transactionUniqueId = BaseUtils.byte2hex(transUniqueIdBytes);
                                rspVo.setTransactionUniqueID(transactionUniqueId);
                                rspVo.setStatusCode(BaseConstants.BASE_GET_TRANSACTION_STATUS_FOUND);
                            }
                            break;
                            default: {
                            }break;
                        }
                    }
                }
                // This case covers a payload whose first byte is not the result tag, one shorter
                // than three bytes, and one with no unique-ID record. All of them end with the
                // unknown-error status.
                if (rspVo.getStatusCode() == null
                        || rspVo.getStatusCode().length() <= 0) {
                    rspVo.setStatusCode(BaseConstants.BASE_GET_TRANSACTION_STATUS_READER_UNKNOWN_ERROR);
                }
            } else {
                // An empty payload gives "9999" too.
                rspVo = new ThirdPartyIntegrationResponseVO();
                rspVo.setStatusCode(BaseConstants.BASE_GET_TRANSACTION_STATUS_READER_UNKNOWN_ERROR);
            }
            raiseReaderGotTransactionResult(rspVo);
        } else {
            // The failed-command payload carries a two-byte big-endian error code, sent on as
            // decimal text. For example, 0x01 0x02 gives "258". A payload of fewer than two bytes
            // gives the unknown-error status.
            if (dataResponseBuffer == null || dataResponseBuffer.length < 2) {
                ThirdPartyIntegrationResponseVO vo = new ThirdPartyIntegrationResponseVO();
                vo.setStatusCode(BaseConstants.BASE_GET_TRANSACTION_STATUS_READER_UNKNOWN_ERROR);
                raiseReaderGotTransactionResult(vo);
                return;
            }
            int errorCodeLength1 = Integer.parseInt(String.format("%02x00", dataResponseBuffer[0]), 16);
            int errorCodeLength2 = Integer.parseInt(String.format("%02x", dataResponseBuffer[1]), 16);
            int errorCode = errorCodeLength1 + errorCodeLength2;
            ThirdPartyIntegrationResponseVO vo = new ThirdPartyIntegrationResponseVO();
            vo.setStatusCode(errorCode + "");
            raiseReaderGotTransactionResult(vo);
        }

    }

    /**
     * Maps the first payload byte to a printing status, and any unlisted byte gives UnknownError.
     * With an empty payload no callback is raised at all.
     */
    private void handlePrintingFinish() {
        ThirdPartyPrintLineVO.ThirdPartyPrintingStatus status = ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingSuccessful;

        if (dataResponseBuffer != null && dataResponseBuffer.length > 0) {
            switch (dataResponseBuffer[0]) {
                case BaseConstants.BASE_PRINTING_STATUS_SUCCESS:
                    status = ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingSuccessful;
                    break;
                case BaseConstants.BASE_PRINTING_STATUS_OUT_OF_PAPER:
                    status = ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingPrinterOutOfPaper;
                    break;
                case BaseConstants.BASE_PRINTING_STATUS_PRINTER_OVERHEAT:
                    status = ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingPrinterOverheating;
                    break;
                case BaseConstants.BASE_PRINTING_STATUS_PRINT_UNFINISHED:
                    status = ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingUnfinished;
                    break;
                default:
                    status = ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingUnknownError;
                    break;
            }
            raisePrinterFinishedPrinting(status);
        }
    }

    /**
     * These settings match the frame read in didReceivedBTData: an 8-byte header whose big-endian
     * length sits in two bytes at offset 6, followed by a 3-byte tail.
     */
    private void init() {
        parser = BufferParserBuilder
                .newBuilder()
                .withHeader(8,
                        BaseConstants.BASE_READER_BT_HEADER)
                .withSuffix(3,
                        BaseConstants.BASE_READER_BT_TAIL)
                .withDataLengthOffset(6, 2, ByteOrder.BIG_ENDIAN).build();
    }

    /**
     * Turns each listed separator into a colon and requires exactly six groups. Each group is
     * rewritten as zero-padded hex and the result is uppercased, so "a;b;c;d;e;f" becomes
     * "0A:0B:0C:0D:0E:0F". A hyphen is not a listed separator, so "aa-bb-cc-dd-ee-ff" stays one
     * group and yields null. An empty or non-hex group also yields null.
     */
    private String formatMac(String mac) {
        String[] splitMac = mac.replaceAll("[:;|/\\s\\\"',.*&]", ":")
                .split("[:]");
        if (splitMac.length != 6) {
            return null;
        }

        String[] allMac = new String[splitMac.length];
        for (int i = 0; i < splitMac.length; i++) {
            try {
                allMac[i] = String.format("%02x",
                        Integer.parseInt(splitMac[i], 16));
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < allMac.length; j++) {
            sb.append(allMac[j]);
            if (j + 1 != allMac.length) {
                sb.append(":");
            }
        }
        return sb.toString().toUpperCase();
    }

    /**
     * The return value is dropped, because parseInputResponse handles the reply and raises the
     * callback during the blocking send.
     */
    private void processGetTransactionStatus(
            ThirdPartyIntegrationRequestVO vo) {
        sendBTDataToReader(BaseConstants.BASE_GET_TRANSACTION_DATA_WITH_THIRD_PARTY_REF_ID_DATA_TAG,
                vo.getReferenceNo().getBytes(), true);
    }


    /**
     * Sends an empty handshake payload. The reply, decrypted by the init routine, is expected as
     * status byte 0, a two-byte length and then the key bytes, which are stored Base64-encoded as
     * the shared key. A non-zero status or a short reply stores nothing, but the response is still
     * returned.
     */
    private byte[] performKeyExchangeHandShake() {
        ByteArrayOutputStream handshakeData = new ByteArrayOutputStream();

        byte[] response = sendBTReaderHandShakeCommand(
                BaseConstants.BASE_ENCRYPTION_KEY_EXCHANGE_DATA_TAG, handshakeData.toByteArray());
        if (response != null && response.length >= 3) {
            if (response[0] == 0x00) {
                int totalDataLength1 = Integer.parseInt(String.format("%02x00", response[1]), 16);
                int totalDataLength2 = Integer.parseInt(String.format("%02x", response[2]), 16);
                int totalTotalDataLength = totalDataLength1 + totalDataLength2;
                if (3 + totalTotalDataLength <= response.length) {
                    byte[] sharedAesKey = BaseUtils.createByteBuffer(
                            response, 3, 3 + totalTotalDataLength);
                    SecurityHandler.setSharedAESKeyForReader(BaseUtils.arrayToBase64String(sharedAesKey));
                }
            }
        }

        return response;
    }


    /**
     * Returns 0 when the key exchange got any reply and a serial number could then be read, and -1
     * otherwise. The serial-number query is sent only after the key-storing step has run.
     */
    @Override
    public int performHandshakeWithDevice(BluetoothAdapterHandler bluetooth) {
        byte[] response = performKeyExchangeHandShake();
        if (response != null) {
            return (initReader(bluetooth) == true) ? 0
                    : -1;
        }
        return -1;
    }

    @Override
    public boolean initReader(Context ctx) {
        this.applicationContext = ctx;
        return false;
    }

    /**
     * Does nothing when the reader is disconnected. Otherwise it resets the character total and
     * sends the printer-init command, waiting for the reader's reply.
     */
    @Override
    public void initPrinter() {
        if (isReaderConnected() == false) {
            return;
        }

        super.initPrinter();
        printContentSize = 0;
        sendBTReaderCommand(BaseConstants.BASE_THIRD_PARTY_INIT_PRINTING_COMMAND_TAG, true);
    }
    @Override
    public boolean addPrintLine(ThirdPartyPrintLineVO printLineVO) {
        if (isReaderConnected() == false) {
            return false;
        }

        // Font size must be 0 to 7 and font spacing 0 to 254. A line outside those ranges is
        // refused before the running total changes.
        if ((printLineVO.getFontSize() < 0 || printLineVO.getFontSize() > 7)) {
            return false;
        }
        if ((printLineVO.getFontSpace() < 0 || printLineVO.getFontSpace() >= 255)) {
            return false;
        }
        // Content length is accumulated across lines since initPrinter, and the running total must
        // stay below 2048 characters. A refused line's length leaves the total.
        printContentSize += printLineVO.getContent().length();
        // Example: with 2000 characters already accepted, a 60-character line brings the total to
        // 2060. That is at or above the limit, so the total goes back to 2000 and false is
        // returned.
        if (printContentSize >= BaseConstants.MAX_PRINTER_BUFFER_BYTES) {
            printContentSize -= printLineVO.getContent().length();
            return false;
        } else {
            return super.addPrintLine(printLineVO);
        }
    }

    /**
     * The base class is called before the connection check. When the reader is disconnected, only
     * NotConnected is raised and no thread starts. Otherwise the lines go out from a new thread,
     * since each one waits for a reply.
     */
    @Override
    public void startPrinting() {
        super.startPrinting();

        if (isReaderConnected() == false) {
            raisePrinterFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus.ThirdPartyPrintingPrinterNotConnected);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                doStartPrinting();
            }
        }).start();
    }

}
