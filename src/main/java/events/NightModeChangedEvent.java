package events;

/**
 * Posted on the listener registry when the app's night mode is switched.
 */
public class NightModeChangedEvent {

    private final boolean nightMode;

    public NightModeChangedEvent(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public boolean isNightMode() {
        return nightMode;
    }
}
