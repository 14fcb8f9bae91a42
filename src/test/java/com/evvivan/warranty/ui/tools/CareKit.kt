/*
 * Test helpers for the care, power and tool screens: idling the main looper, laying the screen
 * out so pagers and lists bind, and finding views and texts. Classes with long lists run on a
 * tall phone screen (CARE_TALL_SCREEN) so every row is bound.
 */
package com.evvivan.warranty.ui.tools

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.evvivan.warranty.freshApp
import com.evvivan.warranty.ui.main.allViews
import com.evvivan.warranty.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Base of the care, power and tool screen tests. */
abstract class CareKit {
    /** A first run of the app with MainActivity on the given bottom tab. */
    protected fun mainOn(tab: Int): MainActivity {
        freshApp()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.bottomNav.selectedItemId = tab; settle(it) }
    }

    protected inline fun <reified T : Fragment> FragmentManager.one(): T = fragments.filterIsInstance<T>().single()

    protected fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).run { if (ms > 0) idleFor(Duration.ofMillis(ms)) else idle() }

    /** Lays the screen out at the display's size and lets the frames and posts that follow run. */
    protected fun settle(activity: Activity) = repeat(3) {
        val dm = activity.resources.displayMetrics
        val spec = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        activity.window.decorView.apply { measure(spec(dm.widthPixels), spec(dm.heightPixels)); layout(0, 0, dm.widthPixels, dm.heightPixels) }
        idle(20)
    }

    protected fun byText(root: View, text: String): TextView =
        allViews(root).filterIsInstance<TextView>().first { it.text.toString() == text }

    protected fun tv(root: View, id: Int): String = root.findViewById<TextView>(id).text.toString()

    protected fun type(root: View, id: Int, s: String) = root.findViewById<EditText>(id).setText(s)

    protected fun click(view: View) { view.performClick(); idle() }

    protected fun click(root: View, id: Int) = click(root.findViewById<View>(id))

    protected fun rows(root: View, id: Int): List<View> = root.findViewById<ViewGroup>(id).children.toList()
}

const val CARE_TALL_SCREEN = "w411dp-h2400dp"
