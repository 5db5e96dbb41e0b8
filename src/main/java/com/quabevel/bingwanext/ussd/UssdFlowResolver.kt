/*
 * Picks a scripted USSD menu walk for a request and returns it as a UssdFlowDefinition.
 * resolveFlow matches the request's root and full code against the *188, *180 and *144 prefixes
 * and returns one of four prebuilt definitions. Any other code goes to buildDynamicFlow, which
 * splits the code on "*" and turns each segment after the first into a step, taking its timeout
 * and step limit from AppSettings. Every definition built here gets the same success phrase list
 * and failure pattern map. Null comes back when the request has no full code or a dynamic flow
 * cannot be built.
 */
package com.quabevel.bingwanext.ussd

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.first
import app.settings.AppSettings

object UssdFlowResolver {

    /**
     * Every definition in this object receives this list as its successKeywords. The phrases are
     * all lowercase and mix English with some Swahili.
     */
    val successKeywords = listOf(
        "you have successfully",
        "purchase successful",
        "transaction completed",
        "bundle activated",
        "recommendation for",
        "submitted successfully",
        "message has been sent successfully",
        "kindly wait",
        "tafadhali subiri",
        "umetuma shilingi",
        "your request is complete",
        "transaction successful",
        "bundle purchase successful",
        "request is being processed",
        "asante",
        "ombi lako",
        "your request has been received",
        "thank you",
        "request received"
    )

    /**
     * Maps a failure category name to its lowercase phrases, and every definition here gets the
     * same map. Some phrases are substrings of others, both within a category and in neighbouring
     * ones: "sufficient airtime" sits inside most of the longer INSUFFICIENT_AIRTIME entries.
     */
    val failurePatterns = mapOf(
        "INSUFFICIENT_AIRTIME" to listOf(
            "insufficient airtime",
            "not enough airtime",
            "do not have sufficient airtime",
            "don't have sufficient airtime",
            "you do not have sufficient airtime",
            "you don't have sufficient airtime",
            "not have sufficient airtime",
            "sorry, you do not have sufficient airtime",
            "sorry you do not have sufficient airtime",
            "sufficient airtime",
            "huna kredo",
            "kredo haitoshi",
            "choose another payment option"
        ),
        "INSUFFICIENT_BALANCE" to listOf(
            "insufficient account balance",
            "insufficient balance",
            "low balance",
            "do not have enough balance",
            "don't have enough balance",
            "you do not have enough balance",
            "you don't have enough balance",
            "salio lako"
        ),
        "CONNECTION_PROBLEM" to listOf(
            "connection problem",
            "connection issue",
            "invalid mmi",
            "mmi code"
        ),
        "SERVICE_UNAVAILABLE" to listOf(
            "service unavailable",
            "service is unavailable",
            "huduma haipatikani",
            "error from application"
        ),
        "TRY_AGAIN_LATER" to listOf(
            "please try again later",
            "try again later",
            "not able to process your request",
            "error processing your request",
            "max number of menu retries",
            "maximum retries exceeded",
            "invalid choice",
            "try later"
        ),
        "OKOA_JAHAZI_FAILURE" to listOf(
            "okoa jahazi",
            "has okoa jahazi"
        ),
        "ALREADY_RECOMMENDED" to listOf(
            "already been recommended",
            "has already been recommended"
        ),
        "EXCESSIVE_SQLS" to listOf(
            "excessive sqls",
            "excessive sql"
        ),
        "INVALID_NUMBER" to listOf(
            "invalid number",
            "wrong number",
            "invalid phone",
            "nambari si sahihi"
        ),
        "RECOMMENDATION_FAILED" to listOf(
            "recommendation failed"
        ),
        "TIMEOUT" to listOf("timeout", "session expired", "timed out"),
        "STEP_TIMEOUT" to listOf("step timed out", "no response received")
    )

