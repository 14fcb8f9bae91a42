/*
 * Binds ContactBrand items to item_contact_brand rows and wires two actions on each row. One
 * copies the phone number to the system clipboard and shows a confirmation toast. The other opens
 * the dialer with the number filled in. The list is fixed at construction, so callers change its
 * contents by creating a new adapter.
 */
package com.evvivan.warranty.ui.contact

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.evvivan.warranty.R
import com.evvivan.warranty.data.model.ContactBrand

/**
 * Contact brand list adapter
 * Displays brand name + phone, supports copy to clipboard (toast) and direct dial
 */
class ContactBrandAdapter(
    private val brands: List<ContactBrand>
) : RecyclerView.Adapter<ContactBrandAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_contact_brand, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(brands[position])
    }

    override fun getItemCount(): Int = brands.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up and click listeners reassigned on every bind, so a recycled row
         * never keeps the previous item's phone in its closures.
         */
        fun bind(item: ContactBrand) {
            itemView.findViewById<TextView>(R.id.tv_brand).text = item.brand
            itemView.findViewById<TextView>(R.id.tv_phone).text = item.phone

            // Copy to clipboard
            itemView.findViewById<TextView>(R.id.btn_copy).setOnClickListener {
                copyToClipboard(itemView.context, item.phone)
            }

            // Direct dial
            itemView.findViewById<TextView>(R.id.btn_dial).setOnClickListener {
                dialPhone(itemView.context, item.phone)
            }
        }

        private fun copyToClipboard(context: Context, phone: String) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The first argument is only the clip's label; the pasted content is the phone string
            // unchanged.
            val clip = ClipData.newPlainText("客服电话", phone)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, context.getString(R.string.contact_copy_toast, phone), Toast.LENGTH_SHORT).show()
        }

        private fun dialPhone(context: Context, phone: String) {
            val intent = Intent(Intent.ACTION_DIAL).apply {
                // ACTION_DIAL with a tel: URI opens the dialer prefilled and leaves placing the
                // call to the user.
                data = Uri.parse("tel:$phone")
            }
            context.startActivity(intent)
        }
    }
}
