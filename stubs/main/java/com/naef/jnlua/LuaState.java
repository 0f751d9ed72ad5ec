// Stand-in for JNLua (Corona's Java binding of Lua), with the Lua work done by LuaJ. One LuaState
// is one Lua state: a stack of Lua values whose current frame starts at index 1 (negative indexes
// count from the top), the globals and the registry. A Java function called from Lua gets a new
// frame holding its arguments, as in Lua's C API; the check* calls raise Lua errors, and a Java
// exception thrown in a Java function becomes a Lua error.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
    public static final int REGISTRYINDEX = -10000;
    public static final int MULTRET = -1;
    /** What ref gives for nil. */
    private static final int REFNIL = -1;

    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private final List<LuaValue> stack = new ArrayList<LuaValue>();
    private int base;
    private int lastRef;

    //
    // Stack
    //
    public int getTop() {
        return stack.size() - base;
    }

    private int absIndex(int index) {
        return index > 0 ? base + index - 1 : stack.size() + index;
    }

    private LuaValue value(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int i = absIndex(index);
        return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NONE;
    }

    private void push(LuaValue value) {
        stack.add(value);
    }

    private LuaValue popValue() {
        if (getTop() == 0) {
            throw new LuaError("stack underflow");
        }
        return stack.remove(stack.size() - 1);
    }

    public void pop(int count) {
        for (int i = 0; i < count; ++i) {
            popValue();
        }
    }

    public void pushValue(int index) {
        push(value(index));
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void pushInteger(int n) {
        push(LuaValue.valueOf(n));
    }

    public void pushNumber(double n) {
        push(LuaValue.valueOf(n));
    }

    public void pushString(String s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushJavaFunction(JavaFunction function) {
        push(wrap(function));
    }

    public void newTable() {
        push(new LuaTable());
    }

    //
    // Reading values
    //
    public boolean isNil(int index) {
        return value(index).isnil();
    }

    public boolean toBoolean(int index) {
        return value(index).toboolean();
    }

    public double toNumber(int index) {
        LuaValue n = value(index).tonumber();
        return n.isnil() ? 0 : n.todouble();
    }

    public int toInteger(int index) {
        return (int)toNumber(index);
    }

    /** A string or number as text; null for any other value. */
    public String toString(int index) {
        LuaValue v = value(index);
        return v.isstring() ? v.tojstring() : null;
    }

    private LuaError argError(int index, String expected) {
        return new LuaError("bad argument #" + index + " (" + expected + " expected, got " + value(index).typename() + ")");
    }

    public boolean checkBoolean(int index) {
        if (!value(index).isboolean()) {
            throw argError(index, "boolean");
        }
        return value(index).toboolean();
    }

    public double checkNumber(int index) {
        LuaValue n = value(index).tonumber();
        if (n.isnil()) {
            throw argError(index, "number");
        }
        return n.todouble();
    }

    public String checkString(int index) {
        if (!value(index).isstring()) {
            throw argError(index, "string");
        }
        return value(index).tojstring();
    }

    public void checkType(int index, LuaType type) {
        if (value(index).type() != type.type) {
            throw argError(index, type.displayText());
        }
    }

    //
    // Tables, globals and the registry
    //
    public void getField(int index, String key) {
        push(value(index).get(key));
    }

    /** t[key] = the value on top, which is popped; index is read before the pop. */
    public void setField(int index, String key) {
        LuaValue table = value(index);
        table.set(key, popValue());
    }

    public void setGlobal(String name) {
        globals.set(name, popValue());
    }

    public void rawGet(int index, int key) {
        push(value(index).rawget(key));
    }

    /** Pops the top value into the table at index under a new integer key, which it returns. */
    public int ref(int index) {
        LuaValue v = popValue();
        if (v.isnil()) {
            return REFNIL;
        }
        // Numbers only grow and one counter serves every table, so unref never frees a number for
        // reuse; Lua's luaL_ref reuses freed references per table.
        value(index).rawset(++lastRef, v);
        return lastRef;
    }

    public void unref(int index, int reference) {
        value(index).rawset(reference, LuaValue.NIL);
    }

    /**
     * Registers the functions in the global table moduleName, made when missing, and leaves that
     * table on the stack.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        // A dotted name is used as one global key and package.loaded is left alone; JNLua builds
        // nested tables for dots and records the module there.
        LuaValue module = globals.get(moduleName);
        if (!module.istable()) {
            module = new LuaTable();
            globals.set(moduleName, module);
        }
        for (NamedJavaFunction function : functions) {
            module.set(function.getName(), wrap(function));
        }
        push(module);
    }

    //
    // Running Lua
    //
    public void load(String chunk, String chunkName) {
        push(globals.load(chunk, chunkName));
    }

    /**
     * Calls the function below the nargs arguments on top, popping both, and pushes nresults
     * results (all of them for MULTRET).
     */
    public void call(int nargs, int nresults) {
        int first = stack.size() - nargs;
        LuaValue function = stack.get(first - 1);
        LuaValue[] args = stack.subList(first, stack.size()).toArray(new LuaValue[nargs]);
        stack.subList(first - 1, stack.size()).clear();
        Varargs results = function.invoke(args);
        int count = nresults == MULTRET ? results.narg() : nresults;
        for (int i = 1; i <= count; ++i) {
            push(results.arg(i));
        }
    }

    private LuaValue wrap(final JavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int callerBase = base;
                base = stack.size();
                try {
                    for (int i = 1; i <= args.narg(); ++i) {
                        push(args.arg(i));
                    }
                    int count = function.invoke(LuaState.this);
                    LuaValue[] results = stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[count]);
                    return LuaValue.varargsOf(results);
                } catch (LuaError e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new LuaError(e.toString());
                } finally {
                    stack.subList(base, stack.size()).clear();
                    base = callerBase;
                }
            }
        };
    }
}
