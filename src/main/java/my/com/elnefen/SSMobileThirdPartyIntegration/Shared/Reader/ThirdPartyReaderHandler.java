/*
 * Defines the abstract contract for a Bluetooth card reader and receipt printer, plus one shared
 * instance created on demand. On its first call, getInstance fetches the default Bluetooth
 * adapter, builds a BaseReaderHandler and caches it in a static field. Later calls return the
 * cached object. Subclasses report events through the delegate passed to setDelegate, which stays
 * null until a caller sets it.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared.Reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;

import junit.framework.Assert;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseEnums;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.BaseReaderHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationRequestVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO;

public abstract class ThirdPartyReaderHandler {

    /**
     * Cached handler returned by getInstance. It is assigned only after the constructor returns,
     * which is why the first construction passes the assertion below.
     */
    private static ThirdPartyReaderHandler    instance = null;
    protected      ThirdPartyReaderHandlerDelegate delegate = null;

    /**
     * Shared by every instance. It is filled by getInstance or by getBluetoothAdapter, whichever
     * runs first.
     */
    private static BluetoothAdapter bluetoothAdapter;

    // Setting delegate for this base class if necessary.
    public void setDelegate(ThirdPartyReaderHandlerDelegate pDelegate) {
        this.delegate = pDelegate;
    }

    protected ThirdPartyReaderHandler() {
        // Only one instance is allowed
        super();
        // Assert.assertTrue throws AssertionFailedError when instance is already set, so
        // constructing another subclass object after getInstance has cached one fails here.
        Assert.assertTrue("Duplication of singleton instance", ThirdPartyReaderHandler.instance == null);
    }

    public static ThirdPartyReaderHandler getInstance() {
        if (instance == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            instance = new BaseReaderHandler();
        }
        return instance;
    }

    public abstract boolean isReaderConnected();

    public abstract String getSerialNumber();

    public abstract void readMagStripeData();

    public abstract void stopReadMagStripeData();

    public abstract void setReaderReady();

    public abstract BaseEnums.ReaderHandlerType getReaderType();

    public abstract void getTransactionStatus(ThirdPartyIntegrationRequestVO pRequestVO);

    public abstract boolean connectBlueToothDevice(String pAddress);

    public abstract void connectBlueToothDevice(final BluetoothDevice device);

    public abstract void disconnectBlueToothDevice();

    public BluetoothAdapter getBluetoothAdapter() {
        // Fetches again while the field is null, since getDefaultAdapter returns null on a device
        // without Bluetooth.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        return bluetoothAdapter;
    }

    public BluetoothDevice getBlueToothRemoteDevice(String pAddress) {
        // getRemoteDevice throws IllegalArgumentException when pAddress is not a valid
        // colon-separated hardware address.
        return getBluetoothAdapter().getRemoteDevice(pAddress);
    }

    public abstract void initPrinter();

    public abstract boolean addPrintLine(ThirdPartyPrintLineVO pPrintLineVO);

    public abstract void startPrinting();

    public abstract boolean removePrintLine(int pPosition);

    public abstract boolean removePrintLine(ThirdPartyPrintLineVO pPrintLineVO);

    public abstract ThirdPartyPrintLineVO getPrintLineVO(int pPosition);

    public abstract List<ThirdPartyPrintLineVO> getAllPrintLineVO();

    public abstract List<ThirdPartyPrintLineVO> getPrintLineVO(String tag);

}
