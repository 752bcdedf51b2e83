/*
 * Lazily created singleton that only inherits the base response parser's behaviour and adds no
 * parsing methods of its own.
 */
package com.core.base.parsers;

import com.core.base.utils.api.BaseApiResponseParser;

public class FacebookUserParser extends BaseApiResponseParser {

    private static FacebookUserParser mInstance;

    public static FacebookUserParser getInstance() {
        if (mInstance == null) {
            mInstance = new FacebookUserParser();
        }

        return mInstance;
    }

    private FacebookUserParser() {

    }
}
