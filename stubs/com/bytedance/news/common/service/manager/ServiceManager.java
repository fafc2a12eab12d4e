/*
 * Stand-in for the app's service framework: a service the host registered, else the one made once
 * by the proxy class named after the interface plus "__ServiceProxy"; null when neither exists.
 */
package com.bytedance.news.common.service.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> void registerService(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            try {
                Class<?> proxy = Class.forName(type.getName() + "__ServiceProxy");
                service = ((IServiceProxy<?>) proxy.getDeclaredConstructor().newInstance()).newInstance();
                SERVICES.put(type, service);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return (T) service;
    }
}
