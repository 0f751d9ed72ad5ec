// Stand-in for JNLua (Corona's Java binding of Lua), on LuaJ: a Java function with the name that
// LuaState.register gives it in its module.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
