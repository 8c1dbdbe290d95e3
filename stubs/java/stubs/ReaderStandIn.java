/*
 * Stand-in for a Bluetooth card reader (a D200, a Bluepad or a BP5000), for the tests. It is not
 * the device: it plays one on the BluetoothSocket that Robolectric hands the library, reads every
 * frame the library writes and computes each answer from it, as the library's reader handlers
 * expect a reader to answer.
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConstants;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO.ThirdPartyPrintingStatus;

public final class ReaderStandIn {

    public enum Model { D200, BLUEPAD, BP5000 }

    /** The error code a reader gives for a transaction reference it does not know. */
    public static final int UNKNOWN_REFERENCE_ERROR = 404;

    private static final byte[] D200_HEADER = {(byte) 0xAE, (byte) 0xBE, (byte) 0xCE};
    private static final byte[] D200_TAIL = {(byte) 0xAF, (byte) 0xBF, (byte) 0xCF};

    private final Model model;
    private final String serialNumber;
    private final Map<String, byte[]> transactions = new ConcurrentHashMap<>();
    /**
     * Print lines from the library are only collected in this list and never printed. Init
     * printing clears the list, and getPrintLines hands out a copy.
     */
    private final List<ThirdPartyPrintLineVO> printLines = new ArrayList<>();
    private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    /**
     * The status reported when printing starts comes from this field, which the test sets through
     * setPrintingStatus, and not from any printer. A print-line buffer error is answered as a
     * failed command instead of a status code.
     */
    private volatile ThirdPartyPrintingStatus printingStatus = ThirdPartyPrintingStatus.ThirdPartyPrintingSuccessful;
    private volatile Byte screen = null;
    private volatile boolean isReadingMagStripe = false;
    private volatile boolean isAnsweringPrintLines = true;
    private volatile boolean isRunning = false;
    private byte[] sessionKey = null;
    private PipedOutputStream toLibrary;

    public ReaderStandIn(Model model, String serialNumber) {
        this.model = model;
        this.serialNumber = serialNumber;
    }

    /** Adds a transaction the reader knows: its reference number and unique ID. */
    public ReaderStandIn knowsTransaction(String referenceNo, byte[] transactionUniqueId) {
        transactions.put(referenceNo, transactionUniqueId);
        return this;
    }

    /** The status the reader reports when printing finishes. */
    public void setPrintingStatus(ThirdPartyPrintingStatus status) {
        printingStatus = status;
    }

    /** From now on a BP5000 takes print lines without answering them. */
    public void leavePrintLinesUnanswered() {
        isAnsweringPrintLines = false;
    }

    /** Takes the socket the library is handed for this device and starts answering on it. */
    public void plugInto(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BaseConstants.BASE_UUID_PIN);
        final PipedInputStream fromLibrary = shadowOf(socket).getOutputStreamSink();
        toLibrary = shadowOf(socket).getInputStreamFeeder();
        isRunning = true;
        startDaemon(() -> readLoop(fromLibrary));
        startDaemon(this::writeLoop);
    }

    /** Hangs up: the library reads the end of its stream. */
    public void unplug() {
        isRunning = false;
        outgoing.add(new byte[0]);
    }

    /** Swipes a card; false when the reader is not reading mag stripes. */
    public boolean swipe(String trackData) {
        if (model != Model.BLUEPAD || !isReadingMagStripe) {
            return false;
        }
        send(bluepadFrame(BaseConstants.BASE_EVENT_MAGNETIC_CARD, 0, trackData.getBytes(StandardCharsets.UTF_8)));
        return true;
    }

    public synchronized List<ThirdPartyPrintLineVO> getPrintLines() {
        return new ArrayList<>(printLines);
    }

    /** The IO screen the reader was last told to show, or null. */
    public Byte getScreen() {
        return screen;
    }

    private void readLoop(PipedInputStream fromLibrary) {
        byte[] chunk = new byte[2048];
        byte[] pending = new byte[0];
        while (isRunning) {
            int count;
            try {
                count = fromLibrary.read(chunk);
            } catch (IOException e) {
                // The library's last writing thread has ended; wait for its next one.
                pause();
                continue;
            }
            if (count < 0) {
                return;
            }
            pending = consume(concat(pending, Arrays.copyOf(chunk, count)));
        }
    }

    private void writeLoop() {
        try {
            while (true) {
                byte[] frame = outgoing.poll(100, TimeUnit.MILLISECONDS);
                if (!isRunning) {
                    toLibrary.close();
                    return;
                }
                if (frame != null && frame.length > 0) {
                    toLibrary.write(frame);
                    toLibrary.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            isRunning = false;
        }
    }

    /** Handles every whole frame at the start of buffer and returns what is left. */
    private byte[] consume(byte[] buffer) {
        while (buffer.length > 0) {
            int frameLength;
            Model frameModel;
            if (startsWith(buffer, D200_HEADER)) {
                frameModel = Model.D200;
                frameLength = buffer.length < 8 ? -1 : 8 + be16(buffer, 6) + 3;
            } else if (buffer[0] == 0x3e) {
                // A BP5000 frame carries its encryption flag (0 or 1) where a Bluepad frame has
                // its command.
                frameModel = buffer.length > 1 && (buffer[1] == 0 || buffer[1] == 1) ? Model.BP5000 : Model.BLUEPAD;
                int lengthOffset = frameModel == Model.BP5000 ? 4 : 3;
                frameLength = buffer.length < lengthOffset + 2 ? -1 : lengthOffset + 2 + be16(buffer, lengthOffset) + 1;
            } else if (buffer.length < D200_HEADER.length && startsWith(D200_HEADER, buffer)) {
                return buffer;
            } else {
                buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
                continue;
            }
            if (frameLength < 0 || buffer.length < frameLength) {
                return buffer;
            }
            byte[] frame = Arrays.copyOf(buffer, frameLength);
            buffer = Arrays.copyOfRange(buffer, frameLength, buffer.length);
            // Frames of another reader type are ignored, as that reader's handshake expects.
            if (frameModel == model) {
                try {
                    handle(frame);
                } catch (RuntimeException e) {
                    // A malformed frame is dropped, as a reader drops it.
                }
            }
        }
        return buffer;
    }

    private void handle(byte[] frame) {
        if (model == Model.D200) {
            if (startsWith(Arrays.copyOfRange(frame, frame.length - 3, frame.length), D200_TAIL)) {
                handleD200(frame[4], frame[5], Arrays.copyOfRange(frame, 8, frame.length - 3));
            }
            return;
        }
        int headerLength = model == Model.BP5000 ? 6 : 5;
        if ((xor(frame, frame.length - 1) & 0xff) != (frame[frame.length - 1] & 0xff)) {
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, headerLength, frame.length - 1);
        if (model == Model.BP5000) {
            if (frame[1] == 1) {
                // The first byte stays clear; the rest is encrypted with the session key.
                data = concat(new byte[]{data[0]}, crypt(Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOfRange(data, 1, data.length)));
            }
            handleBluepadCommand(frame[2], frame[3] == 1, data);
        } else {
            handleBluepadCommand(frame[1], frame[2] == 1, data);
        }
    }

    private void handleD200(byte requestType, byte dataType, byte[] payload) {
        if (requestType == BaseConstants.BASE_READER_HANDSHAKE_TYPE && dataType == BaseConstants.BASE_ENCRYPTION_KEY_EXCHANGE_DATA_TAG) {
            sessionKey = newSessionKey();
            byte[] keyData = concat(new byte[]{0, 0, (byte) sessionKey.length}, sessionKey);
            send(d200Frame(BaseConstants.BASE_READER_HANDSHAKE_TYPE, dataType, crypt(Cipher.ENCRYPT_MODE, baseKey(), keyData)));
            return;
        }
        byte[] data = crypt(Cipher.DECRYPT_MODE, sessionKey, payload);
        if (data == null) {
            return;
        }
        if (requestType == BaseConstants.BASE_READER_COMMAND_TYPE && dataType == BaseConstants.BASE_REQUEST_READER_SN_COMMAND_TAG) {
            replyD200(BaseConstants.BASE_READER_DATA_TYPE, dataType, serialNumber.getBytes(StandardCharsets.UTF_8));
        } else if (requestType == BaseConstants.BASE_READER_COMMAND_TYPE && dataType == BaseConstants.BASE_THIRD_PARTY_INIT_PRINTING_COMMAND_TAG) {
            clearPrintLines();
            replyD200(BaseConstants.BASE_READER_COMMAND_TYPE, dataType, new byte[]{0});
        } else if (requestType == BaseConstants.BASE_READER_COMMAND_TYPE && dataType == BaseConstants.BASE_THIRD_PARTY_START_PRINTING_COMMAND_TAG) {
            if (printingStatus == ThirdPartyPrintingStatus.ThirdPartyPrintingPrintLineBufferError) {
                replyD200(BaseConstants.BASE_READER_FAILED_COMMAND_TYPE, BaseConstants.BASE_FAILED_COMMAND_PERFORM_THIRD_PARTY_ADD_PRINTLINE_FAILED_TAG, new byte[]{0});
            } else {
                replyD200(BaseConstants.BASE_READER_DATA_TYPE, BaseConstants.BASE_THIRD_PARTY_PRINT_RECEIPT_DONE_WITH_STATUS_CODE_DATA_TAG, new byte[]{printingStatusCode()});
            }
        } else if (requestType == BaseConstants.BASE_READER_DATA_TYPE && dataType == BaseConstants.BASE_THIRD_PARTY_PRINT_LINE_DATA_TAG) {
            addPrintLine(data);
            replyD200(BaseConstants.BASE_READER_COMMAND_TYPE, BaseConstants.BASE_PERFORM_THIRD_PARTY_ADD_PRINTLINE_DONE_READER_COMMAND_TAG, new byte[]{0});
        } else if (requestType == BaseConstants.BASE_READER_DATA_TYPE && dataType == BaseConstants.BASE_GET_TRANSACTION_DATA_WITH_THIRD_PARTY_REF_ID_DATA_TAG) {
            byte[] uniqueId = transactions.get(new String(data, StandardCharsets.UTF_8));
            if (uniqueId == null) {
                replyD200(BaseConstants.BASE_READER_FAILED_COMMAND_TYPE, BaseConstants.BASE_FAILED_COMMAND_THIRD_PARTY_GET_TRANSACTION_STATUS_TAG, be16Bytes(UNKNOWN_REFERENCE_ERROR));
            } else {
                replyD200(BaseConstants.BASE_READER_DATA_TYPE, dataType, transactionResult(uniqueId));
            }
        }
    }

    /** Bluepad and BP5000 commands; a BP5000 answers with encrypted data once it has a session key. */
    private void handleBluepadCommand(byte command, boolean async, byte[] data) {
        byte subCommand = data.length > 0 ? data[0] : 0;
        byte[] replyData = new byte[0];
        if (command == BaseConstants.BASE_COMMAND_SYSTEM && subCommand == BaseConstants.BASE_COMMAND_SYSTEM_SHARED_KEY_HANDSHAKE && model == Model.BP5000) {
            sessionKey = newSessionKey();
            byte[] cipheredKey = crypt(Cipher.ENCRYPT_MODE, baseKey(), sessionKey);
            replyData = concat(concat(be16Bytes(cipheredKey.length + 2), be16Bytes(sessionKey.length)), cipheredKey);
            send(bluepadReply(0, replyData, false));
            return;
        } else if (command == BaseConstants.BASE_COMMAND_SYSTEM && subCommand == BaseConstants.BASE_COMMAND_SYSTEM_GET_SYSTEM_INFO) {
            replyData = serialNumber.getBytes(StandardCharsets.UTF_8);
        } else if (command == BaseConstants.BASE_COMMAND_MS) {
            isReadingMagStripe = subCommand == BaseConstants.BASE_COMMAND_MS_START;
        } else if (command == BaseConstants.BASE_COMMAND_IO) {
            screen = subCommand;
        } else if (command == BaseConstants.BASE_COMMAND_RECEIPT && model == Model.BP5000) {
            if (subCommand == BaseConstants.BASE_COMMAND_RECEIPT_THIRD_PARTY_INIT_PRINTING) {
                clearPrintLines();
            } else if (subCommand == BaseConstants.BASE_COMMAND_RECEIPT_THIRD_PARTY_PRINT_LINE_DATA_TAG) {
                addPrintLine(Arrays.copyOfRange(data, 1, data.length));
                if (!isAnsweringPrintLines) {
                    return;
                }
                replyData = new byte[]{0};
            } else if (subCommand == BaseConstants.BASE_COMMAND_RECEIPT_THIRD_PARTY_START_PRINTING) {
                if (printingStatus == ThirdPartyPrintingStatus.ThirdPartyPrintingPrintLineBufferError) {
                    send(bp5000Event(BaseConstants.BASE_EVENT_NON_PAYMENT_FAILED, BaseConstants.BASE_FAILED_COMMAND_PERFORM_THIRD_PARTY_ADD_PRINTLINE_FAILED_TAG, new byte[]{0, 1}));
                } else {
                    send(bp5000Event(BaseConstants.BASE_EVENT_PRINTER, BaseConstants.BASE_THIRD_PARTY_PRINT_RECEIPT_DONE_WITH_STATUS_CODE_DATA_TAG, new byte[]{printingStatusCode()}));
                }
            }
        } else if (command == BaseConstants.BASE_COMMAND_FILE && model == Model.BP5000 && subCommand == BaseConstants.BASE_COMMAND_FILE_GET_TRANSACTION_DATA_WITH_THIRD_PARTY_REF_ID_DATA_TAG) {
            int length = be16(data, 1);
            byte[] uniqueId = transactions.get(new String(data, 3, length, StandardCharsets.UTF_8));
            send(bluepadReply(0, replyData, true));
            if (uniqueId == null) {
                send(bp5000Event(BaseConstants.BASE_EVENT_NON_PAYMENT_FAILED, BaseConstants.BASE_FAILED_COMMAND_THIRD_PARTY_GET_TRANSACTION_STATUS_TAG, be16Bytes(UNKNOWN_REFERENCE_ERROR)));
            } else {
                send(bp5000Event(BaseConstants.BASE_EVENT_FILE, BaseConstants.BASE_GET_TRANSACTION_DATA_WITH_THIRD_PARTY_REF_ID_DATA_TAG, transactionResult(uniqueId)));
            }
            return;
        } else if (command != BaseConstants.BASE_COMMAND_SYSTEM || subCommand != BaseConstants.BASE_COMMAND_SYSTEM_HANDSHAKE) {
            return;
        }
        if (!async) {
            send(bluepadReply(0, replyData, true));
        }
    }

    private byte[] transactionResult(byte[] uniqueId) {
        byte[] entry = concat(concat(new byte[]{BaseConstants.BASE_TRANSACTION_UNIQUE_ID_DATA_TAG}, be16Bytes(uniqueId.length)), uniqueId);
        return concat(concat(new byte[]{BaseConstants.BASE_TRANSACTION_DATA_RESULT_DATA_TAG}, be16Bytes(entry.length)), entry);
    }

    private byte printingStatusCode() {
        switch (printingStatus) {
            case ThirdPartyPrintingSuccessful:
                return BaseConstants.BASE_PRINTING_STATUS_SUCCESS;
            case ThirdPartyPrintingPrinterOutOfPaper:
                return BaseConstants.BASE_PRINTING_STATUS_OUT_OF_PAPER;
            case ThirdPartyPrintingPrinterOverheating:
                return BaseConstants.BASE_PRINTING_STATUS_PRINTER_OVERHEAT;
            case ThirdPartyPrintingUnfinished:
                return BaseConstants.BASE_PRINTING_STATUS_PRINT_UNFINISHED;
            default:
                return 0x7f;
        }
    }

    private synchronized void clearPrintLines() {
        printLines.clear();
    }

    /** A print line's data: font size, font space, content. */
    private synchronized void addPrintLine(byte[] data) {
        printLines.add(new ThirdPartyPrintLineVO(new String(data, 2, data.length - 2, StandardCharsets.UTF_8))
                .setFontSize(data[0] & 0xff).setFontSpace(data[1] & 0xff));
    }

    private void replyD200(byte messageType, byte type, byte[] plain) {
        send(d200Frame(messageType, type, crypt(Cipher.ENCRYPT_MODE, sessionKey, plain)));
    }

    private static byte[] d200Frame(byte messageType, byte type, byte[] payload) {
        byte[] header = concat(D200_HEADER, new byte[]{1, messageType, type});
        return concat(concat(concat(header, be16Bytes(payload.length)), payload), D200_TAIL);
    }

    /** A reply to a command: a BP5000 encrypts non-empty data with its session key. */
    private byte[] bluepadReply(int status, byte[] data, boolean encrypt) {
        if (model == Model.BP5000) {
            boolean isEncrypted = encrypt && data.length > 0 && sessionKey != null;
            return checksummed(concat(new byte[]{0x3e, (byte) (isEncrypted ? 1 : 0), 0, (byte) status},
                    withLength(isEncrypted ? crypt(Cipher.ENCRYPT_MODE, sessionKey, data) : data)));
        }
        return bluepadFrame(0, status, data);
    }

    private static byte[] bluepadFrame(int type, int status, byte[] data) {
        return checksummed(concat(new byte[]{0x3e, (byte) type, (byte) status}, withLength(data)));
    }

    private byte[] bp5000Event(int eventCode, int eventCode2, byte[] data) {
        return checksummed(concat(new byte[]{0x3e, 1, (byte) eventCode, (byte) eventCode2},
                withLength(crypt(Cipher.ENCRYPT_MODE, sessionKey, data))));
    }

    private void send(byte[] frame) {
        if (frame != null) {
            outgoing.add(frame);
        }
    }

    private static byte[] withLength(byte[] data) {
        return concat(be16Bytes(data.length), data);
    }

    private static byte[] checksummed(byte[] body) {
        return concat(body, new byte[]{(byte) xor(body, body.length)});
    }

    private static int xor(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
        }
        return crc;
    }

    private static byte[] newSessionKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }

    private static byte[] baseKey() {
        return Base64.getDecoder().decode(BaseConstants.BASE_KEY_AES256);
    }

    /** AES-256, CBC with a zero IV and PKCS#5 padding; null without a key or on bad data. */
    private static byte[] crypt(int mode, byte[] key, byte[] data) {
        if (key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static int be16(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    private static byte[] be16Bytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(first, 0, first.length);
        if (second != null) {
            joined.write(second, 0, second.length);
        }
        return joined.toByteArray();
    }

    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "reader-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
