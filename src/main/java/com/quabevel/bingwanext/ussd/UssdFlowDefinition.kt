package com.quabevel.bingwanext.ussd

/**
 * A data-driven USSD conversation: the code to dial, the menu-navigation steps, the phrases of a
 * successful reply, the phrases of each kind of failure, a step budget and a session timeout.
 */
data class UssdFlowDefinition(
    val templateName: String,
    val rootCode: String,
    val steps: List<UssdStep>,
    val successKeywords: List<String>,
    val failurePatterns: Map<String, List<String>>,
    val maxSteps: Int = 35,
    val timeoutSeconds: Int = 35
)
