/*
 * Builds the byte packets sent to a BluePad reader, one command per object. The static factories
 * choose the class. They return a BP5000Command when the shared BaseReaderHandler reports a BP5000
 * reader and the base class otherwise, and return a BluePadRFIDCommand for RFID commands whatever
 * the reader is. Callers chain the setters to fill in the command byte, payload and async flag,
 * then call compile to get the framed packet. The frame is a 0x3E start byte, header, two-byte
 * big-endian length, payload and a one-byte XOR checksum. setStatus and setResponseData keep a
 * reply on the same object, and a nonzero status is turned into a BluePadException.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseEnums;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseLogger;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseUtils;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.BaseReaderHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Security.SecurityHandler;

public class BluePadCommand {

    private byte command = (byte) 0x00;
    private byte[] data = null;
    /**
     * Default timeout value; compile does not use it, it is only returned by getTimeout.
     */
    private long timeout = 3000;
    private boolean async = false;
    /**
     * Reply status byte; setStatus keeps the error field in step with it, so change it only
     * through setStatus.
     */
    private byte status = (byte) 0x00;

    private BluePadException error = null;
    private byte[] responseData = null;

    public static BluePadCommand newCommand(byte command) {
        BluePadCommand newCommand = null;

        // The reader type is read each time a command is created, so a change of reader changes
        // the framing of commands created afterwards.
        if (BaseReaderHandler.getInstance().getReaderType() == BaseEnums.ReaderHandlerType.ReaderHandlerTypeBP5000) {
            newCommand = new BP5000Command();
        } else {
            newCommand = new BluePadCommand();
        }

        newCommand.setCommand(command);
        return newCommand;
    }

    public static BluePadCommand newCommand(int command) {
        // Only the low 8 bits are kept, e.g. 0x1A5 becomes 0xA5.
        return BluePadCommand.newCommand((byte) (command & 0xff));
    }

    /**
     * Always uses the base BluePad framing through super.compile, even when the reader is a
     * BP5000.
     */
    public static BluePadRFIDCommand newRFIDCommand(byte command) {
        BluePadRFIDCommand newCommand = new BluePadRFIDCommand();
        newCommand.setCommand(command);
        return newCommand;
    }

    public static BluePadRFIDCommand newRFIDCommand(int command) {
        return BluePadCommand.newRFIDCommand((byte) command);
    }

    /**
     * Private constructor, so instances come only from the static factories and the nested
     * subclasses.
     */
    private BluePadCommand() {
    }

    /**
     * Packet layout is 0x3E, command, async flag, length high, length low, payload, checksum, so
     * the buffer is six bytes plus the payload. For command 0x10 with data {0x01, 0x02} and async
     * off the result is 3E 10 00 00 02 01 02 2F, where 0x2F is the XOR of the seven bytes before
     * it.
     */
    public byte[] compile() {
        int length = 0;
        int pos = 0;
        int crc = 0x00;

        if (data != null) {
            length = data.length;
        }

        byte[] buffer = new byte[1 + 1 + 1 + 2 + length + 1];

        buffer[pos++] = 0x3e;
        buffer[pos++] = command;

        if (async) {
            buffer[pos++] = 0x01;
        } else {
            buffer[pos++] = 0x00;
        }

        // Only the low 16 bits of the payload length fit in these two bytes, high byte first.
        buffer[pos++] = (byte) (length >> 8);
        buffer[pos++] = (byte) length;

        if (data != null) {
            if (length > 0) {
                System.arraycopy(data, 0, buffer, pos, length);
                pos += length;
            }
        }

        // The checksum covers every byte written so far, start byte included; masking with 0xff
        // keeps negative bytes from sign-extending into the int.
        for(int i = 0; i < pos; ++i) {
            crc ^= buffer[i] & 0xff;
        }
        buffer[pos] = (byte)(crc & 0xff);

        return buffer;
    }

    public byte getCommand() {
        return command;
    }

    public BluePadCommand setCommand(byte command) {
        this.command = command;
        return this;
    }

    public byte[] getData() {
        return data;
    }

    public BluePadCommand setData(int data) {
        return setData((byte) (data & 0xff));
    }

    /**
     * Stores the caller's array itself, so changes made to it before compile show up in the
     * packet.
     */
    public BluePadCommand setData(byte[] data) {
        this.data = data;
        return this;
    }

    public BluePadCommand setData(byte data) {
        this.data = new byte[1];
        this.data[0] = data;
        return this;
    }

    /**
     * Copies data[offset] to data[offset + length - 1]; a length of zero or less clears the
     * payload, so compile writes a zero length and no data bytes.
     */
    public BluePadCommand setData(byte[] data, int offset, int length) {
        if (length > 0) {
            byte[] newData = new byte[length];
            System.arraycopy(data, offset, newData, 0, length);
            this.data = newData;
        } else {
            this.data = null;
        }
        return this;
    }

    public long getTimeout() {
        return timeout;
    }

    public BluePadCommand setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public boolean isAsync() {
        return async;
    }

    public BluePadCommand setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public byte getStatus() {
        return status;
    }

    /**
     * Zero clears any earlier error; any other value is passed unsigned to a new BluePadException,
     * e.g. (byte) 0xF1 gives 241.
     */
    public BluePadCommand setStatus(byte status) {
        this.status = status;

        if (status == (byte)0x00) {
            this.error = null;
        } else {
            this.error = new BluePadException(status & 0xff);
        }

        return this;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public BluePadCommand setResponseData(byte[] responseData) {
        this.responseData = responseData;
        return this;
    }

    public BluePadException getResponseError() {
        return error;
    }

    /**
     * Wraps an RFID request inside the payload of an ordinary BluePad command. It keeps its own
     * data field, separate from the base one, and every setData overload here writes only that
     * field. The base payload is rebuilt from it on each compile.
     */
    public static class BluePadRFIDCommand extends BluePadCommand {

        private byte channel = (byte) 0x00;
        private byte rfidCommand = (byte) 0x00;
        /**
         * Shadows the base class's data, so getData, which is not overridden, returns the base
         * payload: null before the first compile and the wrapped payload afterwards.
         */
        private byte[] data = null;

        private BluePadRFIDCommand() {

        }

        /**
         * The inner payload is channel, RFID command, two-byte length and the RFID data, and it
         * becomes the outer command's data. With channel 1, RFID command 0x20 and data {0xAA} the
         * outer data is 01 20 00 01 AA, and the base compile frames those five bytes.
         */
        @Override
        public byte[] compile() {
            int length = 0;
            int pos = 0;

            if (data != null && data.length > 0) {
                length = data.length;
            }

            byte[] newData = new byte[1 + 1 + 2 + length];

            newData[pos++] = channel;
            newData[pos++] = rfidCommand;
            newData[pos++] = (byte) ((length >> 8) & 0xff);
            newData[pos++] = (byte) (length & 0xff);

            if (length > 0) {
                System.arraycopy(data, 0, newData, pos, length);
            }

            // Calls the base setData directly, bypassing this class's overrides, which would only
            // write the shadowing field.
            super.setData(newData);

            return super.compile();
        }

        public BluePadRFIDCommand setChannel(int channel) {
            return setChannel((byte) channel);
        }

        public BluePadRFIDCommand setChannel(byte channel) {
            this.channel = channel;
            return this;
        }

        public BluePadRFIDCommand setRFIDCommand(int rfidCommand) {
            return setRFIDCommand((byte) rfidCommand);
        }

        public BluePadRFIDCommand setRFIDCommand(byte rfidCommand) {
            this.rfidCommand = rfidCommand;
            return this;
        }

        @Override
        public BluePadRFIDCommand setData(int data) {
            this.data = new byte[1];
            this.data[0] = (byte) (data & 0xff);
            return this;
        }

        @Override
        public BluePadRFIDCommand setData(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        public BluePadRFIDCommand setData(byte data) {
            this.data = new byte[1];
            this.data[0] = data;
            return this;
        }

        @Override
        public BluePadRFIDCommand setData(byte[] data, int offset, int length) {
            if (length > 0) {
                byte[] newData = new byte[length];
                System.arraycopy(data, offset, newData, 0, length);
                this.data = newData;
            } else {
                this.data = null;
            }
            return this;
        }

    }

    /**
     * BluePadCommand for offline mode (flight mode).
     * offlineEncrypt defaults to the current flight mode setting. When it is true, compile
     * encrypts the command's data after its first byte and sends the packet with the
     * encrypted status flag set.
     */
    public static class BP5000Command extends BluePadCommand {
        // Log wrapper
        private String LOG_TAG = "BP5000Command";

        /**
         * Read once when the command is created, so a later change to the flight mode setting does
         * not affect an existing command; setOfflineEncrypt replaces it.
         */
        private boolean offlineEncrypt = BaseUtils.getIsMposFlightMode();

        private BP5000Command() {

        }

        public boolean isOfflineEncrypt() {
            return offlineEncrypt;
        }

        public BP5000Command setOfflineEncrypt(boolean offlineEncrypt) {
            this.offlineEncrypt = offlineEncrypt;
            return this;
        }

        /**
         * This frame has one more byte than the base one, an encrypted flag after 0x3E: 0x3E,
         * encrypted flag, command, async flag, length high, length low, body, XOR checksum.
         */
        @Override
        public byte[] compile() {
            byte[] cmdData = getData();
            byte cmdCommand = getCommand();
            boolean isAsync = isAsync();
            boolean processEncryption = false;

            byte[] outputData = null;

            int length = (cmdData == null) ? 0 : cmdData.length;

            try {

                // Encryption needs at least two data bytes because the first byte always stays in
                // clear; a one-byte payload is sent as it is.
                if ( (cmdData != null) && (length > 0) && isOfflineEncrypt() && (length > 1) ) {
                    byte[] encryptSubDataSource = Arrays.copyOfRange(cmdData, 1, cmdData.length);

                    byte[] encryptedData = SecurityHandler.processSecurityRequestForReader(encryptSubDataSource);

                    // If the security handler returns null, the packet falls back to the plain
                    // data with the encrypted flag 0.
                    if (encryptedData != null) {
                        outputData = encryptedData;
                        // The length counts the clear first byte plus the encrypted bytes; for
                        // data {0x05, 0x01, 0x02, 0x03} and a 16-byte encrypted result it is 17.
                        length = (outputData.length + 1);
                        processEncryption = true;
                    }
                }

                final ByteArrayOutputStream os = new ByteArrayOutputStream();

                os.write((byte)0x3e);

                boolean isEncrypted = isOfflineEncrypt() && (outputData != null && outputData.length > 0);
                os.write((isEncrypted) ? (byte)0x01 : (byte)0x00);

                os.write(cmdCommand);

                os.write((isAsync) ? (byte)0x01 : (byte)0x00);

                final byte b1 = (byte)(length >> 8);
                final byte b2 = (byte)(length);
                os.write(b1);
                os.write(b2);

                if (processEncryption && outputData != null && outputData.length > 0) {
                    // if the command data and encryption successful, we just append the first byte of the command THEN append the encrypted data
                    os.write(cmdData[0]);
                    os.write(outputData);
                } else if (cmdData != null) {
                    os.write(cmdData);
                }

                byte crc = 0;
                final byte[] bodyWithoutCRC = os.toByteArray();

                // XOR over signed bytes gives the same low 8 bits as the base class's masked int
                // XOR, so both frame types use the same checksum over all bytes written before it.
                for (byte b : bodyWithoutCRC) {
                    crc ^= b;
                }

                os.write(crc);

                return os.toByteArray();
            } catch (IOException e) {
                BaseLogger.e(LOG_TAG, e.getMessage());
            }

            return null;
        }
    }
}
