/*
 * Hosts FilesScreen in a NavigationActivity that draws edge to edge, with a transparent navigation
 * bar and the theme background on the window.
 */
package com.belbero.files.management

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import files.FilesScreen
import app.navigation.NavigationActivity
import app.phone.isAtLeastQ
import theme.ScreenTheme

class FilesManagementActivity : NavigationActivity() {

	override fun getScreen() = FilesScreen()

	override fun onCreate(savedInstanceState: Bundle?) {
		enableEdgeToEdge(
			navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
		)
		// The contrast-enforcement property exists only from Android 10 (API 29), so the check
		// keeps older systems from touching it.
		if (isAtLeastQ()) {
			window.isNavigationBarContrastEnforced = false
		}
		super.onCreate(savedInstanceState)
		window.setBackgroundDrawableResource(ScreenTheme.background)
	}
}
