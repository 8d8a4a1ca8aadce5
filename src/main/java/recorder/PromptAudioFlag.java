package recorder;

/**
 * Whether the engine plays the prepared prompt audio while it records.
 */
public final class PromptAudioFlag {

    private final boolean enabled;

    public PromptAudioFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
