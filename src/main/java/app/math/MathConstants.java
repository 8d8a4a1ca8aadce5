package app.math;

public final class MathConstants {
    /**
     * Boxed Double, which Java unboxes to 0.001 in double arithmetic.
     */
    public static final Double EPSILON = 0.001;
}
