/*
 * Collects a consumable's name, change cycle, price, last-change date and optional device in a
 * bottom sheet, then adds one ConsumableItem to ConsumableRepository. The date and device are
 * chosen in separate dialogs that write into selectedDate and selectedDeviceId. save reads those
 * two fields together with the text boxes. selectedDate is filled when the view is created, before
 * any picker can open.
 */
package com.evvivan.warranty.ui.tools

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.model.ConsumableItem
import com.evvivan.warranty.data.repo.ConsumableRepository
import com.evvivan.warranty.data.repo.DeviceRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 简化版耗材录入 Sheet
 */
class SimpleConsumableFormDialog : BottomSheetDialogFragment() {

    private lateinit var etName: EditText
    private lateinit var etCycle: EditText
    private lateinit var etPrice: EditText
    private lateinit var tvDate: TextView
    private lateinit var tvDevice: TextView

    /**
     * An empty string means no device; choosing the picker's first entry sets it back to this.
     */
    private var selectedDeviceId: String = ""
    private var selectedDate: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_simple_consumable_form, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etName = view.findViewById(R.id.et_sc_name)
        etCycle = view.findViewById(R.id.et_sc_cycle)
        etPrice = view.findViewById(R.id.et_sc_price)
        tvDate = view.findViewById(R.id.tv_sc_date)
        tvDevice = view.findViewById(R.id.tv_sc_device)

        // Seeded with the engine's date so that saving works even if the date picker is never
        // opened.
        selectedDate = InspectionScoreEngine.formatDate()
        tvDate.text = selectedDate

        view.findViewById<View>(R.id.ll_sc_date_box).setOnClickListener { showDatePicker() }
        view.findViewById<View>(R.id.ll_sc_device_box).setOnClickListener { showDevicePicker() }
        view.findViewById<View>(R.id.btn_sc_cancel).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.btn_sc_save).setOnClickListener { save() }
    }

    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        // The stored yyyy-MM-dd date is parsed so that the picker opens on the date already
        // chosen.
        try {
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .parse(selectedDate)
            cal.time = parsed ?: Date()
        } catch (e: Exception) {
            // 日期无法解析时沿用当前日期
        }
        DatePickerDialog(
            requireContext(),
            { _, y, m, d ->
                cal.set(y, m, d)
                selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(cal.time)
                tvDate.text = selectedDate
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun showDevicePicker() {
        val devices = DeviceRepository.getAll()
        // Entry 0 is the "none" option, so device i sits at index i + 1 in names.
        val names = mutableListOf<CharSequence>(getString(R.string.inspection_form_device_none))
        devices.forEach { names.add(it.name) }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.inspection_form_device)
            .setItems(names.toTypedArray()) { _, which ->
                selectedDeviceId = if (which == 0) "" else devices[which - 1].id
                tvDevice.text = names[which]
            }
            .show()
    }

    private fun save() {
        val name = etName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(requireContext(), "请填写耗材名称", Toast.LENGTH_SHORT).show()
            return
        }
        // A blank or non-numeric cycle falls back to 90 days and a bad price falls back to 0.0.
        val cycle = etCycle.text.toString().toIntOrNull() ?: 90
        val price = etPrice.text.toString().toDoubleOrNull() ?: 0.0
        // The cycle is clamped to at least 1 and the price to at least 0, so -5 days becomes 1;
        // the history starts with the chosen date alone.
        val item = ConsumableItem(
            deviceId = selectedDeviceId,
            name = name,
            cycleDays = cycle.coerceAtLeast(1),
            unitPrice = price.coerceAtLeast(0.0),
            lastReplacedDate = selectedDate,
            totalSpent = price.coerceAtLeast(0.0),
            historyDates = mutableListOf(selectedDate)
        )
        // The item is stored, confirmed and the sheet closed only after the name check has passed.
        ConsumableRepository.add(item)
        Toast.makeText(requireContext(), R.string.device_saved, Toast.LENGTH_SHORT).show()
        dismiss()
    }

    companion object {
        /**
         * Builds the sheet with no arguments; all fields start from the view setup.
         */
        fun newInstance(): SimpleConsumableFormDialog = SimpleConsumableFormDialog()
    }
}