    /**
     * Has six steps. The fourth step fills the {{msisdn}} placeholder and the last one answers the
     * payment prompt with "2". Its maxSteps of 35 is above the 30 that a dynamic flow can get.
     */
    private val bundle188Flow = UssdFlowDefinition(
        templateName = "BUNDLE_188",
        rootCode = "*188#",
        steps = listOf(
            UssdStep(keywords = listOf("text to win", "gift sms"), action = "8"),
            UssdStep(keywords = listOf("buy daily", "sms bundle", "gift sms"), action = "1"),
            UssdStep(
                keywords = listOf("sms daily", "daily at", "20 sms", "200 sms", "unlimited sms"),
                action = "2"
            ),
            UssdStep(
                keywords = listOf("enter", "other number", "recipient", "phone"),
                textInput = "{{msisdn}}"
            ),
            UssdStep(keywords = listOf("confirm", "accept", "yes"), action = "1"),
            UssdStep(keywords = listOf("payment", "airtime", "pay"), action = "2")
        ),
        successKeywords = successKeywords,
        failurePatterns = failurePatterns,
        maxSteps = 35
    )

    /**
     * Has five steps with two text inputs, {{msisdn}} and then {{offerCode}}. No maxSteps is
     * passed, so UssdFlowDefinition's own default applies.
     */
    private val data180Flow = UssdFlowDefinition(
        templateName = "DATA_180",
        rootCode = "*180#",
        steps = listOf(
            UssdStep(keywords = listOf("recommend", "purchase"), action = "5"),
            UssdStep(keywords = listOf("buy offer"), action = "2"),
            UssdStep(
                keywords = listOf("enter customer number", "phone"),
                textInput = "{{msisdn}}"
            ),
            UssdStep(
                keywords = listOf("choose offer"),
                textInput = "{{offerCode}}"
            ),
            UssdStep(keywords = listOf("confirm"), action = "1")
        ),
        successKeywords = successKeywords,
        failurePatterns = failurePatterns
    )

    /**
     * Has four steps: a menu choice, the {{msisdn}} and {{amount}} text inputs, and a
     * confirmation.
     */
    private val airtime144Flow = UssdFlowDefinition(
        templateName = "AIRTIME_144",
        rootCode = "*144#",
        steps = listOf(
            UssdStep(keywords = listOf("buy airtime"), action = "1"),
            UssdStep(
                keywords = listOf("enter phone"),
                textInput = "{{msisdn}}"
            ),
            UssdStep(
                keywords = listOf("enter amount"),
                textInput = "{{amount}}"
            ),
            UssdStep(keywords = listOf("confirm", "accept"), action = "1")
        ),
        successKeywords = successKeywords,
        failurePatterns = failurePatterns
    )

    /**
     * "100mb" is a keyword for both the second and the third step. maxSteps is set to 40.
     */
    private val bundle144Flow = UssdFlowDefinition(
        templateName = "BUNDLE_144",
        rootCode = "*144#",
        steps = listOf(
            UssdStep(keywords = listOf("buy bundle", "1:buy bundle"), action = "1"),
            UssdStep(keywords = listOf("daily bundle", "daily offers", "1:daily", "data bundles", "bundles", "100mb", "200mb", "500mb", "1gb", "select bundle"), action = "1"),
            UssdStep(keywords = listOf("100mb", "sh10"), action = "1"),
            UssdStep(keywords = listOf("enter recipient", "phone number"), textInput = "{{msisdn}}"),
            UssdStep(keywords = listOf("confirm", "accept"), action = "1")
        ),
        successKeywords = successKeywords,
        failurePatterns = failurePatterns,
        maxSteps = 40
    )

