/*
 * Part of the backend stand-in (see ApiServer): the web container's endpoints: the external-link
 * white list (hosts a page may open without the leave dialog) and the tracked and short links of
 * the vendor's link hosts, each answering with a redirect to where it leads (a client reaches those
 * hosts with the stand-in as its HTTP proxy, so only the path is seen here).
 */
package server;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WebHandler {

    static final String PATH_WHITE_LIST = "/api/v1/app/external_link/white_list/";

    private final ApiServer mServer;
    private final List<String> mWhiteList = new CopyOnWriteArrayList<>();

    WebHandler(ApiServer server) {
        mServer = server;
    }

    void register() {
        mServer.route("GET", PATH_WHITE_LIST,
                exchange -> exchange.sendJson(200, Collections.singletonMap("objects", mWhiteList)));
    }

    /** An entry of the white list: host, or host and path. */
    public void addWhiteListEntry(String hostAndPath) {
        mWhiteList.add(hostAndPath);
    }

    /** A link at path (e.g. /track/abc) that redirects to target; unknown links are 404. */
    public void addLink(String path, String target) {
        mServer.route("GET", path, exchange -> exchange.sendRedirect(target));
    }
}
