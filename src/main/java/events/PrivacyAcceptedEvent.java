package events;

/**
 * Posted on the app's event bus once the privacy-gated start work has run, at start when the user agreed
 * before, or on the first agreement.
 */
public class PrivacyAcceptedEvent {
}
