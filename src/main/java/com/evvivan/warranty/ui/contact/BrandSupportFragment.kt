/*
 * Shows a fixed list of brand support hotlines in a RecyclerView and narrows it as the user types
 * in the search field. Each text change filters the full allBrands list again and hands the result
 * to a new ContactBrandAdapter, which renders the rows and handles copy and dial. No state is kept
 * between searches.
 */
package com.evvivan.warranty.ui.contact

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvivan.warranty.R
import com.evvivan.warranty.data.model.ContactBrand

/**
 * Fragment for brand support section
 */
class BrandSupportFragment : Fragment() {

    /**
     * Hard-coded source list. Its order is the display order, and filtering keeps that order
     * because filter preserves sequence.
     */
    private val allBrands = listOf(
        ContactBrand("海尔智家", "400-699-9999"),
        ContactBrand("格力电器", "400-836-5315"),
        ContactBrand("美的官方", "400-889-9315"),
        ContactBrand("西门子家电", "400-889-9999"),
        ContactBrand("博世家电", "400-885-5888"),
        ContactBrand("松下电器", "400-881-1315"),
        ContactBrand("A.O.史密斯", "400-828-8988"),
        ContactBrand("三星电子", "400-810-5858"),
        ContactBrand("飞利浦", "400-955-5666"),
        ContactBrand("LG 电子", "400-819-9999"),
        ContactBrand("小米 / 米家", "400-100-5678"),
        ContactBrand("九阳厨电", "400-618-6999"),
        ContactBrand("科沃斯", "400-886-8888"),
        ContactBrand("石头科技", "400-900-1755"),
        ContactBrand("夏普电器", "400-018-2128")
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_brand_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rv = view.findViewById<RecyclerView>(R.id.rv_brand_contacts)
        val searchEt = view.findViewById<EditText>(R.id.et_brand_search)

        rv.layoutManager = LinearLayoutManager(requireContext())

        // Initial display
        rv.adapter = ContactBrandAdapter(allBrands)

        // Real-time search filtering
        searchEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Null or all-whitespace input becomes an empty query, which shows the whole list.
                // Trimming means a trailing space does not hide matches.
                val query = s?.toString()?.trim() ?: ""
                val filtered = if (query.isEmpty()) {
                    allBrands
                } else {
                    // Matches the name ignoring case, or a raw substring of the phone string. So
                    // typing 400-8 keeps every number containing that text, dashes included, while
                    // 4008 without the dash matches none of these entries.
                    allBrands.filter { brand ->
                        brand.brand.contains(query, ignoreCase = true) ||
                        brand.phone.contains(query)
                    }
                }
                // Replacing the adapter rebinds the list from scratch on every change. A query
                // with no matches gives an empty list.
                rv.adapter = ContactBrandAdapter(filtered)
            }
        })
    }
}
