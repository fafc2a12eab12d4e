/*
 * Stand-in for the app's settings framework: one instance of each helper class.
 */
package com.bytedance.news.common.settings.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstanceCache {
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T obtain(Class<T> type, InstanceCreator creator) {
        return (T) INSTANCES.computeIfAbsent(type, creator::create);
    }
}
