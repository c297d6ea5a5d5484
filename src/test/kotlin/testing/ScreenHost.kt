package testing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.R
import app.navigation.BaseScreen
import app.navigation.NavigationActivity

/** For tests: an activity with the app's theme and navigation, whose router starts on [BlankScreen]. */
class ScreenHost : NavigationActivity() {
    override fun getScreen(): BaseScreen = BlankScreen()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
    }
}

/** For tests: an empty screen that others are pushed over. */
class BlankScreen : BaseScreen() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
        View(inflater.context)
}
