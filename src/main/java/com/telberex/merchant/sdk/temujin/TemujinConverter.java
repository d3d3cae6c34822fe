package com.telberex.merchant.sdk.temujin;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the runtime, header and parameter maps of a request.
 */
public class TemujinConverter {

    /**
     * The map of the given pairs, typed for where it goes. A later pair wins over an earlier one
     * with the same key.
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> buildMap(TemujinPair... pairs) {
        Map<String, T> map = new HashMap<String, T>();
        for (TemujinPair pair : pairs) {
            map.put(pair.key, (T) pair.value);
        }
        return map;
    }

    /**
     * One map of all the maps' entries; later maps win over earlier ones.
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> merge(Class<T> type, Map<String, ?>... maps) {
        Map<String, T> merged = new HashMap<String, T>();
        for (Map<String, ?> map : maps) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                merged.put(entry.getKey(), (T) entry.getValue());
            }
        }
        return merged;
    }
}
