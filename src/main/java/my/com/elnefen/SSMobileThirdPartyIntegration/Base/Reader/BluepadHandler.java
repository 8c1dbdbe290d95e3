/*
 * Drives a Bluepad reader over the shared Bluetooth link. Each command is compiled by
 * BluePadCommand and sent through BluetoothAdapterHandler.send, and the reply frame is checked and
 * unpacked into the command's status and response data. Frames arriving on the read thread come
 * through didReceivedBTData, which tells replies (type 0) apart from events and turns mag-stripe
 * and wait-for-card-timeout events into the inherited raise callbacks. The parser set in init cuts
 * the stream into frames, so init must run before any frame can arrive. The serial number is
 * cached in readerSerialNumber, and the handshake clears it before asking again.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConstants;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseEnums;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseUtils;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BluePadCommand;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BluetoothAdapterHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BufferParser;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BufferParserBuilder;

/**
 * Bluepad reader. Commands are BluePadCommand frames; the reader answers with 0x3e, type (0 for a
 * reply, else an event code), status, 2-byte big-endian length, data and the XOR checksum of
 * every earlier byte.
 */
public class BluepadHandler extends IReader {

    private static volatile BluepadHandler instance = null;

    /**
     * Assigned only through setParser, so a subclass can override prepareParser to supply a
     * different frame layout.
     */
    private BufferParser parser = null;

    /**
     * Also runs for BP5000Handler, whose singleton lives beside this one.
     */
    protected BluepadHandler() {
        super();
    }

    public static BluepadHandler getInstance() {
        if (instance == null) {
            synchronized (BluepadHandler.class) {
                if (instance == null) {
                    // The instance gets its parser before it is published, so a concurrent caller
                    // never receives an instance without one.
                    BluepadHandler newInstance = new BluepadHandler();
                    newInstance.init();
                    instance = newInstance;
                }
            }
        }
        return instance;
    }

    protected void init() {
        prepareParser();
    }

    protected void prepareParser() {
        // A 5-byte header starting with 0x3e, one suffix byte with no magic (the checksum), and a
        // 2-byte big-endian length at offset 3; a frame with 3 data bytes is therefore 5 + 3 + 1 =
        // 9 bytes long.
        setParser(BufferParserBuilder.newBuilder().withHeader(5, (byte) 0x3e).withSuffix(1).withDataLengthOffset(3).build());
    }

    protected void setParser(BufferParser parser) {
        this.parser = parser;
    }

    @Override
    public BufferParser getBufferParser() {
        return parser;
    }

    /**
     * Sends the command and reads the reply into its status and response data; status 0xFF when no
     * valid reply came.
     */
    protected synchronized void executeCmd(BluePadCommand command) {
        // An async command passes timeout 0, so send writes and returns null at once;
        // frameDataLength(null) then gives -1 and the status becomes 0xFF.
        byte[] buffer = BluetoothAdapterHandler.getInstance().send(command.compile(), command.isAsync() ? 0 : command.getTimeout());
        int length = frameDataLength(buffer);
        if (length < 0) {
            command.setStatus((byte) 0xff);
            return;
        }
        // The status is byte 2 and the data runs from offset 5 for length bytes; when length is 0
        // the command's response data is not set.
        command.setStatus(buffer[2]);
        if (length > 0) {
            command.setResponseData(BaseUtils.createByteBuffer(buffer, 5, 5 + length));
        }
    }

    /**
     * A reply gives true; an event goes to postEvent.
     */
    @Override
    public boolean didReceivedBTData(byte[] buffer, boolean async) {
        // Runs on the read thread for every frame. Returning true tells BluetoothAdapterHandler
        // that this is the reply a waiting send wants, so events and invalid frames return false
        // and the send keeps waiting.
        int length = frameDataLength(buffer);
        if (length < 0) {
            return false;
        }
        if (buffer[1] == 0x00) {
            return true;
        }
        // The type byte is read unsigned, so 0x81 gives event code 129 rather than -127.
        postEvent(buffer[1] & 0xff, length > 0 ? BaseUtils.createByteBuffer(buffer, 5, 5 + length) : null);
        return false;
    }

    protected void postEvent(int eventCode, byte[] data) {
        switch (eventCode) {
            case BaseConstants.BASE_EVENT_MAGNETIC_CARD:
                raiseReceiveSwipe();
                raiseReceiveMagStripeData(data);
                break;
            case BaseConstants.BASE_EVENT_WAIT_FOR_CARD_TIMEOUT:
                raiseWaitForCardTimeOut();
                break;
            default:
                break;
        }
    }

