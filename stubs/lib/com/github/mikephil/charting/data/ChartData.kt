// Stand-in for MPAndroidChart's chart data classes (com.github.PhilJay:MPAndroidChart), which the
// package registry doesn't serve: the entries, data sets and chart data the chart views draw.
package com.github.mikephil.charting.data

open class Entry(val x: Float, val y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)

open class DataSet<T : Entry>(val values: List<T>, val label: String)

class LineDataSet(values: List<Entry>, label: String) : DataSet<Entry>(values, label)

class BarDataSet(values: List<BarEntry>, label: String) : DataSet<BarEntry>(values, label)

open class ChartData<T : DataSet<*>>(vararg sets: T) {
    val dataSets: List<T> = sets.toList()
}

class LineData(vararg sets: LineDataSet) : ChartData<LineDataSet>(*sets)

class BarData(vararg sets: BarDataSet) : ChartData<BarDataSet>(*sets)
