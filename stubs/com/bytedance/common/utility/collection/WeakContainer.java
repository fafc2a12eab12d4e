/*
 * Stand-in for the app's weak collection: holds its items weakly, iterates over a snapshot.
 */
package com.bytedance.common.utility.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

public class WeakContainer<T> implements Iterable<T> {
    private final WeakHashMap<T, Boolean> items = new WeakHashMap<>();

    public synchronized void add(T item) {
        items.put(item, Boolean.TRUE);
    }

    public synchronized void remove(T item) {
        items.remove(item);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(items.keySet()).iterator();
    }
}
