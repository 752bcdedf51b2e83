/*
 * Lets the app add base params merged into each API request.
 */
package com.core.base.utils.api;

import java.util.HashMap;

public interface AppCallsListener {
    HashMap<String, String> getApiCallBaseParams();
    boolean isDebug();
}
