/*
 * Holds a single process-wide Otto Bus, created eagerly with ThreadEnforcer.ANY so events may be
 * posted and received on any thread.
 */
package com.nordetix.fwdsportscard;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class FWDEventBus extends Bus {
    private static FWDEventBus ourInstance = new FWDEventBus(ThreadEnforcer.ANY);
    private static final String TAG = "Indy-Ble-LowLevel";

    public static FWDEventBus getInstance() {
        return ourInstance;
    }

    public FWDEventBus(ThreadEnforcer enforcer) {
        super(enforcer, TAG);
    }
}
