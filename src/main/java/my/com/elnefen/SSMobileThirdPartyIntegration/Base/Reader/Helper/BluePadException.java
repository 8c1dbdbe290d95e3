package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper;

/**
 * A Bluepad command that the reader answered with a non-zero status, or did not answer (0xFF).
 */
public class BluePadException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public BluePadException(int errorCode) {
        super(String.format("Bluepad command failed with status 0x%02X", errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
