package netkit;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query parameters {@link CdnQueryInterceptor} adds to each request; the app's boot passes a
 * new, empty set, so requests go out as they are.
 */
public class CdnQueryParams {

    private final Map<String, String> mParams = new LinkedHashMap<>();

    public Map<String, String> getParams() {
        return Collections.unmodifiableMap(mParams);
    }
}
