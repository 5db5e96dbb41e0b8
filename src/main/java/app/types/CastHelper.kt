@file:JvmName("CastHelper")

package app.types

import kotlin.reflect.KClass

/** Casts [value] to [T], throwing if it is not an instance of this class. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> KClass<T>.cast(value: Any?): T {
    // Null is never an instance, so null also throws.
    if (!isInstance(value)) throw ClassCastException("Value cannot be cast to $qualifiedName")
    return value as T
}
