// Stand-in for the Corona engine (com.ansca.corona): the running activity and the runtime
// listeners that plugins add.
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {
    static CoronaActivity activity;
    static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }
}
