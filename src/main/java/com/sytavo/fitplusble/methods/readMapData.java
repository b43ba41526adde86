package com.sytavo.fitplusble.methods;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sytavo.fitplusble.CoronaApplication;

/** app.readMapData(): returns the last route JSON from the map. */
public class readMapData implements NamedJavaFunction {
    @Override
    public String getName() {
        return "readMapData";
    }

    @Override
    public int invoke(LuaState L) {
        L.pushString(CoronaApplication.app.mapData);
        return 1;
    }
}
