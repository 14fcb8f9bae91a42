/*
 * Estimates an appliance's electricity use and cost from wattage, daily hours, a per-kWh rate and
 * a tiered-pricing switch, and works out how long a lower-wattage replacement takes to pay for
 * itself. Every edit to an input field, and every toggle of the switch, runs recalculate. That
 * method reads all the inputs, asks InspectionScoreEngine for the cost, the annual tier breakdown
 * and the payback, and writes formatted text into the result views. Device chips built from
 * DeviceRepository fill in the inputs from a profile matched on keywords in the device's name. The
 * fragment subscribes to DeviceRepository and DemoSeedInitializer in onViewCreated and
 * unsubscribes in onDestroyView.
 */
package com.evvivan.warranty.ui.tools

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.repo.DemoSeedInitializer
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.ui.chart.PowerTierChartView
import com.evvivan.warranty.ui.widget.DemoNoticeBanner
import com.evvivan.warranty.ui.widget.DemoRefreshable
import java.util.Locale

class PowerCostFragment : Fragment(), DemoRefreshable {

    private lateinit var tvDailyKwh: TextView
    private var demoBanner: DemoNoticeBanner? = null
    private lateinit var tvDailyCost: TextView
    private lateinit var tvMonthlyKwh: TextView
    private lateinit var tvMonthlyCost: TextView
    private lateinit var tvYearlyKwh: TextView
    private lateinit var tvYearlyCost: TextView
    private lateinit var tvTierBadge: TextView
    private lateinit var tvChartSummary: TextView
    private lateinit var llDeviceChips: LinearLayout

    /**
     * An empty value means no chip is selected. It is compared with each device.id to pick the
     * highlighted chip style, and it is kept only in this field, never in the saved Bundle.
     */
    private var selectedDeviceId: String = ""

    // 手动输入控件
    private lateinit var etWatt: EditText
    private lateinit var etHours: EditText
    private lateinit var etRate: EditText
    private lateinit var swTier: SwitchCompat

    // 升级回本计算器控件
    private lateinit var etOldWatt: EditText
    private lateinit var etNewWatt: EditText
    private lateinit var etUpgradeCost: EditText
    private lateinit var tvPaybackSavedKwh: TextView
    private lateinit var tvPaybackSavedCost: TextView
    private lateinit var tvPaybackYears: TextView
    private lateinit var tvPaybackFiveYear: TextView
    private lateinit var tvPaybackAdvice: TextView

    private lateinit var powerTierChart: PowerTierChartView
    /**
     * The same lambda instance is passed to observe and to unobserve, so the registration made in
     * onViewCreated is the one removed in onDestroyView.
     */
    private val refreshListener: () -> Unit = { refreshForDemoChange() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_power_cost, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvDailyKwh    = view.findViewById(R.id.tv_power_daily_kwh)
        demoBanner = view.findViewById(R.id.demo_notice_banner)
        tvDailyCost   = view.findViewById(R.id.tv_power_daily_cost)
        tvMonthlyKwh  = view.findViewById(R.id.tv_power_monthly_kwh)
        tvMonthlyCost = view.findViewById(R.id.tv_power_monthly_cost)
        tvYearlyKwh   = view.findViewById(R.id.tv_power_yearly_kwh)
        tvYearlyCost  = view.findViewById(R.id.tv_power_yearly_cost)
        tvTierBadge   = view.findViewById(R.id.tv_power_tier_badge)
        tvChartSummary = view.findViewById(R.id.tv_power_chart_summary)
        powerTierChart = view.findViewById(R.id.power_tier_chart)
        llDeviceChips = view.findViewById(R.id.ll_power_device_chips)

        etWatt  = view.findViewById(R.id.et_power_watt)
        etHours = view.findViewById(R.id.et_power_hours)
        etRate  = view.findViewById(R.id.et_power_rate)
        swTier  = view.findViewById(R.id.sw_power_tier)

        etOldWatt = view.findViewById(R.id.et_power_old_watt)
        etNewWatt = view.findViewById(R.id.et_power_new_watt)
        etUpgradeCost = view.findViewById(R.id.et_power_upgrade_cost)
        tvPaybackSavedKwh = view.findViewById(R.id.tv_payback_saved_kwh)
        tvPaybackSavedCost = view.findViewById(R.id.tv_payback_saved_cost)
        tvPaybackYears = view.findViewById(R.id.tv_payback_years)
        tvPaybackFiveYear = view.findViewById(R.id.tv_payback_five_year)
        tvPaybackAdvice = view.findViewById(R.id.tv_payback_advice)

        // One watcher is shared by all six fields and reruns recalculate on every change. That
        // includes setText calls made in code, so a chip click or the sync button triggers several
        // recalculations in a row.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = recalculate()
        }
        etWatt.addTextChangedListener(watcher)
        etHours.addTextChangedListener(watcher)
        etRate.addTextChangedListener(watcher)
        etOldWatt.addTextChangedListener(watcher)
        etNewWatt.addTextChangedListener(watcher)
        etUpgradeCost.addTextChangedListener(watcher)
        swTier.setOnCheckedChangeListener { _, _ -> recalculate() }
        // The sync button copies the current wattage into the old-wattage field and suggests 55%
        // of it, floored at 80, as the new wattage. With the wattage field blank, 1650 is used,
        // giving old 1650 and new 907 (907.5 truncated). A wattage of 100 gives 55, which the
        // floor raises to 80. The safe call means nothing is wired if the layout lacks this view.
        view.findViewById<View>(R.id.tv_power_sync_old_watt)?.setOnClickListener {
            val currentWatt = etWatt.text.toString().toDoubleOrNull() ?: 1650.0
            etOldWatt.setText(currentWatt.toInt().toString())
            val suggestedNewWatt = (currentWatt * 0.55).toInt().coerceAtLeast(80)
            etNewWatt.setText(suggestedNewWatt.toString())
        }

