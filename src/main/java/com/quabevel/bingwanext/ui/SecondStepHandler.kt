/*
 * Stores a picked value as the window start, then refreshes the window labels.
 */
package com.quabevel.bingwanext.ui

private class SecondStepHandler(private val activity: OfferEditorActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.windowStart = value
        activity.updateWindowLabels()
    }
}
