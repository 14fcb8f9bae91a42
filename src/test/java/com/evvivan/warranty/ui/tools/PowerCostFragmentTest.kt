/*
 * Job 9, power cost (power tab, page 0): daily, monthly and yearly kWh and cost for typed inputs,
 * the tier switch, the tier chart summary, upgrade payback (checked against the engine and by
 * hand), device chips filling a typical profile, and "sync old wattage".
 */
package com.evvivan.warranty.ui.tools

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.ui.main.PowerConsumableHostFragment
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/**
 * Checks the power-cost page inside the power and consumables host against two sources. One source
 * is values recomputed with InspectionScoreEngine and formatted with the page's patterns; the
 * other is fixed strings worked out by hand. A change in the engine or in the formatting therefore
 * shows up here. Inputs are typed into the page's fields, and each assertion reads the shown text
 * views back in a fixed id order.
 */
@RunWith(RobolectricTestRunner::class)
class PowerCostFragmentTest : CareKit() {
    private lateinit var root: View

    @Before
    fun setUp() {
        val host = mainOn(R.id.tab_power_consumables).supportFragmentManager.one<PowerConsumableHostFragment>()
        root = host.childFragmentManager.one<PowerCostFragment>().requireView()
    }

    /**
     * Formatting uses the default locale, so the expected text gets the same decimal separator as
     * a default-locale format on the page.
     */
    private fun f(pattern: String, v: Double) = String.format(Locale.getDefault(), pattern, v)
    private fun shown(vararg ids: Int) = ids.map { tv(root, it) }
    /**
     * The order of these ids matches the order of the list built by expectedCost.
     */
    private val costIds = intArrayOf(R.id.tv_power_daily_kwh, R.id.tv_power_daily_cost, R.id.tv_power_monthly_kwh,
        R.id.tv_power_monthly_cost, R.id.tv_power_yearly_kwh, R.id.tv_power_yearly_cost, R.id.tv_power_tier_badge)
    private val paybackIds = intArrayOf(R.id.tv_payback_saved_kwh, R.id.tv_payback_saved_cost, R.id.tv_payback_years,
        R.id.tv_payback_five_year, R.id.tv_payback_advice)

    /**
     * Daily values get two decimals, monthly values one and yearly values none, followed by the
     * pricing label.
     */
    private fun expectedCost(w: Double, h: Double, rate: Double, tier: Boolean) =
        InspectionScoreEngine.computePowerCost(w, h, baseRatePerKwh = rate, useTierPricing = tier).let {
            listOf(f("%.2f 度", it.dailyKwh), f("¥%.2f", it.dailyCost), f("%.1f 度", it.monthlyKwh), f("¥%.1f", it.monthlyCost),
                f("%.0f 度", it.yearlyKwh), f("¥%.0f", it.yearlyCost), "计价方式：${it.tierLabel}")
        }

    /**
     * An infinite payback prints as "cannot pay back". A negative five-year total switches the
     * label from net saved to net shortfall.
     */
    private fun expectedPayback(old: Double, new: Double, h: Double, rate: Double, cost: Double, tier: Boolean) =
        InspectionScoreEngine.computeUpgradePayback(old, new, h, rate, cost, tier).let {
            listOf(f("%.0f 度/年", it.annualSavedKwh), f("省 ¥%.0f / 年", it.annualSavedYuan),
                if (it.paybackYears.isInfinite()) "无法回本" else f("%.1f 年", it.paybackYears),
                f(if (it.fiveYearNetSavings >= 0) "5年净省 ¥%.0f" else "5年净差 ¥%.0f", it.fiveYearNetSavings), it.advice)
        }

