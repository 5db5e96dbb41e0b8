/*
 * Formats a TopUpOption as cents:targetId, so 500 cents and id 12 give 500:12.
 */
package com.quabevel.bingwanext.server

private object TopUpIdFormatter : (TopUpOption) -> CharSequence {
    override fun invoke(option: TopUpOption): CharSequence {
        return "${option.topUpCents}:${option.targetId}"
    }
}
