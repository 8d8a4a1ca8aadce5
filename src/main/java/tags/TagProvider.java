package tags;

import java.util.List;

import kotlin.Pair;

/**
 * Gives tags that SentryReporter puts on every event it sends.
 */
public interface TagProvider {
    List<Pair<String, String>> getTags();
}
