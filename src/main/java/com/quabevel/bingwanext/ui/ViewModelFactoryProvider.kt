/*
 * Returns the activity's default ViewModel factory each time it is invoked, read from the activity
 * at call time.
 */
package com.quabevel.bingwanext.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
