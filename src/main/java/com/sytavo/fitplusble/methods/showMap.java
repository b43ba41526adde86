/*
 * Lets Lua open the route map through the app; the call returns no values to Lua.
 */
package com.sytavo.fitplusble.methods;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sytavo.fitplusble.CoronaApplication;

/** app.showMap(): opens the route map. */
public class showMap implements NamedJavaFunction {
    @Override
    public String getName() {
        return "showMap";
    }

    @Override
    public int invoke(LuaState L) {
        CoronaApplication.app.showMap();
        return 0;
    }
}
