/*
 * Contract for models that track sync state through a comparable token.
 */
package com.core.base.interfaces;

public interface SynchronizedModel {

    void generateNewSyncToken();

    boolean hasSameSyncToken(String otherToken);

    boolean needSync();
}
