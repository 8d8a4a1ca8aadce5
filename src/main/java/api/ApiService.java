package api;

/**
 * Base of the app's small API clients (each builds its Retrofit interface from SBClient).
 */
public abstract class ApiService {

    protected ApiService() {
    }
}
