/*
 * Tests drive the ThirdPartyIntegration instance against a ReaderStandIn plugged onto the
 * Robolectric Bluetooth device at MAC, and check what it reports through the Events delegate's
 * lists. Most tests call connect(), which builds a fresh reader, starts the library's connection
 * and polls with waitFor until a connected or failed event arrives. waitFor drains the main Looper
 * between checks, so callbacks posted there run on the test thread while socket traffic runs on
 * other threads. Three helpers hold checks shared by the D200 and BP5000 tests:
 * assertTransactionStatuses, assertContentLimit and assertPrintingStatuses. tearDown restores the
 * static magstripe setting, disconnects, drains the Looper and unplugs the reader, so every test
 * starts with no connection.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConfiguration;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConstants;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseEnums;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseEnums.ReaderWorkFlowState;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.BaseReaderHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper.BluePadCommand;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Security.SecurityHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.Reader.ThirdPartyReaderHandler;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.Reader.ThirdPartyReaderHandlerDelegate;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationRequestVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyIntegrationResponseVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO;
import my.com.elnefen.SSMobileThirdPartyIntegration.Shared.VO.ThirdPartyPrintLineVO.ThirdPartyPrintingStatus;
import stubs.ReaderStandIn;
import stubs.ReaderStandIn.Model;

/**
 * The card-reader jobs through ThirdPartyIntegration and ThirdPartyReaderHandler, against the
 * reader stand-in. Readers are tried D200, Bluepad, BP5000, so a Bluepad connects after the D200
 * handshake times out and a BP5000 after both.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyIntegrationReaderTest {

    /**
     * The only address a reader is ever plugged into: connect() plugs here whatever mac it passes
     * to the library, so a test that passes another spelling passes only if the library reads it
     * as this address.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";

    /**
     * Kept across tests in the library, which is why tearDown disconnects it before the next test
     * connects.
     */
    private final ThirdPartyIntegration integration = ThirdPartyIntegration.getInstance();
    /**
     * Registered with the library in setUp; its lists grow for the whole test unless a test clears
     * them itself.
     */
    private final Events events = new Events();
    /**
     * Set by connect(); it stays null in tests that never connect, and tearDown checks for that.
     */
    private ReaderStandIn reader;

    @Before
    public void setUp() {
        // setBluetoothDelegate is static, and JUnit makes a new test object for each test, so each
        // test points the callbacks at its own fresh Events.
        ThirdPartyIntegration.setBluetoothDelegate(events);
    }

    @After
    public void tearDown() throws Exception {
        // shapesMagStripeDataByTgvRules switches this static field to TGV; resetting it here keeps
        // later tests on the default shaping.
        BaseConfiguration.SELECTED_MAGSTRIPE_RESULT_TYPE = BaseConstants.MAGSTRIPE_RESULT_TYPE.DEFAULT;
        if (integration.isReaderConnected()) {
            integration.disconnectBluetoothReader();
        }
        // Runs callbacks still queued from the disconnect, so they cannot reach the next test's
        // Events.
        idle();
        if (reader != null) {
            // Stops the reader's threads: its writeLoop sees isRunning false and closes the pipe,
            // so the library reads the end of its stream.
            reader.unplug();
        }
    }

    @Test
    public void connectsD200ThroughAnyMacSeparator() throws Exception {
        // The mac mixes ':', ';', ' ', '.' and '/' separators with upper and lower case and a
        // one-digit first group, yet the test expects the library to reach MAC. The D200 answers
        // the first handshake, so only these two events occur.
        connect(Model.D200, "0:11;22 aa.BB/cc");
        assertEquals(Arrays.asList("readerConnectInProgress", "readerConnected"), events.names);
        assertTrue(integration.isReaderConnected());
        assertEquals("SN-D200", integration.getConnectedReaderSerialNo());
    }

    @Test
    public void disconnectsTheReader() throws Exception {
        connect(Model.D200, MAC);

        integration.disconnectBluetoothReader();
        // Disconnecting reports asynchronously, so the test waits for the event before checking
        // that the state and serial number are cleared.
        waitFor(() -> events.names.contains("readerDisconnected"));
        assertFalse(integration.isReaderConnected());
        assertNull(integration.getConnectedReaderSerialNo());
    }

    @Test
    public void refusesMalformedMacAddresses() {
        // Five groups, a non-hex "GG", a three-digit first group and an empty group are all
        // refused, as are null and empty. Each call returns false at once, with no reader plugged
        // in.
        for (String mac : new String[]{null, "", "00:11:22:AA:BB", "00:11:22:AA:BB:GG", "100:11:22:AA:BB:CC", "00:11::AA:BB:CC"}) {
            assertFalse(mac, integration.connectBluetoothReader(mac));
        }
    }

    @Test
    public void reportsAnUnreachableDevice() throws Exception {
        // This is the socket Robolectric hands out for this device, so the connect exception set
        // on its shadow is what the library meets.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(BaseConstants.BASE_UUID_PIN);
        shadowOf(socket).setConnectException(new IOException("unreachable"));
        socket.close();

        // True means only that the attempt started. The failure arrives later as an event, and
        // readerConnectInProgress never appears because the socket never opens.
        assertTrue(integration.connectBluetoothReader(MAC));
        waitFor(() -> events.names.contains("readerConnectionFailed"));
        assertFalse(events.names.contains("readerConnectInProgress"));
        assertFalse(integration.isReaderConnected());
    }

    @Test
    public void reportsADeviceThatAnswersNoHandshakeAndConnectsAgainAfterwards() throws Exception {
        // No reader is plugged in, so no handshake is answered; per the class comment each reader
        // type's handshake must time out before readerConnectionFailed arrives.
        assertTrue(integration.connectBluetoothReader(MAC));
        waitFor(() -> events.names.contains("readerConnectionFailed"));
        assertFalse(integration.isReaderConnected());

        // Resets Robolectric's device state so connect() can plug a new reader into a fresh
        // socket. Clearing the names matters because connect() stops waiting as soon as it sees
        // readerConnectionFailed, and the old failure would end its wait at once.
        ShadowBluetoothDevice.reset();
        events.names.clear();
        connect(Model.D200, MAC);
        assertTrue(integration.isReaderConnected());
    }

    @Test
    public void getsTransactionStatusFromD200() throws Exception {
        connect(Model.D200, MAC);
        assertTransactionStatuses();
    }

    @Test
    public void connectsBP5000AndGetsTransactionStatus() throws Exception {
        connect(Model.BP5000, MAC);
        assertEquals("SN-BP5000", integration.getConnectedReaderSerialNo());
        // Confirms the library chose the BP5000 handler, which the other readers' timeouts lead
        // to.
        assertEquals(BaseEnums.ReaderHandlerType.ReaderHandlerTypeBP5000, BaseReaderHandler.getInstance().getReaderType());
        assertTransactionStatuses();
    }

    @Test
    public void compilesBP5000FramesWithOfflineEncryption() throws Exception {
        connect(Model.BP5000, MAC);
        // Sub-command 0x02 comes first and stays clear; the other four bytes are encrypted with
        // the session key that the BP5000 handshake set up during connect().
        BluePadCommand command = BluePadCommand.newCommand(0x3a).setData(new byte[]{0x02, 1, 0, 'h', 'i'});
        assertTrue(command instanceof BluePadCommand.BP5000Command);
        byte[] frame = command.compile();
        byte[] encrypted = SecurityHandler.processSecurityRequestForReader(new byte[]{1, 0, 'h', 'i'});
        // Expected header: start byte 0x3e, encryption flag 1, command 0x3a, async flag 0, then a
        // big-endian two-byte length (high byte 0, low byte 1 + encrypted length), then the clear
        // sub-command byte.
        assertArrayEquals(new byte[]{0x3e, 1, 0x3a, 0, 0, (byte) (1 + encrypted.length), 0x02}, Arrays.copyOf(frame, 7));
        assertArrayEquals(encrypted, Arrays.copyOfRange(frame, 7, frame.length - 1));
        // The last byte is the XOR of everything before it, as checksum() computes.
        assertEquals(checksum(frame), frame[frame.length - 1]);

        // A lone byte goes out with flag 0 and length 1. Its checksum is 0x3e^0x36^0x01^0x09,
        // which is 0.
        byte[] single = BluePadCommand.newCommand(0x36).setData(0x09).compile();
        assertArrayEquals(new byte[]{0x3e, 0, 0x36, 0, 0, 1, 0x09, checksum(single)}, single);
        // The cast is needed because setOfflineEncrypt is called on the BP5000Command type.
        // setAsync(true) puts 1 in the async byte, and with encryption off the data 2, 3 goes out
        // clear. The checksum is 0x3e^0x3a^1^2^2^3 = 0x06.
        byte[] plain = ((BluePadCommand.BP5000Command) BluePadCommand.newCommand(0x3a).setData(new byte[]{2, 3}).setAsync(true)).setOfflineEncrypt(false).compile();
        assertArrayEquals(new byte[]{0x3e, 0, 0x3a, 1, 0, 2, 2, 3, checksum(plain)}, plain);
    }

    @Test
    public void refusesTransactionStatusWithoutReferenceNo() {
        // A null request, a request with no reference and one with an empty reference each throw
        // at once; no reader is connected here.
        assertThrows(IllegalArgumentException.class, () -> integration.getTransactionStatus(null));
        assertThrows(IllegalArgumentException.class, () -> integration.getTransactionStatus(new ThirdPartyIntegrationRequestVO()));
        ThirdPartyIntegrationRequestVO emptyReference = new ThirdPartyIntegrationRequestVO();
        emptyReference.setReferenceNo("");
        assertThrows(IllegalArgumentException.class, () -> integration.getTransactionStatus(emptyReference));
    }

    @Test
    public void printsAReceiptOnD200() throws Exception {
        connect(Model.D200, MAC);
        integration.printerInitPrinting();
        ThirdPartyPrintLineVO title = new ThirdPartyPrintLineVO("RECEIPT").setFontSize(2).setFontSpace(1);
        ThirdPartyPrintLineVO total = new ThirdPartyPrintLineVO("Total 12.50");
        ThirdPartyPrintLineVO dropped = new ThirdPartyPrintLineVO("dropped by line");
        ThirdPartyPrintLineVO droppedByIndex = new ThirdPartyPrintLineVO("dropped by index");
        // The add order puts droppedByIndex at index 1 and total at index 2, which the lookups and
        // removals below depend on.
        for (ThirdPartyPrintLineVO line : Arrays.asList(title, droppedByIndex, total, dropped)) {
            assertTrue(integration.printerAddPrintLineVO(line));
        }
        assertEquals(4, integration.printerGetAllPrintLineVO().size());
        // assertSame: the list hands back the very object that was added.
        assertSame(total, integration.printerGetPrintLineVO(2));
        // An index past the end gives null rather than throwing.
        assertNull(integration.printerGetPrintLineVO(9));
        // Lookup by content returns every line whose text matches, here only total.
        assertEquals(Arrays.asList(total), integration.printerGetPrintLineVO("Total 12.50"));
        assertTrue(integration.printerRemovePrintLineVO(dropped));
        // After dropped is removed by reference, index 1 still holds droppedByIndex. Removing it
        // leaves two lines, so index 5 is refused.
        assertTrue(integration.printerRemovePrintLineVO(1));
        assertFalse(integration.printerRemovePrintLineVO(5));
        assertEquals(Arrays.asList(title, total), integration.printerGetAllPrintLineVO());

        integration.printerStartPrintingOperation();
        waitFor(() -> !events.printings.isEmpty());
        assertEquals(Arrays.asList(ThirdPartyPrintingStatus.ThirdPartyPrintingSuccessful), events.printings);
        // The reader rebuilds each line from the frames it received: font size byte, font space
        // byte, then the content. So these checks cover how the library encodes a line.
        List<ThirdPartyPrintLineVO> printed = reader.getPrintLines();
        assertEquals("RECEIPT", printed.get(0).getContent());
        assertEquals(2, printed.get(0).getFontSize());
        assertEquals(1, printed.get(0).getFontSpace());
        assertEquals("Total 12.50", printed.get(1).getContent());
        assertEquals(2, printed.size());
    }

    @Test
    public void keepsD200PrintLineRulesAndReportsEachPrintingStatus() throws Exception {
        connect(Model.D200, MAC);
        integration.printerInitPrinting();
        // On a D200 the font size must lie in 0..7 and the font space in 0..254. A refused line
        // returns false, and the limits themselves are accepted.
        assertFalse(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO("a").setFontSize(8)));
        assertFalse(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO("a").setFontSize(-1)));
        assertFalse(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO("a").setFontSpace(255)));
        assertTrue(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO("a").setFontSize(7).setFontSpace(254)));
        assertContentLimit();
        assertPrintingStatuses();
    }

    @Test
    public void printsOnBP5000ThenShowsReady() throws Exception {
        connect(Model.BP5000, MAC);
        integration.printerInitPrinting();
        // The BP5000 limits differ: size 2 is refused where 1 passes, and space 256 is refused
        // where 255 passes (255 is refused on a D200).
        assertFalse(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO("a").setFontSize(2)));
        assertFalse(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO("a").setFontSpace(256)));
        assertTrue(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO("BP5000 receipt").setFontSize(1).setFontSpace(255)));

        integration.printerStartPrintingOperation();
        waitFor(() -> !events.printings.isEmpty());
        assertEquals(ThirdPartyPrintingStatus.ThirdPartyPrintingSuccessful, events.printings.get(0));
        assertEquals("BP5000 receipt", reader.getPrintLines().get(0).getContent());
        assertEquals(255, reader.getPrintLines().get(0).getFontSpace());
        // After a BP5000 job the library sends an IO command for the init screen. It arrives after
        // the status, so the test polls for it.
        waitFor(() -> Byte.valueOf(BaseConstants.BASE_COMMAND_IO_INIT_SCREEN).equals(reader.getScreen()));

        assertContentLimit();
        assertPrintingStatuses();

        // A line the reader leaves unanswered ends the job with one error: no later line, no print.
        reader.leavePrintLinesUnanswered();
        integration.printerInitPrinting();
        assertTrue(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO("first")));
        assertTrue(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO("second")));
        // Drops the statuses left by assertPrintingStatuses, so the list below holds only this
        // job's outcome.
        events.printings.clear();
        integration.printerStartPrintingOperation();
        waitFor(() -> !events.printings.isEmpty());
        ThirdPartyReaderHandler.getInstance().setReaderReady();
        idle();
        // The reader stored "first" but never answered it, so "second" was never sent and the job
        // reports only the buffer error.
        assertEquals(Arrays.asList(ThirdPartyPrintingStatus.ThirdPartyPrintingPrintLineBufferError), events.printings);
        assertEquals(1, reader.getPrintLines().size());
    }

    @Test
    public void readsMagStripeFromBluepad() throws Exception {
        connect(Model.BLUEPAD, MAC);
        assertEquals("SN-BLUEPAD", integration.getConnectedReaderSerialNo());
        Swipes swipes = new Swipes();
        ThirdPartyReaderHandler.getInstance().setDelegate(swipes);
        // The reader only takes swipes after the library sends the mag-stripe start command; until
        // then swipe returns false.
        assertFalse(reader.swipe("%B4111111111111111^CARD/HOLDER?"));

        ThirdPartyReaderHandler.getInstance().readMagStripeData();
        assertTrue(reader.swipe("%B4111111111111111^CARD/HOLDER?"));
        waitFor(() -> swipes.data.size() == 1);
        assertEquals(1, swipes.swipeCount);
        // Under the default result type the track data reaches the delegate byte for byte.
        assertArrayEquals("%B4111111111111111^CARD/HOLDER?".getBytes(StandardCharsets.UTF_8), swipes.data.get(0));

        ThirdPartyReaderHandler.getInstance().stopReadMagStripeData();
        // Stopping sends the mag-stripe command with another sub-command, which turns reading off
        // on the reader.
        assertFalse(reader.swipe(";1234?"));
    }

    @Test
    public void shapesMagStripeDataByTgvRules() throws Exception {
        connect(Model.BLUEPAD, MAC);
        Swipes swipes = new Swipes();
        ThirdPartyReaderHandler.getInstance().setDelegate(swipes);
        // Set before reading starts; tearDown restores it.
        BaseConfiguration.SELECTED_MAGSTRIPE_RESULT_TYPE = BaseConstants.MAGSTRIPE_RESULT_TYPE.TGV;
        ThirdPartyReaderHandler.getInstance().readMagStripeData();

        // Each row pairs a swipe with what the delegate should get, where null means it receives
        // null. The track-1 text "USER:ABCDEFGHIJK" is kept, and "%SHORT?" gives way to the
        // 12-digit track 2. The 16-character "%ABCDEFGHIJKLMNOP?" and the 5-digit ";12345?" give
        // null, and text without track marks passes unchanged.
        String[][] cases = {
                {"%USER:ABCDEFGHIJK?;999?", "USER:ABCDEFGHIJK"},
                {"%ABCDEFGHIJKLMNOP?", null},
                {";123456789012?", "123456789012"},
                {"%SHORT?;123456789012?", "123456789012"},
                {";12345?", null},
                {"NO-TRACK-MARKS", "NO-TRACK-MARKS"},
        };
        for (String[] track : cases) {
            // Counting before each swipe makes each wait cover exactly one new callback. A null
            // entry counts too, since a CopyOnWriteArrayList accepts null.
            int received = swipes.data.size();
            assertTrue(reader.swipe(track[0]));
            waitFor(() -> swipes.data.size() == received + 1);
            byte[] expected = track[1] == null ? null : track[1].getBytes(StandardCharsets.UTF_8);
            // The swipe text is the failure message. With a null expected array, the check passes
            // only if null was delivered.
            assertArrayEquals(track[0], expected, swipes.data.get(received));
        }
    }

    @Test
    public void setsBluepadScreenForEachWorkFlowState() throws Exception {
        connect(Model.BLUEPAD, MAC);
        // Checked without waitFor, so the test expects the IO command to have reached the reader
        // by the time setReaderReady returns; the same holds for each state below.
        ThirdPartyReaderHandler.getInstance().setReaderReady();
        assertEquals(Byte.valueOf(BaseConstants.BASE_COMMAND_IO_INIT_SCREEN), reader.getScreen());

        // Processing and Authorising share the in-progress screen; each other state has its own.
        Object[][] screens = {
                {ReaderWorkFlowState.ReaderWorkFlowStateProcessing, BaseConstants.BASE_COMMAND_IO_SHOW_TRANSACTION_IN_PROGRESS},
                {ReaderWorkFlowState.ReaderWorkFlowStateAuthorising, BaseConstants.BASE_COMMAND_IO_SHOW_TRANSACTION_IN_PROGRESS},
                {ReaderWorkFlowState.ReaderWorkFlowStateCancelled, BaseConstants.BASE_COMMAND_IO_SHOW_TRANSACTION_CANCELLED},
                {ReaderWorkFlowState.ReaderWorkFlowStateSucceed, BaseConstants.BASE_COMMAND_IO_SHOW_TRANSACTION_SUCCESS},
                {ReaderWorkFlowState.ReaderWorkFlowStateFailed, BaseConstants.BASE_COMMAND_IO_SHOW_TRANSACTION_FAILED},
        };
        for (Object[] screen : screens) {
            BaseReaderHandler.getInstance().setReaderWorkFlowState((ReaderWorkFlowState) screen[0]);
            assertEquals(screen[0].toString(), screen[1], reader.getScreen());
        }
    }

    private void assertTransactionStatuses() throws Exception {
        // The unique ID bytes 01 2A FF must come back as "012AFF": two upper-case hex digits per
        // byte, keeping the leading zero.
        reader.knowsTransaction("REF-1", new byte[]{0x01, 0x2A, (byte) 0xFF});
        integration.getTransactionStatus(request("REF-1"));
        // Each request is awaited before the next, so index 0 holds the known reference and index
        // 1 the unknown one.
        waitFor(() -> events.statuses.size() == 1);
        integration.getTransactionStatus(request("REF-UNKNOWN"));
        waitFor(() -> events.statuses.size() == 2);
        ThirdPartyIntegrationResponseVO known = events.statuses.get(0);
        assertEquals(BaseConstants.BASE_GET_TRANSACTION_STATUS_FOUND, known.getStatusCode());
        assertEquals("012AFF", known.getTransactionUniqueID());
        // For an unknown reference, the reader's error code becomes the status code as a decimal
        // string, and no unique ID is set.
        assertEquals(String.valueOf(ReaderStandIn.UNKNOWN_REFERENCE_ERROR), events.statuses.get(1).getStatusCode());
        assertNull(events.statuses.get(1).getTransactionUniqueID());
    }

    /** The content of the lines since printerInitPrinting stays under 2048 characters. */
    private void assertContentLimit() {
        integration.printerInitPrinting();
        char[] content = new char[2047];
        Arrays.fill(content, 'x');
        // Adds 2046 characters. "yy" would make 2048 and is refused, while an empty line keeps the
        // total at 2046 and is accepted.
        assertTrue(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO(new String(content, 0, 2046))));
        assertFalse(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO("yy")));
        assertTrue("a refused line leaves the total", integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO("")));
        // A new printerInitPrinting resets the running total, so a single 2047-character line then
        // fits.
        integration.printerInitPrinting();
        assertTrue(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO(new String(content))));
    }

    private void assertPrintingStatuses() throws Exception {
        integration.printerInitPrinting();
        // The same one-line job is printed again for each status the reader is told to report.
        assertTrue(integration.printerAddPrintLineVO(new ThirdPartyPrintLineVO("status")));
        for (ThirdPartyPrintingStatus status : new ThirdPartyPrintingStatus[]{
                ThirdPartyPrintingStatus.ThirdPartyPrintingPrinterOutOfPaper,
                ThirdPartyPrintingStatus.ThirdPartyPrintingPrinterOverheating,
                ThirdPartyPrintingStatus.ThirdPartyPrintingUnfinished,
                ThirdPartyPrintingStatus.ThirdPartyPrintingPrintLineBufferError,
                ThirdPartyPrintingStatus.ThirdPartyPrintingUnknownError}) {
            // Cleared each round so that index 0 is this round's status and the wait does not end
            // on an old one.
            events.printings.clear();
            reader.setPrintingStatus(status);
            integration.printerStartPrintingOperation();
            waitFor(() -> !events.printings.isEmpty());
            assertEquals(status, events.printings.get(0));
        }
    }

    private void connect(Model model, String mac) throws Exception {
        // The serial becomes "SN-D200", "SN-BLUEPAD" or "SN-BP5000", which the serial-number
        // assertions expect.
        reader = new ReaderStandIn(model, "SN-" + model);
        // Always plugged at MAC; the mac argument only goes to the library.
        reader.plugInto(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        assertTrue(integration.connectBluetoothReader(mac));
        waitFor(() -> events.names.contains("readerConnected") || events.names.contains("readerConnectionFailed"));
        // Fails with the list of event names, which shows whether the connection failed.
        assertTrue(events.names.toString(), events.names.contains("readerConnected"));
    }

    /** The XOR of every byte before the frame's last. */
    private static byte checksum(byte[] frame) {
        // Sign-extended bytes are XORed into an int, and the cast back to byte keeps only the low
        // 8 bits, so the result equals a byte-wise XOR.
        int crc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            crc ^= frame[i];
        }
        return (byte) crc;
    }

    private static ThirdPartyIntegrationRequestVO request(String referenceNo) {
        ThirdPartyIntegrationRequestVO requestVO = new ThirdPartyIntegrationRequestVO();
        requestVO.setReferenceNo(referenceNo);
        return requestVO;
    }

    private static void idle() {
        // Runs every task posted to the main Looper so far. The library's callbacks to the
        // delegates run there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // After 30 seconds fail() throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Each round drains the Looper so posted callbacks can change the condition, then
            // sleeps 10 ms to let the reader and library threads move.
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * Records each callback in order. Copy-on-write lists let waitFor read them while entries are
     * being added without a ConcurrentModificationException.
     */
    private static final class Events implements ThirdPartyIntegration.ThirdPartyBluetoothPrinterIntegrationDelegate {
        final List<String> names = new CopyOnWriteArrayList<>();
        final List<ThirdPartyIntegrationResponseVO> statuses = new CopyOnWriteArrayList<>();
        final List<ThirdPartyPrintingStatus> printings = new CopyOnWriteArrayList<>();

        @Override public void readerConnected() { names.add("readerConnected"); }
        @Override public void readerDisconnected() { names.add("readerDisconnected"); }
        @Override public void readerConnectInProgress() { names.add("readerConnectInProgress"); }
        @Override public void readerConnectionFailed() { names.add("readerConnectionFailed"); }
        @Override public void readerGotTransactionStatus(ThirdPartyIntegrationResponseVO responseVO) { statuses.add(responseVO); }
        @Override public void printerFinishedPrinting(ThirdPartyPrintingStatus status) { printings.add(status); }
    }

    /** A caller's own reader-handler delegate, hearing swipes. */
    private static final class Swipes implements ThirdPartyReaderHandlerDelegate {
        final List<byte[]> data = new CopyOnWriteArrayList<>();
        volatile int swipeCount = 0;

        @Override public void readerHandlerDidReceiveSwipe() { swipeCount++; }
        @Override public void readerHandlerDidReceiveMagStripeData(byte[] magStripeData) { data.add(magStripeData); }
        @Override public void readerHandlerDidConnected() { }
        @Override public void readerHandlerDidDisconnected() { }
        @Override public void readerHandlerDidReaderConnectingInProgress() { }
        @Override public void readerHandlerDidConnectionFailed() { }
        @Override public void readerGotTransactionResult(ThirdPartyIntegrationResponseVO responseVO) { }
        @Override public void printerFinishedPrinting(ThirdPartyPrintingStatus status) { }
    }
}
