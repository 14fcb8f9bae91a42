/*
 * A bottom sheet that creates a device, or edits one when a device id is passed in its arguments.
 * newInstance stores the id, and onViewCreated binds the views. When the id is found in
 * DeviceRepository, it prefills the fields from that device. If no purchase date is set, it
 * defaults the date to one year ago, then draws room and category chips from TagRepository. The
 * date picker, the chip clicks and the text fields all feed the mutable fields below. save()
 * validates those values, copies them onto a Device, then adds or updates it in the repository and
 * closes the sheet.
 */
package com.evvivan.warranty.ui.main

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evvivan.warranty.R
import com.evvivan.warranty.data.model.Device
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.TagRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 半屏浮层：简化录入设备 */
class SimpleDeviceFormDialog : BottomSheetDialogFragment() {

    /**
     * Null means create mode. It is read only from the arguments in onViewCreated, and it decides
     * both the title and whether save() calls add or update.
     */
    private var deviceId: String? = null

    private lateinit var tvDialogTitle: TextView
    private lateinit var etName: EditText
    private lateinit var etBrand: EditText
    private lateinit var etModel: EditText
    private lateinit var etSerial: EditText
    private lateinit var etNote: EditText
    private lateinit var etWarranty: EditText
    private lateinit var etPrice: EditText
    private lateinit var tvPurchaseDate: TextView
    private lateinit var llRoomChips: FlexboxLayout
    private lateinit var llCatChips: FlexboxLayout
    private lateinit var btnSave: View
    private lateinit var btnCancel: View

    /**
     * An empty string means no chip is chosen; save() stops with a toast until both the room and
     * the category are non-empty.
     */
    private var selectedRoom = ""
    private var selectedCat = ""
    /**
     * Holds the purchase date as a yyyy-MM-dd string. If it is still blank after the prefill, the
     * one-year-ago default below replaces it.
     */
    private var purchaseDate = ""
    /**
     * save() overwrites this from the text field before any use, so the initial 12 never reaches a
     * device.
     */
    private var warrantyMonths: Int = 12

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_simple_device_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        deviceId = arguments?.getString(ARG_DEVICE_ID)

        tvDialogTitle = view.findViewById(R.id.tv_sd_dialog_title)
        etName = view.findViewById(R.id.et_sd_name)
        etBrand = view.findViewById(R.id.et_sd_brand)
        etModel = view.findViewById(R.id.et_sd_model)
        etSerial = view.findViewById(R.id.et_sd_serial)
        etWarranty = view.findViewById(R.id.et_sd_warranty)
        etPrice = view.findViewById(R.id.et_sd_price)
        etNote = view.findViewById(R.id.et_sd_note)
        tvPurchaseDate = view.findViewById(R.id.tv_sd_purchase_date)
        llRoomChips = view.findViewById(R.id.ll_sd_room_chips)
        llCatChips = view.findViewById(R.id.ll_sd_cat_chips)
        btnSave = view.findViewById(R.id.btn_sd_save)
        btnCancel = view.findViewById(R.id.btn_sd_cancel)

        tvDialogTitle.setText(if (deviceId == null) R.string.device_form_title_new else R.string.device_form_title_edit)

