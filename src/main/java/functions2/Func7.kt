package functions2

/**
 * Represents a function with seven arguments.
 */
interface Func7<P1, P2, P3, P4, P5, P6, P7, R> : Function<R>{
    /**
     * Marking invoke as an operator lets instances be called directly with seven arguments.
     */
    operator fun invoke(arg1: P1, arg2: P2, arg3: P3, arg4: P4, arg5: P5, arg6: P6, arg7: P7): R
}
