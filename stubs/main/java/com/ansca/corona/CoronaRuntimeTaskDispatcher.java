// Stand-in for the Corona engine (com.ansca.corona): sends tasks to the runtime of a Lua state,
// which runs them on the main thread while it has not exited.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CoronaRuntimeTaskDispatcher(LuaState luaState) {
        runtime = CoronaRuntime.of(luaState);
    }

    public void send(final CoronaRuntimeTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!runtime.isExited()) {
                    task.executeUsing(runtime);
                }
            }
        });
    }
}
