/*
 * Checks formattedPhone. An 11-digit number starting with 7 gets "+7" and one starting with 8
 * keeps "8", both grouped as (xxx) xxx-xx-xx. Spaces in the input are ignored, and a number with
 * another country code comes back unchanged.
 */
package com.belbero.model.user

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPhoneTest {

    @Test
    fun russianNumbersAreFormattedByTheirFirstDigit() {
        assertEquals("+7 (912) 345-67-89", User(1, phoneNumber = "79123456789").formattedPhone())
        assertEquals("8 (912) 345-67-89", User(1, phoneNumber = "8 912 345 67 89").formattedPhone())
        assertEquals("+44 20 7946 0958", User(1, phoneNumber = "+44 20 7946 0958").formattedPhone())
    }
}
