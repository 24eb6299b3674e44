/*
 * Checks the string helpers used across the app. StringCipher, built from the context, gives the
 * same output for the same input; DigestUtil.AesCoder gives a different output on each call.
 * StPattern's address checks are covered too, along with the name and address split done by Spid.
 */
package com.galsario.remote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galsario.remote.crypto.DigestUtil;
import com.galsario.remote.crypto.StringCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Equal inputs seal to equal text, so sealed values can be compared directly. A foreign string
     * and a null input both decrypt to null rather than throwing.
     */
    @Test
    public void stringCipherRoundTripsAndRejectsForeignText() {
        StringCipher cipher = StringCipher.getInstance(context);
        String sealed = cipher.encrypt("p@ss wörd");
        assertNotEquals("p@ss wörd", sealed);
        assertEquals(sealed, cipher.encrypt("p@ss wörd"));
        assertEquals("p@ss wörd", cipher.decrypt(sealed));
        assertNull(cipher.decrypt("bm90IHNlYWxlZA=="));
        assertNull(cipher.decrypt(null));
    }

    /**
     * Two encryptions of the same text differ, yet each one decrypts with only the key and the
     * sealed string. A different key yields null.
     */
    @Test
    public void aesCoderRoundTripsWithAFreshIvEachTime() {
        String sealed = DigestUtil.AesCoder.encrypt("key", "p@ss");
        assertEquals("p@ss", DigestUtil.AesCoder.decrypt("key", sealed));
        assertNotEquals(sealed, DigestUtil.AesCoder.encrypt("key", "p@ss"));
        assertNull(DigestUtil.AesCoder.decrypt("other key", sealed));
    }

    /**
     * isValidAddress accepts an IP or host with an optional port, and an https URL with a trailing
     * slash. It rejects plain http, an empty port, spaces and a path, while isValidUrl does accept
     * the path. Spid splits at '@'; without one, the whole text is the name and the address is "".
     */
    @Test
    public void addressPatternsAndNicknames() {
        assertTrue(StPattern.isValidAddress("127.0.0.1:8443"));
        assertTrue(StPattern.isValidAddress("https://sc.school.example/"));
        assertFalse(StPattern.isValidAddress("http://sc.school.example"));
        assertFalse(StPattern.isValidAddress("sc.school.example:"));
        assertFalse(StPattern.isValidAddress("sc school"));
        assertFalse(StPattern.isValidAddress("sc.school.example/api"));
        assertTrue(StPattern.isValidUrl("sc.school.example/api"));
        assertTrue(StPattern.isIpAddress("10.0.0.255"));
        assertFalse(StPattern.isIpAddress("10.0.0.256"));
        assertFalse(StPattern.isIpAddress("sc.school.example"));

        Spid spid = new Spid("Ann@sc.school.example:8443");
        assertEquals("Ann", spid.getName());
        assertEquals("sc.school.example:8443", spid.getAddress());
        spid = new Spid("Ann B.");
        assertEquals("Ann B.", spid.getName());
        assertEquals("", spid.getAddress());
    }
}
