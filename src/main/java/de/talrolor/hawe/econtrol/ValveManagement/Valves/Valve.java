/*
 * Drives a BLE valve through an AJ71 request scheduler. Single and priority reads are forwarded to
 * it. Batched reads write the list of wanted indexes to one multi-read index, read all values back
 * in a single request, and slice the result into the original requests. Binary mode moves the BLE
 * data callback from the scheduler to an XModem and back, pausing the scheduler, heartbeat and
 * queue meanwhile. The valve also keeps a state pair and a parameter list for callers.
 */
package de.talrolor.hawe.econtrol.ValveManagement.Valves;

import android.util.Log;

import de.talrolor.hawe.econtrol.ValveManagement.XModem;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;
import de.talrolor.hawe.econtrol.aj71.AJ71ReadRequest;
import de.talrolor.hawe.econtrol.aj71.AJ71Request;
import de.talrolor.hawe.econtrol.aj71.AJ71RequestScheduler;
import de.talrolor.hawe.econtrol.aj71.AJ71WriteRequest;

import java.util.ArrayList;
import java.util.List;

public class Valve {

    /**
     * Null after the no-argument constructor; only the heartbeat methods check for that.
     */
    private AJ71RequestScheduler mResponseParser;
    /**
     * Serves both as the target of the index-list write and as the index read back for the batched
     * values.
     */
    private static final int MULTI_READ_INDEX = 0xce4;
    private static final String LOG_TAG = "Valve";
    public List<Parameter> Parameters = new ArrayList<>();
    private ValveState mValveState = ValveState.AVAILABLE;
    private ValveState mLastState = ValveState.AVAILABLE;
    /**
     * Set by performManyReadRequests and read later inside its callbacks, so they hold the counts
     * of the most recent call.
     */
    private int size;
    private int nr_of_elements;

    public Valve(BleValve bleValve) {
        mResponseParser = new AJ71RequestScheduler(bleValve);
    }

    public Valve() {

    }

    public void startHeartbeat() {
        if (mResponseParser != null) {
            getBleValve().startHeartbeat();
        }
    }

    public void stopHeartbeat() {
        if (mResponseParser != null) {
            getBleValve().stopHeartbeat();
        }
    }

    public BleValve getBleValve() {
        return mResponseParser.getBleValve();
    }

    public ValveState getValveState() {
        return mValveState;
    }

    public void setValveParam(List<Parameter> p) {
        Parameters = p;
    }

    public List<Parameter> getValveParam() {
        return Parameters;
    }

    public void setValveState(ValveState valveState) {
        mLastState = mValveState;
        mValveState = valveState;
    }

    public boolean isConnected() {
        return getBleValve().getState() == BleValve.State.CONNECTED;
    }

