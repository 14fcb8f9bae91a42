/*
 * Job 16 (web page): WebViewActivity.start loads the URL under the given title, or the default
 * title when none is given; a blank URL closes the page without loading anything.
 */
package com.evvivan.warranty.ui.webview

import android.webkit.WebView
import android.widget.TextView
import com.evvivan.warranty.R
import com.evvivan.warranty.freshApp
import com.evvivan.warranty.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Checks WebViewActivity.start: the intent it sends is turned into a real activity, and the test
 * reads the title view and the URL that the web view's shadow last loaded. A blank URL is expected
 * to finish the page before anything is loaded.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        freshApp()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * An empty title stands for "no title given", which is what the default title case relies on.
     */
    private fun open(url: String, title: String = ""): WebViewActivity {
        WebViewActivity.start(main, url, title)
        return Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun loadsUrlWithTitleOrDefaultTitle() {
        val titled = open("https://partner.example/about", "关于我们")
        assertEquals("关于我们", titled.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("https://partner.example/about", shadowOf(titled.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertFalse(titled.isFinishing)

        val untitled = open("https://partner.example/business")
        // With no title given, the string resource for the default title is shown.
        assertEquals(main.getString(R.string.webview_default_title), untitled.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("https://partner.example/business", shadowOf(untitled.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun blankUrlClosesWithoutLoading() {
        // A URL of only spaces counts as blank, so the page finishes and the web view is never
        // given a URL.
        val activity = open("  ", "隐私政策")
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }
}
