/*
 * Callbacks through which a reader handler reports connection changes, swipes, raw stripe bytes,
 * transaction results and the end of printing to the object registered with
 * ThirdPartyReaderHandler.setDelegate.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared.Reader;

import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationResponseVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO;

public interface ThirdPartyReaderHandlerDelegate {
    public void readerHandlerDidConnected();

    public void readerHandlerDidDisconnected();

    public void readerHandlerDidReaderConnectingInProgress();

    public void readerHandlerDidConnectionFailed();

    public void readerHandlerDidReceiveSwipe();

    public void readerHandlerDidReceiveMagStripeData(final byte[] pMagStripeData);

    public void readerGotTransactionResult(ThirdPartyIntegrationResponseVO pResponseVO);

    public void printerFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus status);
}
