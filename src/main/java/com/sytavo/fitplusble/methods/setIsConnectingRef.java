package com.sytavo.fitplusble.methods;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sytavo.fitplusble.CoronaApplication;

/** app.setIsConnectingRef(fn): keeps the Lua function that is called when the link connects. */
public class setIsConnectingRef implements NamedJavaFunction {
    @Override
    public String getName() {
        return "setIsConnectingRef";
    }

    @Override
    public int invoke(LuaState L) {
        L.pushValue(1);
        CoronaApplication.app.setIsConnectingRef = L.ref(LuaState.REGISTRYINDEX);
        return 0;
    }
}
