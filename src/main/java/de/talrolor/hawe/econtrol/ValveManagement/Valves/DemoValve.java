/*
 * Simulates a valve without a device by answering AJ71 requests from an in-memory map of value
 * lists, seeded from each parameter's default demo value in the application's parameter map. Every
 * request is answered 200 ms later on a Handler. Reads overwrite the stored value with a generated
 * one: ramps and waves for a few index ranges, small random jitter for the rest. Writes replace
 * the stored list. The counters behind the ramps live in fields, so successive reads continue one
 * repeating pattern.
 */
package de.talrolor.hawe.econtrol.ValveManagement.Valves;

import android.content.Context;
import android.os.Handler;

import de.talrolor.hawe.econtrol.ValveApplication;
import de.talrolor.hawe.econtrol.ValveManagement.XModem;
import de.talrolor.hawe.econtrol.XMLConfiguration.Entities.Parameter;
import de.talrolor.hawe.econtrol.aj71.AJ71ReadRequest;
import de.talrolor.hawe.econtrol.aj71.AJ71Request;
import de.talrolor.hawe.econtrol.aj71.AJ71WriteRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DemoValve extends Valve {

    /**
     * Returned by getBleValve and handed the name on writeName, because the base no-argument
     * constructor leaves no scheduler to supply a BleValve.
     */
    protected final DemoBleValve demoBleValve = new DemoBleValve();
    /**
     * Keyed by AJ71 index; each list starts with one value, and a write replaces the whole list.
     */
    HashMap<Integer, List<Integer>> valueMap = new HashMap<>();
    int curr, cc;
    int cta;
    int ana;
    int cts;
    int ct;

    /**
     * Parameters that share an indexAJ71 overwrite each other's entry; the one put last wins.
     */
    public DemoValve(Context context) {
        Map<String,Parameter> parameterMap = ((ValveApplication) context.getApplicationContext()).getScreenConfigurationManager().getParameterMap();
        for (Parameter p : parameterMap.values()) {
            List<Integer> values = new ArrayList<Integer>();
            values.add(p.defaultDemoValue);
            valueMap.put(p.indexAJ71, values);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DemoValve))
            return false;

        // Two demo valves are equal only when they are the same object.
        return o == this;
    }

    @Override
    public void performPriorityRequest(final AJ71Request request) {

        // The Handler binds to the calling thread's Looper, so callers must be on a thread that
        // has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (request != null) {
                    if (request instanceof AJ71ReadRequest) {
                        // An index that was never seeded or written fails the request instead of
                        // answering it.
                        if (valueMap.get(request.getIndex()) != null) {
                            List<Integer> v = valueMap.get(request.getIndex());
                            if (request.getIndex() == 2600) {
                                // Dropping the first value and appending the new one keeps a
                                // one-value list at length one.
                                v.remove(0);
                                v.add(supply_read());
                            } else if (request.getIndex() == 7 || request.getIndex() == 2500) {
                                v.remove(0);
                                v.add(temp_read());
                            } else if (request.getIndex() >= 800 && request.getIndex() <= 920) {
                                v.remove(0);
                                v.add(strom_read());
                            } else if (request.getIndex() >= 400 && request.getIndex() <= 760) {
                                v.remove(0);
                                // Indexes 750 to 760 return the same wave scaled by ten.
                                if (request.getIndex() >= 750)
                                    v.add(10 * ana_read());
                                else
                                    v.add(ana_read());
                            } else {
                                int val = v.get(0);
                                Random rand = new Random();
                                v.remove(0);
                                // Values of 20 or less, and parameter reads, come back unchanged.
                                // Otherwise the value moves by up to min(val / 10, 6) either way.
                                // For val = 45, ref = 4 and nextInt(9) gives 0..8, so the stored
                                // value becomes 41..49. The jitter builds up over reads as a
                                // random walk.
                                if ((val <= 20) || ((AJ71ReadRequest) request).is_parameter) {
                                    v.add(val);
                                } else {
                                    int ref = val / 10;
                                    if (ref > 6)
                                        ref = 6;
                                    int r = rand.nextInt(2 * ref + 1);
                                    r = r - ref;
                                    v.add(val + r);
                                }
                            }
                            request.setValues(v);
                            request.notifyResponseCallbackOverSuccess();
                        } else
                            request.notifyResponseCallbackOverFailure();
                    } else if (request instanceof AJ71WriteRequest) {
                        // Stores the written list as-is, which also creates entries for indexes
                        // that were not seeded.
                        valueMap.put(request.getIndex(), request.getValues());
                        request.notifyResponseCallbackOverSuccess();
                    }
                }

            }
        }, 200);
    }

    /**
     * cc steps by 10 through 10..50, then jumps to -50 and climbs again. The result is 2400 + cc +
     * 0..29; for cc = 10 that is 2410..2439.
     */
    int supply_read() {
        Random rand = new Random();
        cc = cc + 10;
        if (cc > 50)
            cc = -50;
        return (2400 + cc + rand.nextInt(30));
    }

    /**
     * ct climbs by 3 per read until it passes 8000, then restarts at 0; the result adds 0..5 of
     * noise.
     */
    int temp_read() {
        Random rand = new Random();
        ct = ct + 3;
        if (ct > 8000)
            ct = 0;
        return (2000 + ct + rand.nextInt(6));
    }


    /**
     * One cycle is 461 reads. During the first reads curr is 0. It then rises by one for 200 reads
     * to 200 and falls back over the next 200. Positive values are offset by 100, so results run
     * 101..300 or are 0.
     */
    int strom_read() {
        cts++;
        if (cts > 460)
            cts = 0;
        if (cts < 10) {
            curr = 0;
        } else if (cts < 210) {
            curr++;
        } else if (cts < 410) {
            curr--;
        } else {
            curr = 0;
        }
        return (curr > 0 ? (100 + curr) : 0);
    }

    /**
     * Same cycle as strom_read, with steps of 5, so the value peaks at 1000.
     */
    int ana_read() {
        cta++;
        if (cta > 460)
            cta = 0;
        if (cta < 10) {
            ana = 0;
        } else if (cta < 210) {
            ana = ana + 5;
        } else if (cta < 410) {
            ana = ana - 5;
        } else {
            ana = 0;
        }
        return ana;
    }

    @Override
    public void performReadRequest(final AJ71Request request) {
        performPriorityRequest(request);
    }

    @Override
    public void performManyReadRequests(final List<AJ71ReadRequest> readRequests, final ManyReadCallback callback) {
        // Each request gets its own delayed reply. The callback is posted afterwards with the same
        // delay, so it is queued behind those replies.
        for (AJ71Request request : readRequests) {
            performPriorityRequest(request);
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                callback.onManyReadSuccess();
            }
        }, 200);
    }

    @Override
    public void flushRequestQueue() {
    }

    @Override
    public void writeName(String name) {
        demoBleValve.writeName(name);
    }

    @Override
    public XModem enableBinaryMode() {
        // Binary mode is not simulated, so callers receive null instead of an XModem.
        return null;
    }

    @Override
    public void disableBinaryMode(XModem xModem) {
    }

    @Override
    public boolean isConnected() {
        // The base method calls getBleValve, which is overridden here, so the connection state
        // comes from demoBleValve.
        return super.isConnected();
    }

    @Override
    public BleValve getBleValve() {
        return demoBleValve;
    }

}
