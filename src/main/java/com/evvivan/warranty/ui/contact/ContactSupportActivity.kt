/*
 * Hosts BrandSupportFragment in a generic subpage layout, titles the toolbar and closes the screen
 * from its navigation button.
 */
package com.evvivan.warranty.ui.contact

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evvivan.warranty.R

/**
 * Contact Support Activity
 * Hosts the brand support list.
 */
class ContactSupportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subpage_host)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.contact_support_title)
        toolbar.setNavigationOnClickListener { finish() }

        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // the existing fragment, and replacing it again would discard that instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.subpage_fragment_container, BrandSupportFragment())
                .commit()
        }
    }
}
