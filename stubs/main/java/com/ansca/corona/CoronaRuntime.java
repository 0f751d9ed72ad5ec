// Stand-in for the Corona engine (com.ansca.corona): a Lua state run on the main thread. Its
// require loads a plugin, plugin.NAME, by invoking plugin.NAME.LuaLoader with the module name.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.Map;
import java.util.WeakHashMap;

public class CoronaRuntime {
    private static final Map<LuaState, CoronaRuntime> runtimes = new WeakHashMap<LuaState, CoronaRuntime>();

    private final LuaState luaState = new LuaState();
    private boolean exited;

    CoronaRuntime() {
        runtimes.put(luaState, this);
        luaState.pushJavaFunction(new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                String name = L.checkString(1);
                try {
                    // Unlike Lua's require, nothing is cached in package.loaded and no Lua files
                    // are searched.
                    return ((JavaFunction)Class.forName(name + ".LuaLoader").newInstance()).invoke(L);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("module '" + name + "' not found", e);
                }
            }
        });
        luaState.setGlobal("require");
    }

    static CoronaRuntime of(LuaState luaState) {
        return runtimes.get(luaState);
    }

    public LuaState getLuaState() {
        return luaState;
    }

    public boolean isExited() {
        return exited;
    }

    /** Runs a Lua script, as Corona runs main.lua. */
    public void run(String script, String name) {
        luaState.load(script, name);
        luaState.call(0, 0);
    }

    void exit() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onExiting(this);
        }
        CoronaEnvironment.listeners.clear();
        exited = true;
    }
}
