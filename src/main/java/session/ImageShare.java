package session;

/**
 * The image share of a share helper (system share of a picture); no platform provides one here.
 */
public interface ImageShare {
}