    @Test
    fun typedInputsTierSwitchChartSummaryAndPayback() {
        type(root, R.id.et_power_watt, "1500"); type(root, R.id.et_power_hours, "8"); type(root, R.id.et_power_rate, "0.56")
        val tier = root.findViewById<SwitchCompat>(R.id.sw_power_tier)
        // The switch's starting state is not assumed; it is clicked only when it is off.
        if (!tier.isChecked) click(tier)
        assertEquals(expectedCost(1500.0, 8.0, 0.56, true), shown(*costIds))
        // 1500 W for 8 h is 12 kWh a day, 360 kWh a month and 4380 kWh a year. With tiers, 360 kWh
        // a month falls in the second tier, so the cost is above the flat 360 × 0.56.
        assertEquals(listOf("12.00 度", "¥6.92", "360.0 度", "¥207.6", "4380 度", "¥2526", "计价方式：阶梯二档（241-400度）"), shown(*costIds))
        val summary = "按阶梯计价年总耗电 4380 度 · 预计年电费 ¥2526（基础价 ¥0.56/度）"
        assertEquals(summary, tv(root, R.id.tv_power_chart_summary))

        click(tier)
        assertEquals(expectedCost(1500.0, 8.0, 0.56, false), shown(*costIds))
        // Flat pricing gives 360 × 0.56 = 201.6 a month.
        assertEquals(listOf("¥201.6", "计价方式：固定电价"), shown(R.id.tv_power_monthly_cost, R.id.tv_power_tier_badge))
        // The chart summary keeps its tiered wording after the switch is turned off.
        assertEquals(summary, tv(root, R.id.tv_power_chart_summary))

        type(root, R.id.et_power_old_watt, "1650"); type(root, R.id.et_power_new_watt, "900"); type(root, R.id.et_power_upgrade_cost, "2200")
        assertEquals(expectedPayback(1650.0, 900.0, 8.0, 0.56, 2200.0, false), shown(*paybackIds))
        // 1650 − 900 = 750 W saved for 8 h is 6 kWh a day, 2190 kWh a year, and × 0.56 ≈ 1226.4.
        // So 2200 / 1226.4 ≈ 1.8 years, and over five years 6132 − 2200 = 3932.
        assertEquals(listOf("2190 度/年", "省 ¥1226 / 年", "1.8 年", "5年净省 ¥3932"), shown(*paybackIds).take(4))
        assertTrue(tv(root, R.id.tv_payback_advice).startsWith("强烈建议换新"))

        type(root, R.id.et_power_new_watt, "1800"); click(tier)
        assertEquals(expectedPayback(1650.0, 1800.0, 8.0, 0.56, 2200.0, true), shown(*paybackIds))
        // A new appliance drawing more than the old one saves 0 instead of a negative amount.
        // Payback becomes infinite, and five years leave the whole 2200 as a loss.
        assertEquals(listOf("0 度/年", "省 ¥0 / 年", "无法回本", "5年净差 ¥-2200"), shown(*paybackIds).take(4))
    }

    @Test
    fun deviceChipsFillProfileAndSyncCopiesWattage() {
        val inputs = intArrayOf(R.id.et_power_watt, R.id.et_power_hours, R.id.et_power_old_watt, R.id.et_power_new_watt)
        click(byText(root, "客厅格力变频空调"))
        // A device chip fills all four fields, with the old wattage equal to the running wattage.
        assertEquals(listOf("1650", "8", "1650", "907"), shown(*inputs))
        // The selected chip is drawn with white text.
        assertEquals(root.context.getColor(R.color.white), byText(root, "客厅格力变频空调").currentTextColor)
        assertEquals(expectedCost(1650.0, 8.0, 0.56, root.findViewById<SwitchCompat>(R.id.sw_power_tier).isChecked), shown(*costIds))
        click(byText(root, "厨房海尔双门冰箱"))
        assertEquals(listOf("120", "24", "120", "80"), shown(*inputs))

        type(root, R.id.et_power_watt, "2000")
        click(root, R.id.tv_power_sync_old_watt)
        // Sync copies the running wattage into the old field and recomputes the new one, so 2000
        // gives 1100.
        assertEquals(listOf("2000", "1100"), shown(R.id.et_power_old_watt, R.id.et_power_new_watt))
        type(root, R.id.et_power_watt, "")
        click(root, R.id.tv_power_sync_old_watt)
        // With the running wattage blank, sync falls back to 1650 and 907 rather than the values
        // of the fridge chip still selected.
        assertEquals(listOf("1650", "907"), shown(R.id.et_power_old_watt, R.id.et_power_new_watt))
    }
}