    /**
     * The plain handshake, then the serial number: 0 when both answer, -1 otherwise.
     */
    @Override
    public int performHandshakeWithDevice(BluetoothAdapterHandler bluetooth) {
        BluePadCommand cmd = BluePadCommand.newCommand(BaseConstants.BASE_COMMAND_SYSTEM).setData(BaseConstants.BASE_COMMAND_SYSTEM_HANDSHAKE);
        executeCmd(cmd);
        // A handshake reply that carries an error ends the handshake with -1 before the serial
        // number is asked for.
        if (cmd.getResponseError() != null) {
            return -1;
        }
        // Clearing the cache makes getSerialNumber query this reader instead of returning a number
        // cached from an earlier connection.
        this.readerSerialNumber = null;
        return getSerialNumber() != null ? 0 : -1;
    }

    /**
     * Cached after the first answer.
     */
    @Override
    public String getSerialNumber() {
        if (this.readerSerialNumber != null) {
            return this.readerSerialNumber;
        }
        BluePadCommand cmd = BluePadCommand.newCommand(BaseConstants.BASE_COMMAND_SYSTEM).setData(BaseConstants.BASE_COMMAND_SYSTEM_GET_SYSTEM_INFO);
        executeCmd(cmd);
        // Only an answer without an error is cached, so after a failed query the field stays null
        // and the next call asks again.
        if (cmd.getResponseError() == null) {
            // The response bytes are decoded as text in the library's string encoding.
            this.readerSerialNumber = BaseUtils.arrayToString(cmd.getResponseData());
        }
        return this.readerSerialNumber;
    }

    @Override
    public void readMagStripeData() {
        executeCmd(BluePadCommand.newCommand(BaseConstants.BASE_COMMAND_MS).setData(BaseConstants.BASE_COMMAND_MS_START));
    }

    @Override
    public void stopReadMagStripeData() {
        executeCmd(BluePadCommand.newCommand(BaseConstants.BASE_COMMAND_MS).setData(BaseConstants.BASE_COMMAND_MS_STOP));
    }

    @Override
    public void setReaderWorkFlowState(BaseEnums.ReaderWorkFlowState readerWorkFlowState) {
        byte screen;
        // Processing and Authorising share the in-progress screen; any state not listed returns
        // without sending a command.
        switch (readerWorkFlowState) {
            case ReaderWorkFlowStateProcessing:
            case ReaderWorkFlowStateAuthorising:
                screen = BaseConstants.BASE_COMMAND_IO_SHOW_TRANSACTION_IN_PROGRESS;
                break;
            case ReaderWorkFlowStateCancelled:
                screen = BaseConstants.BASE_COMMAND_IO_SHOW_TRANSACTION_CANCELLED;
                break;
            case ReaderWorkFlowStateSucceed:
                screen = BaseConstants.BASE_COMMAND_IO_SHOW_TRANSACTION_SUCCESS;
                break;
            case ReaderWorkFlowStateFailed:
                screen = BaseConstants.BASE_COMMAND_IO_SHOW_TRANSACTION_FAILED;
                break;
            case ReaderWorkFlowStateReady:
                screen = BaseConstants.BASE_COMMAND_IO_INIT_SCREEN;
                break;
            default:
                return;
        }
        executeCmd(BluePadCommand.newCommand(BaseConstants.BASE_COMMAND_IO).setData(screen));
    }

    @Override
    public void setReaderReady() {
        setReaderWorkFlowState(BaseEnums.ReaderWorkFlowState.ReaderWorkFlowStateReady);
    }

    @Override
    public void disconnectBlueToothDevice() {
        // The link belongs to the shared BluetoothAdapterHandler, so this closes it for whichever
        // reader handler is in use.
        BluetoothAdapterHandler.getInstance().disconnectBlueToothDevice();
    }

    /**
     * The data length of a whole, checksum-valid frame, or -1.
     */
    private static int frameDataLength(byte[] buffer) {
        // At least 6 bytes are needed, for the 5 header bytes and the checksum, even when the data
        // is empty.
        if (buffer == null || buffer.length < 6 || buffer[0] != 0x3e) {
            return -1;
        }
        // The length is unsigned big-endian in bytes 3 and 4: 0x01 0x02 gives 258, so a whole
        // frame needs 5 + 258 + 1 = 264 bytes. Any bytes after the checksum are ignored.
        int length = ((buffer[3] & 0xff) << 8) | (buffer[4] & 0xff);
        int end = 5 + length;
        if (buffer.length < end + 1) {
            return -1;
        }
        // The checksum is the XOR of the header and data bytes; for 3e 00 00 00 00 it is 0x3e, so
        // the sixth byte must be 0x3e.
        int crc = 0;
        for (int i = 0; i < end; i++) {
            crc ^= buffer[i] & 0xff;
        }
        return (buffer[end] & 0xff) == crc ? length : -1;
    }
}
