package functions2

/**
 * Represents a function with four arguments.
 */
interface Func4<P1, P2, P3, P4, R> : Function<R>{
    /**
     * Marking invoke as an operator lets instances be called directly with four arguments.
     */
    operator fun invoke(arg1: P1, arg2: P2, arg3: P3, arg4: P4): R
}
