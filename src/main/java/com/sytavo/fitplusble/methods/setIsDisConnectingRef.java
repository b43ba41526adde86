package com.sytavo.fitplusble.methods;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sytavo.fitplusble.CoronaApplication;

/** app.setIsDisConnectingRef(fn): keeps the Lua function that is called when the link drops. */
public class setIsDisConnectingRef implements NamedJavaFunction {
    @Override
    public String getName() {
        return "setIsDisConnectingRef";
    }

    @Override
    public int invoke(LuaState L) {
        L.pushValue(1);
        CoronaApplication.app.setIsDisConnectingRef = L.ref(LuaState.REGISTRYINDEX);
        return 0;
    }
}
