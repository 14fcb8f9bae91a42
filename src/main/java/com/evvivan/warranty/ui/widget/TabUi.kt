/*
 * Builds tab pages with a background and finds their content and their promo-card container,
 * covering both layouts produced by TabPageBackground.
 */
package com.evvivan.warranty.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.widget.NestedScrollView

object TabUi {

    fun tabContent(fragmentRoot: View): View {
        // In a wrapped scroll tab, the original content is the host's last child, below any card
        // inserted at 0. Otherwise the FrameLayout's second child is the content itself, a
        // LinearLayout one included.
        return TabPageBackground.tabPageRoot(fragmentRoot)
            ?.let { it.getChildAt(it.childCount - 1) }?.takeIf { it is NestedScrollView || it is ScrollView }
            ?: if (fragmentRoot is FrameLayout && fragmentRoot.childCount > 1) {
                fragmentRoot.getChildAt(1)
            } else {
                fragmentRoot
            }
    }

    fun bindMainTab(fragmentRoot: View, @DrawableRes promoImageRes: Int, @StringRes promoTitleRes: Int, @StringRes promoSubtitleRes: Int) {
        // Without a ViewGroup to hold the card, the method returns and no card is added.
        val parent = TabPageBackground.tabPageRoot(fragmentRoot)
            ?: (fragmentRoot as? FrameLayout)?.takeIf { it.childCount > 1 }
                ?.getChildAt(1) as? ViewGroup
            ?: return
        TabPromoCard.attach(parent, promoImageRes, promoTitleRes, promoSubtitleRes)
    }

    fun inflateWithBackground(
        inflater: LayoutInflater,
        container: ViewGroup?,
        @LayoutRes layoutId: Int,
        @DrawableRes backgroundRes: Int
    ): View {
        val root = inflater.inflate(layoutId, container, false)
        // Scroll roots are inflated a second time inside wrapScrollTab; this first instance only
        // decides the type.
        return when (root) {
            is NestedScrollView,
            is ScrollView -> TabPageBackground.wrapScrollTab(
                inflater, container, layoutId, backgroundRes
            )
            else -> TabPageBackground.wrap(root, backgroundRes)
        }
    }
}
