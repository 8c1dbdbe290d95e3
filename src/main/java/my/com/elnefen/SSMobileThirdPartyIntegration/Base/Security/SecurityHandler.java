package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Security;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConstants;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseUtils;

/**
 * AES-256 (CBC, PKCS#5 padding, a fixed zero IV, so equal input gives equal output) for Intent
 * extras and reader frames, and SHA-256 for web hashes. Keys are given in Base64. Bad input gives
 * null.
 */
public final class SecurityHandler {

    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] AES_IV = new byte[16];
    private static final Charset CHARSET = Charset.forName(BaseConstants.BASE_STRING_ENCODING);

    /**
     * The session key shared with the connected reader, null until a key exchange sets it.
     */
    private static byte[] sharedReaderKey = null;

    private SecurityHandler() {
    }

    /**
     * Text in, upper-case hex of the cipher text out.
     */
    public static String processAes256Encryption(String data, String base64Key) {
        if (data == null) {
            return null;
        }
        return BaseUtils.byte2hex(processAes256(Cipher.ENCRYPT_MODE, data.getBytes(CHARSET), decodeKey(base64Key)));
    }

    /**
     * Hex cipher text in, the text out.
     */
    public static String processAes256Decryption(String hexData, String base64Key) {
        byte[] plain = processAes256(Cipher.DECRYPT_MODE, hexToBytes(hexData), decodeKey(base64Key));
        return plain == null ? null : new String(plain, CHARSET);
    }

    public static byte[] processAes256Decryption(byte[] data, String base64Key) {
        return processAes256(Cipher.DECRYPT_MODE, data, decodeKey(base64Key));
    }

    /**
     * Lower-case hex of the SHA-256 digest of the UTF-8 text.
     */
    public static String processSHA256Hashing(String data) {
        if (data == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(CHARSET));
            return BaseUtils.byte2hex(digest).toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the reader's session key; null clears it.
     */
    public static synchronized void setSharedAESKeyForReader(String base64Key) {
        sharedReaderKey = decodeKey(base64Key);
    }

    /**
     * Encrypts a frame payload with the session key; unchanged while no key is set.
     */
    public static byte[] processSecurityRequestForReader(byte[] data) {
        byte[] key = getSharedReaderKey();
        return key == null ? data : processAes256(Cipher.ENCRYPT_MODE, data, key);
    }

    /**
     * Decrypts a frame payload with the session key; unchanged while no key is set.
     */
    public static byte[] processSecurityResponseForReader(byte[] data) {
        byte[] key = getSharedReaderKey();
        return key == null ? data : processAes256(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * Decrypts the key-exchange reply, which the reader encrypts with the library's own key.
     */
    public static byte[] processSecurityInitResponseForReader(byte[] data) {
        return processAes256Decryption(data, BaseConstants.BASE_KEY_AES256);
    }

    private static synchronized byte[] getSharedReaderKey() {
        return sharedReaderKey;
    }

    private static byte[] processAes256(int mode, byte[] data, byte[] key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(AES_IV));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] decodeKey(String base64Key) {
        if (base64Key == null) {
            return null;
        }
        try {
            byte[] key = Base64.decode(base64Key, Base64.DEFAULT);
            return key.length == 32 ? key : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
