/*
 * Checks the XModem transfer against two helpers. Link records every byte array the app writes and
 * lets a test feed reply bytes straight into XModem. Events counts failures and finished writes
 * and keeps the buffer that was read. The write test pushes 300 frames of 128 bytes through,
 * answering with C, NAK and ACK codes. The read test sends hand-built frames back, one of them
 * with a CRC off by one, then waits for an unanswered transfer to fail on its own.
 */
package de.talrolor.hawe.econtrol.ValveManagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talrolor.hawe.econtrol.Utils;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.BleValve;
import de.talrolor.hawe.econtrol.standin.ValveStandIn;

import org.joou.UByte;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The XModem rules that reading and writing files rest on. */
@RunWith(RobolectricTestRunner.class)
public class XModemRulesTest {

    /** A valve link that keeps what the app writes. */
    private static final class Link extends BleValve {
        /**
         * Kept in write order, so last() is whatever the app sent most recently.
         */
        final List<byte[]> written = new ArrayList<>();

        @Override
        public void writeData(UByte[] data) {
            written.add(Utils.transformToByteArray(data));
        }

        @Override
        public void writeData_byte(byte[] data) {
            written.add(data);
        }

        byte[] last() {
            return written.get(written.size() - 1);
        }

        /**
         * Casts each int to a byte, so tests can pass control codes and CRC bytes as plain
         * numbers. It then delivers them to XModem as if the valve had sent them.
         */
        void answer(XModem xModem, int... bytes) {
            byte[] data = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                data[i] = (byte) bytes[i];
            }
            xModem.bleValveDidReceiveData(this, Utils.transformToUByteArray(data));
        }
    }

    private static final class Events implements XModem.XModemCallback {
        volatile int failed, written;
        List<UByte> read;

        public void didFail() {
            failed++;
        }

        public void updateProgress(float progress) {
        }

        public void didReadParameterFile(List<UByte> buffer) {
            read = buffer;
        }

        public void didWriteParameterFile() {
            written++;
        }
    }

    @Test
    public void sentFramesCarryTheCrcWrapTheirNumberAndAreResentOnNak() {
        Link link = new Link();
        Events events = new Events();
        XModem xModem = new XModem(link);
        xModem.setXModemCallback(events);
        // Each byte mixes its position with its frame index, so every 128-byte frame differs and a
        // frame sent from the wrong place would not match.
        byte[] file = new byte[300 * 128];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 13 + i / 128);
        }
        xModem.writeParameters(new ArrayList<>(Arrays.asList(Utils.transformToUByteArray(file))));
        // Starting a write first sends the text 666. No frame goes out until the receiver asks for
        // one with C.
        assertEquals("666", new String(link.last()));

        // C asks for CRC mode. The reply is the first frame, 133 bytes in all: SOH (1), frame
        // number 1, its complement 254, 128 data bytes, then a 16-bit CRC, high byte first.
        link.answer(xModem, 'C');
        byte[] first = link.last();
        assertEquals(133, first.length);
        assertEquals(1, first[0]);
        assertEquals(1, first[1]);
        assertEquals((byte) 254, first[2]);
        assertArrayEquals(Arrays.copyOfRange(file, 0, 128), Arrays.copyOfRange(first, 3, 131));
        int crc = ValveStandIn.crc(file, 0, 128);
        assertEquals((byte) (crc >> 8), first[131]);
        assertEquals((byte) crc, first[132]);

        // 21 is NAK, which makes the same frame go out again unchanged.
        link.answer(xModem, 21);
        assertArrayEquals(first, link.last());

        // Each ACK (6) moves on to the next frame. Frame numbers are kept modulo 256, so the 256th
        // frame goes out numbered 0 with complement 255, and 300 frames wrap once.
        for (int frame = 1; frame < 300; frame++) {
            link.answer(xModem, 6);
            assertEquals((byte) ((frame + 1) & 0xFF), link.last()[1]);
            assertEquals((byte) (255 - ((frame + 1) & 0xFF)), link.last()[2]);
            assertEquals(file[frame * 128], link.last()[3]);
        }
        // The ACK for frame 300 is answered with EOT (4). Only the ACK for that EOT reports the
        // write as done.
        link.answer(xModem, 6);
        assertArrayEquals(new byte[]{4}, link.last());
        assertEquals(0, events.written);
        link.answer(xModem, 6);
        assertEquals(1, events.written);
    }

    /**
     * Builds a received frame as ints. crcDelta shifts the checksum, masked to 16 bits, so a test
     * can make a frame corrupt on purpose.
     */
    private static int[] frame(int number, byte[] data, int crcDelta) {
        int[] frame = new int[133];
        frame[0] = 1;
        frame[1] = number;
        frame[2] = 255 - number;
        for (int i = 0; i < 128; i++) {
            frame[3 + i] = data[i] & 0xFF;
        }
        int crc = (ValveStandIn.crc(data, 0, 128) + crcDelta) & 0xFFFF;
        frame[131] = crc >> 8;
        frame[132] = crc & 0xFF;
        return frame;
    }

    @Test
    public void receivedFramesAreCheckedAndSilenceFails() throws Exception {
        Link link = new Link();
        Events events = new Events();
        XModem xModem = new XModem(link);
        xModem.setXModemCallback(events);
        link.registerDataCallback(xModem);
        // Loading starts by sending two C's, asking the sender for CRC mode.
        xModem.loadParameters();
        assertEquals("CC", new String(link.last()));

        byte[] data = new byte[128];
        Arrays.fill(data, (byte) 0x5A);
        // A CRC one too high is answered with NAK (21) and the same frame with the right CRC with
        // ACK (6). EOT (4) gets a final ACK, after which the callback holds exactly the 128 bytes
        // received.
        link.answer(xModem, frame(1, data, 1));
        assertArrayEquals(new byte[]{21}, link.last());
        link.answer(xModem, frame(1, data, 0));
        assertArrayEquals(new byte[]{6}, link.last());
        link.answer(xModem, 4);
        assertArrayEquals(new byte[]{6}, link.last());
        assertArrayEquals(data, Utils.transformToByteArray(events.read.toArray(new UByte[0])));

        // A second transfer on a link that never answers must fail exactly once within the 5.6
        // seconds slept here. It must leave the first transfer's callback untouched.
        Events silent = new Events();
        XModem waiting = new XModem(new Link());
        waiting.setXModemCallback(silent);
        waiting.loadParameters();
        Thread.sleep(5600);
        assertEquals(1, silent.failed);
        assertTrue(events.failed == 0);
    }
}
