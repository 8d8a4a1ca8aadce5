/*
 * A single shared map from interface class to implementation backs both registration and lookup.
 * Registering the same class again replaces the earlier entry, and lookups fail loudly when
 * nothing has been registered.
 */
package service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import modules.ModuleRegistry;

/**
 * The app-wide service registry: modules register an implementation per interface, callers look it up.
 */
public final class ServiceLocator implements ModuleRegistry {

    private static final ServiceLocator INSTANCE = new ServiceLocator();

    private final Map<Class<?>, Object> mServices = new ConcurrentHashMap<>();

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    @Override
    public <T> void register(Class<T> type, T service) {
        // A null service throws a NullPointerException here, because ConcurrentHashMap rejects
        // null values.
        mServices.put(type, service);
    }

    public <T> T getService(Class<T> type) {
        // The cast is checked against the key class. A missing entry casts to null and then throws
        // below.
        T service = type.cast(mServices.get(type));
        if (service == null) {
            throw new IllegalStateException("no service registered for " + type.getName());
        }
        return service;
    }

    public <T> T get(Class<T> type) {
        return getService(type);
    }
}