        // The listeners are registered first, then the chips are drawn and recalculate fills the
        // results, so the screen starts out populated even before any input.
        DeviceRepository.observe(refreshListener)
        DemoSeedInitializer.observe(refreshListener)
        renderDeviceChips()
        recalculate()
    }

    override fun onDestroyView() {
        DeviceRepository.unobserve(refreshListener)
        DemoSeedInitializer.unobserve(refreshListener)
        super.onDestroyView()
    }

    /**
     * Does nothing while the fragment has no view. It refreshes only the banner and the chips and
     * does not call recalculate, so the results keep reflecting the current inputs.
     */
    override fun refreshForDemoChange() {
        if (view == null) return
        demoBanner?.refreshVisibility()
        renderDeviceChips()
    }

    /**
     * Clears and rebuilds every chip on each call, which is how a new selection gets
     * re-highlighted. With no devices it shows a single hint text instead and returns.
     */
    private fun renderDeviceChips() {
        llDeviceChips.removeAllViews()
        val context = requireContext()
        val devices = DeviceRepository.getAll()
        if (devices.isEmpty()) {
            val empty = TextView(context).apply {
                text = "暂无已录设备，可直接输入功率参数"
                textSize = 12f
                setTextColor(context.getColor(R.color.text_hint))
            }
            llDeviceChips.addView(empty)
            return
        }
        devices.forEach { device ->
            val isSelected = selectedDeviceId == device.id
            val chip = TextView(context).apply {
                text = device.name
                textSize = 12f
                setPadding(30, 12, 30, 12)
                setBackgroundResource(
                    if (isSelected) R.drawable.bg_chip_selected
                    else R.drawable.bg_chip
                )
                setTextColor(
                    context.getColor(
                        if (isSelected) R.color.white
                        else R.color.text_secondary
                    )
                )
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = 12 }
                // A click records the selection and fills wattage, hours and old wattage from the
                // device's profile. It also suggests a new wattage at 55%, floored at 80, the same
                // rule as the sync button. For an air-conditioner profile this gives 1650 W, 8 h
                // and a new wattage of 907. Each setText already fires the watcher; the chips are
                // then redrawn to move the highlight.
                setOnClickListener {
                    selectedDeviceId = device.id
                    val estimated = estimateTypicalProfile(device)
                    etWatt.setText(estimated.first.toString())
                    etHours.setText(estimated.second.toString())
                    etOldWatt.setText(estimated.first.toString())
                    val suggestedNewWatt = (estimated.first * 0.55).toInt().coerceAtLeast(80)
                    etNewWatt.setText(suggestedNewWatt.toString())
                    renderDeviceChips()
                    recalculate()
                }
            }
            llDeviceChips.addView(chip)
        }
    }

    /**
     * Builds its search text from the name plus the category and returns a pair of watts and daily
     * hours. Keywords are tested in the order listed and the first match wins, so text that
     * matches two keywords gets the earlier profile. Anything unmatched falls back to 500 W for 4
     * h.
     */
    private fun estimateTypicalProfile(device: Device): Pair<Int, Int> {
        val searchText = device.name + " " + device.category
        return when {
            searchText.contains("空调") -> 1650 to 8
            searchText.contains("热水器") -> 2000 to 2
            searchText.contains("冰箱") -> 120 to 24
            searchText.contains("洗衣机") || searchText.contains("洗烘") -> 800 to 2
            searchText.contains("净化器") -> 65 to 16
            searchText.contains("电视") -> 150 to 4
            else -> 500 to 4
        }
    }

    /**
     * A blank or non-numeric wattage or hours value counts as 0, while the rate falls back to
     * 0.56. Daily figures are shown to two decimals, monthly to one and yearly to none.
     */
    private fun recalculate() {
        val watt  = etWatt.text.toString().toDoubleOrNull()  ?: 0.0
        val hours = etHours.text.toString().toDoubleOrNull() ?: 0.0
        val rate  = etRate.text.toString().toDoubleOrNull()  ?: 0.56
        val tiered = swTier.isChecked

        val result = InspectionScoreEngine.computePowerCost(
            wattage = watt,
            hoursPerDay = hours,
            baseRatePerKwh = rate,
            useTierPricing = tiered
        )

        val locale = Locale.getDefault()
        tvDailyKwh.text  = String.format(locale, "%.2f 度", result.dailyKwh)
        tvDailyCost.text = String.format(locale, "¥%.2f", result.dailyCost)
        tvMonthlyKwh.text  = String.format(locale, "%.1f 度", result.monthlyKwh)
        tvMonthlyCost.text = String.format(locale, "¥%.1f", result.monthlyCost)
        tvYearlyKwh.text   = String.format(locale, "%.0f 度", result.yearlyKwh)
        tvYearlyCost.text  = String.format(locale, "¥%.0f", result.yearlyCost)

        tvTierBadge.text = "计价方式：${result.tierLabel}"

        // The tier breakdown is computed whatever the switch says, so the chart and its summary
        // always show tiered pricing. Only the figures above follow the switch.
        val breakdown = InspectionScoreEngine.computeAnnualTierBreakdown(watt, hours, rate)
        powerTierChart.setTierBreakdown(breakdown)
        tvChartSummary.text = String.format(
            locale,
            "按阶梯计价年总耗电 %.0f 度 · 预计年电费 ¥%.0f（基础价 ¥%.2f/度）",
            breakdown.totalAnnualKwh,
            breakdown.totalAnnualCost,
            rate
        )

        // 升级回本计算
        val oldWatt = etOldWatt.text.toString().toDoubleOrNull() ?: 0.0
        // The payback calculation reuses hours, rate and the tier switch from the cost inputs, so
        // changing any of those also changes the payback. A blank old wattage, new wattage or
        // upgrade cost counts as 0.
        val newWatt = etNewWatt.text.toString().toDoubleOrNull() ?: 0.0
        val upgradeCost = etUpgradeCost.text.toString().toDoubleOrNull() ?: 0.0
        val payback = InspectionScoreEngine.computeUpgradePayback(
            oldWattage = oldWatt,
            newWattage = newWatt,
            hoursPerDay = hours,
            baseRatePerKwh = rate,
            upgradeCostYuan = upgradeCost,
            useTierPricing = tiered
        )
        tvPaybackSavedKwh.text = String.format(locale, "%.0f 度/年", payback.annualSavedKwh)
        tvPaybackSavedCost.text = String.format(locale, "省 ¥%.0f / 年", payback.annualSavedYuan)
        // An infinite payback period is shown as a fixed label rather than being formatted as a
        // number.
        val yearsLabel = if (payback.paybackYears.isInfinite()) "无法回本"
            else String.format(locale, "%.1f 年", payback.paybackYears)
        tvPaybackYears.text = yearsLabel
        // The sign of the five-year figure picks the label, but a negative value keeps its minus
        // sign in the text. For example, -300 is shown after the shortfall label as ¥-300.
        tvPaybackFiveYear.text = if (payback.fiveYearNetSavings >= 0) {
            String.format(locale, "5年净省 ¥%.0f", payback.fiveYearNetSavings)
        } else {
            String.format(locale, "5年净差 ¥%.0f", payback.fiveYearNetSavings)
        }
        tvPaybackAdvice.text = payback.advice
        // The advice text is coloured with the success colour when isWorthUpgrading is true and
        // the warning colour otherwise.
        tvPaybackAdvice.setTextColor(
            requireContext().getColor(
                if (payback.isWorthUpgrading) R.color.success
                else R.color.warning
            )
        )
    }
}
