package app.dashboard

import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.slider.Slider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Shows a stored switch/checkbox setting and writes every change the user makes. */
internal fun Fragment.bindSetting(view: CompoundButton, label: String, flow: Flow<Boolean>, set: suspend (Boolean) -> Unit) {
    view.text = label
    viewLifecycleOwner.lifecycleScope.launch {
        view.isChecked = flow.first()
        view.setOnCheckedChangeListener { _, on -> lifecycleScope.launch { set(on) } }
    }
}

/** Shows a stored whole-number setting on a slider with its label and writes the value the user leaves it at. */
internal fun Fragment.bindSetting(slider: Slider, labelView: TextView, label: String, range: IntRange, step: Int,
                                  flow: Flow<Int>, set: suspend (Int) -> Unit) {
    slider.valueFrom = range.first.toFloat()
    slider.valueTo = range.last.toFloat()
    slider.stepSize = step.toFloat()
    viewLifecycleOwner.lifecycleScope.launch {
        val stored = flow.first().coerceIn(range)
        slider.value = (range.first + (stored - range.first) / step * step).toFloat()
        labelView.text = "$label: $stored"
        slider.addOnChangeListener { _, value, fromUser ->
            labelView.text = "$label: ${value.toInt()}"
            if (fromUser) lifecycleScope.launch { set(value.toInt()) }
        }
    }
}
