package app.webview.host;

/**
 * Pages of this host are told how far (dp) their content sits below the status bar.
 */
public class HostOffsetConfig implements HostConfig {

    private final String host;
    private final int offset;

    public HostOffsetConfig(String host, int offset) {
        this.host = host;
        this.offset = offset;
    }

    @Override
    public String getHost() {
        return host;
    }

    public int getOffset() {
        return offset;
    }
}
