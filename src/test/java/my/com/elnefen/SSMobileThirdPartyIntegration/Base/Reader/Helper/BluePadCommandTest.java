/*
 * Checks the bytes that BluePadCommand.compile builds for plain and RFID-wrapped commands, and how
 * a response status byte becomes an error.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bluepad and RFID frames; with no BP5000 active, newCommand gives the plain Bluepad command. The
 * BP5000 frame is checked against a connected BP5000 in ThirdPartyIntegrationReaderTest.
 */
@RunWith(RobolectricTestRunner.class)
public class BluePadCommandTest {

    @Test
    public void compilesABluepadFrame() {
        // The frame is 0x3e, then only the low byte of the command (0x1A3 gives 0xA3), two bytes
        // that stay 0 here, the data length 2, the data, and a last byte that XORs all bytes
        // before it.
        BluePadCommand command = BluePadCommand.newCommand(0x1A3).setData(new byte[]{0x05, 0x06});
        assertFalse(command instanceof BluePadCommand.BP5000Command);
        assertArrayEquals(new byte[]{0x3e, (byte) 0xA3, 0, 0, 2, 5, 6, (byte) (0x3e ^ 0xA3 ^ 2 ^ 5 ^ 6)}, command.compile());

        // setAsync(true) puts 1 in the byte after the command; with no data the length is 0, and
        // the zero bytes drop out of the XOR.
        assertArrayEquals(new byte[]{0x3e, 0x10, 1, 0, 0, (byte) (0x3e ^ 0x10 ^ 1)},
                BluePadCommand.newCommand(0x10).setAsync(true).compile());
        // setData with offset 1 and length 1 sends only the 9 from {8, 9, 10}.
        assertArrayEquals(new byte[]{0x3e, 0x10, 0, 0, 1, 9, (byte) (0x3e ^ 0x10 ^ 1 ^ 9)},
                BluePadCommand.newCommand(0x10).setData(new byte[]{8, 9, 10}, 1, 1).compile());
    }

    @Test
    public void wrapsAnRfidCommandInAnInnerHeader() {
        BluePadCommand.BluePadRFIDCommand command = BluePadCommand.newRFIDCommand(0x40).setChannel(1).setRFIDCommand(2).setData(5);
        // The payload becomes channel 1, RFID command 2, then 0, 1 and the data byte 5, so the
        // outer length byte is 5; getData returns this whole payload, not just the 5.
        assertArrayEquals(new byte[]{0x3e, 0x40, 0, 0, 5, 1, 2, 0, 1, 5, (byte) (0x3e ^ 0x40 ^ 5 ^ 1 ^ 2 ^ 1 ^ 5)}, command.compile());
        assertArrayEquals(new byte[]{1, 2, 0, 1, 5}, command.getData());
    }

    @Test
    public void turnsANonZeroStatusIntoAnError() {
        BluePadCommand command = BluePadCommand.newCommand(0x36);
        command.setStatus((byte) 0xF0);
        // The status is read unsigned: (byte) 0xF0 is -16 in Java but yields error code 240.
        assertEquals(240, command.getResponseError().getErrorCode());
        command.setStatus((byte) 0);
        assertNull(command.getResponseError());
    }
}
