package callbacks;

/**
 * What to do again when the user asks to retry a failed state.
 */
public interface StateCallback {
    void invoke();
}
