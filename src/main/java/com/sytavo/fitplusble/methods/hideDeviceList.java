/*
 * Lets Lua close whichever device list last registered itself as open, by finishing that activity.
 */
package com.sytavo.fitplusble.methods;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sytavo.fitplusble.bluetooth.DeviceListActivity;

/** app.hideDeviceList(): closes the list of Bluetooth devices that is open. */
public class hideDeviceList implements NamedJavaFunction {
    @Override
    public String getName() {
        return "hideDeviceList";
    }

    @Override
    public int invoke(LuaState L) {
        // With no list open the call does nothing; either way it returns no values.
        if (DeviceListActivity.open != null) {
            DeviceListActivity.open.finish();
        }
        return 0;
    }
}
