/*
 * Inflates the promo card, gives it margins and inserts it as the first child of a tab's content
 * container, then fills its image, title and subtitle through bind.
 */
package com.evvivan.warranty.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.evvivan.warranty.R

/** 插入各 Tab 内容区顶部的介绍/推广卡 */
object TabPromoCard {

    fun attach(
        parent: ViewGroup,
        @DrawableRes imageRes: Int,
        @StringRes titleRes: Int,
        @StringRes subtitleRes: Int
    ) {
        val card = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_tab_promo_card, parent, false)
        (card.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            val hMargin = parent.context.resources.getDimensionPixelSize(R.dimen.card_margin_h)
            // 10 dp in pixels, e.g. 30 px at density 3.0. Margins are skipped if the inflated
            // params are not MarginLayoutParams.
            val topGap = (10 * parent.context.resources.displayMetrics.density).toInt()
            lp.setMargins(
                hMargin,
                topGap,
                hMargin,
                parent.context.resources.getDimensionPixelSize(R.dimen.item_gap)
            )
            card.layoutParams = lp
        }
        // Index 0 places the card above everything already in the parent.
        parent.addView(card, 0)
        bind(card, imageRes, titleRes, subtitleRes)
    }

    fun bind(
        root: View,
        @DrawableRes imageRes: Int,
        @StringRes titleRes: Int,
        @StringRes subtitleRes: Int
    ) {
        // Works on any view that contains these three ids, not only on cards created by attach.
        root.findViewById<ImageView>(R.id.tab_promo_image).setImageResource(imageRes)
        root.findViewById<TextView>(R.id.tab_promo_title).setText(titleRes)
        root.findViewById<TextView>(R.id.tab_promo_subtitle).setText(subtitleRes)
    }
}
