package functions2

/**
 * Represents a function with eight arguments.
 */
interface Func8<P1, P2, P3, P4, P5, P6, P7, P8, R> : Function<R>
