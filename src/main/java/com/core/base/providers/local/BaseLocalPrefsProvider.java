package com.core.base.providers.local;

/**
 * Type of the local store that a {@link BasePrefsProvider} keeps its preferences in.
 */
public interface BaseLocalPrefsProvider {
}