    public boolean isAvailable() {
        // Counts a valve that is still connecting as available.
        return getBleValve().getState() == BleValve.State.AVAILABLE || getBleValve().getState() == BleValve.State.CONNECTING;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Valve)) {
            return false;
        }
        Valve valve = (Valve) o;

        // Two valves are equal when they wrap equal BleValve objects.
        return getBleValve().equals(valve.getBleValve());
    }

    public void performPriorityRequest(AJ71Request request) {
        // Goes to the scheduler's priority path; performReadRequest uses its normal queue.
        mResponseParser.performPriorityRequest(request);
    }

    public void performReadRequest(AJ71Request request) {
        mResponseParser.performRequest(request);
    }

    public void performManyReadRequests(final List<AJ71ReadRequest> readRequests, final ManyReadCallback callback) {
        // Each request adds its index once. A 32-bit request also adds index + 1, which raises
        // size (words to read) but not nr_of_elements (requests). Three requests with one 32-bit
        // among them give a list of 4, size 4 and nr_of_elements 3.
        List<Integer> indexList = new ArrayList<Integer>();
        size = 0;
        nr_of_elements = 0;

        for (AJ71ReadRequest request : readRequests) {
            indexList.add(request.getIndex());
            ++size;
            ++nr_of_elements;
            if (request.b_32_bit) {
                indexList.add(request.getIndex() + 1);
                size++;
            }
        }

        AJ71WriteRequest mstartAj71Request = new AJ71WriteRequest(MULTI_READ_INDEX, indexList);
        mstartAj71Request.setResponseCallback(new AJ71Request.ResponseCallback() {
            @Override
            public void didReceiveResponseForRequest(AJ71Request request) {
                // Runs only after the index list was acknowledged, then reads back size words in
                // one request.
                final AJ71ReadRequest multiReadRequest = new AJ71ReadRequest(MULTI_READ_INDEX, size);
                multiReadRequest.nr_of_req = nr_of_elements;
                multiReadRequest.setResponseCallback(new AJ71Request.ResponseCallback() {
                    @Override
                    public void didReceiveResponseForRequest(AJ71Request request) {
                        // set each value within the multi read request in the returned value list

                        List<Integer> values = multiReadRequest.getValues();
                        // If the count does not match, neither onManyReadSuccess nor
                        // onManyReadFailure is called.
                        if (readRequests.size() == multiReadRequest.nr_of_req) {
                            for (AJ71ReadRequest singleRequest : readRequests) {
                                // Each request takes its getLength() values from the front and the
                                // rest moves on. With lengths 1, 2, 1 and four values, they get
                                // v0, v1..v2 and v3. If too few values remain, the request keeps
                                // its previous values and nothing is consumed.
                                if (singleRequest.getLength() <= values.size()) {
                                    singleRequest.setValues(values.subList(0, singleRequest.getLength()));
                                }
                                // Reinterprets a negative 16-bit word as unsigned, so -1 becomes
                                // 65535.
                                if (singleRequest.unsigned && singleRequest.getValues().get(0) < 0) {
                                    singleRequest.getValues().set(0,singleRequest.getValues().get(0) + 65536);
                                }
                                singleRequest.notifyResponseCallbackOverSuccess();
                                if (singleRequest.getLength() <= values.size()) {
                                    values = values.subList(singleRequest.getLength(), values.size());
                                }
                            }
                            callback.onManyReadSuccess();
                        }

                    }

                    @Override
                    public void didNotReceiveResponseForRequest(AJ71Request request) {
                        callback.onManyReadFailure();
                    }
                });
                // do the actual read request
                performReadRequest(multiReadRequest);
            }

            @Override
            public void didNotReceiveResponseForRequest(AJ71Request request) {
                AJ71WriteRequest wrequest = (AJ71WriteRequest)request;
                // The write is queued again until its timeout count reaches 3; then the whole
                // batch fails.
                if (wrequest.getTimeoutCount() < 3) {
                    Log.d("Valve","Multiread timeout");
                    mResponseParser.performRequest(wrequest);
                } else {
                    callback.onManyReadFailure();
                }
            }
        });
        performReadRequest(mstartAj71Request);
    }

    public void flushRequestQueue() {
        mResponseParser.flushPendingRequests();
    }

    public void writeName(String name) {
        getBleValve().writeName(name);
    }

    /**
     * The scheduler is disabled, the heartbeat stopped and the queue flushed before XModem takes
     * the data callback. Pending AJ71 traffic is therefore not sent while binary mode owns the
     * link.
     */
    public XModem enableBinaryMode() {
        mResponseParser.enable(false);
        stopHeartbeat();
        flushRequestQueue();
        XModem xmodem = new XModem(getBleValve());

        getBleValve().registerDataCallback(xmodem);
        getBleValve().unregisterDataCallback(mResponseParser);
        return xmodem;
    }

    /**
     * Undoes enableBinaryMode in reverse order, restarting the heartbeat only after the scheduler
     * gets the data again.
     */
    public void disableBinaryMode(XModem xModem) {
        getBleValve().unregisterDataCallback(xModem);
        getBleValve().registerDataCallback(mResponseParser);
        mResponseParser.enable(true);
        startHeartbeat();
    }

    public interface ManyReadCallback {
        void onManyReadSuccess();
        void onManyReadFailure();
    }

    enum ValveState {
        CONNECTED,
        AVAILABLE
    }
}
