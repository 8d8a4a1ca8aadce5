/*
 * A no-argument function type whose instances are called like functions.
 */
package functions2

interface Func0<R> : Function<R> {
    operator fun invoke(): R
}
