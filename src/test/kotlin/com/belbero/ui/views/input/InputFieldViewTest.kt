/*
 * Checks InputFieldView's error state: a non-blank error enables the layout's error and shows its
 * text, and it switches the icon tint from the default colour to the error colour. A blank message
 * disables the error and restores the default tint.
 */
package com.belbero.ui.views.input

import android.app.Activity
import android.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.belbero.ui.views.ViewColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InputFieldViewTest {

    @Test
    fun errorShowsUnderTheFieldAndTintsTheIconUntilCleared() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Material text fields require a Material theme, so the activity is wrapped in
        // Theme_Material3_Light.
        val context = ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_Material3_Light)
        val field = InputFieldView(context)
        field.setIcon(android.R.drawable.ic_menu_edit)
        // Re-reads the tint on each call. The !! fails the test if no tint list is set.
        val iconTint = { ImageViewCompat.getImageTintList(field.iconView)!!.defaultColor }

        assertEquals(ContextCompat.getColor(context, ViewColors.defaultTint), iconTint())

        field.setError("Wrong code")
        assertTrue(field.inputLayout.isErrorEnabled)
        assertEquals("Wrong code", field.inputLayout.error)
        assertEquals(ContextCompat.getColor(context, ViewColors.errorTint), iconTint())

        // A blank message counts as no error.
        field.setError(" ")
        assertFalse(field.inputLayout.isErrorEnabled)
        assertEquals(ContextCompat.getColor(context, ViewColors.defaultTint), iconTint())
    }
}
