package com.sytavo.fitplusble.methods;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sytavo.fitplusble.CoronaApplication;

/** app.setReadStringRef(fn): keeps the Lua function that is called with each frame from the treadmill. */
public class setReadStringRef implements NamedJavaFunction {
    @Override
    public String getName() {
        return "setReadStringRef";
    }

    @Override
    public int invoke(LuaState L) {
        L.pushValue(1);
        CoronaApplication.app.readStringRef = L.ref(LuaState.REGISTRYINDEX);
        return 0;
    }
}
