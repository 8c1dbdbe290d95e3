package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper;

import java.nio.ByteOrder;

/**
 * Describes a reader's frame for BufferParser: a fixed-length header that starts with its magic
 * bytes and holds the data length, the data, and a fixed-length suffix that ends with its magic
 * bytes (a suffix without magic, such as a checksum, is taken as it comes).
 */
public final class BufferParserBuilder {

    private int headerLength = 0;
    private byte[] headerMagic = new byte[0];
    private int suffixLength = 0;
    private byte[] suffixMagic = new byte[0];
    private int dataLengthOffset = 0;
    private int dataLengthSize = 2;
    private ByteOrder dataLengthOrder = ByteOrder.BIG_ENDIAN;

    private BufferParserBuilder() {
    }

    public static BufferParserBuilder newBuilder() {
        return new BufferParserBuilder();
    }

    public BufferParserBuilder withHeader(int length, byte... magic) {
        this.headerLength = length;
        this.headerMagic = magic;
        return this;
    }

    public BufferParserBuilder withSuffix(int length, byte... magic) {
        this.suffixLength = length;
        this.suffixMagic = magic;
        return this;
    }

    /**
     * A 2-byte big-endian data length at this header offset.
     */
    public BufferParserBuilder withDataLengthOffset(int offset) {
        return withDataLengthOffset(offset, 2, ByteOrder.BIG_ENDIAN);
    }

    public BufferParserBuilder withDataLengthOffset(int offset, int size, ByteOrder order) {
        this.dataLengthOffset = offset;
        this.dataLengthSize = size;
        this.dataLengthOrder = order;
        return this;
    }

    public BufferParser build() {
        return new BufferParser(headerLength, headerMagic, suffixLength, suffixMagic,
                dataLengthOffset, dataLengthSize, dataLengthOrder);
    }
}
