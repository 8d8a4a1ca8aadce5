package functions2

/**
 * Represents a function with three arguments.
 */
interface Func3<P1, P2, P3, R> : Function<R>{
    /**
     * Marking invoke as an operator lets instances be called as f(a, b, c).
     */
    operator fun invoke(arg1: P1, arg2: P2, arg3: P3): R
}