    /**
     * Any exception thrown while reading settings or building steps is logged and turned into a
     * null result. The caller therefore sees the same null as it does for a code that yields no
     * steps.
     */
    private fun buildDynamicFlow(rootCode: String, ph: String, context: Context): UssdFlowDefinition? {
        try {
            val settings = AppSettings(context)
            // runBlocking waits on the calling thread for the first stored value. coerceIn keeps
            // it between 1 and 30, so a stored 45 becomes 30 and a stored 0 becomes 1.
            val stepTimeout = kotlinx.coroutines.runBlocking { settings.stepTimeoutSeconds.first() }.toInt().coerceIn(1, 30)
            // The limit is clamped to 5..30, so a stored 2 becomes 5.
            val maxSteps = kotlinx.coroutines.runBlocking { settings.maxStepsFlow().first() }.toInt().coerceIn(5, 30)

            // e.g. "*100*{{ph}}*1#" -> parts = ["100", "{{ph}}", "1"]
            val strippedCode = rootCode.trim().removePrefix("*").removeSuffix("#")
            val parts = strippedCode.split("*")
            if (parts.isEmpty()) return null
            
            val steps = mutableListOf<UssdStep>()
            
            // Generate a step for each menu option beyond the first index 0 (the target code itself)
            for (j in 1 until parts.size) {
                // Each segment after the target code becomes exactly one step, in code order. For
                // "*100*{{ph}}*1#" this gives an input step followed by a menu step with action
                // "1".
                val part = parts[j]
                // Segments fall into three kinds. An msisdn or ph placeholder, or a bare "@",
                // becomes a text input. Any other "{{" segment is sent unchanged as the menu
                // action with a short keyword list. A plain segment is sent as the action with a
                // broad list that also contains the digits 0 to 9.
                val isInputPlaceholder = part.contains("{{msisdn}}") || 
                                         part.contains("{{ph}}") || 
                                         part == "@"
                
                if (isInputPlaceholder) {
                    // Target input field step
                    val phoneNumber = if (ph.isNotEmpty()) ph else part
                    steps.add(
                        UssdStep(
                            keywords = listOf("enter", "number", "phone", "msisdn", "recipient"),
                            textInput = phoneNumber,
                            timeoutSec = stepTimeout
                        )
                    )
                } else if (part.contains("{{")) {
                    // A specific template placeholder option
                    steps.add(
                        UssdStep(
                            keywords = listOf("menu", "select", "choose", "option", "confirm"),
                            action = part,
                            timeoutSec = stepTimeout
                        )
                    )
                } else {
                    // Custom flat menu option navigation
                    steps.add(
                        UssdStep(
                            keywords = listOf(
                                "menu", "select", "choose", "option", "confirm", 
                                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", 
                                "buy", "get", "bundle", "airtime", "data", "sms"
                            ),
                            action = part,
                            timeoutSec = stepTimeout
                        )
                    )
                }
            }
            
            // A code with no "*" after its first segment, such as "*100#", produces no steps and
            // so no flow.
            if (steps.isEmpty()) return null
            
            // Only the first segment is dialled, so "*100*{{ph}}*1#" is dialled as "*100#" and the
            // rest is answered step by step.
            val targetRootCode = "*${parts[0]}#"
            
            return UssdFlowDefinition(
                templateName = "DYNAMIC_TEMPLATE",
                rootCode = targetRootCode,
                steps = steps,
                successKeywords = successKeywords,
                failurePatterns = failurePatterns,
                maxSteps = maxSteps
            )
        } catch (e: Exception) {
            // The message shows the code the method was given, which is the request's full code.
            Log.e("UssdFlowResolver", "Failed to build dynamic flow for $rootCode", e)
            return null
        }
    }

    /**
     * Matching follows a fixed order (188, 180, 144, then dynamic), and the first match wins. For
     * the prefixes the root only needs to start with the digits, while the full code must be
     * followed by "*" or "#".
     */
    fun resolveFlow(request: FlowRequest, context: Context): UssdFlowDefinition? {
        // A missing full code returns null before any prefix check, even when the root alone would
        // match a static flow.
        val fullCode = request.fullCode ?: return null
        val root = request.rootCode

        // Try static flows first
        if (root.startsWith("*188") || fullCode.startsWith("*188*") || fullCode.startsWith("*188#")) {
            return bundle188Flow
        }
        if (root.startsWith("*180") || fullCode.startsWith("*180*") || fullCode.startsWith("*180#")) {
            return data180Flow
        }
        if (root.startsWith("*144") || fullCode.startsWith("*144*") || fullCode.startsWith("*144#")) {
            // The bundle variant is chosen when the full code contains "bundle" or the target
            // amount is exactly 10. For example, "*144#" with amount 50 gets the airtime flow,
            // while the same code with amount 10 gets the bundle flow.
            if (fullCode.contains("bundle") || request.targetAmount == 10) {
                return bundle144Flow
            }
            return airtime144Flow
        }

        // Resolve dynamically any other template code
        val ph = request.metadata["msisdn"]?.toString() ?: ""
        return buildDynamicFlow(fullCode, ph, context)
    }
}
