/*
 * A bottom-sheet form that creates or edits an inspection task. newInstance packs an optional task
 * id and start date into the arguments, and onViewCreated reads them and prefills the fields from
 * InspectionRepository. Category, device id and due date live in fields that the chips, the date
 * picker and the device list update. save then writes those fields with the trimmed title and note
 * back through the repository, adding a task when no stored task matches the id and updating a
 * copy otherwise.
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
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.model.InspectionTask
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 轻量检查项新增/编辑弹窗。
 */
class SimpleInspectionFormDialog : BottomSheetDialogFragment() {

    /**
     * These views are lateinit and are bound in onViewCreated, which runs before any listener or
     * helper below can touch them.
     */
    private lateinit var etTitle: EditText
    private lateinit var etNote: EditText
    private lateinit var tvDate: TextView
    private lateinit var tvDevice: TextView
    private lateinit var llCatChips: FlexboxLayout

    /**
     * A null id means create mode, and a non-null id means edit mode if the repository still holds
     * that task.
     */
    private var taskId: String? = null
    /**
     * The default category, CATEGORY_ROUTINE, is also used when an edited task has a blank category.
     */
    private var selectedCategory: String = InspectionTask.CATEGORY_ROUTINE
    private var selectedDeviceId: String = ""
    /**
     * The date is kept as text; the picker parses it and writes it back with the yyyy-MM-dd
     * pattern.
     */
    private var selectedDate: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_simple_inspection_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        taskId = arguments?.getString(ARG_TASK_ID)
        val initialDate = arguments?.getString(ARG_INITIAL_DATE).orEmpty()

        etTitle = view.findViewById(R.id.et_si_title)
        etNote = view.findViewById(R.id.et_si_note)
        tvDate = view.findViewById(R.id.tv_si_date)
        tvDevice = view.findViewById(R.id.tv_si_device)
        llCatChips = view.findViewById(R.id.ll_si_cat_chips)

        // The date is taken from the initial-date argument, then from
        // InspectionScoreEngine.formatDate() if that is blank, and an edited task's non-blank
        // dueDate overrides both below.
        selectedDate = initialDate.ifBlank { InspectionScoreEngine.formatDate() }
        taskId?.let { id ->
            InspectionRepository.findById(id)?.let { t ->
                etTitle.setText(t.title)
                etNote.setText(t.note)
                selectedCategory = t.category.ifBlank { InspectionTask.CATEGORY_ROUTINE }
                selectedDeviceId = t.deviceId
                selectedDate = t.dueDate.ifBlank { selectedDate }
            }
        }
        tvDate.text = selectedDate
        updateDeviceDisplay()
        renderCategoryChips()

        view.findViewById<View>(R.id.ll_si_date_box).setOnClickListener { showDatePicker() }
        view.findViewById<View>(R.id.ll_si_device_box).setOnClickListener { showDevicePicker() }
        view.findViewById<View>(R.id.btn_si_cancel).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.btn_si_save).setOnClickListener { save() }
    }

    private fun updateDeviceDisplay() {
        // Both a blank id and an id with no matching device in DeviceRepository show the same
        // "none" label.
        tvDevice.text = if (selectedDeviceId.isBlank()) {
            getString(R.string.inspection_form_device_none)
        } else {
            DeviceRepository.findById(selectedDeviceId)?.name
                ?: getString(R.string.inspection_form_device_none)
        }
    }

    private fun renderCategoryChips() {
        // Chips are rebuilt from scratch on every call, so only the chip equal to selectedCategory
        // is styled as selected; a category not in CATEGORIES highlights none.
        llCatChips.removeAllViews()
        val ctx = requireContext()
        for (cat in InspectionTask.CATEGORIES) {
            val selected = selectedCategory == cat
            val chip = TextView(ctx).apply {
                text = cat
                textSize = 13f
                // Padding and margins are raw pixel values, not dp.
                setPadding(32, 12, 32, 12)
                setTextColor(ctx.getColor(if (selected) R.color.white else R.color.text_secondary))
                setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
                layoutParams = FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT,
                    FlexboxLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    setMargins(0, 0, 14, 10)
                }
                setOnClickListener {
                    selectedCategory = cat
                    renderCategoryChips()
                }
            }
            llCatChips.addView(chip)
        }
    }

    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        // If the stored text is empty or fails to parse, the exception is swallowed and the picker
        // opens on today's date.
        try {
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(selectedDate)
            cal.time = parsed ?: Date()
        } catch (_: Exception) {
        }
        DatePickerDialog(requireContext(), { _, y, m, d ->
            cal.set(y, m, d)
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
            tvDate.text = selectedDate
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun showDevicePicker() {
        val devices = DeviceRepository.getAll()
        // Index 0 is the "none" entry, which shifts every device one place down the list.
        val names = buildList {
            add(getString(R.string.inspection_form_device_none))
            devices.forEach { add(it.name) }
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.inspection_form_device)
            .setItems(names.toTypedArray()) { _, which ->
                selectedDeviceId = if (which == 0) "" else devices[which - 1].id
                updateDeviceDisplay()
            }
            .show()
    }

    private fun save() {
        val title = etTitle.text.toString().trim()
        if (title.isEmpty()) {
            Toast.makeText(requireContext(), R.string.inspection_title_required, Toast.LENGTH_SHORT).show()
            return
        }
        val note = etNote.text.toString().trim()
        // The task is looked up again at save time, so an id whose task has since gone falls
        // through to add and creates a new task.
        val existing = taskId?.let { InspectionRepository.findById(it) }
        if (existing == null) {
            InspectionRepository.add(
                InspectionTask(
                    deviceId = selectedDeviceId,
                    title = title,
                    category = selectedCategory,
                    dueDate = selectedDate,
                    note = note,
                ),
            )
        } else {
            // copy keeps every field of the stored task that this form does not edit.
            InspectionRepository.update(
                existing.copy(
                    deviceId = selectedDeviceId,
                    title = title,
                    category = selectedCategory,
                    dueDate = selectedDate,
                    note = note,
                ),
            )
        }
        Toast.makeText(requireContext(), R.string.inspection_saved_toast, Toast.LENGTH_SHORT).show()
        dismiss()
    }

    companion object {
        private const val ARG_TASK_ID = "task_id"
        private const val ARG_INITIAL_DATE = "initial_date"

        /**
         * Null arguments are left out of the Bundle, so onViewCreated reads them back as null or
         * empty.
         */
        fun newInstance(taskId: String? = null, initialDate: String? = null): SimpleInspectionFormDialog {
            return SimpleInspectionFormDialog().apply {
                arguments = Bundle().apply {
                    if (taskId != null) putString(ARG_TASK_ID, taskId)
                    if (initialDate != null) putString(ARG_INITIAL_DATE, initialDate)
                }
            }
        }
    }
}
