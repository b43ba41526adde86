/*
 * Hands Lua the latest frame text the app has stored, as the call's single return value.
 */
package com.sytavo.fitplusble.methods;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sytavo.fitplusble.CoronaApplication;

/** app.readString(): returns the last frame from the treadmill. */
public class readString implements NamedJavaFunction {
    @Override
    public String getName() {
        return "readString";
    }

    @Override
    public int invoke(LuaState L) {
        L.pushString(CoronaApplication.app.receivedStr);
        // One pushed string means one result for Lua.
        return 1;
    }
}
