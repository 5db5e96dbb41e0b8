/*
 * Finds every generated view binding class in this package by listing the class files in the
 * package's directories on the test classpath. It then calls each class's static inflate(inflater,
 * parent, false) by reflection under the app theme and collects every failure into one message. A
 * layout that cannot inflate, or a binding that cannot find a view it expects, surfaces as that
 * binding's cause.
 */
package com.quabevel.bingwanext.databinding

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.quabevel.bingwanext.R
import java.io.File
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every view binding inflates its layout under the app theme and finds each view it binds. */
@RunWith(RobolectricTestRunner::class)
class BindingsInflateTest {
    @Test
    fun everyBindingInflatesAndBinds() {
        // Wrapping in the app theme lets theme attributes referenced by the layouts resolve.
        val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext<Context>(), R.style.Theme_BingwaNext)
        val inflater = LayoutInflater.from(context)
        val pkg = javaClass.`package`!!.name
        // getResources yields each classpath root that holds the package; File(it.toURI()).list()
        // works only when that root is a directory.
        val names = javaClass.classLoader!!.getResources(pkg.replace('.', '/')).toList()
            .flatMap { File(it.toURI()).list()!!.toList() }
            .filter { it.endsWith("Binding.class") }.map { "$pkg.${it.removeSuffix(".class")}" }.distinct()
        // Guards against a scan that finds nothing and would otherwise pass trivially.
        assertTrue(names.size > 100)
        val failures = names.sorted().mapNotNull { name ->
            val inflate = Class.forName(name).getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
            try {
                inflate.invoke(null, inflater, FrameLayout(context), false)
                null
            } catch (e: InvocationTargetException) {
                "$name: ${e.cause}"
            }
        }
        // Comparing with an empty string makes a failed assertion print every failing binding, one
        // per line.
        assertEquals("", failures.joinToString("\n"))
    }
}
