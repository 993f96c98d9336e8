/*
 * Stand-in for the maker's commons module (ch.schiller.commons.lookup), which is not available
 * here.
 */
package ch.schiller.commons.lookup;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of services, filled by the program's start.
 */
public final class ServiceLookup {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceLookup() {
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, type.cast(service));
    }

    public static <T> void unregister(Class<T> type) {
        SERVICES.remove(type);
    }

    public static <T> Optional<T> lookupOptional(Class<T> type) {
        return Optional.ofNullable(type.cast(SERVICES.get(type)));
    }
}
