package app.math;

public final class MathConstants {
    /**
     * Boxed Double, which Java unboxes to 0.001 in double arithmetic.
     */
    public static final Double EPSILON = 0.001;

    /**
     * The share of traces and profiles sampled when no remote rate is set.
     */
    public static final Double DEFAULT_SAMPLE_RATE = 0.1;
}
