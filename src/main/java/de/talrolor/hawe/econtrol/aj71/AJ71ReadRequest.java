/*
 * Read request for a number of consecutive values starting at an index. serialize builds an ASCII
 * frame: the ENQ byte, the shared header, the "WR0X" command, the index as 4 hex digits and the
 * count as 2 hex digits. It ends with a 2-digit hex checksum over everything after ENQ.
 * parseResponse checks the frame the scheduler has collected, splits its body into 16-bit values,
 * appends them to mValues and reports success or failure to the callback.
 */
package de.talrolor.hawe.econtrol.aj71;

import de.talrolor.hawe.econtrol.Utils;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.joou.UByte;

/**
 * object for reading requests
 */
public class AJ71ReadRequest extends AJ71Request {
    //number of paramters to read
    private int mLength;

    //interpret returned values as unsigned
   public boolean unsigned;

    //32 bit request. Not implemented yet
    public boolean b_32_bit;

    //not implement yet
    public boolean is_parameter;
    //not implement yet
    public int nr_of_req;

    public int getLength() {
        return mLength;
    }

    public AJ71ReadRequest(int index, int length) {
        super(index);
        mLength = length;
    }

    @Override
    public void parseResponse(UByte[] message) {
        // A full response is STX, 4 header bytes, 4 hex digits per value, ETX and 2 checksum
        // characters, so 8+4n bytes, at least 12 for one value. Shorter messages are ignored and
        // trigger no callback.
        if (message.length >= 12) {
            if (UByte.valueOf(2).equals(message[0]) ){
                // Bytes 1 to 4 must echo the header this request sent.
                UByte[] messageHeader = Arrays.copyOfRange(message, 1, 5);
                UByte[] protocolHeader = this.getHeader();
                for (int i = 0; i < messageHeader.length; i++) {
                    if (!protocolHeader[i].equals(messageHeader[i])) {
                        this.requestDidFail();
                        return;
                    }
                }

                // ETX (0x03) must sit just before the two checksum characters.
                if (!UByte.valueOf(3).equals(message[message.length - 3])) {
                    this.requestDidFail();
                    return;
                }

                // check checksum
                UByte[] messageWithoutChecksum = Arrays.copyOfRange(message, 1, message.length - 2);
                // The checksum covers everything from after STX up to and including ETX, and
                // leaves out the two checksum characters.
                int checksumCalc = calculateChecksum(messageWithoutChecksum);

                UByte[] checksumMessageUBytes = Arrays.copyOfRange(message, message.length - 2, message.length);
                byte[] checksumMessageBytes = new byte[]{checksumMessageUBytes[0].byteValue(), checksumMessageUBytes[1].byteValue()};
                String checksumMessageString = new String(checksumMessageBytes, Charset.forName(AJ71Request.CHAR_ENCODING));
                // The checksum is sent as two ASCII hex digits, so "5E" parses to 94 and must
                // equal the byte sum modulo 256.
                int checksumMessage = Integer.parseInt(checksumMessageString, 16);

                if (checksumCalc != checksumMessage) {
                    this.requestDidFail();
                    return;
                }
                //read body and divide request into values

                UByte[] messageBody = Arrays.copyOfRange(message, 5, message.length - 3);
                // The body runs from after the header up to ETX. Each value is four ASCII hex
                // digits, and a trailing group of fewer than 4 bytes is dropped.
                for (int i = 0; i < messageBody.length/4; i++) {
                    int floorI = 4*i;
                    byte[] singleDataRecord = new byte[] { messageBody[floorI+0].byteValue(), messageBody[floorI+1].byteValue(), messageBody[floorI+2].byteValue(), messageBody[floorI+3].byteValue() };

                    String singleDataRecordString = new String(singleDataRecord, Charset.forName(AJ71Request.CHAR_ENCODING));
                    int value = Integer.parseInt(singleDataRecordString, 16);
                    // Signed mode treats the word as 16-bit two's complement: "FFFE" is 65534,
                    // which is above 0x7FFF, so it becomes 65534-65536 = -2.
                    if(!unsigned && value > 0x7fff) {
                        value -= 0x10000;
                    }
                    // Values are appended to the inherited list, which is not cleared here.
                    mValues.add(Integer.valueOf(value));
                }

                this.requestDidSucceed();
            } else {
                this.requestDidFail();
                return;
            }
        }

    }

    /**
     * transform request to string format (UByte) for sending to the AJ71
     * @return transformed UBytes
     */
    @Override
    public UByte[] serialize() {
        UByte[] tmpMessage = new UByte[0];
        //enquiry start byte
        tmpMessage = ArrayUtils.addAll(tmpMessage, new UByte[]{this.getEnq()});
        //append standart header
        tmpMessage = ArrayUtils.addAll(tmpMessage, this.getHeader());
        //call procedure
        byte[] procedureBytes = "WR0X".getBytes(Charset.forName(AJ71Request.CHAR_ENCODING));
        UByte[] procedureUBytes = Utils.transformToUByteArray(procedureBytes);
        tmpMessage = ArrayUtils.addAll(tmpMessage, procedureUBytes);

        //add index
        String indexString = String.format("%04X", mIndex);
        byte[] indexBytes = indexString.getBytes(Charset.forName(AJ71Request.CHAR_ENCODING));
        UByte[] indexUBytes = Utils.transformToUByteArray(indexBytes);
        // Index 0x12 becomes the ASCII characters "0012".
        tmpMessage = ArrayUtils.addAll(tmpMessage, indexUBytes);

        //write number of values to read
        String lengthString = String.format("%02X", mLength);
        byte[] lengthBytes = lengthString.getBytes(Charset.forName(AJ71Request.CHAR_ENCODING));
        UByte[] lengthUBytes = Utils.transformToUByteArray(lengthBytes);
        // A count of 3 becomes "03". The count is written with two hex digits, up to 0xFF.
        tmpMessage = ArrayUtils.addAll(tmpMessage, lengthUBytes);

        //get checksum without the first (enquiry) byte
        int checksum = this.calculateChecksum(Arrays.copyOfRange(tmpMessage, 1, tmpMessage.length));
        String checkSumString = String.format("%02X", checksum);

        String checksumString = String.format("%02X", checksum);
        byte[] checksumBytes = checksumString.getBytes(Charset.forName(AJ71Request.CHAR_ENCODING));
        // The checksum is masked to 0..255, so it always encodes as exactly two hex characters.
        UByte[] checksumUBytes = Utils.transformToUByteArray(checksumBytes);

        tmpMessage = ArrayUtils.addAll(tmpMessage, checksumUBytes);
        return tmpMessage;
    }

}
