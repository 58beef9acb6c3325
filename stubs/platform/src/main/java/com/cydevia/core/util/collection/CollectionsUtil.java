/*
 * Stand-in of the Cydevia platform: collection helpers.
 */
package com.cydevia.core.util.collection;

import java.util.ArrayList;
import java.util.List;

public class CollectionsUtil {

    /** Splits the list into consecutive parts of at most size elements. */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<List<T>>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<T>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }
}
