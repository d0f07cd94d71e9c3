/*
 * Sends read and write requests over a BLE valve one at a time and matches the incoming byte
 * stream to them. A request first waits in one of two FIFO queues, with the priority queue served
 * first. Once written it becomes mNextRequest until its start byte arrives, then mPendingRequest
 * while the rest of the frame is collected. A tick on the main looper every 0.9 s fails requests
 * older than 1 s and starts the next one. A finished frame is parsed at once and the next request
 * is sent without waiting for the tick.
 */
package de.talrolor.hawe.econtrol.aj71;

import android.os.Handler;
import android.os.Looper;

import de.talrolor.hawe.econtrol.ValveManagement.Valves.BleValve;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joou.UByte;

public class AJ71RequestScheduler implements BleValve.DataCallback {
    private BleValve mBleValve;
    private Handler mTimeOutHandler;

    /**
     * A timeout is only noticed on a tick, so a request fails between 1 s and about 1.9 s after it
     * was sent.
     */
    private final long REQUEST_TICK = 900; // 0,9 sec.
    private final long TIMEOUT = 1000; // 1 sec.

    private List<AJ71Request> mRequestQueue = new ArrayList<AJ71Request>();
    private List<AJ71Request> mPriorityQueue = new ArrayList<AJ71Request>();
    private AJ71Request mPendingRequest;
    private AJ71Request mNextRequest;

    private int mExpectedLength = -1;
    private List<UByte> inputBuffer = new ArrayList<UByte>();

    private boolean mEnabled = true;

    public AJ71RequestScheduler(BleValve valve) {
        mBleValve = valve;
        mBleValve.registerDataCallback(this);

        mTimeOutHandler = new Handler(Looper.getMainLooper());

        // The runnable reposts itself. enable(false) skips the tick's work but does not stop the
        // posting.
        Runnable r = new Runnable() {
            public void run() {
                requestTick();
                mTimeOutHandler.postDelayed(this, REQUEST_TICK);
            }
        };
        mTimeOutHandler.postDelayed(r, REQUEST_TICK);
    }

    public BleValve getBleValve() {
        return mBleValve;
    }

    public void enable(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void performRequest(AJ71Request request) {
        mRequestQueue.add(request);
        tryScheduleRequest();
    }

    public void performPriorityRequest(AJ71Request request) {
        mPriorityQueue.add(request);
        tryScheduleRequest();
    }

    public void flushPendingRequests() {
        mRequestQueue.clear();

        // Only the normal queue is cleared, and the priority queue is kept. A write in flight is
        // allowed to finish, and only a read in flight is cancelled and reported as failed.
        boolean didCancelRequest = (mNextRequest != null && !(mNextRequest instanceof AJ71WriteRequest))
                || (mPendingRequest != null && !(mPendingRequest instanceof AJ71WriteRequest));

        if (didCancelRequest) {
            cancelRequest();
        }
    }

    private void tryScheduleRequest() {
        // At most one request is in flight, and nothing is sent until the valve reports ready.
        if(mBleValve.isReady() && mNextRequest == null && mPendingRequest == null) {
            if (mPriorityQueue.size() > 0) {
                AJ71Request request = mPriorityQueue.get(0);
                mPriorityQueue.remove(0);
                mNextRequest = request;
                request.setSentDate(new Date());
                mBleValve.writeData(request.serialize());

            } else if(mRequestQueue.size() > 0) {
                AJ71Request request = mRequestQueue.get(0);
                if (request != null) {
                    mRequestQueue.remove(0);
                    mNextRequest = request;
                    request.setSentDate(new Date());
                    mBleValve.writeData(request.serialize());
                }
            }
        }
    }

    private void requestTick() {
        if (mEnabled) {
            if (mPendingRequest != null) {
                // Measured from setSentDate, which tryScheduleRequest sets just before writing.
                long timeoutSec = System.currentTimeMillis() - mPendingRequest.getSentDate().getTime();
                if (timeoutSec > TIMEOUT) {
                    cancelRequest();
                }
            }

            if (mNextRequest != null && mNextRequest.getSentDate() != null) {
                long timeoutSec = System.currentTimeMillis() - mNextRequest.getSentDate().getTime();
                if (timeoutSec > TIMEOUT) {
                    cancelRequest();
                }
            }

            tryScheduleRequest();
        }
    }

    /**
     * Fails both the in-flight stages and resets the byte counter, so bytes that belong to the
     * cancelled frame are ignored.
     */
    private void cancelRequest() {
        if (mPendingRequest != null) {
            mPendingRequest.requestDidFail();
        }
        if (mNextRequest != null) {
            mNextRequest.requestDidFail();
        }

        mPendingRequest = null;
        mNextRequest = null;
        mExpectedLength = -1;
    }

    private void handleByte(UByte thisByte) {
        // STX starts a read response. If a frame is still incomplete, cancelRequest fails both
        // stages, so this new frame is not matched to any request and is dropped.
        if (thisByte.intValue() == 2) { // STX
            if (mPendingRequest != null) {
                cancelRequest();
            }

            if (mNextRequest != null && mNextRequest instanceof AJ71ReadRequest) {
                AJ71ReadRequest request = (AJ71ReadRequest)mNextRequest;
                mPendingRequest = request;
                mNextRequest = null;

                // Counts the bytes still expected after STX. For 3 values: 4+12+1+2 = 19, giving a
                // 20-byte frame in total.
                mExpectedLength = 4 + (request.getLength() * 4) + 1 + 2; // header + values + endbyte + checksum
                inputBuffer.clear();
                inputBuffer.add(thisByte);
            }
        } else if (thisByte.intValue() == 6) { // ACK
            if (mPendingRequest != null) {
                cancelRequest();
            }

            if (mNextRequest != null && mNextRequest instanceof  AJ71WriteRequest) {
                mPendingRequest = mNextRequest;
                mNextRequest = null;

                mExpectedLength = 4;
                inputBuffer.clear();
                inputBuffer.add(thisByte);
            }
        } else if (mExpectedLength > 0) {
            inputBuffer.add(thisByte);
            mExpectedLength--;

            if (mExpectedLength == 0) {
                UByte[] response = new UByte[inputBuffer.size()];
                for (int i = 0; i < inputBuffer.size(); i++) {
                    response[i] = inputBuffer.get(i);
                }

                // Receives the whole frame including its start byte, which AJ71ReadRequest checks.
                mPendingRequest.parseResponse(response);
                mPendingRequest = null;
                tryScheduleRequest();
            }
        }
    }

    @Override
    public void bleValveIsReady(BleValve valve) {

    }

    @Override
    public void bleValveDidReceiveData(BleValve valve, UByte[] bytes) {
        for (UByte thisByte : bytes) {
            handleByte(thisByte);
        }
    }
}
