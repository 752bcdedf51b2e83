/*
 * Turns a list into indexed request param keys, e.g. key ids with [7, 9] gives ids[0]=7 and
 * ids[1]=9; a null or empty key or a null list gives an empty map.
 */
package com.core.base.utils.api;

import java.util.ArrayList;
import java.util.HashMap;

public class ApiUtils {
    public static HashMap<String, String> generateArrayParams(String paramKey, ArrayList<?> data) {
        HashMap<String, String> params = new HashMap<>();
        if(paramKey == null || paramKey.isEmpty() || data == null)
            return params;

        for(int i = 0; i < data.size(); i++) {
            params.put(paramKey + "[" + i + "]", String.valueOf(data.get(i)));
        }

        return params;
    }
}
