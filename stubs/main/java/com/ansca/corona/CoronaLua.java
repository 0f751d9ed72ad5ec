// Stand-in for the Corona engine (com.ansca.corona): the Lua helpers' constants.
package com.ansca.corona;

public class CoronaLua {
    /** A Lua registry reference that refers to nothing, as LuaState.ref gives for nil. */
    public static final int REFNIL = -1;
}
