/*
 * An enum with two fixed delivery methods, in the order EXPRESS then ADVANCED.
 */
package com.quabevel.bingwanext.data.local.entity

enum class DeliveryMethod {
    EXPRESS,
    ADVANCED
}
