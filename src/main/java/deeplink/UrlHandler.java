/*
 * Contract for deep-link handlers: canHandle tests whether a URL is recognised, and handle acts on
 * it and returns whether the link was consumed.
 */
package deeplink;

import com.solvilix.lib.runtime.ui.Renderable;

public abstract class UrlHandler {

    public abstract boolean canHandle(Renderable renderable, String url);

    public abstract boolean handle(Renderable renderable, String url);
}
