package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common;

/**
 * Library settings.
 */
public final class BaseConfiguration {

    /**
     * The reader types BaseReaderHandler creates, tried in this order at each connection. D210
     * shares D200's handler, so D200 stands for both.
     */
    public static final BaseEnums.ReaderHandlerType[] BASE_READER_TYPES = {
            BaseEnums.ReaderHandlerType.ReaderHandlerTypeD200,
            BaseEnums.ReaderHandlerType.ReaderHandlerTypeBluepad,
            BaseEnums.ReaderHandlerType.ReaderHandlerTypeBP5000
    };

    /**
     * How mag-stripe data reaches the delegate. A caller may pick TGV.
     */
    public static BaseConstants.MAGSTRIPE_RESULT_TYPE SELECTED_MAGSTRIPE_RESULT_TYPE = BaseConstants.MAGSTRIPE_RESULT_TYPE.DEFAULT;

    /**
     * MPOS flight (offline) mode: BP5000 readers exchange a shared key and encrypt their frames
     * only while it is on.
     */
    public static final boolean BASE_IS_MPOS_FLIGHT_MODE = true;

    private BaseConfiguration() {
    }
}
