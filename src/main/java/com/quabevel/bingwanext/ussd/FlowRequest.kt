/*
 * Bundles a root code, an optional full code, an optional target amount and free-form metadata.
 */
package com.quabevel.bingwanext.ussd

data class FlowRequest(
    val rootCode: String,
    val fullCode: String?,
    val targetAmount: Int?,
    val metadata: Map<String, Any?>
)
