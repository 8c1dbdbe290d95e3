/*
 * Declares the reader-level operations: initialising with an Android Context, waiting for or
 * cancelling a card, reading the serial number, handling the app going to the background, and
 * querying a transaction's status.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf;

import android.content.Context;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseEnums;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationRequestVO;

/**
 * Basic API to initialise a reader and to start or cancel transactions.
 */
public interface IReaderMethod {

    boolean initReader(Context ctx);

    boolean waitForCard();

    boolean cancelWaitForCard();

    String getSerialNumber();

    void handleReaderEnterBackground();

    void setReaderWorkFlowState(BaseEnums.ReaderWorkFlowState readerWorkFlowState);

    /**
     * In BluepadHandler this is setReaderWorkFlowState with the Ready state, which shows the
     * reader's initial screen.
     */
    void setReaderReady();

    void getTransactionStatus(ThirdPartyIntegrationRequestVO requestVO);
}
