package com.quabevel.bingwanext.ussd

/**
 * A data-driven USSD conversation: the menu-navigation steps, the steps for success, the
 * handlers for each kind of failure, and a timeout.
 */
data class UssdFlowDefinition(
    val id: String,
    val root: String,
    val steps: List<UssdFlowStep>,
    val success: List<UssdFlowStep>,
    val fail: Map<UssdFailureKind, List<UssdFlowStep>>,
    val timeout: Int = 35
)
