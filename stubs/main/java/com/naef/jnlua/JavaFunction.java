// Stand-in for JNLua (Corona's Java binding of Lua), on LuaJ: a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction {
    /**
     * Called with the arguments at stack indexes 1 and up; returns how many values on top of the
     * stack it returns.
     */
    int invoke(LuaState luaState);
}
