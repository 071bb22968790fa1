/*
 * Wraps another InputStream, passing each standard call straight through, and adds readers for a
 * compact binary format. Integers use a variable-length sign-magnitude form. The first byte
 * carries six value bits, a sign bit (0x40) and a continuation bit (0x80), and each later byte
 * adds seven value bits plus its own continuation bit. Byte arrays and strings are prefixed by
 * such an int length, and nested objects by an int flag. Values must therefore be read back in the
 * order they were written.
 */
package com.telvovia.voipclient.common.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class SerializableInputStream extends InputStream {

    private InputStream mInputStream = null;

    public SerializableInputStream(final InputStream istream) {
        super();
        mInputStream = istream;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    @Override
    public int available() throws IOException {
        return mInputStream.available();
    }

    @Override
    public void close() throws IOException {
        mInputStream.close();
    }

    @Override
    public void mark(int readLimit) {
        mInputStream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return mInputStream.markSupported();
    }

    @Override
    public int read() throws IOException {
        return mInputStream.read();
    }

    @Override
    public int read(byte[] buff) throws IOException {
        return mInputStream.read(buff);
    }

    @Override
    public int read(byte[] buff, int offset, int length) throws IOException {
        return mInputStream.read(buff, offset, length);
    }

    @Override
    public void reset() throws IOException {
        mInputStream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return mInputStream.skip(byteCount);
    }

    /**
     * Example: the bytes 0x85, 0x01 give 5 from the first byte, with continuation set, then 1
     * shifted left by 6 adds 64, for a total of 69. The single byte 0x45 gives -5. At most five
     * bytes are read, the fifth placed from bit 27 up; a fifth byte that still sets the
     * continuation bit raises IOException.
     */
    public int readInt() throws IOException {

        int value = 0;
        int streamBytesCount = 0;
        boolean isPositive = true;

        do {

            final int streamValue = mInputStream.read();
            if (streamValue == -1) {
                // A stream that ends mid-number throws EOFException instead of returning a partial
                // value.
                throw new EOFException();
            }

            streamBytesCount++;

            if (streamBytesCount == 1) {
                value |= (streamValue & 0x3f);
                isPositive = ((streamValue & 0x40) == 0);
            } else {
                value |= ((streamValue & 0x7f) << ((streamBytesCount - 2) * 7 + 6));
            }

            if ((streamValue & 0x80) == 0) {
                return (isPositive ? value : -value);
            }

        } while (streamBytesCount < 5);

        throw new IOException("Number is too long");
    }

    public long readLong() throws IOException {

        long value = 0;
        int streamBytesCount = 0;
        boolean isPositive = true;

        do {

            final int streamValue = mInputStream.read();
            if (streamValue == -1) {
                throw new EOFException();
            }

            streamBytesCount++;

            if (streamBytesCount == 1) {
                value |= (streamValue & 0x3f);
                isPositive = ((streamValue & 0x40) == 0);
            } else {
                // The cast to long comes before the shift, so bits past position 31 are not lost
                // to int arithmetic. Up to ten bytes are accepted.
                value |= ((long) (streamValue & 0x7f) << ((streamBytesCount - 2) * 7 + 6));
            }

            if ((streamValue & 0x80) == 0) {
                return (isPositive ? value : -value);
            }

        } while (streamBytesCount < 10);

        throw new IOException("Number is too long");
    }

    public byte readByte() throws IOException {
        final int value = mInputStream.read();
        if (value != -1) {
            return (byte) (value & 0xff);
        }
        throw new EOFException();
    }

    public boolean readBoolean() throws IOException {
        return (readByte() != 0);
    }

    /**
     * Negative lengths are rejected here, so unlike readString this never returns null; a length
     * of zero gives an empty array.
     */
    public byte[] readBytes() throws IOException {
        final int len = readInt();
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        return readRawBytes(len);
    }

    public byte[] readRawBytes(final int count) throws IOException {

        final byte[] buff = new byte[count];
        int readCount = 0;

        // read may return fewer bytes than asked for, so the loop repeats until count bytes are
        // in. Reaching end of stream before that throws EOFException.
        while (readCount < count) {

            final int bytesRead = mInputStream.read(buff, readCount, count - readCount);
            if (bytesRead != -1) {
                readCount += bytesRead;
                continue;
            }

            if (count == -1) {
                break;
            }

            throw new EOFException();
        }

        return buff;
    }

    /**
     * A length of -1 means null, 0 means the empty string, and anything below -1 is rejected. The
     * decoder is a charset name given to the String constructor; readString() uses UTF-8.
     */
    public String readString(final String decoder) throws IOException {
        final int len = readInt();
        if (len < -1) {
            throw new IOException("Invalid length: " + len);
        }
        return (len > 0 ? new String(readRawBytes(len), decoder) : (len == 0 ? "" : null));
    }

    public String readString() throws IOException {
        return readString("UTF-8");
    }

    /**
     * Flag 0 returns null and leaves nativeObject untouched. Flag 1 has nativeObject fill itself
     * from this stream and returns that same object. Any other flag throws IOException.
     */
    public <T extends SerializableItf> T readSerializableObject(T nativeObject) throws IOException {

        final int streamState = readInt();
        T res = nativeObject;

        if (streamState == 0) {
            res = null;
        } else if (streamState != 1) {
            throw new IOException("Invalid flag: " + streamState);
        } else {
            nativeObject.readFromStream(this);
        }

        return res;
    }
}
