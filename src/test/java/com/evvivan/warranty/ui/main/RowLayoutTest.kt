/*
 * Rows and buttons at a phone's width (1080 px) with real text measuring: a long device name, room
 * or task title is cut and leaves the 演示 badge whole on one line on home's today list and room
 * ranking, the schedule list, the device list and the order list; the schedule row's 打卡 and the
 * device search's 清除 show their word over the image, go with it when it is gone, and a tap on
 * the word reaches the image's action.
 */
package com.evvivan.warranty.ui.main

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.evvivan.warranty.R
import com.evvivan.warranty.data.repo.DeviceRepository
import com.evvivan.warranty.data.repo.InspectionRepository
import com.evvivan.warranty.freshApp
import com.evvivan.warranty.ui.tools.CareKit
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp-xxhdpi")
class RowLayoutTest : CareKit() {
    private val name = "客厅海尔双门对开门大容量变频冰箱"
    private val title = "检查客厅海尔双门对开门大容量变频冰箱门封条吸附与背部散热"

    private fun assertBadgeWhole(root: View, titleId: Int, badgeId: Int) {
        val cut = allViews(root).filterIsInstance<TextView>().first { it.id == titleId && it.isShown && "对开门" in it.text }
        val badge = (cut.parent as View).findViewById<TextView>(badgeId)
        assertTrue(cut.layout.getEllipsisCount(0) > 0)
        assertEquals(1, badge.lineCount)
        assertTrue(badge.width >= badge.paint.measureText("演示") + badge.totalPaddingLeft + badge.totalPaddingRight)
    }

    /** The word laid over [image], after checking that it shows. */
    private fun wordOn(image: View, word: String): TextView =
        ((image.parent as ViewGroup).getChildAt(1) as TextView).also { assertEquals(word, it.text.toString()) }

    private fun touch(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        idle()
    }

    @Test
    fun longNamesLeaveTheBadgeWholeAndWordedButtonsStillAct() {
        freshApp()
        val fridge = DeviceRepository.getAll().single { it.name == "厨房海尔双门冰箱" }
        DeviceRepository.update(fridge.copy(name = name, room = name))
        val task = InspectionRepository.getAll().single { it.title == "检查冰箱门封条吸附与背部散热" }
        InspectionRepository.update(task.copy(title = title))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(activity)
        val decor = activity.window.decorView
        assertBadgeWhole(decor, R.id.tv_today_title, R.id.tv_today_demo_badge)
        assertBadgeWhole(decor, R.id.tv_room_rank_name, R.id.tv_room_demo_badge)

        activity.bottomNav.selectedItemId = R.id.tab_care_schedule; settle(activity)
        assertBadgeWhole(decor, R.id.tv_schedule_title, R.id.tv_schedule_demo_badge)
        val check = allViews(decor).filter { it.id == R.id.iv_schedule_action && it.isShown }
            .first { (it.parent.parent as View).findViewById<TextView>(R.id.tv_schedule_title).text == title }
        touch(wordOn(check, "打卡"))
        assertTrue(InspectionRepository.findById(task.id)!!.completed)

        activity.bottomNav.selectedItemId = R.id.tab_service; settle(activity)
        val clear = allViews(decor).first { it.id == R.id.iv_search_clear }
        assertEquals(0, wordOn(clear, "清除").width)
        val search = allViews(decor).first { it.id == R.id.et_list_search } as EditText
        search.setText("对开门"); settle(activity)
        assertBadgeWhole(decor, R.id.tv_device_name, R.id.tv_device_demo_badge)
        touch(wordOn(clear, "清除"))
        assertEquals("", search.text.toString())

        click(allViews(decor).filterIsInstance<TabLayout>().first { it.isShown }.getTabAt(1)!!.view); settle(activity)
        assertBadgeWhole(decor, R.id.tv_order_device, R.id.tv_order_demo_badge)
    }
}
