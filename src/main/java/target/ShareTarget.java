package target;

/**
 * Where a share helper's shares come from: the entry (tag) its page was created with.
 */
public final class ShareTarget {

    private final String entry;

    public ShareTarget(String entry) {
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }
}
