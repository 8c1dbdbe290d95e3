/*
 * Tests SecurityHandler's static helpers: AES-256 text encryption with a base64 key and hex
 * output, SHA-256 hashing, and the reader path. On that path, frames pass through unchanged until
 * setSharedAESKeyForReader stores a session key, and after that they are encrypted and decrypted
 * with it. The reader key is static state, so it is cleared after every test.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConstants;

@RunWith(RobolectricTestRunner.class)
public class SecurityHandlerTest {

    private static final String KEY = BaseConstants.BASE_KEY_AES256;
    /**
     * A second base64-encoded 32-byte key that differs from KEY, used to show that decrypting with
     * the wrong key fails.
     */
    private static final String OTHER_KEY = Base64.getEncoder().encodeToString(new byte[32]);

    @After
    public void clearReaderKey() {
        // Without this, a session key set in one test would make later tests encrypt their reader
        // frames.
        SecurityHandler.setSharedAESKeyForReader(null);
    }

    @Test
    public void encryptsTextDeterministicallyAndDecryptsItBack() {
        String cipherText = SecurityHandler.processAes256Encryption("amount", KEY);
        // Equal inputs give equal output, which is what lets a reader of encrypted Intent extras
        // find a value by encrypting its name.
        assertEquals(cipherText, SecurityHandler.processAes256Encryption("amount", KEY));
        // Six plaintext bytes fit in one 16-byte block, which is 32 characters as hex.
        assertEquals(32, cipherText.length());
        assertFalse(cipherText.contains("amount"));
        assertEquals("amount", SecurityHandler.processAes256Decryption(cipherText, KEY));
    }

    @Test
    public void givesNullForAWrongKeyOrGarbage() {
        String cipherText = SecurityHandler.processAes256Encryption("thirdPartyRequest", KEY);
        assertNull(SecurityHandler.processAes256Decryption(cipherText, OTHER_KEY));
        // Each bad input gives null instead of throwing: text that isn't hex, an odd-length
        // string, and well-formed hex that doesn't decrypt under KEY.
        assertNull(SecurityHandler.processAes256Decryption("not hex at all!", KEY));
        assertNull(SecurityHandler.processAes256Decryption("ABC", KEY));
        assertNull(SecurityHandler.processAes256Decryption("00112233445566778899AABBCCDDEEFF", KEY));
        // A key that is not a usable AES-256 key makes encryption give null as well.
        assertNull(SecurityHandler.processAes256Encryption("amount", "short key"));
    }

    @Test
    public void hashesWithSha256() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SecurityHandler.processSHA256Hashing("abc"));
    }

    @Test
    public void passesReaderFramesThroughUntilASessionKeyIsSet() throws Exception {
        byte[] frame = {1, 2, 3};
        // With no session key stored, the outgoing frame comes back unchanged.
        assertArrayEquals(frame, SecurityHandler.processSecurityRequestForReader(frame));

        byte[] sessionKey = new byte[32];
        Arrays.fill(sessionKey, (byte) 7);
        SecurityHandler.setSharedAESKeyForReader(Base64.getEncoder().encodeToString(sessionKey));
        byte[] encrypted = SecurityHandler.processSecurityRequestForReader(frame);
        // Once a base64 session key is stored, requests are encrypted exactly as the aes helper
        // does it under that key, and responses are decrypted back.
        assertArrayEquals(aes(Cipher.ENCRYPT_MODE, sessionKey, frame), encrypted);
        assertArrayEquals(frame, SecurityHandler.processSecurityResponseForReader(encrypted));

        SecurityHandler.setSharedAESKeyForReader(null);
        // After the key is cleared, responses pass through untouched and are no longer decrypted.
        assertArrayEquals(encrypted, SecurityHandler.processSecurityResponseForReader(encrypted));
    }

    @Test
    public void decryptsTheKeyExchangeReplyWithTheLibraryKey() throws Exception {
        byte[] reply = {0, 0, 2, 9, 9};
        byte[] libraryKey = Base64.getDecoder().decode(KEY);
        // The key-exchange reply is decrypted with the library key from BASE_KEY_AES256, not with
        // a session key; the byte-array overload of processAes256Decryption does the same.
        assertArrayEquals(reply, SecurityHandler.processSecurityInitResponseForReader(aes(Cipher.ENCRYPT_MODE, libraryKey, reply)));
        assertArrayEquals(reply, SecurityHandler.processAes256Decryption(aes(Cipher.ENCRYPT_MODE, libraryKey, reply), KEY));
    }

    /** AES-256, CBC with a zero IV and PKCS#5 padding, as the readers use it. */
    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }
}
