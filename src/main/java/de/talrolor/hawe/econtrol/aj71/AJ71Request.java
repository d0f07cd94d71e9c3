/*
 * Base for the read and write requests. It holds the target index, the value list, the response
 * callback and the send time. It also provides the ENQ byte, the fixed header and the checksum
 * rule that subclasses use in serialize and parseResponse. Subclasses end each exchange by calling
 * requestDidSucceed or requestDidFail. These update the consecutive-failure counter and notify the
 * callback, and they need setSentDate to have been called before.
 */
package de.talrolor.hawe.econtrol.aj71;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joou.UByte;

public abstract class AJ71Request {

    private static final String LOG_TAG = "AJ71 Request";
    private ResponseCallback mCallback;
    private long mResponseTime;

    private Date mSentDate;
    private int mTimeoutCount = 0;
    private boolean mRepeatRequest = true;

    protected int mIndex;
    protected List<Integer> mValues = new ArrayList<Integer>();

    protected static final String CHAR_ENCODING = "US-ASCII";

    public AJ71Request(int index) {
        mIndex = index;
    }



    public int getTimeoutCount() {
        return mTimeoutCount;
    }

    public List<Integer> getValues() {
        return mValues;
    }

    public void setValues(List<Integer> values) {
        mValues = values;
    }

    public void setResponseCallback(ResponseCallback callback) {
        mCallback = callback;
    }

    public void notifyResponseCallbackOverSuccess() {
        if (mCallback != null) {
            mCallback.didReceiveResponseForRequest(this);
        }
    }

    public void notifyResponseCallbackOverFailure() {
        if (mCallback != null) {
            mCallback.didNotReceiveResponseForRequest(this);
        }
    }

    public Date getSentDate() {
        return mSentDate;
    }

    public void setSentDate(Date sentDate) {
        mSentDate = sentDate;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Sums the unsigned byte values and keeps the low 8 bits. For the header alone:
     * 0x30+0x30+0xFF+0xFF = 0x25E, which becomes 0x5E.
     */
    protected int calculateChecksum(UByte[] message) {
        int checkSum = 0;
        for (UByte b : message) {
            checkSum += b.intValue();
        }

        checkSum = checkSum & 0xff;

        return checkSum;
    }

    protected void requestDidFail() {
        // Counts consecutive failures, because requestDidSucceed resets the counter to 0.
        mTimeoutCount++;
        // The response time is measured from the date given to setSentDate.
        mResponseTime = calculateResponseTime();
        Log.d(LOG_TAG, "AJ71 request failed");
        notifyResponseCallbackOverFailure();
    }

    protected void requestDidSucceed() {
        mTimeoutCount = 0;
        mResponseTime = calculateResponseTime();
        notifyResponseCallbackOverSuccess();
    }

    protected UByte getEnq() {
        // ASCII ENQ, the first byte of every outgoing frame.
        return UByte.valueOf(5);
    }

    protected UByte[] getHeader() {
        UByte networkNumber = UByte.valueOf(0x30);
        UByte networkPartNumber = UByte.valueOf(0x30);
        UByte requesterStationNumber = UByte.valueOf(0xff);
        UByte requesterPartNumber = UByte.valueOf(0xff);

        // Read responses are checked against these same four bytes.
        return new UByte[] {networkNumber, networkPartNumber, requesterStationNumber, requesterPartNumber};
    }

    private long calculateResponseTime() {
        return System.currentTimeMillis() - mSentDate.getTime();
    }

    protected abstract void parseResponse(UByte[] message);

    protected abstract UByte[] serialize();

    /**
     * Receives the request itself, so one listener can tell several requests apart.
     */
    public interface ResponseCallback {
        void didReceiveResponseForRequest(AJ71Request request);
        void didNotReceiveResponseForRequest(AJ71Request request);
    }


}
