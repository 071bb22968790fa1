/*
 * Encrypts and decrypts strings with AES in CBC mode and writes the binary result as Base64 or hex
 * text; it also derives keys from passwords with PBKDF2 and hashes strings with MD5. encryptString
 * and decryptString convert between text and bytes. The private encrypt and decrypt share one
 * layout: a fresh 16-byte IV followed by the ciphertext. The String-key overloads use the string's
 * raw bytes as the AES key, not genKey, so a byte length that AES rejects makes them return null.
 * Failures return null; encryptString logs them, decryptString does not.
 */
package com.telvovia.voipclient.common.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption
{
    /**
     * Chooses the text form of binary output; any other value throws IllegalArgumentException.
     */
    public static final int STRING_CONVERT_METHOD_BASE64 = 0;
    public static final int STRING_CONVERT_METHOD_HEX = 1;

    /**
     * Also used as the IV length and the ciphertext offset, matching the 16-byte AES block.
     */
    private static final int KEY_LENGTH = 16;

    private static final String DATA_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEY_ALGORITHM = "AES";
    private static final String RANDOM_ALGORITHM = "SHA1PRNG";
    private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final byte[] KEY_SALT = "com.telvovia.voipclient.Encryption".getBytes();
    private static final int KEY_ITERATIONS = 10000;

    public static String encryptString(final String string, final String keyString, final int stringConvertMethod)
    {
        return encryptString(string, keyString.getBytes(), stringConvertMethod);
    }

    public static String decryptString(final String encrypted, final String keyString, final int stringConvertMethod)
    {
        return decryptString(encrypted, keyString.getBytes(), stringConvertMethod);
    }

    public static String encryptString(final String string, final byte[] key, final int stringConvertMethod)
    {
        String encrypted = null;
        // Null or empty input returns null without encrypting.
        if(android.text.TextUtils.isEmpty(string) == false)
        {
            try
            {
                // getBytes() uses the platform default charset, as does new String in
                // decryptString, so a round trip relies on the same default on both ends.
                final byte[] bytes = encrypt(key, string.getBytes());
                switch(stringConvertMethod)
                {
                    case STRING_CONVERT_METHOD_BASE64:
                    {
                        // Base64.DEFAULT inserts line breaks, which Base64.decode accepts on the
                        // way back.
                        encrypted = Base64.encodeToString(bytes, Base64.DEFAULT);
                        break;
                    }

                    case STRING_CONVERT_METHOD_HEX:
                    {
                        encrypted = HexUtils.encodeHexString(bytes);
                        break;
                    }

                    default:
                    {
                        throw new IllegalArgumentException("Invalid stringConvertMethod: " + stringConvertMethod);
                    }
                }
            }
            catch(final Exception e)
            {
                // Also catches the IllegalArgumentException thrown above, so a bad method yields
                // null rather than an exception.
                Log.e("ERROR", e);
            }
        }
        return encrypted;
    }

    public static String decryptString(final String encrypted, final byte[] key, final int stringConvertMethod)
    {
        String decrypted = null;
        if(android.text.TextUtils.isEmpty(encrypted) == false)
        {
            try
            {
                byte[] bytes = null;
                switch(stringConvertMethod)
                {
                    case STRING_CONVERT_METHOD_BASE64:
                    {
                        bytes = Base64.decode(encrypted.getBytes(), Base64.DEFAULT);
                        break;
                    }

                    case STRING_CONVERT_METHOD_HEX:
                    {
                        bytes = HexUtils.decodeHexString(encrypted);
                        break;
                    }

                    default:
                    {
                        throw new IllegalArgumentException("Invalid stringConvertMethod: " + stringConvertMethod);
                    }
                }
                // bytes must be the IV followed by the ciphertext, as produced by encrypt.
                final byte[] bytesDecrypted = decrypt(key, bytes);
                decrypted = new String(bytesDecrypted);
            }
            catch(final Exception e)
            {
            }
        }
        // Null for empty input or any failure, such as bad encoding, a wrong key or a padding
        // error.
        return decrypted;
    }

    public static byte[] genKey(final String seed) throws Exception
    {
        final SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
        // The key is derived from the given string with PBKDF2, so the same string gives the same
        // key. 128 bits gives a 16-byte key.
        final KeySpec keySpec = new PBEKeySpec(seed.toCharArray(), KEY_SALT, KEY_ITERATIONS, 128);
        // The 16-byte result suits the byte[] overloads of encryptString and decryptString.
        return factory.generateSecret(keySpec).getEncoded();
    }

    /**
     * Unlike the string cipher methods, errors propagate, including an invalid
     * stringConvertMethod; input is hashed as UTF-8.
     */
    public static String getMD5(final String string, final int stringConvertMethod) throws Exception
    {
        final MessageDigest md = MessageDigest.getInstance("MD5");
        final byte[] bytes = md.digest(string.getBytes("UTF-8"));
        String md5 = null;
        switch(stringConvertMethod)
        {
            case STRING_CONVERT_METHOD_BASE64:
            {
                md5 = Base64.encodeToString(bytes, Base64.DEFAULT);
                break;
            }

            case STRING_CONVERT_METHOD_HEX:
            {
                md5 = HexUtils.encodeHexString(bytes);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid stringConvertMethod: " + stringConvertMethod);
            }
        }
        return md5;
    }

    private static byte[] encrypt(final byte[] key, final byte[] data) throws Exception
    {
        final SecretKeySpec keySpec = new SecretKeySpec(key, KEY_ALGORITHM);
        final Cipher cipher = Cipher.getInstance(DATA_ALGORITHM);
        final byte[] iv = generateIv();
        final IvParameterSpec ivSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        // PKCS5 padding rounds up to whole blocks: a 5-byte input gives 16 bytes of ciphertext, or
        // 32 bytes with the IV.
        final byte[] encryptedData = cipher.doFinal(data);
        // The IV is prepended to the encrypted data
        byte[] encrypted = new byte[iv.length + encryptedData.length];
        System.arraycopy(iv, 0, encrypted, 0, iv.length);
        System.arraycopy(encryptedData, 0, encrypted, iv.length, encryptedData.length);
        return encrypted;
    }

    private static byte[] decrypt(final byte[] key, final byte[] data) throws Exception
    {
        final SecretKeySpec keySpec = new SecretKeySpec(key, KEY_ALGORITHM);
        final Cipher cipher = Cipher.getInstance(DATA_ALGORITHM);
        // Reads the IV from the first 16 bytes; shorter data throws, which decryptString turns
        // into null.
        final AlgorithmParameterSpec ivSpec = new IvParameterSpec(data, 0, KEY_LENGTH);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(data, KEY_LENGTH, data.length - KEY_LENGTH);
    }

    private static byte[] generateIv()
    {
        byte[] iv = null;
        try
        {
            // A new random IV for each call makes equal plaintexts encrypt to different outputs.
            final SecureRandom random = SecureRandom.getInstance(RANDOM_ALGORITHM);
            iv = new byte[KEY_LENGTH];
            random.nextBytes(iv);
        }
        catch(final Exception e)
        {
        }
        // Null if the algorithm is unavailable, which makes the IvParameterSpec constructor throw
        // in encrypt.
        return iv;
    }
}
