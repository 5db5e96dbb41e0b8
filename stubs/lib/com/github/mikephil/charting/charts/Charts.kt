// Stand-in for MPAndroidChart's chart views (com.github.PhilJay:MPAndroidChart), which the package
// registry doesn't serve. The app only inflates them in a layout and holds them in a binding, so
// each is a plain view that layouts can inflate; it draws no chart.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import android.view.View

class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs)

class HorizontalBarChart(context: Context, attrs: AttributeSet?) : View(context, attrs)
