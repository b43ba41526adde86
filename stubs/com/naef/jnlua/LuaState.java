// Stand-in for JNLua's LuaState, as the Corona engine hands it to plug-ins: a JNLua-like stack over
// LuaJ, which does all the Lua work.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
    public static final int REGISTRYINDEX = -10000;

    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private List<LuaValue> stack = new ArrayList<>();

    /** Sets the global table name to the functions and leaves that table on the stack. */
    public void register(String name, NamedJavaFunction[] functions) {
        LuaTable table = new LuaTable();
        for (final NamedJavaFunction function : functions) {
            table.set(function.getName(), new VarArgFunction() {
                public Varargs invoke(Varargs args) {
                    List<LuaValue> callerStack = stack;
                    stack = new ArrayList<>();
                    for (int i = 1; i <= args.narg(); i++) {
                        stack.add(args.arg(i));
                    }
                    try {
                        int results = function.invoke(LuaState.this);
                        return popValues(results);
                    } finally {
                        stack = callerStack;
                    }
                }
            });
        }
        globals.set(name, table);
        stack.add(table);
    }

    public void pop(int count) {
        popValues(count);
    }

    public void rawGet(int index, int key) {
        stack.add(get(index).rawget(key));
    }

    public void pushString(String s) {
        stack.add(LuaValue.valueOf(s));
    }

    public void pushValue(int index) {
        stack.add(get(index));
    }

    /** Pops the top value into the table at index and returns its new key there. */
    public int ref(int index) {
        LuaValue table = get(index);
        int key = table.length() + 1;
        table.rawset(key, popValues(1).arg1());
        return key;
    }

    public String checkString(int index) {
        return get(index).checkjstring();
    }

    /** Calls the function below the nargs arguments on top, and leaves nresults results. */
    public void call(int nargs, int nresults) {
        Varargs args = popValues(nargs);
        Varargs results = popValues(1).arg1().invoke(args);
        for (int i = 1; i <= nresults; i++) {
            stack.add(results.arg(i));
        }
    }

    /** Compiles the Lua text and pushes it as a function. */
    public void load(String chunk, String chunkName) {
        stack.add(globals.load(chunk, chunkName));
    }

    private LuaValue get(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        return stack.get(index > 0 ? index - 1 : stack.size() + index);
    }

    private Varargs popValues(int count) {
        List<LuaValue> top = stack.subList(stack.size() - count, stack.size());
        Varargs values = LuaValue.varargsOf(top.toArray(new LuaValue[0]));
        top.clear();
        return values;
    }
}
