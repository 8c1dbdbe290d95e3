package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseUtils;

/**
 * Cuts a byte stream into whole frames as BufferParserBuilder describes them. Bytes before a
 * header's magic are dropped; a frame whose suffix magic does not match is dropped up to the next
 * header.
 */
public final class BufferParser {

    private final int headerLength;
    private final byte[] headerMagic;
    private final int suffixLength;
    private final byte[] suffixMagic;
    private final int dataLengthOffset;
    private final int dataLengthSize;
    private final ByteOrder dataLengthOrder;

    private byte[] pending = new byte[0];

    BufferParser(int headerLength, byte[] headerMagic, int suffixLength, byte[] suffixMagic,
                 int dataLengthOffset, int dataLengthSize, ByteOrder dataLengthOrder) {
        this.headerLength = headerLength;
        this.headerMagic = headerMagic;
        this.suffixLength = suffixLength;
        this.suffixMagic = suffixMagic;
        this.dataLengthOffset = dataLengthOffset;
        this.dataLengthSize = dataLengthSize;
        this.dataLengthOrder = dataLengthOrder;
    }

    /**
     * Drops any partial frame.
     */
    public synchronized void reset() {
        pending = new byte[0];
    }

    /**
     * Adds the first length bytes of data and returns the frames completed so far, in order.
     */
    public synchronized List<byte[]> parse(byte[] data, int length) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(pending, 0, pending.length);
        joined.write(data, 0, length);
        byte[] buffer = joined.toByteArray();

        List<byte[]> frames = new ArrayList<byte[]>();
        int start = 0;
        while (true) {
            start = findHeader(buffer, start);
            if (start < 0 || buffer.length - start < headerLength) {
                break;
            }
            int frameLength = headerLength + readDataLength(buffer, start) + suffixLength;
            if (buffer.length - start < frameLength) {
                break;
            }
            if (matchesAt(buffer, start + frameLength - suffixMagic.length, suffixMagic)) {
                frames.add(BaseUtils.createByteBuffer(buffer, start, start + frameLength));
                start += frameLength;
            } else {
                start++;
            }
        }
        pending = start < 0 ? new byte[0] : BaseUtils.createByteBuffer(buffer, start, buffer.length);
        return frames;
    }

    /**
     * The first index from 'from' where the header magic starts, or may start with bytes still to
     * come; -1 when there is none.
     */
    private int findHeader(byte[] buffer, int from) {
        for (int i = from; i < buffer.length; i++) {
            int compared = Math.min(headerMagic.length, buffer.length - i);
            boolean match = true;
            for (int j = 0; j < compared && match; j++) {
                match = buffer[i + j] == headerMagic[j];
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    private int readDataLength(byte[] buffer, int start) {
        int value = 0;
        for (int i = 0; i < dataLengthSize; i++) {
            int index = dataLengthOrder == ByteOrder.BIG_ENDIAN ? i : dataLengthSize - 1 - i;
            value = (value << 8) | (buffer[start + dataLengthOffset + index] & 0xFF);
        }
        return value;
    }

    private static boolean matchesAt(byte[] buffer, int offset, byte[] magic) {
        for (int i = 0; i < magic.length; i++) {
            if (buffer[offset + i] != magic[i]) {
                return false;
            }
        }
        return true;
    }
}
