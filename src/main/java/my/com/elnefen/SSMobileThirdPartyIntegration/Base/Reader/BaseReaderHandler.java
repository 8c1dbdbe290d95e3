/*
 * Routes every reader, Bluetooth, magnetic-stripe and printer call to one reader handler chosen
 * from the configured supported reader types, and relays that reader's callbacks to this handler's
 * delegate. The constructor registers each supported type in a static map, and with a single type
 * that reader is active at once. With several types the active reader stays null until a Bluetooth
 * link is up and a handshake matches one, after which the connected callback makes it active.
 * Bluetooth data arriving during and after the handshake goes to whichever reader is active at
 * that moment. Most callbacks are reposted through SharedHandler.runOnUiThread before the delegate
 * is called.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConfiguration;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConstants;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseEnums;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BluetoothAdapterHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BufferParser;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.SharedHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf.IBluetoothMethod;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf.IMagStripeMethod;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf.IPrinterMethod;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf.IReaderMethod;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.Reader.ThirdPartyReaderHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationRequestVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationResponseVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO;

public class BaseReaderHandler extends ThirdPartyReaderHandler
        implements
        IReader.BaseReaderTypeHandlerDelegate,
        BluetoothAdapterHandler.BluetoothAdapterHandlerDelegate,
        IReaderMethod,
        IBluetoothMethod,
        IMagStripeMethod,
        IPrinterMethod
{

    /**
     * Target of every forwarded call; null means no reader is chosen yet, which only stays so with
     * more than one supported type.
     */
    private IReader           activeReader;
    /**
     * Candidate reader while performHandshakeWithDevice runs; it is set back to null when the
     * handshake ends and in the connected callback.
     */
    private IReader           tempActiveReader;

    /**
     * Static registry keyed by getReaderTypeName(), so every instance shares it and each
     * construction puts the same keys again.
     */
    private static HashMap<Object, IReader> multiton = new HashMap<Object, IReader>();
    private static                BaseEnums.ReaderHandlerType[] supportedReaders   = BaseConfiguration.BASE_READER_TYPES;
    private                       boolean    isReaderRequiresFirmwareUpdate  = false;
    /**
     * Set when a Bluetooth link is established and cleared on connect, disconnect, failure or
     * failed handshake; it stops a second connect request while a handshake is pending.
     */
    private                       boolean    isReaderConnecting  = false;

    public BaseReaderHandler()
    {
        // The loop fills the registry; only when exactly one entry results is a reader made active
        // here.
        tempActiveReader = null;

        for(BaseEnums.ReaderHandlerType cur : supportedReaders){
            IReader curReader = this.getReaderHandler(cur);
            multiton.put(cur.getReaderTypeName(), curReader);
        }

        if(multiton.size()==1) {
            activeReader = multiton.get(supportedReaders[0].getReaderTypeName());
        }else{
            activeReader = null;
        }
    }

    public static final BaseReaderHandler getInstance() {
        // Casts the shared base instance, so a ClassCastException follows if that instance is not
        // a BaseReaderHandler.
        return (BaseReaderHandler)ThirdPartyReaderHandler.getInstance();
    }

    //*************************************************************************************//
    //public method
    public IReader getActiveReader(){
        return activeReader;
    }

    /**
     * Maps a type to its handler, where D200 and D210 both use D200Handler, and then makes this
     * class the handler's delegate and tags it with the requested type.
     */
    private IReader getReaderHandler(BaseEnums.ReaderHandlerType type){
        IReader reader = null;
        switch(type){
            case ReaderHandlerTypeD200:
            case ReaderHandlerTypeD210:
                reader = D200Handler.getInstance();
                break;
            case ReaderHandlerTypeBluepad:
                reader = BluepadHandler.getInstance();
                break;
            case ReaderHandlerTypeBP5000:
                reader = BP5000Handler.getInstance();
                break;
        }
        // A type with no case leaves reader null and fails here with junit's AssertionFailedError
        // instead of returning null.
        Assert.assertNotNull(reader);
        reader.setDelegate(this);
        reader.setReaderType(type);
        return reader;
    }
    //private method
    private boolean isMultipleReaders(){
        // Decided by the configured type count, not by the registry size, so it stays fixed for
        // the process.
        if(supportedReaders.length > 1){
            return true;
        }
        return false;
    }

    //*************************************************************************************//
    //Reader Handler Methods
    protected final void reset()
    {
        // Clears card-ready and connected state and the identity data of the active reader;
        // nothing happens when no reader is active.
        if(activeReader==null) return;
        activeReader.setCardReady(false,activeReader);
        activeReader.setReaderConnected(false, activeReader);
        resetSerialNumber(activeReader);
        resetDeviceModel(activeReader);
    }

    protected void resetSerialNumber(IReader readerType)
    {
        // With several readers only the active one may be reset, so a stale callback from another
        // reader changes nothing; with one reader the active reader is reset whatever is passed.
        if(isMultipleReaders()){
            if(activeReader == readerType){
                if(activeReader==null) return;
                activeReader.resetSerialNumber();
            }
        }else{
            if(activeReader==null) return;
            activeReader.resetSerialNumber();
        }
    }

    protected void resetDeviceModel(IReader readerType)
    {
        // Same rule as resetSerialNumber: with several readers the argument must be the active
        // reader.
        if(isMultipleReaders()){
            if(activeReader == readerType){
                if(activeReader==null) return;
                activeReader.resetDeviceModel();
            }
        }else {
            if(activeReader==null) return;
            activeReader.resetDeviceModel();
        }
    }

    //*************************************************************************************//
    //Getter / Setter
    @Override
    public boolean isReaderConnected() {
        // Also guards the printer and transaction methods below: a false result covers the case of
        // no active reader.
        if(activeReader==null) return false;
        return  activeReader.isReaderConnected();
    }

    //*************************************************************************************//
    //BaseReaderTypeHandlerDelegate
    @Override
    public void baseReaderTypeHandlerDidConnected(final IReader readerType) {
        // Cleared on the calling thread before the UI-thread post, so a new connect request is
        // accepted even before the delegate hears of this one.
        isReaderConnecting = false;
        SharedHandler
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With several readers the first reader to report while none is active
                        // becomes active; later reports from other readers are ignored and the
                        // delegate is not told again.
                        if(isMultipleReaders()) {
                            if (activeReader == null) {
                                activeReader = readerType;
                                BaseReaderHandler.this.delegate.readerHandlerDidConnected();
                            }
                        }else {
                            BaseReaderHandler.this.delegate.readerHandlerDidConnected();
                        }
                        tempActiveReader = null;
                    }
                });
    }


    @Override
    public void baseReaderTypeHandlerDidDisconnected(final IReader readerType){
        isReaderConnecting = false;
        SharedHandler
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Only a disconnect from the active reader counts; with several readers
                        // the slot is then emptied so the next handshake can pick any reader.
                        if(activeReader==readerType) {
                            BaseReaderHandler.this.reset();
                            BaseReaderHandler.this.delegate.readerHandlerDidDisconnected();
                            BaseReaderHandler.this.disconnectBlueToothDevice();
                            if (isMultipleReaders()) {
                                activeReader = null;
                            }
                        }
                    }
                });
    }

    @Override
    public void readerGotTransactionResult(final ThirdPartyIntegrationResponseVO vo){
        SharedHandler
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips delivery when no delegate is set.
                        if(BaseReaderHandler.this.delegate!=null)
                            BaseReaderHandler.this.delegate.readerGotTransactionResult(vo);
                    }
                });

    }

    @Override
    public void baseReaderTypeHandlerDidReceiveSwipe(final IReader readerType)
    {
        SharedHandler
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Swipes from a reader that is not active are dropped.
                        if(activeReader==readerType) {
                            BaseReaderHandler.this.delegate.readerHandlerDidReceiveSwipe();
                        }
                    }
                });
    }

    @Override
    public void baseReaderTypeHandlerDidReceiveMagStripeData(final IReader readerType, final byte[] magStripeData)
    {
        SharedHandler
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(activeReader==readerType) {
                            // Decoded with the platform default charset, and the result sent to
                            // the delegate is encoded back with the same charset.
                            String formattedMagStripeData = new String(magStripeData);
                            // Only the TGV result type is reshaped; any other type passes the raw
                            // string through unchanged.
                            switch(BaseConfiguration.SELECTED_MAGSTRIPE_RESULT_TYPE){
                                case TGV:
                                    // First try track 1: splitting "%X?" on '%' or '?' gives ["",
                                    // "X"], and X is kept only when it has the cashier length and
                                    // starts with the cashier prefix; a right-length field without
                                    // that prefix yields null with no track 2 attempt.
                                    if(formattedMagStripeData!=null && formattedMagStripeData.length() > 0){
                                        String[] arrFormattedMagStripeData = formattedMagStripeData.split("\\%|\\?");
                                        if(arrFormattedMagStripeData.length>1 && arrFormattedMagStripeData[1].length()==BaseConstants.BASE_MAGSTRIPE_TGV_DATA_CASHIER_LENGTH){
                                            formattedMagStripeData = arrFormattedMagStripeData[1];
                                            if(!formattedMagStripeData.startsWith(BaseConstants.BASE_MAGSTRIPE_TGV_DATA_CASHIER_PREFIX)){
                                                formattedMagStripeData = null;
                                            }
                                        }else{
                                            // Track 2 fallback: text between ';' and '?' must be
                                            // exactly 12 characters, e.g. ";123456789012?", also
                                            // after a track 1. If no ';' exists, the whole raw
                                            // string passes through unchanged.
                                            arrFormattedMagStripeData = formattedMagStripeData.split(";");
                                            if(arrFormattedMagStripeData.length>1) {
                                                formattedMagStripeData = arrFormattedMagStripeData[1].split("\\?", -1)[0];
                                                if(formattedMagStripeData.length()!=BaseConstants.BASE_MAGSTRIPE_TGV_DATA_MEMBER_LENGTH) {
                                                    formattedMagStripeData = null;
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                            // A null result is reported to the delegate as a null array, so it can
                            // tell a rejected card from empty data.
                            if(formattedMagStripeData==null){
                                BaseReaderHandler.this.delegate.readerHandlerDidReceiveMagStripeData(null);
                            }else {
                                BaseReaderHandler.this.delegate.readerHandlerDidReceiveMagStripeData(formattedMagStripeData.getBytes());
                            }
                        }
                    }
                });
    }

    @Override
    public void baseReaderTypeHandlerWaitForCardTimeOut(final IReader readerType)
    {

    }

    /**
     * Skips delivery when no delegate is set.
     */
    @Override
    public void printerFinishedPrinting(final ThirdPartyPrintLineVO.ThirdPartyPrintingStatus stats)
    {
        SharedHandler
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(BaseReaderHandler.this.delegate!=null)
                            BaseReaderHandler.this.delegate.printerFinishedPrinting(stats);
                    }
                });
    }

    //*************************************************************************************//
    //BluetoothAdapterHandler.BluetoothAdapterHandlerDelegate
    @Override
    public void bluetoothConnectionEstablished(BluetoothAdapterHandler sender, BluetoothSocket mmSocket, BluetoothDevice mmDevice) {
        // Marked as connecting before the handshake so connectBlueToothDevice ignores further
        // requests while it runs.
        isReaderConnecting  = true;
        SharedHandler
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(BaseReaderHandler.this.delegate!=null)
                            BaseReaderHandler.this.delegate.readerHandlerDidReaderConnectingInProgress();
                    }
                });
        // The handshake runs on the thread that delivered this callback, after the progress notice
        // has been posted.
        performHandshakeWithDevice(sender);
    }

    @Override
    public void bluetoothConnectionFailed(BluetoothAdapterHandler sender){
        isReaderConnecting = false;
        SharedHandler
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseReaderHandler.this.delegate.readerHandlerDidConnectionFailed();
                    }
                });
    }

    @Override
    public boolean bluetoothConnectionDidReceiveData(BluetoothAdapterHandler sender,byte[] data, boolean async){
        // During the handshake activeReader holds the candidate, so its response bytes reach it
        // here; with no active reader the data is reported as not handled.
        if (activeReader != null){
            return activeReader.didReceivedBTData(data,async);
        }
        return false;
    }

    @Override
    public void bluetoothConnectionDisconnecting(BluetoothAdapterHandler sender) {
        if (activeReader != null){
            // Asks the active reader to raise its own disconnect event instead of resetting state
            // here.
            activeReader.raiseReaderDisconnected();
        }
    }

    //*************************************************************************************//
    //IReader methods
    @Override
    public String getSerialNumber()
    {
        if(activeReader==null) return null;
        return activeReader.getSerialNumber();
    }

    @Override
    public BaseEnums.ReaderHandlerType getReaderType() {
        // With no active reader the first configured type is reported, so the result is never null
        // while at least one type is configured.
        if(activeReader==null) return supportedReaders[0];
        return activeReader.getReaderType();
    }

    @Override
    public void handleReaderEnterBackground()
    {
        // With several readers the active one may be null, so every registered reader is told
        // about the background change.
        if(isMultipleReaders()){
            for (int i=0; i<supportedReaders.length; i++){
                IReader reader = multiton.get(supportedReaders[i].getReaderTypeName());
                if( reader!= null)
                    reader.handleReaderEnterBackground();
            }
        }else {
            if(activeReader==null) return;
            activeReader.handleReaderEnterBackground();
        }

    }

    @Override
    public boolean waitForCard()
    {
        if(activeReader==null) return false;
        return activeReader.waitForCard();
    }

    @Override
    public boolean cancelWaitForCard()
    {
        if(activeReader==null) return false;
        return activeReader.cancelWaitForCard();
    }

    @Override
    public boolean initReader(Context ctx) {
        // Refused with several readers, since the reader to initialize is only known after a
        // handshake.
        if(isMultipleReaders()){
            return false;
        }
        if(activeReader==null) return false;
        return activeReader.initReader(ctx);
    }

    @Override
    public boolean didReceivedBTData(byte[] data, boolean async)
    {
        // Always false: this class takes Bluetooth data through bluetoothConnectionDidReceiveData
        // and forwards it to the active reader.
        return false;
    }

    @Override
    public void setReaderWorkFlowState(BaseEnums.ReaderWorkFlowState readerWorkFlowState) {
        if(activeReader==null) return;
        activeReader.setReaderWorkFlowState(readerWorkFlowState);
    }

    @Override
    public void setReaderReady()
    {
        if(activeReader==null) return;
        activeReader.setReaderReady();
    }

    @Override
    public void getTransactionStatus(ThirdPartyIntegrationRequestVO vo)
    {
        if(isReaderConnected()){
            activeReader.getTransactionStatus(vo);
        }

    }

    //*************************************************************************************//
    //IBluetoothMethod methods
    @Override
    public boolean connectBlueToothDevice(String mac)
    {
        // Returns true once the connection attempt has been handed to the adapter handler, not
        // when it succeeds; a null, empty or unparsable address returns false.
        if(mac==null || mac.equalsIgnoreCase("")) return false;
        String formattedMac = formatMac(mac);
        if(formattedMac==null) return false;
        // Android's address check expects six upper-case hex pairs split by ':', which formatMac
        // produces.
        if(BluetoothAdapter.checkBluetoothAddress(formattedMac)){
            BluetoothDevice mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(formattedMac);
            connectBlueToothDevice(mBluetoothDevice);
            return true;
        }
        return false;
    }

    @Override
    public void connectBlueToothDevice(BluetoothDevice device)
    {
        // Ignored while connected or during a handshake, so only one link attempt runs at a time.
        if(isReaderConnected() || isReaderConnecting)
            return;
        // The delegate is set before connecting so the link and data callbacks arrive at this
        // instance.
        BluetoothAdapterHandler.getInstance().setDelegate(this);
        BluetoothAdapterHandler.getInstance().connectBlueToothDevice(device);
    }

    @Override
    public void disconnectBlueToothDevice()
    {
        // The flag is cleared even when no reader is connected, which also ends a pending connect
        // request.
        isReaderConnecting  = false;
        if(isReaderConnected()){
            activeReader.disconnectBlueToothDevice();
        }
    }

    @Override
    public BufferParser getBufferParser()
    {
        // Returns null when no reader is active.
        if (activeReader != null){
            return activeReader.getBufferParser();
        }
        return null;
    }

    @Override
    public int performHandshakeWithDevice(BluetoothAdapterHandler bluetooth)
    {
        boolean isReaderMatched = false;
        // Reset per handshake; while it stays false a matched reader raises its connected event at
        // once.
        isReaderRequiresFirmwareUpdate = false;
        int handShakeStatus = -1;
        IReader preferredReader = null;
        // only the first supported reader is tried as the preferred one
        for(int i=0; i<multiton.size(); i++){
            // The candidate becomes active before handshaking so incoming data is routed to it,
            // and its buffer parser is given to the link so responses are framed its way.
            tempActiveReader = multiton.get(supportedReaders[i].getReaderTypeName());
            preferredReader = tempActiveReader;
            activeReader = tempActiveReader;
            bluetooth.setBufferParser(tempActiveReader.getBufferParser());
            handShakeStatus = tempActiveReader.performHandshakeWithDevice(bluetooth);
            // A status of 0 means the candidate matched; with several readers a failed candidate
            // leaves the active slot empty again.
            if(handShakeStatus != 0){
                if (isMultipleReaders()) {
                    activeReader = null;
                }
            }else{
                //pass result and let the handler know reader got connected
                isReaderMatched = true;
                activeReader = tempActiveReader;
                if(!isReaderRequiresFirmwareUpdate) {
                    // The slot is emptied before raising the connected event, because
                    // baseReaderTypeHandlerDidConnected only takes a reader as active while the
                    // slot is null.
                    if (isMultipleReaders()) {
                        activeReader = null;
                    }
                    tempActiveReader.raiseReaderConnected();
                }
            }
            break;
        }

        // Other readers are tried only when the preferred one gave a negative status; a positive
        // status skips the fallback and counts as failure, and an empty registry reaches here with
        // status -1.
        if(!isReaderMatched && handShakeStatus < 0){
            for(int i=0; i<multiton.size(); i++){
                tempActiveReader = multiton.get(supportedReaders[i].getReaderTypeName());
                // The preferred reader is skipped, and the loop stops at the first reader that
                // returns 0.
                if(tempActiveReader!=preferredReader) {
                    activeReader = tempActiveReader;
                    bluetooth.setBufferParser(tempActiveReader.getBufferParser());
                    handShakeStatus = tempActiveReader.performHandshakeWithDevice(bluetooth);
                    if(handShakeStatus!= 0){
                        if (isMultipleReaders()) {
                            activeReader = null;
                        }
                    }else{
                        //pass result and let the handler know reader got connected
                        isReaderMatched = true;
                        activeReader = tempActiveReader;
                        if(!isReaderRequiresFirmwareUpdate) {
                            if (isMultipleReaders()) {
                                activeReader = null;
                            }
                            tempActiveReader.raiseReaderConnected();
                        }
                        break;
                    }
                }
            }
        }

        tempActiveReader = null;
        // With no match the link is dropped and the delegate told; the result is 0 for a match and
        // -1 otherwise, whatever nonzero status the readers returned.
        if(!isReaderMatched) {
            isReaderConnecting = false;
            if (isMultipleReaders()) {
                activeReader = null;
            }
            BluetoothAdapterHandler.getInstance().disconnectBlueToothDevice();
            BaseReaderHandler.this.delegate.readerHandlerDidConnectionFailed();
        }
        return isReaderMatched==true?0:-1;
    }


    //*************************************************************************************//
    //IMagStripeMethod
    @Override
    public void readMagStripeData()
    {
        // Does nothing until a reader is active.
        if(activeReader==null) return;
        activeReader.readMagStripeData();
    }

    @Override
    public void stopReadMagStripeData()
    {
        if(activeReader==null) return;
        activeReader.stopReadMagStripeData();
    }


    //*************************************************************************************//
    //IPrinterMethod
    @Override
    public void initPrinter()
    {
        // Printer calls go only to a connected active reader; otherwise the void ones do nothing
        // and the others return false or null.
        if(isReaderConnected()){
            activeReader.initPrinter();
        }

    }

    @Override
    public boolean addPrintLine(ThirdPartyPrintLineVO printLineVO)
    {
        if(isReaderConnected()){
            return activeReader.addPrintLine(printLineVO);
        }
        return false;
    }

    @Override
    public void startPrinting()
    {
        if(isReaderConnected()){
            activeReader.startPrinting();
        }

    }

    @Override
    public boolean removePrintLine(int line)
    {
        if(isReaderConnected()){
            return activeReader.removePrintLine(line);
        }
        return false;
    }

    @Override
    public boolean removePrintLine(ThirdPartyPrintLineVO printLineVO)
    {
        // The extra null check is already implied, since isReaderConnected returns false without
        // an active reader.
        if(isReaderConnected() && this.getActiveReader()!=null){
            return this.getActiveReader().removePrintLine(printLineVO);
        }
        return false;
    }

    @Override
    public ThirdPartyPrintLineVO getPrintLineVO(int line)
    {
        if(isReaderConnected()){
            return activeReader.getPrintLineVO(line);
        }
        return null;
    }

    @Override
    public List<ThirdPartyPrintLineVO> getAllPrintLineVO()
    {
        if(isReaderConnected()){
            return activeReader.getAllPrintLineVO();
        }
        return null;
    }

    @Override
    public List<ThirdPartyPrintLineVO> getPrintLineVO(String content)
    {
        if(isReaderConnected()){
            return activeReader.getPrintLineVO(content);
        }
        return null;
    }


    //**********************************************************************//
    private String formatMac(String mac) {
        // Separators such as ';', '|', '/', whitespace, quotes, ',', '.', '*' and '&' become ':'
        // before splitting; a '-' is not among them, and split drops trailing empty fields, so one
        // trailing separator still gives six fields.
        String[] splitMac = mac.replaceAll("[:;|/\\s\\\"',.*&]", ":").split("[:]"); // Normalise separators to ':' and split
        if (splitMac.length != 6) // A MAC address has six fields
            return null;

        String[] allMac = new String[splitMac.length];
        // Each field is parsed as hex and padded to two digits, e.g. "a.b.c.d.e.f" becomes
        // "0a","0b" and so on; an empty or non-hex field makes the whole address null.
        for (int i = 0; i < splitMac.length; i++) {
            try {
                allMac[i] = String.format("%02x",Integer.parseInt(splitMac[i], 16));
            } catch(NumberFormatException ex) {
                return null;
            }
        }
        // Formalise it
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < allMac.length; i++) {
            sb.append(allMac[i]);
            // Not the last index?
            if (i + 1 != allMac.length) {
                sb.append(":");
            }
        }
        // Upper-casing gives "0A:0B:0C:0D:0E:0F" for the example above, the form the Android
        // address check accepts.
        return sb.toString().toUpperCase(); //All strings are default to lowercase when using String.format.
    }

}
