/*
 * Async result handler: success receives the result, failure receives the exception.
 */
package com.core.base.utils.api;

import java.io.Serializable;

public interface GenericCallback<T> extends Serializable {
    void success(T result);
    void failure(Exception e);
}
