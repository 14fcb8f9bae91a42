/*
 * Puts a background image behind a tab's content by wrapping it in a FrameLayout. Child 0 of that
 * FrameLayout is the image layer and child 1 is the content, made transparent. Layouts with a
 * scroll root are first placed in a vertical LinearLayout, which tabPageRoot later finds at child
 * 1 so callers can insert views such as the promo card above the scroll content.
 */
package com.evvivan.warranty.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

import com.evvivan.warranty.R

/**
 * 为 Tab 内容区增加背景图，覆盖在原布局背后。
 */
object TabPageBackground {

    /**
     * 为 NestedScrollView / ScrollView 根布局增加背景图。
     * 内容放入纵向 LinearLayout，背景铺在外层 FrameLayout 上。
     */
    fun wrapScrollTab(
        inflater: LayoutInflater,
        container: ViewGroup?,
        @LayoutRes layoutId: Int,
        @DrawableRes backgroundRes: Int
    ): View {
        val root = inflater.inflate(layoutId, container, false)
        val host = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // Height 0 with weight 1 lets the scroll view take all the space left after any views
        // inserted above it in the host.
        root.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        )
        root.setBackgroundColor(
            ContextCompat.getColor(root.context, android.R.color.transparent)
        )
        host.addView(root)
        return wrap(host, backgroundRes)
    }

    /** 获取 wrapScrollTab 包裹后的内层根容器（用于插入推广卡等） */
    fun tabPageRoot(wrapped: View?): LinearLayout? {
        val host = wrapped as? FrameLayout ?: return null
        // Returns null when the view is not a FrameLayout or when its second child is not a
        // LinearLayout.
        return host.getChildAt(1) as? LinearLayout
    }

    fun wrap(content: View, @DrawableRes backgroundRes: Int): View {
        val context = content.context
        content.setBackgroundColor(
            ContextCompat.getColor(context, android.R.color.transparent)
        )
        return FrameLayout(context).apply {
            val bg = LayoutInflater.from(context)
                .inflate(R.layout.view_tab_page_background, this, false)
            bg.findViewById<ImageView>(R.id.tab_page_bg_image).setImageResource(backgroundRes)
            // The image is added first so it is drawn beneath the content added next.
            addView(bg, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
