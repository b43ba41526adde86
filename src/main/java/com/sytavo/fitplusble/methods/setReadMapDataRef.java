package com.sytavo.fitplusble.methods;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sytavo.fitplusble.CoronaApplication;

/** app.setReadMapDataRef(fn): keeps the Lua function that is called with the route JSON from the map. */
public class setReadMapDataRef implements NamedJavaFunction {
    @Override
    public String getName() {
        return "setReadMapDataRef";
    }

    @Override
    public int invoke(LuaState L) {
        L.pushValue(1);
        CoronaApplication.app.readMapDataRef = L.ref(LuaState.REGISTRYINDEX);
        return 0;
    }
}
