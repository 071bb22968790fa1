/*
 * Converts Serializable objects to Java serialization bytes and back, optionally through Base64
 * text, and deep-copies an object by serializing it and reading it back. The Base64 helpers and
 * cloneSerializable all delegate to serializeObject and deserializeObject, so their IOException
 * and ClassNotFoundException reach the caller unchanged.
 */
package com.telvovia.voipclient.common.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class SerializableUtils {

    public static byte[] serializeObject(final Serializable object) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final ObjectOutputStream out = new ObjectOutputStream(baos);
        try {
            out.writeObject(object);
        } finally {
            try {
                // close flushes any buffered output into baos, which has to happen before
                // toByteArray reads it.
                out.close();
            } catch (Exception e) {
                //  Ignore
            }
        }
        return baos.toByteArray();
    }

    public static Serializable deserializeObject(final byte[] buffer) throws StreamCorruptedException, IOException, ClassNotFoundException {
        return deserializeObject(buffer, 0);
    }

    /**
     * Deserializes from offset to the end of buffer; e.g. offset 4 on a 100-byte buffer hands the
     * last 96 bytes to the stream.
     */
    public static Serializable deserializeObject(final byte[] buffer, final int offset) throws StreamCorruptedException, IOException, ClassNotFoundException {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(buffer, offset, buffer.length - offset));
            return (Serializable) in.readObject();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    //  Ignore
                }
            }
        }
    }

    //
    // Serialize / deserialize base 64 utils
    //

    public static String serializeObjectToBase64(final Serializable object) throws IOException {
        // Base64.DEFAULT output includes line breaks; deserializeObjectFromBase64 decodes with the
        // same flag.
        return Base64.encodeToString(SerializableUtils.serializeObject(object), Base64.DEFAULT);
    }

    public static Object deserializeObjectFromBase64(final String base64) throws StreamCorruptedException, IOException, ClassNotFoundException {
        return SerializableUtils.deserializeObject(Base64.decode(base64, Base64.DEFAULT));
    }

    /**
     * Produces a deep copy through a full round trip, so every object reachable from the argument
     * must be serializable.
     */
    public static Serializable cloneSerializable(final Serializable object) throws StreamCorruptedException, IOException, ClassNotFoundException {
        return deserializeObject(serializeObject(object));
    }

}
