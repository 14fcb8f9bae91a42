/*
 * Test helper for the service tab: starts MainActivity, taps the bottom bar's service item and a
 * host tab, lays the screen out at phone size so the pager and lists bind, and reads texts,
 * dialogs and page fragments. Tests using it run on a tall screen (see [TALL_SCREEN]) so that a
 * page's list gets room below its promo card.
 */
package com.evvivan.warranty.ui.main

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evvivan.warranty.R
import com.google.android.material.tabs.TabLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

const val TALL_SCREEN = "w411dp-h1600dp-xxhdpi"

class ServiceHubScreen(page: Int) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val hub: ServiceHubHostFragment

    init {
        layout()
        click(activity.findViewById(R.id.tab_service))
        hub = activity.supportFragmentManager.fragments.filterIsInstance<ServiceHubHostFragment>().single()
        click(hub.requireView().findViewById<TabLayout>(R.id.host_tab_layout).getTabAt(page)!!.view)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun layout() {
        idle()
        val decor = activity.window.decorView
        val metrics = decor.resources.displayMetrics
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        idle()
    }

    fun click(view: View) {
        view.performClick()
        layout()
    }

    /** Taps the nearest view, from [view] up, that reacts to a click (a row around its title). */
    fun tap(view: View) {
        var target = view
        while (!target.hasOnClickListeners()) target = target.parent as View
        click(target)
    }

    fun tapText(root: View, text: String) = tap(viewWithText(root, text))

    inline fun <reified T : Fragment> page(): T =
        hub.childFragmentManager.fragments.filterIsInstance<T>().single()

    /** The bottom sheet a page opened under [tag], or null when none is showing. */
    fun sheet(tag: String): DialogFragment? =
        (hub.childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.takeIf { it.dialog?.isShowing == true }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
}

/** Texts of the shown TextViews under [root], in layout order. */
fun shownTexts(root: View): List<String> {
    if (!root.isShown) return emptyList()
    val own = if (root is TextView && root.text.isNotEmpty()) listOf(root.text.toString()) else emptyList()
    return own + if (root is ViewGroup) (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) } else emptyList()
}

/** Texts of the shown TextViews with [id] under [root], in layout order. */
fun textsOf(root: View, id: Int): List<String> =
    allViews(root).filter { it.id == id && it.isShown }.map { (it as TextView).text.toString() }

/** The shown TextView under [root] whose text is exactly [text]. */
fun viewWithText(root: View, text: String): TextView = allViews(root).filterIsInstance<TextView>()
    .firstOrNull { it.isShown && it.text.toString() == text } ?: error("no view shows \"$text\" in ${shownTexts(root)}")

/** The RecyclerView row that holds [view]. */
fun rowOf(view: View): View = if (view.parent is RecyclerView) view else rowOf(view.parent as View)

fun allViews(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()
