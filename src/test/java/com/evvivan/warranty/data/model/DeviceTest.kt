/*
 * Rules that data/model computes: a device's warranty state and day count around the in-warranty,
 * expiring (90 days) and expired boundaries, and its price texts.
 */
package com.evvivan.warranty.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DeviceTest {

    /** A device whose 48-month warranty ends on the date [days] days from today (48 months keeps Feb 29 exact). */
    private fun endingIn(days: Int): Device {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, days)
        cal.add(Calendar.MONTH, -48)
        return Device(purchaseDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time), warrantyMonths = 48)
    }

    @Test
    fun `warranty state follows whole days left, counted from now to the end date's midnight`() {
        // The part of today already gone is cut off, so an end date N days away leaves N - 1 whole days.
        val cases = listOf(
            -1 to (-1L to WarrantyStatus.EXPIRED),
            0 to (0L to WarrantyStatus.EXPIRED),
            2 to (1L to WarrantyStatus.EXPIRING_SOON),
            91 to (90L to WarrantyStatus.EXPIRING_SOON),
            92 to (91L to WarrantyStatus.ACTIVE)
        )
        for ((endIn, expected) in cases) {
            val device = endingIn(endIn)
            assertEquals("days for $endIn", expected.first, device.daysUntilExpiry())
            assertEquals("status for $endIn", expected.second, device.warrantyStatus())
        }
        for (device in listOf(Device(purchaseDate = "", warrantyMonths = 12), Device(purchaseDate = "2024-01-01"),
            Device(purchaseDate = "someday", warrantyMonths = 12))) {
            assertEquals("", device.warrantyEndDate())
            assertNull(device.daysUntilExpiry())
            assertEquals(WarrantyStatus.UNKNOWN, device.warrantyStatus())
        }
    }

    @Test
    fun `price texts tell an unset price from zero`() {
        assertEquals("" to "¥--", Device(price = -1.0).let { it.priceText() to it.priceTagText() })
        assertEquals("0.00" to "¥0", Device(price = 0.0).let { it.priceText() to it.priceTagText() })
        assertEquals("1299.50" to "¥1300", Device(price = 1299.5).let { it.priceText() to it.priceTagText() })
    }
}
