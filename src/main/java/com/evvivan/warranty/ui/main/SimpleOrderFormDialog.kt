/*
 * A bottom sheet that creates a new repair record or edits an existing one, depending on whether a
 * repair id arrives in the fragment arguments. newInstance stores the id and onViewCreated reads
 * it back. onViewCreated then binds the views, sets the date to today and, in edit mode, fills the
 * fields from RepairRepository and DeviceRepository. The device, date and status pickers write
 * into the selected fields and their labels. save reads those fields and the edit texts, checks
 * that a device and a date are set, then adds or updates the record and dismisses.
 */
package com.evvivan.warranty.ui.main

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
import com.evvivan.warranty.data.model.Repair
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.RepairRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 简易维修单表单（底部弹窗），用于新增或编辑维修记录。
 */
class SimpleOrderFormDialog : BottomSheetDialogFragment() {

    companion object {
        private const val ARG_REPAIR_ID = "repairId"
        fun newInstance(repairId: String?): SimpleOrderFormDialog {
            val f = SimpleOrderFormDialog()
            val b = Bundle()
            // A null id leaves the key absent, so getString later returns null and the form runs
            // in create mode.
            if (repairId != null) b.putString(ARG_REPAIR_ID, repairId)
            f.arguments = b
            return f
        }
    }

    private var repairId: String? = null

    private lateinit var tvDevice: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvStatus: TextView
    private lateinit var etCost: EditText
    private lateinit var etFault: EditText
    private lateinit var etResult: EditText
    private lateinit var etProvider: EditText
    private lateinit var btnSave: View
    private lateinit var btnCancel: View

    /**
     * Empty means no device has been chosen, and save refuses to go on while it stays empty.
     */
    private var selectedDeviceId: String = ""
    private var selectedDate: String = ""
    /**
     * This is the starting status for new records; edit mode replaces it with the stored status.
     */
    private var selectedStatus: String = Repair.STATUS_PENDING

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.dialog_simple_order_form, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        repairId = arguments?.getString(ARG_REPAIR_ID)

        tvDevice = view.findViewById(R.id.tv_so_device)
        tvDate = view.findViewById(R.id.tv_so_date)
        tvStatus = view.findViewById(R.id.tv_so_status)
        etCost = view.findViewById(R.id.et_so_cost)
        etFault = view.findViewById(R.id.et_so_fault)
        etResult = view.findViewById(R.id.et_so_result)
        etProvider = view.findViewById(R.id.et_so_provider)
        btnSave = view.findViewById(R.id.btn_so_save)
        btnCancel = view.findViewById(R.id.btn_so_cancel)

        val today = Calendar.getInstance()
        // A new record always has a date, even if the date picker is never opened.
        selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(today.time)
        tvDate.text = selectedDate

        // 编辑模式：预填数据
        repairId?.let { id ->
            RepairRepository.findById(id)?.let { r ->
                selectedDeviceId = r.deviceId
                // If the device is no longer found, the label keeps its layout text while
                // selectedDeviceId still holds the stored id.
                DeviceRepository.findById(r.deviceId)?.let { tvDevice.text = it.name }
                selectedDate = r.repairDate
                tvDate.text = selectedDate
                selectedStatus = r.status
                tvStatus.text = r.status
                // A zero cost leaves the field empty. A whole cost shows without decimals, any other
                // as stored, so an untouched field saves the same cost again.
                if (r.cost > 0) etCost.setText(r.cost.toBigDecimal().stripTrailingZeros().toPlainString())
                etFault.setText(r.faultDesc)
                etResult.setText(r.result)
                etProvider.setText(r.serviceProvider)
            }
        }

        tvDevice.setOnClickListener { showDevicePicker() }
        tvDate.setOnClickListener { showDatePicker() }
        tvStatus.setOnClickListener { showStatusPicker() }
        btnCancel.setOnClickListener { dismiss() }
        btnSave.setOnClickListener { save() }
    }

    private fun showDevicePicker() {
        val devices = DeviceRepository.getAll()
        // With no devices the tap does nothing, and no empty dialog is shown.
        if (devices.isEmpty()) return
        // The index w from setItems matches the position in devices, because the names are mapped
        // in list order.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.order_picker_device_title)
            .setItems(devices.map { it.name }.toTypedArray()) { _, w ->
                selectedDeviceId = devices[w].id
                tvDevice.text = devices[w].name
            }
            .show()
    }

    private fun showDatePicker() {
        val c = Calendar.getInstance()
        try {
            // The current selection is parsed so the picker opens on it; if parsing fails, c stays
            // at the present time.
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(selectedDate)
            c.time = parsed ?: Calendar.getInstance().time
        } catch (_: Exception) {}
        DatePickerDialog(
            requireContext(),
            { _, y, m, d ->
                c.set(y, m, d)
                // The month from the picker is zero-based, as Calendar.set expects, so it is
                // passed straight through.
                selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.time)
                tvDate.text = selectedDate
            },
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    private fun showStatusPicker() {
        // The labels shown and the values stored both come from Repair.STATUSES, so index w maps
        // straight back.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.order_picker_status_title)
            .setItems(Repair.STATUSES.toTypedArray()) { _, w ->
                selectedStatus = Repair.STATUSES[w]
                tvStatus.text = selectedStatus
            }
            .show()
    }

    private fun save() {
        if (selectedDeviceId.isEmpty()) {
            Toast.makeText(requireContext(), R.string.order_toast_device_pick, Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedDate.isEmpty()) {
            Toast.makeText(requireContext(), R.string.order_toast_date_pick, Toast.LENGTH_SHORT).show()
            return
        }
        // An empty or non-numeric entry such as "abc" becomes 0.0.
        val cost = etCost.text.toString().toDoubleOrNull() ?: 0.0
        // In edit mode the stored object is fetched again and changed in place before it is passed
        // on.
        val r = repairId?.let { RepairRepository.findById(it) } ?: Repair()
        r.deviceId = selectedDeviceId
        r.repairDate = selectedDate
        r.cost = cost
        r.faultDesc = etFault.text.toString().trim()
        r.result = etResult.text.toString().trim()
        r.serviceProvider = etProvider.text.toString().trim()
        r.status = selectedStatus
        // Whether to add or update is decided only by whether an id was passed in.
        if (repairId == null) RepairRepository.add(r) else RepairRepository.update(r)
        Toast.makeText(requireContext(), R.string.order_toast_saved, Toast.LENGTH_SHORT).show()
        dismiss()
    }
}
