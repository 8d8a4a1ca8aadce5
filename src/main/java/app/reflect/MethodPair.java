/*
 * Holds two reflective Method references set once in the constructor and read back through
 * getFirst and getSecond; neither is checked, so either may be null.
 */
package app.reflect;

import androidx.annotation.RestrictTo;

import java.lang.reflect.Method;

/**
 * 一个简单的方法容器，保存两个 {@link Method}。
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MethodPair {

    private final java.lang.reflect.Method first;
    private final java.lang.reflect.Method second;

    public MethodPair(java.lang.reflect.Method first, java.lang.reflect.Method second) {
        this.first = first;
        this.second = second;
    }

    public Method getFirst() {
        return first;
    }

    public Method getSecond() {
        return second;
    }
}