        // An id that findById cannot resolve leaves every field empty, just as in create mode.
        deviceId?.let { id ->
            DeviceRepository.findById(id)?.let { d ->
                etName.setText(d.name)
                etBrand.setText(d.brand)
                etModel.setText(d.model)
                etSerial.setText(d.serial)
                // Zero or negative months show as an empty field rather than "0".
                etWarranty.setText(if (d.warrantyMonths > 0) d.warrantyMonths.toString() else "")
                // 负数价格表示未填写
                if (d.price >= 0.0) {
                    etPrice.setText(d.priceText())
                }
                etNote.setText(d.note)
                purchaseDate = d.purchaseDate
                // A blank stored date shows today's date here, but purchaseDate stays blank, so
                // the default block below then replaces both the label and the value with the date
                // one year back.
                tvPurchaseDate.text = d.purchaseDate.ifBlank {
                    getString(R.string.date_format_with_year,
                        Calendar.getInstance().get(Calendar.YEAR),
                        Calendar.getInstance().get(Calendar.MONTH) + 1,
                        Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                }
                selectedRoom = d.room
                selectedCat = d.category
            }
        }
        // 默认购入日期（新增时）
        if (purchaseDate.isBlank()) {
            val cal = Calendar.getInstance()
            // The default keeps today's month and day and subtracts one from the year.
            cal.add(Calendar.YEAR, -1) // 默认一年前
            purchaseDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
            tvPurchaseDate.text = purchaseDate
        }

        tvPurchaseDate.setOnClickListener { showDatePicker() }

        renderChips()

        btnCancel.setOnClickListener { dismiss() }
        btnSave.setOnClickListener { save() }
    }

    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        // An unparsable date throws and is silently ignored, and a null parse result falls back to
        // the current time, so either way the picker opens on today.
        try {
            cal.time = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(purchaseDate) ?: Date()
        } catch (_: Exception) {}
        // The picker reports a zero-based month, which is also what Calendar.set expects, so m
        // passes through unchanged; month index 2 is formatted as "03".
        DatePickerDialog(requireContext(), { _, y, m, d ->
            cal.set(y, m, d)
            purchaseDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
            tvPurchaseDate.text = purchaseDate
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun renderChips() {
        // Each chip's click lambda updates the selection and calls this method again. Rebuilding
        // both rows from scratch is how the highlight moves to the newly chosen chip.
        llRoomChips.removeAllViews()
        llCatChips.removeAllViews()
        TagRepository.rooms.forEach { room ->
            llRoomChips.addView(createChip(room, selectedRoom == room) { selectedRoom = room; renderChips() })
        }
        TagRepository.categories.forEach { cat ->
            llCatChips.addView(createChip(cat, selectedCat == cat) { selectedCat = cat; renderChips() })
        }
    }

    /**
     * Builds a plain TextView styled as a chip. The padding and the margins are raw pixel values,
     * not dp.
     */
    private fun createChip(label: String, selected: Boolean, onClick: () -> Unit): View {
        val ctx = requireContext()
        return TextView(ctx).apply {
            text = label
            textSize = 13f
            setPadding(36, 14, 36, 14)
            setTextColor(ctx.getColor(if (selected) R.color.white else R.color.text_secondary))
            setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            layoutParams = FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 16, 12) }
            setOnClickListener { onClick() }
        }
    }

    private fun save() {
        val name = etName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(requireContext(), R.string.device_name_required, Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedRoom.isEmpty()) {
            Toast.makeText(requireContext(), R.string.device_room_required, Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedCat.isEmpty()) {
            Toast.makeText(requireContext(), R.string.device_cat_required, Toast.LENGTH_SHORT).show()
            return
        }
        // Blank or non-numeric text becomes 0 months. The text is not trimmed first, so
        // surrounding spaces also give 0.
        warrantyMonths = etWarranty.text.toString().toIntOrNull() ?: 0
        // A blank or unparsable price gives null, which is stored below as -1.0; the prefill
        // treats any negative price as not entered.
        val price = etPrice.text.toString().trim().toDoubleOrNull()

        // In edit mode the device is looked up again, so fields this form never sets keep their
        // stored values. Otherwise a new Device() is used.
        val device = deviceId?.let { DeviceRepository.findById(it) } ?: Device()
        device.name = name
        device.brand = etBrand.text.toString().trim()
        device.model = etModel.text.toString().trim()
        device.serial = etSerial.text.toString().trim()
        device.purchaseDate = purchaseDate
        device.warrantyMonths = warrantyMonths
        device.room = selectedRoom
        device.category = selectedCat
        device.price = price ?: -1.0 // -1 表示未填写价格
        device.note = etNote.text.toString().trim()

        if (deviceId == null) DeviceRepository.add(device) else DeviceRepository.update(device)
        Toast.makeText(requireContext(), R.string.device_saved, Toast.LENGTH_SHORT).show()
        dismiss()
    }

    companion object {
        private const val ARG_DEVICE_ID = "deviceId"
        /**
         * The Bundle holds the id only when it is non-null, so onViewCreated reads null and enters
         * create mode.
         */
        fun newInstance(deviceId: String?): SimpleDeviceFormDialog {
            return SimpleDeviceFormDialog().also { d ->
                d.arguments = Bundle().apply { if (deviceId != null) putString(ARG_DEVICE_ID, deviceId) }
            }
        }
    }
}
