/*
 * Encrypts and decrypts strings with AES-CBC and exchanges them as Base64 text. The key is
 * stretched by a password-based key factory from a package name, a device id and a salt. The
 * constructor builds one encrypt Cipher and one decrypt Cipher, and every encrypt or decrypt call
 * reuses them through doFinal. Failures inside encrypt or decrypt are logged and turned into a
 * null result. getInstance shares one object built from the app's package name, ANDROID_ID and
 * Common.keyBytes.
 */
package com.galsario.remote.crypto;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.galsario.remote.utils.Common;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringCipher {

    private static final String LOG_TAG = "ST-Main";

    private static final String CHARSET = "UTF-8";

    private static final String KEY_FACTORY_ALGORITHM = "PBEWITHSHAAND256BITAES-CBC-BC";

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");



    private static final byte[] IV =
                    { 16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74 };

    private Cipher encryptCipher;

    private Cipher decryptCipher;

    private static StringCipher instance = null;

    public static synchronized StringCipher getInstance(Context context) {
        if(instance==null){
            instance =  new StringCipher(Common.keyBytes, context.getPackageName(),
                            Settings.Secure.getString(context.getContentResolver(),
                                            Settings.Secure.ANDROID_ID));
        }
        return instance;
    }

    /**
     * The password is packageName followed by deviceUUID, so a null deviceUUID joins as the text
     * "null". It is run through 1024 iterations with SALT to produce a 256-bit key. Key-factory
     * and cipher setup errors are rethrown as RuntimeException.
     */
    public StringCipher(byte[] SALT, String packageName, String deviceUUID){
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            SecretKey key =
                            factory.generateSecret(new PBEKeySpec((packageName + deviceUUID).toCharArray(),
                                            SALT, 1024, 256));

            SecretKeySpec encryptSpec = new SecretKeySpec(key.getEncoded(), "AES");

            encryptCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // Both ciphers get the same key and IV, which lets decryptCipher reverse what
            // encryptCipher produces. doFinal returns each cipher to this initialized state, so it
            // is ready for the next call.
            encryptCipher.init(Cipher.ENCRYPT_MODE, encryptSpec, new IvParameterSpec(IV));

            decryptCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            decryptCipher.init(Cipher.DECRYPT_MODE, encryptSpec, new IvParameterSpec(IV));
        }
        catch (final GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        } catch (Exception e){
            LOG.error("CryptoObfuscator Exception: "+e.toString());
        }
    }

    /**
     * The input's UTF-8 bytes are padded to a multiple of 16, encrypted and Base64-encoded without
     * line breaks. For example, a 5-byte string pads to 16 bytes and gives 24 Base64 characters.
     * Null input or any exception gives null.
     */
    public String encrypt(String unencrypted) {
        String encryptedValue = null;
        if (unencrypted == null)
            return null;
        try {
            encryptedValue =
                            Base64.encodeToString(encryptCipher.doFinal(unencrypted.getBytes(CHARSET)),
                                            Base64.NO_WRAP);
        } catch (IllegalBlockSizeException e) {
            LOG.error(e.toString());
        } catch (BadPaddingException e) {
            LOG.error(e.toString());
        } catch (UnsupportedEncodingException e) {
            LOG.error(e.toString());
        } catch (Exception e){
            LOG.error("CryptoObfuscator:encrypt Exception: " + e.toString());
        }

        return encryptedValue;
    }

    /**
     * Reverses encrypt by Base64-decoding, decrypting and reading the result as UTF-8. Malformed
     * Base64 or data whose padding check fails is logged and returns null.
     */
    public String decrypt(String encrypted) {
        String decryptedValue = null;
        if (encrypted == null)
            return null;
        try {
            byte[] result = Base64.decode(encrypted, Base64.NO_WRAP);
            decryptedValue = new String(decryptCipher.doFinal(result), CHARSET);
        } catch (UnsupportedEncodingException e) {
            LOG.error(e.toString());
        } catch (IllegalBlockSizeException e) {
            LOG.error(e.toString());
        } catch (BadPaddingException e) {
            LOG.error(e.toString());
        } catch (Exception e){
            LOG.error("CryptoObfuscator:decrypt Exception: "+e.toString());
        }

        return decryptedValue;
    }
}
