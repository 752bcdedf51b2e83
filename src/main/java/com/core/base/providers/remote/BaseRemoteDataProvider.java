/*
 * Abstract base class with only a public no-argument constructor.
 */
package com.core.base.providers.remote;

public abstract class BaseRemoteDataProvider {
    public BaseRemoteDataProvider() {

    }
}
