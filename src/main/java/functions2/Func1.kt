/*
 * A one-argument function type, callable as f(x) through the invoke operator.
 */
package functions2

interface Func1<P1, R> : Function<R>{
    operator fun invoke(arg1: P1): R
}
