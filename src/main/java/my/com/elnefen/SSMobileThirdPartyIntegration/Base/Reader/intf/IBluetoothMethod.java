package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.intf;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BluetoothAdapterHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BufferParser;

/**
 * Basic API to handle the Bluetooth connection and communicate over it.
 */
public interface IBluetoothMethod {

    boolean didReceivedBTData(byte[] data, boolean async);

    int performHandshakeWithDevice(BluetoothAdapterHandler btHandler);

    void disconnectBlueToothDevice();

    BufferParser getBufferParser();
}
