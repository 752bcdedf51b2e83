/*
 * Defines the string constants for a load-type key and its three values: over, below and none.
 */
package com.core.base.utils.api;

public class LoadTypes {
    public static final String LOAD_TYPE = "type";
    public static final String LOAD_TYPE_NEW = "over";
    public static final String LOAD_TYPE_OLD = "below";
    public static final String LOAD_TYPE_NONE = "none";
}
