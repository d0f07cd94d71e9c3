/*
 * Write request that stores a list of 16-bit values starting at an index. serialize builds the
 * ASCII frame: ENQ, the shared header, "WW0X", the index as 4 hex digits and the value count as 2
 * hex digits. Then come each value as 4 hex digits and a 2-digit hex checksum over everything
 * after ENQ. The scheduler treats an ACK followed by four bytes as the reply.
 */
package de.talrolor.hawe.econtrol.aj71;

import de.talrolor.hawe.econtrol.Utils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.joou.UByte;

public class AJ71WriteRequest extends AJ71Request {

    public AJ71WriteRequest(int index, List<Integer> values) {
        super(index);
        mValues = values;
    }

    @Override
    protected void parseResponse(UByte[] message) {
        // The reply bytes are not examined, so any complete ACK frame counts as success.
        this.requestDidSucceed();
    }

    @Override
    public UByte[] serialize() {
        UByte[] tmpMessage = new UByte[0];
        //enquiry start byte
        tmpMessage = ArrayUtils.addAll(tmpMessage, new UByte[]{this.getEnq()});
        //append standart header
        tmpMessage = ArrayUtils.addAll(tmpMessage, this.getHeader());
        //required by protocol
        UByte[] procedureUBytes = Utils.transformToUByteArray("WW0X".getBytes(Charset.forName(AJ71Request.CHAR_ENCODING)));
        tmpMessage = ArrayUtils.addAll(tmpMessage, procedureUBytes);

        //target index where to write
        UByte[] indexUBytes = Utils.transformToUByteArray(String.format("%04X", mIndex).getBytes(Charset.forName(AJ71Request.CHAR_ENCODING)));
        tmpMessage = ArrayUtils.addAll(tmpMessage, indexUBytes);

        //write no of words headers
        UByte[] lengthBytes = Utils.transformToUByteArray(String.format("%02X", mValues.size()).getBytes(Charset.forName(AJ71Request.CHAR_ENCODING)));
        // Two values give "02". The count is written with two hex digits.
        tmpMessage = ArrayUtils.addAll(tmpMessage, lengthBytes);

        // body
        for (int value:mValues) {
            if(value < 0) {
                // Negative values are sent as 16-bit two's complement: -1 becomes 0xFFFF, written
                // as "FFFF".
                value = 0x10000 + value;
            }
            UByte[] singleDataRecordUBytes = Utils.transformToUByteArray(String.format("%04X", value).getBytes(Charset.forName(AJ71Request.CHAR_ENCODING)));
            tmpMessage = ArrayUtils.addAll(tmpMessage, singleDataRecordUBytes);
        }

        // Covers the header, command, index, count and body, but not the ENQ byte.
        int checksum = this.calculateChecksum(Arrays.copyOfRange(tmpMessage, 1, tmpMessage.length));

        byte[] checksumBytes = String.format("%02X", checksum).getBytes(Charset.forName(AJ71Request.CHAR_ENCODING));
        UByte[] checksumUBytes = Utils.transformToUByteArray(checksumBytes);

        tmpMessage = ArrayUtils.addAll(tmpMessage, checksumUBytes);
        return tmpMessage;
    }
}
