/*
 * Job 11, the inspection center (tool "inspection" in ToolHostActivity). Interactive mode: live
 * scoring of the seven items, saving an archive (follow-up task when not all normal, SYN receipt,
 * result dialog, trend and history). Task mode: pending / completed / all, ticking and syncing
 * (INS receipt), sync one, sync all completed, delete, add and edit through the form.
 */
package com.evvivan.warranty.ui.tools

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.evvivan.warranty.R
import com.evvivan.warranty.data.engine.InspectionScoreEngine
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionArchiveRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Exercises the inspection center page inside ToolHostActivity, reached the same way the home tab
 * reaches it, and checks both what the page shows and what it writes to the inspection, archive
 * and device repositories. setUp opens the page and keeps its root view, and the tests then click
 * through it and read rows, text views, toasts and dialogs back. Syncing is simulated with a
 * delay. A test therefore advances the looper with idle before it checks a SYNCED state or a
 * receipt, and it settles the activity before it reads a list that a sync or a filter change
 * redraws.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = CARE_TALL_SCREEN)
class InspectionCenterFragmentTest : CareKit() {
    private lateinit var activity: ToolHostActivity
    private lateinit var root: View
    /**
     * Today's date as the score engine formats it; follow-up tasks and form-created tasks are
     * expected to be due on this date.
     */
    private val today = InspectionScoreEngine.formatDate()
    /**
     * The same date with its dashes removed, which forms the middle of receipt ids such as
     * SYN-date-NNNN and INS-date-NNNN.
     */
    private val compact = today.replace("-", "")

    @Before
    fun setUp() {
        val main = mainOn(R.id.tab_home)
        // openInteractiveInspection does not show the page in MainActivity; it starts
        // ToolHostActivity, so the test takes the recorded intent and builds that activity from
        // it.
        main.openInteractiveInspection()
        val intent = shadowOf(main).nextStartedActivity
        activity = Robolectric.buildActivity(ToolHostActivity::class.java, intent).setup().get()
        settle(activity)
        // single() fails the setup unless the host holds exactly one fragment, and the cast
        // requires it to be the inspection center.
        root = (activity.supportFragmentManager.fragments.single() as InspectionCenterFragment).requireView()
    }

    private fun checkRows() = rows(root, R.id.ll_ic_check_items)
    private fun score() = tv(root, R.id.tv_ic_live_score)
    /**
     * Reads the message of the newest dialog; after a save, this is the result dialog opened when
     * the simulated sync finishes.
     */
    private fun dialogMessage() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun taskRows() = root.findViewById<RecyclerView>(R.id.rv_inspection_tasks).children.toList()
    private fun taskTitles() = taskRows().map { tv(it, R.id.tv_task_title) }
    private fun taskRow(title: String) = taskRows().first { tv(it, R.id.tv_task_title) == title }
    private fun task(title: String) = InspectionRepository.getAll().single { it.title == title }
    /**
     * The add/edit form is a dialog fragment looked up by its tag, and the !! makes a test fail at
     * once when the form did not open.
     */
    private fun form() = activity.supportFragmentManager.findFragmentByTag("SimpleInspectionFormDialog")!!.requireView()

