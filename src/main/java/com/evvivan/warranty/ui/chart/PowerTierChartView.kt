/*
 * Draws annual electricity cost for three price tiers as rounded bars from an
 * InspectionScoreEngine.TierBreakdown. Each bar sits on a lighter full-height track, with a cost
 * axis of three grid lines. Each bar shows its cost and kWh above it and its tier label below.
 * setTierBreakdown swaps the data and invalidates. onDraw recomputes all geometry from the current
 * size on every pass, so only the breakdown persists between draws. Paints and rects are created
 * once as fields and reused during drawing.
 */
package com.evvivan.warranty.ui.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import java.util.Locale

/**
 * 电量阶梯柱状图：左纵轴为成本，柱顶上方显示成本与耗能度数，下方为档位标签。
 */
class PowerTierChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private data class TierDrawItem(
        val label: String,
        val cost: Double,
        val kwh: Double,
        val colorRes: Int
    )

    /**
     * The all-zero default draws empty tracks with ¥0 and 0度 labels on an axis scaled to ¥100.
     */
    private var breakdown: InspectionScoreEngine.TierBreakdown =
        InspectionScoreEngine.TierBreakdown(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)

    private val density = resources.displayMetrics.density
    /**
     * Text sizes use scaledDensity so labels follow the user's font scale, while geometry uses
     * density.
     */
    private val spDensity = resources.displayMetrics.scaledDensity

    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1f * density
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.divider)
    }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.brand_lighter)
    }

    /**
     * The color is assigned per bar in onDraw from that tier's color resource.
     */
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val valueTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 12f * spDensity
        isFakeBoldText = true
        color = ContextCompat.getColor(context, R.color.text_primary)
    }

    private val kwhTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 10f * spDensity
        color = ContextCompat.getColor(context, R.color.text_secondary)
    }

    private val axisTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 11.5f * spDensity
        color = ContextCompat.getColor(context, R.color.text_secondary)
    }

    private val yAxisTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        textSize = 10f * spDensity
        color = ContextCompat.getColor(context, R.color.text_hint)
    }

    private val barRect = RectF()
    private val trackRect = RectF()

    fun setTierBreakdown(data: InspectionScoreEngine.TierBreakdown) {
        breakdown = data
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize uses the exact size when the parent fixes it, caps these desired 300×204 dp
        // sizes at an AT_MOST limit, and uses them unchanged otherwise.
        val desiredHeight = (204 * density).toInt()
        val measuredHeight = resolveSize(desiredHeight, heightMeasureSpec)
        setMeasuredDimension(resolveSize((300 * density).toInt(), widthMeasureSpec), measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width.toFloat()
        val h = height.toFloat()
        // Skips drawing before the view has been laid out.
        if (w <= 0f || h <= 0f) return

        val leftPadding = 42f * density
        val rightPadding = 14f * density
        val topPadding = 34f * density
        val bottomPadding = 36f * density
        // Clamped to 1 so slot and ratio arithmetic never work on zero or negative sizes.
        val drawWidth = (w - leftPadding - rightPadding).coerceAtLeast(1f)
        // 柱子底边（横轴）所在的 y 坐标
        val chartBottom = h - bottomPadding
        val drawHeight = (chartBottom - topPadding).coerceAtLeast(1f)

        // The ¥100 floor stops small costs from filling the chart; costs 30, 10 and 0 give a max
        // of 100, so the first bar fills 30% of the height.
        val maxCost = maxOf(
            breakdown.tier1AnnualCost,
            breakdown.tier2AnnualCost,
            breakdown.tier3AnnualCost,
            100.0
        )
        // Draws lines at 0, 50% and 100% of the plot height; with maxCost 860 the labels read ¥0,
        // ¥430 and ¥860.
        val yTicks = 2
        for (i in 0..yTicks) {
            val y = chartBottom - drawHeight * (i.toFloat() / yTicks.toFloat())
            canvas.drawLine(leftPadding, y, w - rightPadding, y, gridPaint)
            val tickCost = maxCost * (i.toFloat() / yTicks.toFloat())
            // The label baseline is 3.5 dp below the line so the text sits roughly centered on it,
            // starting 4 dp from the left edge.
            canvas.drawText(
                String.format(Locale.getDefault(), "¥%.0f", tickCost),
                4f * density,
                y + 3.5f * density,
                yAxisTextPaint
            )
        }

        // The threshold text in the labels is display only; the costs and kWh come from the
        // breakdown.
        val items = listOf(
            TierDrawItem("一档 (≤240)", breakdown.tier1AnnualCost, breakdown.tier1AnnualKwh, R.color.success),
            TierDrawItem("二档 (241-400)", breakdown.tier2AnnualCost, breakdown.tier2AnnualKwh, R.color.warning),
            TierDrawItem("三档 (>400)", breakdown.tier3AnnualCost, breakdown.tier3AnnualKwh, R.color.error)
        )
        // With a 300 dp plot width each slot is 100 dp, and the track would be 44 dp. The 46 dp
        // cap only applies on wider views.
        val slotWidth = drawWidth / items.size.toFloat()
        val trackWidth = (slotWidth * 0.44f).coerceAtMost(46f * density)
        val radius = 8f * density

        items.forEachIndexed { index, item ->
            val cx = leftPadding + index * slotWidth + slotWidth / 2f
            val trackLeft = cx - trackWidth / 2f
            val trackRight = cx + trackWidth / 2f

            // The track spans the full plot height, showing how much of the axis maximum each tier
            // could reach.
            trackRect.set(trackLeft, topPadding, trackRight, chartBottom)
            canvas.drawRoundRect(trackRect, radius, radius, trackPaint)

            // Clamped to 0..1, so negative costs produce no bar and overshoot cannot exceed the
            // track.
            val ratio = (item.cost / maxCost).toFloat().coerceIn(0f, 1f)
            // Costs of 0.01 or less draw no bar. Otherwise a minimum height of 8 dp keeps tiny
            // costs visible: at a 204 dp view height the plot is 134 dp, so cost 1 against a max
            // of 1000 would be 0.134 dp and is raised to 8 dp.
            val barH = (drawHeight * ratio).takeIf { item.cost > 0.01 }?.coerceAtLeast(8f * density) ?: 0f
            if (barH > 0f) {
                barPaint.color = ContextCompat.getColor(context, item.colorRes)
                // The bar shares the track's left, right and bottom edges and corner radius, so it
                // fills the track from the axis upward.
                barRect.set(trackLeft, chartBottom - barH, trackRight, chartBottom)
                canvas.drawRoundRect(barRect, radius, radius, barPaint)
            }

            // The cost label sits 16 dp above the bar top, or above the axis when there is no bar.
            // The 13 dp floor keeps it inside the view when the plot height collapses on a short
            // view.
            val costBaselineY = (chartBottom - barH - 16f * density)
                .coerceAtLeast(13f * density)
            canvas.drawText(
                String.format(Locale.getDefault(), "¥%.0f", item.cost),
                cx,
                costBaselineY,
                valueTextPaint
            )
            // The kWh line follows 12 dp under the cost, so both move together with the bar
            // height.
            canvas.drawText(
                String.format(Locale.getDefault(), "%.0f度", item.kwh),
                cx,
                costBaselineY + 12f * density,
                kwhTextPaint
            )

            // The tier label sits 20 dp below the axis, inside the 36 dp bottom padding.
            canvas.drawText(item.label, cx, chartBottom + 20f * density, axisTextPaint)
        }
    }
}
