/*
 * Base class for reader handlers that gives each of the four reader interfaces a default body and
 * keeps the state they share. Subclasses call the protected raise methods when the device reports
 * an event. These update the connected, card-ready, serial and model fields and then forward the
 * event to the delegate set with setDelegate. Most interface methods do nothing or return a fixed
 * value until a subclass overrides them. The print line methods work on an in-memory list that
 * initPrinter empties.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseEnums;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BluetoothAdapterHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BufferParser;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf.IBluetoothMethod;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf.IMagStripeMethod;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf.IPrinterMethod;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf.IReaderMethod;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationRequestVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationResponseVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO;

public class IReader implements
    IReaderMethod, IBluetoothMethod, IMagStripeMethod, IPrinterMethod {

  public interface BaseReaderTypeHandlerDelegate {

    void baseReaderTypeHandlerDidConnected(IReader readerType);

    void baseReaderTypeHandlerDidDisconnected(IReader readerType);

    void readerGotTransactionResult(ThirdPartyIntegrationResponseVO responseVO);

    void baseReaderTypeHandlerDidReceiveSwipe(IReader readerType);

    void baseReaderTypeHandlerDidReceiveMagStripeData(IReader readerType, byte[] magStripeData);

    void baseReaderTypeHandlerWaitForCardTimeOut(IReader readerType);

    void printerFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus thirdPartyPrintingStatus);
  }

  /**
   * Created empty in the constructor and changed only through the print line methods below; lines
   * keep the order in which they were added.
   */
  private List<ThirdPartyPrintLineVO> printLines;

  protected IReader() {
    printLines = new ArrayList<ThirdPartyPrintLineVO>();
  }

  protected String readerSerialNumber = null;

  protected String readerDeviceModel = null;

  private boolean isCardReady = false;

  private boolean isReaderConnected = false;

  private boolean isWaitForCard = false;

  /**
   * Null until setReaderType is called; both accessors are final, so subclasses cannot change how
   * the type is stored.
   */
  private BaseEnums.ReaderHandlerType readerType;

  /**
   * raiseReaderConnected, raiseReaderDisconnected, raiseReceiveSwipe, raiseReceiveMagStripeData
   * and raiseWaitForCardTimeOut call this without a null check, so setDelegate must run first or
   * they throw NullPointerException. Only raiseReaderGotTransactionResult and
   * raisePrinterFinishedPrinting check for null.
   */
  private BaseReaderTypeHandlerDelegate delegate = null;

  public void setDelegate(BaseReaderTypeHandlerDelegate delegate) {
    this.delegate = delegate;
  }

  public boolean isCardReady() {

    return isCardReady;
  }

  /**
   * The reader argument is not used here or in setReaderConnected; only the flag is stored.
   */
  public void setCardReady(boolean aCardReady, IReader readerType) {

    isCardReady = aCardReady;
  }

  public boolean isReaderConnected() {

    return this.isReaderConnected;
  }

  public void setReaderConnected(boolean isConnected, IReader readerType) {

    this.isReaderConnected = isConnected;
  }

  public boolean isWaitForCard() {

    return this.isWaitForCard;
  }

  public void setIsWaitForCard(boolean isWaitForCard) {

    this.isWaitForCard = isWaitForCard;
  }

  final public BaseEnums.ReaderHandlerType getReaderType() {

    return this.readerType;
  }

  final public void setReaderType(BaseEnums.ReaderHandlerType rtype) {

    this.readerType = rtype;
  }

  public void resetSerialNumber() {

    readerSerialNumber = null;
  }

  public void resetDeviceModel() {

    readerDeviceModel = null;
  }

  protected void raiseReaderConnected() {

    // The flag is set before notifying, so isReaderConnected is already true inside the delegate
    // callback.
    setReaderConnected(true, this);
    delegate.baseReaderTypeHandlerDidConnected(this);
  }

  protected void raiseReaderDisconnected() {

    // State is cleared before the delegate is told, so the callback already sees not connected, no
    // card ready, and a null serial number and model.
    setReaderConnected(false, this);
    setCardReady(false, this);
    resetSerialNumber();

    resetDeviceModel();
    delegate.baseReaderTypeHandlerDidDisconnected(this);
  }

  public void raiseReaderGotTransactionResult(ThirdPartyIntegrationResponseVO responseVO) {

    if (this.delegate != null) {
      this.delegate.readerGotTransactionResult(responseVO);
    }
  }

  protected void raiseReceiveSwipe() {
    delegate.baseReaderTypeHandlerDidReceiveSwipe(this);
  }

  protected void raiseReceiveMagStripeData(byte[] magStripeData) {
    delegate.baseReaderTypeHandlerDidReceiveMagStripeData(this, magStripeData);
  }

  protected void raiseWaitForCardTimeOut() {
    delegate.baseReaderTypeHandlerWaitForCardTimeOut(this);
  }

  public void raisePrinterFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus stats) {
    if (this.delegate != null) {
      this.delegate.printerFinishedPrinting(stats);
    }
  }

  /*
   * IReaderMethod
   * Basic API to initial reader and to start or cancel transactions again
   */

  @Override
  public boolean initReader(Context ctx) {

    // Default for readers that do not override it; waitForCard and cancelWaitForCard below also
    // return false by default.
    return false;
  }

  @Override
  public boolean waitForCard() {

    return false;
  }

  @Override
  public boolean cancelWaitForCard() {

    return false;
  }

  @Override
  public String getSerialNumber() {
    // Null until a subclass sets readerSerialNumber, and null again after raiseReaderDisconnected.
    return readerSerialNumber;
  }

  @Override
  public void handleReaderEnterBackground() {

  }

  /**
   * Override by subclass if integration required
   * @param readerWorkFlowState
   */
  @Override
  public void setReaderWorkFlowState(BaseEnums.ReaderWorkFlowState readerWorkFlowState) {

  }

  /**
   * Override by subclass if integration required
   */
  @Override
  public void setReaderReady() {

  }

  @Override
  public void getTransactionStatus(ThirdPartyIntegrationRequestVO requestVO) {

  }

  /*
   * IBluetoothMethod
   * Basic API to handle bluetooth connection and communicate with connection object
   */

  @Override
  public boolean didReceivedBTData(byte[] data, boolean timeOut) {

    // The default ignores both the data and the timeout flag and returns true.
    return true;
  }

  @Override
  public int performHandshakeWithDevice(BluetoothAdapterHandler btHandler) {

    // The default leaves btHandler untouched and returns -1; getBufferParser below likewise
    // returns null unless overridden.
    return -1;
  }


  @Override
  public void disconnectBlueToothDevice() {

  }

  @Override
  public BufferParser getBufferParser() {

    return null;
  }

  /*
   * IMagStripeMethod
   * Basic API to handle Mag Stripe data
   */

  @Override
  public void readMagStripeData() {

  }

  @Override
  public void stopReadMagStripeData() {
  }

  /*
   * IPrinterMethod
   * Basic API to control printer of the reader
   */

  @Override
  public void initPrinter() {
    // Empties this list in place; copies already returned by getAllPrintLineVO keep their lines.
    this.printLines.clear();
  }

  @Override
  public boolean addPrintLine(ThirdPartyPrintLineVO printLinesVO) {
    if (this.printLines != null) {
      // Duplicates and null are accepted, and ArrayList.add returns true for each of them.
      return this.printLines.add(printLinesVO);
    }
    return false;
  }

  @Override
  public void startPrinting() {

  }

  @Override
  public List<ThirdPartyPrintLineVO> getAllPrintLineVO() {
    if (this.printLines != null) {
      // Returns a new list, so callers can add or remove entries without changing this reader's
      // lines; the line objects themselves are shared.
      List<ThirdPartyPrintLineVO> listPrint = new ArrayList<ThirdPartyPrintLineVO>();
      listPrint.addAll(printLines);

      return listPrint;
    }
    return null;
  }

  @Override
  public boolean removePrintLine(int index) {
    if (this.printLines != null) {
      try {
        // Removes by position and shifts later lines down by one; an out-of-range index returns
        // false instead of throwing, and so does removing a stored null.
        ThirdPartyPrintLineVO thirdPartyPrintLineVO = this.printLines.remove(index);

        return (thirdPartyPrintLineVO != null);
      } catch(IndexOutOfBoundsException e) {
        return false;
      }
    }
    return false;
  }

  @Override
  public boolean removePrintLine(ThirdPartyPrintLineVO printLineVO) {
    if (this.printLines != null) {
      // Removes only the first line that is equal to the argument by equals.
      return this.printLines.remove(printLineVO);
    }
    return false;
  }

  @Override
  public ThirdPartyPrintLineVO getPrintLineVO(int index) {
    if (this.printLines != null) {
      try {
        // An out-of-range index gives null, the same result as a stored null line.
        return this.printLines.get(index);
      } catch(IndexOutOfBoundsException e) {
        return null;
      }
    }
    return null;
  }

  @Override
  public List<ThirdPartyPrintLineVO> getPrintLineVO(String content) {
    if (this.printLines != null) {
      List<ThirdPartyPrintLineVO> printLineVOs = new ArrayList<ThirdPartyPrintLineVO>();

      for (ThirdPartyPrintLineVO printLineVO : this.printLines) {
        // Exact, case-sensitive match; a stored line with null content makes this throw
        // NullPointerException, and no match gives an empty list, not null.
        if (printLineVO.getContent().equals(content)) {
          printLineVOs.add(printLineVO);
        }
      }
      return printLineVOs;
    }
    return null;
  }
}
