package com.core.base.exceptions;

/**
 * Whatever it was constructed with, getMessage returns this fixed text.
 */
public class ApiCallException extends Exception {

    @Override
    public String getMessage() {
        return "Something went wrong with the API request!";
    }
}
