package my.com.elnefen.SSMobileThirdPartyIntegration.Shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationResponseVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO;
import stubs.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyIntegrationReaderTest {

    private static final String MAC = "00:11:22:AA:BB:CC";

    private final ThirdPartyIntegration integration = ThirdPartyIntegration.getInstance();
    private final Events events = new Events();
    private ReaderStandIn reader;

    @Before
    public void setUp() {
        ThirdPartyIntegration.setBluetoothDelegate(events);
    }

    @After
    public void tearDown() {
        if (integration.isReaderConnected()) {
            integration.disconnectBluetoothReader();
        }
        idle();
        if (reader != null) {
            reader.unplug();
        }
    }

    @Test
    public void connectsAndDisconnectsD200() throws Exception {
        connect(ReaderStandIn.Model.D200);
        assertTrue(integration.isReaderConnected());
        assertEquals("SN-D200", integration.getConnectedReaderSerialNo());

        integration.disconnectBluetoothReader();
        waitFor(() -> events.names.contains("readerDisconnected"));
        assertFalse(integration.isReaderConnected());
        assertNull(integration.getConnectedReaderSerialNo());
    }

    private void connect(ReaderStandIn.Model model) throws Exception {
        reader = new ReaderStandIn(model, "SN-" + model);
        reader.plugInto(device());
        assertTrue(integration.connectBluetoothReader(MAC));
        waitFor(() -> events.names.contains("readerConnected") || events.names.contains("readerConnectionFailed"));
        assertTrue(events.names.toString(), events.names.contains("readerConnected"));
    }

    private static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            idle();
            Thread.sleep(10);
        }
    }

    private static final class Events implements ThirdPartyIntegration.ThirdPartyBluetoothPrinterIntegrationDelegate {
        final List<String> names = new CopyOnWriteArrayList<>();
        final List<ThirdPartyIntegrationResponseVO> statuses = new CopyOnWriteArrayList<>();
        final List<ThirdPartyPrintLineVO.ThirdPartyPrintingStatus> printings = new CopyOnWriteArrayList<>();

        @Override public void readerConnected() { names.add("readerConnected"); }
        @Override public void readerDisconnected() { names.add("readerDisconnected"); }
        @Override public void readerConnectInProgress() { names.add("readerConnectInProgress"); }
        @Override public void readerConnectionFailed() { names.add("readerConnectionFailed"); }
        @Override public void readerGotTransactionStatus(ThirdPartyIntegrationResponseVO responseVO) { statuses.add(responseVO); }
        @Override public void printerFinishedPrinting(ThirdPartyPrintLineVO.ThirdPartyPrintingStatus status) { printings.add(status); }
    }
}
