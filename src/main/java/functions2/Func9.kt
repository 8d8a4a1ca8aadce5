package functions2

/**
 * Represents a function with nine arguments.
 */
interface Func9<P1, P2, P3, P4, P5, P6, P7, P8, P9, R> : Function<R>
