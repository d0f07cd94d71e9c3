/*
 * Checks the AJ71 request frames at three levels: parsing hand-built replies, serializing requests
 * into enquiry frames, and round trips through a connected SimulatedValve. reply() builds the
 * replies, which go straight into parseResponse, and the result reaches the Outcome counters
 * through each request's response callback. The last test instead uses AppDriver and ValveStandIn
 * to run a write and a batched read through the app's valve object.
 */
package de.talrolor.hawe.econtrol.aj71;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talrolor.hawe.econtrol.AppDriver;
import de.talrolor.hawe.econtrol.Utils;
import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.Valve;
import de.talrolor.hawe.econtrol.standin.ValveStandIn;

import org.joou.UByte;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The AJ71 rules that reading and writing values rest on. */
@RunWith(RobolectricTestRunner.class)
public class AJ71RulesTest {

    /**
     * Builds a reply from STX (0x02), a four-byte header, the ASCII body, ETX (0x03) and two
     * uppercase hex digits. The digits are the low 8 bits of the byte sum from the header through
     * ETX. A non-zero checksumDelta makes that sum wrong.
     */
    private static UByte[] reply(String body, int checksumDelta) {
        byte[] header = {0x30, 0x30, (byte) 0xFF, (byte) 0xFF};
        byte[] text = body.getBytes(StandardCharsets.US_ASCII);
        byte[] message = new byte[1 + 4 + text.length + 1 + 2];
        message[0] = 0x02;
        System.arraycopy(header, 0, message, 1, 4);
        System.arraycopy(text, 0, message, 5, text.length);
        message[5 + text.length] = 0x03;
        int sum = 0;
        for (int i = 1; i < message.length - 2; i++) {
            sum += message[i] & 0xFF;
        }
        byte[] checksum = String.format("%02X", (sum + checksumDelta) & 0xFF).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(checksum, 0, message, message.length - 2, 2);
        return Utils.transformToUByteArray(message);
    }

    private static final class Outcome implements AJ71Request.ResponseCallback {
        int received, failed;

        public void didReceiveResponseForRequest(AJ71Request request) {
            received++;
        }

        public void didNotReceiveResponseForRequest(AJ71Request request) {
            failed++;
        }
    }

    /**
     * Asks for two words at address 0x10. It sets the sent date and response callback so that
     * parseResponse can report to the Outcome.
     */
    private static AJ71ReadRequest read(boolean unsigned, Outcome outcome) {
        AJ71ReadRequest request = new AJ71ReadRequest(0x10, 2);
        request.unsigned = unsigned;
        request.setSentDate(new Date());
        request.setResponseCallback(outcome);
        return request;
    }

    @Test
    public void readRepliesAreCheckedAndParsedSignedOrUnsigned() {
        Outcome outcome = new Outcome();
        AJ71ReadRequest signed = read(false, outcome);
        // Each word is four hex digits. Read as signed, FFFF and 7FFF become -1 and 32767.
        signed.parseResponse(reply("FFFF7FFF", 0));
        assertEquals(Arrays.asList(-1, 32767), signed.getValues());

        AJ71ReadRequest unsigned = read(true, outcome);
        // Read as unsigned, FFFF and 8000 become 65535 and 32768.
        unsigned.parseResponse(reply("FFFF8000", 0));
        assertEquals(Arrays.asList(65535, 32768), unsigned.getValues());
        assertEquals(2, outcome.received);

        AJ71ReadRequest corrupt = read(false, outcome);
        // A checksum off by one yields no values and counts as a failure. A header byte changed to
        // 0x31 is refused the same way, and neither case raises the received count.
        corrupt.parseResponse(reply("00010002", 1));
        assertTrue(corrupt.getValues().isEmpty());
        UByte[] wrongHeader = reply("00010002", 0);
        wrongHeader[3] = UByte.valueOf(0x31);
        read(false, outcome).parseResponse(wrongHeader);
        assertEquals(2, outcome.failed);
        assertEquals(2, outcome.received);
    }

    @Test
    public void requestsSerializeAsEnquiryFrames() {
        // A read frame starts with ENQ (0x05). From offset 5 it carries WR0X, the address 0xCE4
        // written as 0CE4, and the count 03. It ends with two hex digits of the sum of every byte
        // after ENQ, not counting those two digits.
        byte[] readFrame = Utils.transformToByteArray(new AJ71ReadRequest(0xCE4, 3).serialize());
        assertEquals(0x05, readFrame[0]);
        assertEquals("WR0X0CE403", new String(readFrame, 5, 10, StandardCharsets.US_ASCII));
        int sum = 0;
        for (int i = 1; i < readFrame.length - 2; i++) {
            sum += readFrame[i] & 0xFF;
        }
        assertEquals(String.format("%02X", sum & 0xFF), new String(readFrame, readFrame.length - 2, 2, StandardCharsets.US_ASCII));

        // Writes use WW, then 1130 as 046A and the count 02. Each value follows as four hex digits
        // in 16-bit two's complement, so -500 (65536 - 500 = 0xFE0C) becomes FE0C and 11 becomes
        // 000B.
        byte[] writeFrame = Utils.transformToByteArray(new AJ71WriteRequest(1130, Arrays.asList(-500, 11)).serialize());
        assertEquals("WW0X046A02FE0C000B", new String(writeFrame, 5, 18, StandardCharsets.US_ASCII));
    }

    @Test
    public void writesAreAcknowledgedAndMultireadKeepsTheOrder() {
        // The device's registers are set before the app starts, so the values are already there
        // when the app connects.
        AppDriver app = new AppDriver().startWithValves();
        ValveStandIn.SimulatedValve device = app.standIn.addValve("00:11:22:33:44:01", "Press1", 0, -60);
        device.setRegister(2600, 2400);
        // Registers 3000 and 3001 hold the two words that the 32-bit request below reads back in
        // register order.
        device.setRegister(3000, 0x2345);
        device.setRegister(3001, 0x0001);
        app.start();
        AppDriver.idle(1500);
        app.connect(0);
        Valve valve = ((ValveApplication) app.navigation.getApplication()).getValveManager().getConnectedValve();

        Outcome written = new Outcome();
        AJ71WriteRequest write = new AJ71WriteRequest(10, Collections.singletonList(2));
        write.setResponseCallback(written);
        // A priority write of 2 to register 10 must be acknowledged once and must change the
        // device's register.
        valve.performPriorityRequest(write);
        AppDriver.idle(2000);
        assertEquals(1, written.received);
        assertEquals(2, device.register(10));

        List<AJ71ReadRequest> requests = new ArrayList<>();
        // The reads go out for 3000, 10 and 2600 in that order. The success callback must fire
        // once, and each request must end up with its own register's values.
        for (int index : new int[]{3000, 10, 2600}) {
            // Only the request for 3000 asks for two words and is marked 32-bit.
            AJ71ReadRequest request = new AJ71ReadRequest(index, index == 3000 ? 2 : 1);
            request.b_32_bit = index == 3000;
            requests.add(request);
        }
        final int[] done = {0};
        valve.performManyReadRequests(requests, new Valve.ManyReadCallback() {
            public void onManyReadSuccess() {
                done[0]++;
            }

            public void onManyReadFailure() {
            }
        });
        AppDriver.idle(3000);
        assertEquals(1, done[0]);
        assertEquals(Arrays.asList(0x2345, 1), requests.get(0).getValues());
        assertEquals(Arrays.asList(2), requests.get(1).getValues());
        assertEquals(Arrays.asList(2400), requests.get(2).getValues());
    }
}
