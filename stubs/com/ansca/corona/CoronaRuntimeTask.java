// Stand-in for the Corona engine's runtime task: only the members this project calls.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
