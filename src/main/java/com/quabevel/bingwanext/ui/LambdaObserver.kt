/*
 * Forwards each observed value to the wrapped lambda. Because it also implements FunctionAdapter,
 * equality and hashing follow the lambda, so two wrappers around the same lambda count as one
 * observer.
 */
package com.quabevel.bingwanext.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Thin wrapper so we can use a lambda for an observer.
 */
private class LambdaObserver(private val fn: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        fn(value)
    }

    override fun getFunctionDelegate(): Function<*> = fn

    /**
     * Only another Observer that is also a FunctionAdapter with an equal delegate matches; every
     * other object is unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
