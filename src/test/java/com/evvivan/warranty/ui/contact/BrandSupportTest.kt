/*
 * Job 5 (brand support), reached through ContactSupportActivity: its title, search by name
 * (ignoring case) or by number, copy to the clipboard with a toast, dial with ACTION_DIAL tel:.
 */
package com.evvivan.warranty.ui.contact

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.evvivan.warranty.R
import com.evvivan.warranty.freshApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrandSupportTest {

    private lateinit var activity: ContactSupportActivity
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        freshApp()
        // setup() drives the activity through create, start and resume before the list is looked
        // up.
        activity = Robolectric.buildActivity(ContactSupportActivity::class.java).setup().get()
        list = activity.findViewById(R.id.rv_brand_contacts)
        layOut()
    }

    /**
     * RecyclerView binds only the rows that fit inside its laid-out bounds. Measuring the window
     * at three screens tall lets all 15 rows bind, so childCount equals the filtered count. The
     * idle before layout runs pending filter and adapter updates; the idle after runs whatever
     * layout posted.
     */
    private fun layOut() {
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2400 * 3, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 2400 * 3)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns each bound row as "brand phone". This equals the filtered list only because layOut
     * makes every row fit.
     */
    private fun search(query: String): List<String> {
        activity.findViewById<EditText>(R.id.et_brand_search).setText(query)
        layOut()
        return (0 until list.childCount).map {
            val row = list.getChildAt(it)
            "${row.findViewById<TextView>(R.id.tv_brand).text} ${row.findViewById<TextView>(R.id.tv_phone).text}"
        }
    }

    @Test
    fun searchesByNameOrNumber() {
        assertEquals(activity.getString(R.string.contact_support_title), activity.findViewById<Toolbar>(R.id.toolbar).title)
        // An empty query shows the whole directory of 15 entries.
        assertEquals(15, search("").size)
        // The surrounding spaces are trimmed and the match ignores case, so one entry remains.
        assertEquals(listOf("LG 电子 400-819-9999"), search(" lg "))
        // The number is matched as a substring of the stored text, and results keep directory
        // order.
        assertEquals(listOf("美的官方 400-889-9315", "西门子家电 400-889-9999"), search("400-889"))
        // The same digits without hyphens match nothing, so the number is compared as written, not
        // as digits only.
        assertEquals(emptyList<String>(), search("4008899"))
        assertEquals(15, search("").size)
    }

    @Test
    fun copyPutsNumberOnClipboardAndDialOpensDialer() {
        // Filtering down to one brand makes child 0 its row.
        search("格力")
        val row = list.getChildAt(0)
        row.findViewById<View>(R.id.btn_copy).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("400-836-5315", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The toast text is the string resource formatted with the copied number.
        assertEquals(activity.getString(R.string.contact_copy_toast, "400-836-5315"), ShadowToast.getTextOfLatestToast())

        row.findViewById<View>(R.id.btn_dial).performClick()
        // nextStartedActivity returns the intent Robolectric recorded. ACTION_DIAL only opens the
        // dialer with the number filled in.
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:400-836-5315"), dial.data)
    }
}
