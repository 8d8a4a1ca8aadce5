package modules;

/**
 * Where a module registers the services it provides.
 */
public interface ModuleRegistry {

    <T> void register(Class<T> type, T service);
}
