// Stand-in for MPAndroidChart's chart views (com.github.PhilJay:MPAndroidChart), which the package
// registry doesn't serve: plain views that draw the points of the data they are given, a line
// through each data set's entries or one horizontal bar per entry.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.LineData

private fun chartPaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(33, 150, 243); strokeWidth = 4f }

class LineChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = chartPaint().apply { style = Paint.Style.STROKE }

    var data: LineData? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Only the data lines are drawn, scaled from y 0 up to the largest y. With no data this view
     * draws nothing at all, while MPAndroidChart's LineChart shows its no-data text and otherwise
     * also draws axes, grid lines and a legend.
     */
    override fun onDraw(canvas: Canvas) {
        val sets = data?.dataSets?.map { it.values }?.filter { it.isNotEmpty() } ?: return
        if (sets.isEmpty()) return
        val all = sets.flatten()
        val minX = all.minOf { it.x }
        val spanX = (all.maxOf { it.x } - minX).takeIf { it > 0f } ?: 1f
        val maxY = all.maxOf { it.y }.takeIf { it > 0f } ?: 1f
        for (points in sets) {
            val path = Path()
            points.forEachIndexed { i, e ->
                val px = (e.x - minX) / spanX * width
                val py = height - e.y / maxY * height
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            canvas.drawPath(path, paint)
        }
    }
}

class HorizontalBarChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = chartPaint()

    var data: BarData? = null
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val bars = data?.dataSets?.flatMap { it.values } ?: return
        if (bars.isEmpty()) return
        val maxY = bars.maxOf { it.y }.takeIf { it > 0f } ?: 1f
        val rowHeight = height.toFloat() / bars.size
        bars.forEachIndexed { i, e ->
            canvas.drawRect(0f, i * rowHeight + rowHeight * 0.1f, e.y / maxY * width, (i + 1) * rowHeight - rowHeight * 0.1f, paint)
        }
    }
}
