package com.quabevel.bingwanext.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Briefly shows a completed sale on screen, from whichever thread reports it. */
object SuccessOverlay {
    fun show(context: Context, customerName: String?, msisdn: String?) {
        val who = listOfNotNull(customerName?.takeIf { it.isNotBlank() }, msisdn?.takeIf { it.isNotBlank() }).joinToString(" · ")
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context.applicationContext, "✓ Sale complete $who".trim(), Toast.LENGTH_SHORT).show()
        }
    }
}
