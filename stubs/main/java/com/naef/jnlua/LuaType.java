// Stand-in for JNLua (Corona's Java binding of Lua), on LuaJ: the Lua types that are checked.
package com.naef.jnlua;

import org.luaj.vm2.LuaValue;

public enum LuaType {
    /**
     * Only FUNCTION here, unlike JNLua, whose LuaType lists every Lua type.
     */
    FUNCTION(LuaValue.TFUNCTION);

    final int type;

    LuaType(int type) {
        this.type = type;
    }

    String displayText() {
        return name().toLowerCase();
    }
}
