/*
 * Sums two Int values; overflow wraps, so Int.MAX_VALUE + 1 yields Int.MIN_VALUE.
 */
package com.quabevel.bingwanext.server

private object AddIntegers : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int {
        return a + b
    }
}
