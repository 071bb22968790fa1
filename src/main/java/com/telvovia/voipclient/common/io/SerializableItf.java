package com.telvovia.voipclient.common.io;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The interface defines reading/writing methods to the corresponding streams.
 */
public interface SerializableItf {

    /**
     * The method will be called to read object from stream.
     * @param stream A stream to read the object from.
     * @throws IOException
     */
    void readFromStream(final SerializableInputStream stream) throws IOException;

    /**
     * The method will be called to write the object into stream.
     * @param stream A stream that object should be stored to.
     * @throws IOException
     */
    void writeToStream(final SerializableOutputStream stream) throws IOException;

    /**
     * Useful methods to create, read and test objects.
     */
    class Utils {

        /**
         * @param object Any object which implements {@link com.telvovia.voipclient.common.io.SerializableItf}
         * @param storeClassName true to save object implementation class name to read object by class name. Set it to false
         *                       if an object is read via {@link #deserializeObject(SerializableItf, byte[], int)} or {@link #deserializeObject(SerializableItf, String)}
         *                       These methods use data of the passed object and do not use class name of serialized objects.
         * @return The serialized object data.
         * @throws IOException On error while accessing stream.
         */
        public static byte[] serializeObject(final SerializableItf object, final boolean storeClassName) throws IOException {
            // Closing a ByteArrayOutputStream has no effect, so its buffer can still be read after
            // the finally block.
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final SerializableOutputStream ostream = new SerializableOutputStream(byteOutputStream);
            try {
                if (storeClassName) {
                    // The class name goes before the presence marker written by
                    // writeSerializableObject, which is the order deserializeObject(byte[], int)
                    // reads back.
                    ostream.writeString(object.getClass().getName(), "US-ASCII");
                }
                ostream.writeSerializableObject(object);
            } finally {
                try {
                    // This also closes the byte stream. A failure here is ignored so it cannot
                    // replace an exception thrown in the try block.
                    ostream.close();
                } catch (final Exception e) {
                    // Ignore
                }
            }
            return byteOutputStream.toByteArray();
        }

        /**
         * @param object Any object which implements {@link com.telvovia.voipclient.common.io.SerializableItf}
         * @param storeClassName true to save object implementation class name to read object by class name. Set it to false
         *                       if an object is read via {@link #deserializeObject(SerializableItf, byte[], int)} or {@link #deserializeObject(SerializableItf, String)}
         *                       These methods use data of the passed object and do not use class name of serialized objects.
         * @return The serialized object data encoded as a Base64 string.
         * @throws IOException On error while accessing stream.
         */
        public static String serializeObjectToString(final SerializableItf object, final boolean storeClassName) throws IOException {
            final byte[] data = serializeObject(object, storeClassName);
            // Base64.DEFAULT matches the flags the decoder below uses, so strings from here
            // decode there.
            return Base64.encodeToString(data, Base64.DEFAULT);
        }

        /**
         * @param data Data that holds serialized object
         * @param <T> Expected type of object
         * @return A created object of class T and read from the passed data.
         * @throws IOException On I/O error while accessing stream.
         */
        public static <T extends SerializableItf> T deserializeObject(final byte[] data) throws IOException {
            // Same as offset 0. The data must start with a class name, so it has to be written
            // with storeClassName set to true.
            return deserializeObject(data, 0);
        }

        /**
         * @param data Data that holds serialized object
         * @param offset An offset in the passed data from where object data starts.
         * @param <T> Expected type of object
         * @return A created object of class T and read from the passed data.
         * @throws IOException On I/O error while accessing stream.
         */
        public static <T extends SerializableItf> T deserializeObject(final byte[] data, final int offset) throws IOException {
            // Only bytes from offset to the end of the array are read. The data must start with a
            // class name, so it has to be written with storeClassName set to true.
            final ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data, offset, data.length - offset);
            final SerializableInputStream istream = new SerializableInputStream(byteInputStream);
            try {
                final String className = istream.readString("US-ASCII");
                final SerializableItf object;
                try {
                    // The named class must implement this interface and have a public no-argument
                    // constructor. Any failure here, including an unknown class or a failed cast,
                    // is reported as IOException.
                    object = (SerializableItf)Class.forName(className).newInstance();
                } catch (final Exception e) {
                    throw new IOException("Failed to create object by class name: " + className, e);
                }
                // The cast to T is unchecked, so a mismatch with the caller's expected type only
                // surfaces later as a ClassCastException at the caller.
                return (T)istream.readSerializableObject(object);
            } finally {
                try {
                    istream.close();
                } catch (final Exception e) {
                    // Ignore
                }
            }
        }

        /**
         * @param object Object instance to deserialize data into.
         * @param data Data that holds serialized object
         * @param offset An offset in the passed data from where object data starts.
         * @throws IOException On I/O error while accessing stream.
         */
        public static void deserializeObject(final SerializableItf object, final byte[] data, final int offset) throws IOException {
            // No class name is read here. The data must have been written with storeClassName
            // false, or the name's bytes are read as object data.
            final ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data, offset, data.length - offset);
            final SerializableInputStream istream = new SerializableInputStream(byteInputStream);
            try {
                istream.readSerializableObject(object);
            } finally {
                try {
                    istream.close();
                } catch (final Exception e) {
                    // Ignore
                }
            }
        }

        /**
         * @param object Object instance to deserialize data into.
         * @param string Base64 encoded string which holds a serialized object without class name.
         * @throws IOException On I/O error while accessing stream.
         */
        public static void deserializeObject(final SerializableItf object, final String string) throws IOException {
            // Malformed Base64 makes decode throw IllegalArgumentException rather than
            // IOException.
            final byte[] data = Base64.decode(string, Base64.DEFAULT);
            deserializeObject(object, data, 0);
        }

        /**
         * @param first Any object that implements {@link com.telvovia.voipclient.common.io.SerializableItf}
         * @param second Another object that implements {@link com.telvovia.voipclient.common.io.SerializableItf}
         * @return True if both objects are null, or both are not null and their serialized content is equal.
         */
        public static boolean equals(final SerializableItf first, final SerializableItf second) {
            if (first != null && second != null) {
                try {
                    // Class names are part of the compared data, so objects of different classes
                    // never compare equal even when their fields serialize the same. Equal objects
                    // also need writeToStream to produce identical bytes for equal state.
                    return TextUtils.equals(serializeObjectToString(first, true), serializeObjectToString(second, true));
                } catch (final Exception e) {
                    // A serialization failure on either side counts as unequal, even when both
                    // arguments are the same instance.
                    return false;
                }
            } else if (first == null && second == null) {
                return true;
            }
            return false;
        }
    }
}
