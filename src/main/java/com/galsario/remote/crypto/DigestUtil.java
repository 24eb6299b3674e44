/*
 * Provides static hashing helpers: MD5 and SHA-1 as raw bytes or hex, and SHA-1 over two inputs in
 * sequence. A fresh MessageDigest is taken on each call, so calls share no state. The nested
 * AesCoder seals strings with AES-GCM under a key derived from a passphrase's SHA-1.
 * AesCoder.encrypt returns the hex of the IV followed by the ciphertext, decrypt reverses that,
 * and both log exceptions thrown inside their try blocks instead of propagating them.
 */
package com.galsario.remote.crypto;

import com.galsario.remote.utils.TypeConversion;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DigestUtil {

    public static final String SHA1_ALGORITHM = "SHA-1";
    public static final String MD5_ALGORITHM = "MD5";
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    public static byte[] md5(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(MD5_ALGORITHM);
        return md.digest(input);
    }

    public static String md5Hex(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(MD5_ALGORITHM);
        return toHex(md.digest(input));
    }

    public static byte[] sha1(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(SHA1_ALGORITHM);
        return md.digest(input);
    }

    public static String sha1Hex(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(SHA1_ALGORITHM);
        return toHex(md.digest(input));
    }

    /**
     * Each byte becomes two lowercase hex digits; a byte of -1 formats as "ff". A 16-byte MD5
     * digest therefore gives 32 characters and a 20-byte SHA-1 digest gives 40.
     */
    private static String toHex(byte[] digest) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            result.append(String.format("%02x", digest[i]));
        }
        return result.toString();
    }

    /**
     * Null inputs are skipped, so sha1Concat(a, null) equals sha1(a), and two nulls give the SHA-1
     * of empty input. Otherwise the result equals hashing input1 followed by input2 as one array.
     */
    public static byte[] sha1Concat(byte[] input1, byte[] input2)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(SHA1_ALGORITHM);
        if (input1 != null) {
            md.update(input1);
        }

        if (input2 != null) {
            md.update(input2);
        }
        return md.digest();
    }

    public static class AesCoder {

        /**
         * Null cleartext returns null before the key is used. Any exception during encryption is
         * logged and leaves result null before the hex step. Cleartext is read in the platform
         * default charset, the same charset decrypt uses to rebuild the string.
         */
        public static String encrypt(String key, String cleartext) {
            if (cleartext == null)
                return null;
            byte[] result = null;
            try {
                result = aesEncrypt(deriveKey(key.getBytes()), cleartext.getBytes());
            } catch (Exception e) {
                LOG.error("Coder::encrypt encrypt failed", e);
            }
            return TypeConversion.bytesToHex(result);
        }

        /**
         * Returns null when the input is null or when any step throws. For example, a wrong key or
         * altered or truncated data fails the GCM tag check inside aesDecrypt.
         */
        public static String decrypt(String key, String encrypted) {
            if (encrypted == null)
                return null;
            byte[] result = null;
            try {
                result = aesDecrypt(deriveKey(key.getBytes()), TypeConversion.hexToBytes(encrypted));
            } catch (Exception e) {
                LOG.error("Coder::decrypt decrypt failed", e);
            }
            return result != null ? new String(result) : null;
        }

        // Derives a 128-bit AES key from the SHA-1 of the seed
        private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {
            // The same seed always gives the same key bytes, so decrypt recovers what encrypt
            // sealed. The seed is the key string's default-charset bytes.
            return Arrays.copyOf(sha1(seed), 16);
        }

        private static byte[] aesEncrypt(byte[] raw, byte[] clear) throws InvalidKeyException,
                NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException, InvalidAlgorithmParameterException {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            // AES/GCM with a fresh 12-byte IV, which goes before the ciphertext for aesDecrypt.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new GCMParameterSpec(128, iv));
            // doFinal appends the 16-byte (128-bit) tag, so 5 cleartext bytes become 21 bytes and
            // the returned array is 12 + 21 = 33 bytes.
            byte[] encrypted = cipher.doFinal(clear);
            return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        }

        private static byte[] aesDecrypt(byte[] raw, byte[] encrypted) throws InvalidKeyException,
                NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException, InvalidAlgorithmParameterException {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are taken as the IV and the rest, ciphertext plus tag, is
            // decrypted. Input shorter than 28 bytes cannot hold an IV and a tag and ends in an
            // exception, which decrypt catches.
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new GCMParameterSpec(128, encrypted, 0, 12));
            byte[] decrypted = cipher.doFinal(encrypted, 12, encrypted.length - 12);
            return decrypted;
        }
    }

}