    @Test
    fun liveScoringSaveArchiveFollowUpTaskAndSync() {
        // Seven check items, all starting normal, give a live score of 100 for the first device.
        assertEquals(7, checkRows().size)
        assertEquals(listOf("100 分", "客厅格力变频空调 · 客厅"), listOf(score(), tv(root, R.id.tv_ic_target_title)))
        click(checkRows()[0].findViewById(R.id.btn_chk_hazard))
        // One hazard costs 18 points: 100 − 18 = 82.
        assertEquals("82 分", score())
        click(checkRows()[1].findViewById(R.id.btn_chk_clean))
        // A cleaning item costs 8 more, 82 − 8 = 74, and the counts become 5 normal, 1 clean and 1
        // hazard.
        assertEquals(listOf("74 分", "正常 5 · 需清理 1 · 隐患 1"), listOf(score(), tv(root, R.id.tv_ic_live_counts)))
        // Setting the second item back to normal leaves a single hazard, so the archive is saved
        // with 82.
        click(checkRows()[1].findViewById(R.id.btn_chk_normal))

        val save = root.findViewById<TextView>(R.id.btn_ic_save_archive)
        click(save)
        // While the simulated sync runs, the save button is disabled and shows the syncing label.
        assertEquals(listOf(false, "同步中…"), listOf(save.isEnabled, save.text.toString()))
        val archive = InspectionArchiveRepository.getAll()[0]
        // Three archives existed before, so this one makes four, and it stays SYNCING until the
        // delay passes.
        assertEquals(listOf(4, 82, "SYNCING"), listOf(InspectionArchiveRepository.getAll().size, archive.score, archive.syncState))
        // Because one item is not normal, the save also creates a follow-up task in the safety
        // category, due today, linked to the first device, with the abnormal count in its title.
        val followUp = InspectionRepository.findById(archive.linkedTaskId)!!
        assertEquals(listOf("隐患排查与报修：客厅格力变频空调（1 项异常）", "安全排查", today, DeviceRepository.getAll()[0].id),
            listOf(followUp.title, followUp.category, followUp.dueDate, followUp.deviceId))

        // 500 ms of looper time lets the simulated archive sync complete.
        idle(500)
        val synced = InspectionArchiveRepository.getAll()[0]
        assertEquals("SYNCED", synced.syncState)
        assertTrue(synced.syncReceiptId, synced.syncReceiptId.matches(Regex("SYN-$compact-\\d{4}")))
        assertTrue(dialogMessage().contains("同步回执：${synced.syncReceiptId}"))
        assertTrue(dialogMessage().contains("已自动向「巡检日程」生成待办：${followUp.title}"))
        assertEquals(listOf(true, "保存体检档案"), listOf(save.isEnabled, save.text.toString()))
        // The delta compares with the previous archive, so −10 means that archive scored 92.
        assertEquals("较上次 -10 分", tv(root, R.id.tv_ic_trend_delta))
        // There is one trend bar per archive, and four archives now exist.
        assertEquals(4, root.findViewById<android.view.ViewGroup>(R.id.ll_ic_trend_bars).childCount)
        val newest = rows(root, R.id.ll_ic_archive_list)[0]
        assertEquals(listOf("82 分", "云端存证已同步 (${synced.syncReceiptId})"), listOf(tv(newest, R.id.tv_arch_score), tv(newest, R.id.tv_arch_sync)))

        click(checkRows()[0].findViewById(R.id.btn_chk_normal))
        click(byText(root, "不关联设备"))
        // With every item normal and no device picked, the score returns to 100 and the target
        // reads as the whole house.
        assertEquals(listOf("100 分", "不关联设备 · 全屋"), listOf(score(), tv(root, R.id.tv_ic_target_title)))
        val tasks = InspectionRepository.getAll()
        click(save); idle(500)
        // An all-normal save creates no follow-up task, so the task list is left unchanged.
        assertEquals(tasks, InspectionRepository.getAll())
        // With no device and no follow-up task, both ids on the new archive stay blank.
        assertEquals(listOf("", ""), InspectionArchiveRepository.getAll()[0].let { listOf(it.deviceId, it.linkedTaskId) })
        assertTrue(dialogMessage().contains("全项正常"))
        // 100 against the previous 82 gives +18.
        assertEquals("较上次 +18 分", tv(root, R.id.tv_ic_trend_delta))
    }

