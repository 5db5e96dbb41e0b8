/*
 * Returns the activity's ViewModelStore when invoked, read from the activity at call time.
 */
package com.quabevel.bingwanext.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
