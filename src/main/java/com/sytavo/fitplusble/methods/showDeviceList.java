/*
 * Lets Lua open the device list through the app, which starts the list screen; nothing is returned
 * to Lua.
 */
package com.sytavo.fitplusble.methods;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sytavo.fitplusble.CoronaApplication;

/** app.showDeviceList(): opens the list of Bluetooth devices. */
public class showDeviceList implements NamedJavaFunction {
    @Override
    public String getName() {
        return "showDeviceList";
    }

    @Override
    public int invoke(LuaState L) {
        CoronaApplication.app.showDeviceList();
        return 0;
    }
}