    @Test
    fun taskModeFiltersTickSyncOneSyncAllAndDelete() {
        click(root, R.id.tab_ic_mode_tasks); settle(activity)
        // Task mode opens on the pending filter with four pending tasks and one already synced.
        assertEquals("待巡检 4 项 · 已存证同步 1 项", tv(root, R.id.tv_ic_summary))
        val pending = listOf("检查冰箱门封条吸附与背部散热", "清理洗衣机右下角排污口滤网", "清洗客厅空调室内机滤网", "除尘卧室净化器颗粒物传感器")
        val done = "测试热水器漏电保护插头复位按钮"
        assertEquals(pending, taskTitles())
        click(byText(root, "已完成")); settle(activity)
        assertEquals(listOf(done), taskTitles())
        click(byText(root, "全部")); settle(activity)
        // The "all" filter lists pending tasks first, then the completed one.
        assertEquals(pending + done, taskTitles())
        click(byText(root, "待巡检")); settle(activity)

        // Ticking the box marks the task completed and starts its sync immediately, so it is
        // already SYNCING before the looper runs.
        click(taskRow(pending[0]).findViewById<CheckBox>(R.id.cb_task_done))
        assertEquals(listOf(true, "SYNCING"), task(pending[0]).let { listOf(it.completed, it.syncState) })
        idle(500)
        val receipt = task(pending[0]).syncReceiptId
        assertTrue(receipt, receipt.matches(Regex("INS-$compact-\\d{4}")))
        assertEquals("SYNCED", task(pending[0]).syncState)
        assertEquals("已同步存证 $receipt", ShadowToast.getTextOfLatestToast())

        // The list is redrawn so that the completed task leaves the pending filter.
        settle(activity)
        assertEquals("同步存证", tv(taskRow(pending[1]), R.id.btn_task_sync)) // as the task mode's hint names it
        // The row's sync button completes an unticked task and syncs it in one step.
        click(taskRow(pending[1]).findViewById(R.id.btn_task_sync)); idle(500)
        assertEquals(listOf(true, "SYNCED"), task(pending[1]).let { listOf(it.completed, it.syncState) })

        // Sync all only picks completed tasks that are not synced yet; both completed tasks are
        // already synced, so it reports that there is nothing to do.
        click(root, R.id.btn_ic_sync_all)
        assertEquals("暂无待同步的已打卡巡检任务", ShadowToast.getTextOfLatestToast())
        // Completing a task through the repository skips the sync, which gives sync all exactly
        // one task to handle.
        InspectionRepository.toggleCompleted(task(pending[2]).id)
        click(root, R.id.btn_ic_sync_all); idle(1000)
        assertEquals("SYNCED", task(pending[2]).syncState)
        assertEquals("已完成 1 项模拟云端存证同步", ShadowToast.getTextOfLatestToast())
        settle(activity)
        // Three of the four pending tasks are now completed, so only the last one remains under
        // the pending filter.
        assertEquals(listOf(pending[3]), taskTitles())

        // Deleting asks for confirmation first, and the task is removed only after the positive
        // button is pressed.
        click(taskRow(pending[3]).findViewById(R.id.btn_task_delete))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(activity)
        assertTrue(InspectionRepository.getAll().none { it.title == pending[3] })
        // With no pending task left, the empty view takes the list's place.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.ll_ic_empty).visibility)
    }

    @Test
    fun addAndEditTaskThroughForm() {
        click(root, R.id.tab_ic_mode_tasks)
        click(root, R.id.fab_ic_add)
        click(form(), R.id.btn_si_save)
        // Saving a blank form is refused with a toast asking for a title.
        assertEquals("请填写巡检标题", ShadowToast.getTextOfLatestToast())
        type(form(), R.id.et_si_title, "检查烟雾报警器")
        click(byText(form(), "安全排查"))
        click(form(), R.id.btn_si_save)
        settle(activity)
        val added = task("检查烟雾报警器")
        // A new task gets the category from the chosen chip, today as its due date, no device and
        // an open state.
        assertEquals(listOf("安全排查", today, "", false), listOf(added.category, added.dueDate, added.deviceId, added.completed))
        assertTrue("检查烟雾报警器" in taskTitles())

        // Tapping a row reopens the same form, filled with that task's fields.
        click(taskRow("检查烟雾报警器"))
        assertEquals("检查烟雾报警器", tv(form(), R.id.et_si_title))
        type(form(), R.id.et_si_title, "检查烟雾报警器电池")
        click(form(), R.id.btn_si_save)
        settle(activity)
        // The edit keeps the task id, so the new title is found under the original id.
        assertEquals("检查烟雾报警器电池", InspectionRepository.findById(added.id)!!.title)
        assertTrue("检查烟雾报警器电池" in taskTitles())
    }
}
