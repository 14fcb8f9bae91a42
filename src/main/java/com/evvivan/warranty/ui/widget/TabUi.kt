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
        // In a wrapped scroll tab, the original content sits at index 1 only after a card was
        // inserted at 0. Without a card this gives null, and the FrameLayout's second child, the
        // host LinearLayout, is returned instead.
        return TabPageBackground.tabPageRoot(fragmentRoot)?.getChildAt(1)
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
