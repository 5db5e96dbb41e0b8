/*
 * Stores a picked value as the window end, then refreshes the window labels.
 */
package com.quabevel.bingwanext.ui

private class FourthStepHandler(private val activity: OfferEditorActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.windowEnd = value
        activity.updateWindowLabels()
    }
}
