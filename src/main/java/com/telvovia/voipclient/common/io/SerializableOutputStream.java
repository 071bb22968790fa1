package com.telvovia.voipclient.common.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The class is a wrapper for an output stream that has functionality to
 * write primitives, byte arrays and objects.
 */
public class SerializableOutputStream
        extends OutputStream {

    private OutputStream mOutputStream = null;

    public SerializableOutputStream(final OutputStream ostream) {
        mOutputStream = ostream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    @Override
    public void close() throws IOException {
        // Closing this wrapper also closes the wrapped stream.
        mOutputStream.close();
    }

    @Override
    public void flush() throws IOException {
        mOutputStream.flush();
    }

    @Override
    public void write(final byte[] b) throws IOException {
        mOutputStream.write(b);
    }

    @Override
    public void write(final byte[] b, final int offset, final int length) throws IOException {
        mOutputStream.write(b, offset, length);
    }

    @Override
    public void write(final int b) throws IOException {
        mOutputStream.write(b);
    }

    /**
     * @param value The value that should be written to the stream.
     * @throws IOException On error while accessing stream.
     * The method stores given integer value into the stream as much compact as possible.
     * The method does not support 'unsigned int'.
     *
     * The passed integer value will be encoded as follows:
     *
     *  |----------|----------|----------|----------|----------|
     *  |C S bbbbbb|C  bbbbbbb|C  bbbbbbb|C  bbbbbbb|C  bbbbbbb|
     *
     * The process of compression:
     *  1. First converts integer value into positive. The sign bit 'S' of the first byte
     *     will be set to '1' if value is negative otherwise it will be set to '0'.
     *  2. Some of higher bits will be omitted if zero until one(not zero) bit will be found after which data stops.
     *     Bits 'b' hold the value and bit 'C' must be set to '1' if the following byte exists.
     */
    public void writeInt(int value) throws IOException {

        // First converts integer value into positive. The sign bit of the first byte will be set to '1' if value is negative.
        int mask = 0;
        if (value < 0) {
            mask = 0x40;
            // Integer.MIN_VALUE stays negative after negation, but the unsigned shifts below treat
            // it as 2^31. It is therefore written as the sign bit plus a magnitude of 2^31 in five
            // bytes: C0 80 80 80 10.
            value = -value;
        }

        // Some of higher bits will be omitted if zero until one(not zero) bit will be found after which data stops.
        int bytesCount = 5;
        // Drops high bytes whose 7 value bits are all zero. The last of n bytes holds bits 7n-8 up
        // to 7n-2, hence the shift. At least one byte is always kept, so zero is written as the
        // single byte 0x00.
        while (((value >>> ((bytesCount * 7) - 8)) & 0x7f) == 0 && bytesCount > 1) {
            --bytesCount;
        }

        // Creates byte array.
        final byte[] buff = new byte[bytesCount];
        for (byte i = 0; i < bytesCount; ++i) {
            if (i == 0) {
                // The first byte holds only 6 value bits, because 0x40 is the sign bit and 0x80
                // the continuation flag.
                buff[i] = (byte)(value & 0x3f);
                buff[i] |= (byte)mask;
            } else {
                // Because + binds tighter than >>>, the shift is (i - 1) * 7 + 6. Byte 1 holds
                // bits 6..12, byte 2 bits 13..19, and so on, least significant group first.
                // Example: 100 is written as 0xA4 0x01 (36 plus the continuation bit, then 1).
                buff[i] = (byte)((value >>> ((i - 1) * 7) + 6) & 0x7f);
            }

            // MSB must be set to '1' if the following byte exists.
            if (i < (bytesCount - 1)) {
                buff[i] |= 0x80;
            }
        }

        // Writes to stream.
        mOutputStream.write(buff);
    }

    /**
     * @param value A value that should be written to the stream.
     * @throws IOException On error while accessing stream.
     * The method stores given long value into the stream as much compact as possible.
     * The method does not support 'unsigned long'.
     */
    public void writeLong(long value) throws IOException {
        // First converts long value into positive. The sign bit of the first byte will be set to '1' if value is negative.
        int mask = 0;
        if (value < 0) {
            mask = 0x40;
            value = -value;
        }

        // Some of higher bits will be omitted if zero until one(not zero) bit will be found after which data stops.
        int bytesCount = 10;
        while (((value >>> ((bytesCount * 7) - 8)) & 0x7f) == 0 && bytesCount > 1) {
            --bytesCount;
        }

        // Creates byte array.
        final byte[] buff = new byte[bytesCount];
        for (byte i = 0; i < bytesCount; ++i) {
            if (i == 0) {
                buff[i] = (byte)(value & 0x3f);
                buff[i] |= (byte)mask;
            } else {
                buff[i] = (byte)((value >>> ((i - 1) * 7) + 6) & 0x7f);
            }

            // MSB must be set to '1' if the following byte exists.
            if (i < (bytesCount - 1)) {
                buff[i] |= 0x80;
            }
        }

        // Writes to stream.
        mOutputStream.write(buff);
    }

    /**
     * @param value A value that should be written to the stream.
     * @throws IOException On error while accessing stream.
     * The method stores given byte value into the stream.
     */
    public void writeByte(final byte value) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits, so exactly one byte is written.
        mOutputStream.write(value);
    }

    /**
     * @param b A value to be written to the stream.
     * @throws IOException On error while accessing stream.
     * The method stores given boolean value into the stream.
     * The method writes byte 1 if b is true and 0 if b is false.
     */
    public void writeBoolean(final boolean b) throws IOException {
        writeByte(b ? ((byte)1) : (byte)0);
    }

    /**
     * @param array A values to be written to the stream.
     * @param offset The offset in 'array' from which to start writing data.
     * @param size The number of bytes to write.
     * @throws IOException On error while accessing stream.
     * The method stores given value into the stream.
     */
    public void writeBytes(final byte[] array, final int offset, final int size) throws IOException {

        // Writes the size to the stream.
        writeInt(size);

        // Writes the array
        if (size > 0) {
            // The size prefix is written even when zero, and the array is not touched in that
            // case.
            mOutputStream.write(array, offset, size);
        }
    }

    /**
     * @param array Values to be written to the stream.
     * @throws IOException On error while accessing stream.
     * The method behaves as calling 'writeBytes(array, 0, array.length)' does.
     */
    public void writeBytes(final byte[] array) throws IOException {
        // The array must not be null here. Unlike writeString, there is no null marker for arrays.
        writeBytes(array, 0, array.length);
    }

    /**
     * @param value Value that should be written to the stream as a string.
     * @throws IOException On error while accessing stream.
     * The method writes given string to the stream by converting it into array of bytes
     * by using UTF-8 encoding.
     */
    public void writeString(final String value) throws IOException {
        writeString(value, "UTF-8");
    }

    /**
     * @param string Value that should be written to the stream as a string.
     * @throws IOException On error while accessing stream.
     * The method writes given string to the stream by converting it into array of bytes
     * by using specified encoding. If given value is null then integer -1 will be written.
     * In other cases the method writes a length of encoded bytes to the stream and
     * then actually will write that bytes to the stream.
     */
    public void writeString(final String string, final String encoding) throws IOException {
        if (string != null) {
            // Encoded strings always have a length of 0 or more, so the -1 written for null stays
            // distinct from an empty string. An unknown encoding name makes getBytes throw
            // UnsupportedEncodingException, which is an IOException.
            writeBytes(string.getBytes(encoding));
        } else {
            writeInt(-1);
        }
    }

    /**
     * @param object An object that should be written to the stream.
     * @throws IOException On error while accessing stream.
     * The method writes given object to the stream.
     */
    public void writeSerializableObject(final SerializableItf object) throws IOException {
        if (object != null) {
            // Marker 1 means object data follows, 0 marks null and nothing follows.
            writeInt(1);
            // The object writes itself through this wrapper, so it can use the compact encodings
            // above.
            object.writeToStream(this);
        } else {
            writeInt(0);
        }
    }
}
