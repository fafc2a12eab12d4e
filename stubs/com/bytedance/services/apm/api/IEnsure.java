/*
 * Stand-in for the app's monitoring interface: reports a state that should not be reached.
 */
package com.bytedance.services.apm.api;

import java.util.Map;

public interface IEnsure {
    void ensureNotReachHere(String message);

    void ensureNotReachHere(String message, Map<String, String> params);

    void ensureNotReachHere(Throwable throwable, String message);
}
