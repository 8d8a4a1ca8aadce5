package apibase;

/**
 * Base of the app's API clients (a client owns one Retrofit service).
 */
public abstract class BaseClient {
}
