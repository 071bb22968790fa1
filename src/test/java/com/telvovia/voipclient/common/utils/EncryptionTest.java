/*
 * Checks Encryption in hex mode. getMD5 must match the standard MD5 vectors. encryptString and
 * decryptString must round-trip a string with a fixed key and with keys made by genKey, and hex
 * that cannot be decoded must give null.
 */
package com.telvovia.voipclient.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    /**
     * A 16-character key used for the round trips in the second test.
     */
    private static final String KEY = "0123456789abcdef";

    @Test
    public void md5HexIsLowercaseAndTwoCharactersAByte() throws Exception {
        // RFC 1321 test vectors; the FCC2 request signature is this hex text.
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                Encryption.getMD5("abc", Encryption.STRING_CONVERT_METHOD_HEX));
        // Empty input still yields a digest, the MD5 of zero bytes.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e",
                Encryption.getMD5("", Encryption.STRING_CONVERT_METHOD_HEX));
    }

    @Test
    public void hexCipherTextDecryptsBackAndBadHexGivesNull() {
        // Worked size: 16 IV bytes plus one 16-byte block is 32 bytes, shown as 64 hex characters.
        final String encrypted = Encryption.encryptString("pin 1234", KEY, Encryption.STRING_CONVERT_METHOD_HEX);
        // 16-byte IV and one 16-byte block, two hex characters each.
        assertTrue(encrypted.matches("[0-9a-f]{64}"));
        assertEquals("pin 1234", Encryption.decryptString(encrypted, KEY, Encryption.STRING_CONVERT_METHOD_HEX));
        // Decoding accepts uppercase hex as well.
        assertEquals("pin 1234", Encryption.decryptString(encrypted.toUpperCase(), KEY, Encryption.STRING_CONVERT_METHOD_HEX));

        // An odd number of hex characters, 63 here, gives null rather than an exception.
        assertNull(Encryption.decryptString(encrypted.substring(1), KEY, Encryption.STRING_CONVERT_METHOD_HEX));
        // Characters that are not hex give null as well.
        assertNull(Encryption.decryptString("zz" + encrypted.substring(2), KEY, Encryption.STRING_CONVERT_METHOD_HEX));
    }

    @Test
    public void aKeyFromTheSameSeedDecryptsWhatItEncrypted() throws Exception {
        // genKey is called separately for each direction, so the same seed must always produce the
        // same key.
        final String encrypted = Encryption.encryptString("pin 1234", Encryption.genKey("pass phrase"), Encryption.STRING_CONVERT_METHOD_HEX);
        assertEquals("pin 1234", Encryption.decryptString(encrypted, Encryption.genKey("pass phrase"), Encryption.STRING_CONVERT_METHOD_HEX));
    }
}
