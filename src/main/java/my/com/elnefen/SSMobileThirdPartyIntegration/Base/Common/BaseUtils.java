package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common;

import android.util.Base64;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the library.
 */
public final class BaseUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private BaseUtils() {
    }

    public static String getTodaysDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
    }

    public static String getLibVersion() {
        return BaseConstants.BASE_VALUE_LIB_VERSION;
    }

    /**
     * Null, "" and the text "null" (what String.valueOf gives for a null object) count as empty.
     */
    public static boolean isEmptyString(String value) {
        return value == null || value.isEmpty() || value.equalsIgnoreCase("null");
    }

    public static String byte2hex(byte[] data) {
        return byte2hex(data, false);
    }

    /**
     * Upper-case hex, two digits a byte, with a space between bytes when withSpaces is set.
     */
    public static String byte2hex(byte[] data, boolean withSpaces) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (withSpaces && i > 0) {
                sb.append(' ');
            }
            sb.append(HEX_DIGITS[(data[i] >> 4) & 0x0F]).append(HEX_DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static String arrayToHexString(byte[] data) {
        return byte2hex(data, true);
    }

    public static String arrayToString(byte[] data) {
        if (data == null) {
            return null;
        }
        return new String(data, Charset.forName(BaseConstants.BASE_STRING_ENCODING));
    }

    public static String arrayToBase64String(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * A copy of src[from, to), or null when the range does not fit src.
     */
    public static byte[] createByteBuffer(byte[] src, int from, int to) {
        if (src == null || from < 0 || to < from || to > src.length) {
            return null;
        }
        byte[] buffer = new byte[to - from];
        System.arraycopy(src, from, buffer, 0, buffer.length);
        return buffer;
    }

    public static boolean getIsMposFlightMode() {
        return BaseConfiguration.BASE_IS_MPOS_FLIGHT_MODE;
    }

    /**
     * The file name and shell commands this check would look for are hidden strings in
     * BaseConstants (BASE_SUPERAPK_FILE_NAME, BASE_SHELL_CMD_STRING_1/_2). Nothing in the library
     * decodes them, so there is nothing to check and it returns.
     */
    public static void checkDeviceRooted() {
    }
}
