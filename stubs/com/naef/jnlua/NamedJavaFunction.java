// Stand-in for JNLua's named Java function, as the Corona engine hands it to plug-ins.
package com.naef.jnlua;

public interface NamedJavaFunction {
    String getName();

    /** Runs with the Lua arguments on the stack, index 1 first; returns how many results it left. */
    int invoke(LuaState L);
}
