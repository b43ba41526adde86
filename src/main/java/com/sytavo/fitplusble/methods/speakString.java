/*
 * Passes Lua's first argument, taken as text, to the app to be written to the treadmill; nothing
 * is returned.
 */
package com.sytavo.fitplusble.methods;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sytavo.fitplusble.CoronaApplication;

/** app.speakString(hex): sends the command to the treadmill. */
public class speakString implements NamedJavaFunction {
    @Override
    public String getName() {
        return "speakString";
    }

    @Override
    public int invoke(LuaState L) {
        CoronaApplication.app.speakString(L.checkString(1));
        return 0;
    }
}
