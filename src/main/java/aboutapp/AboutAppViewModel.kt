/*
 * Supplies the about screen's version label and opens its menu links. openLink launches on the
 * view model's scope, resolves a URI through sectionUri on the IO dispatcher and opens it in a
 * custom tab; a null URI opens nothing.
 */
package aboutapp

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import app.navigation.BaseViewModel
import app.repository2.BootstrapRepository
import messaging.KeyValueStore
import app.phone.openInCustomTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

class AboutAppViewModel : BaseViewModel() {

  private val remoteConfig: KeyValueStore by inject()
  private val session: BootstrapRepository by inject()

  /**
   * Returns "Unknown" both when the lookup throws NameNotFoundException and when versionName is
   * null.
   */
  fun getVersionName(context: Context): String {
    return try {
      context.packageManager.getPackageInfo(
        context.packageName, 0
      )
    } catch (e: PackageManager.NameNotFoundException) {
      return "Unknown"
    }.versionName ?: "Unknown"
  }

  fun openLink(context: Context, section: AboutAppItemType) {
    scope.launch {
      val uri = sectionUri(section)
      uri?.openInCustomTab(context)
    }
  }

  suspend fun sectionUri(section: AboutAppItemType): Uri? {
    return withContext(Dispatchers.IO) {
      when (section) {
        AboutAppItemType.FEEDBACK -> remoteConfig.getString("feedback_chat")
        AboutAppItemType.FRIENDS_CHAT -> remoteConfig.getString("pachca_friends")
        AboutAppItemType.KNOWLEDGE_BASE -> remoteConfig.getString("knowledge_base")
        AboutAppItemType.TERMS -> remoteConfig.getString("terms_of_service")
        AboutAppItemType.PRIVACY -> remoteConfig.getString("privacy_policy")
      }.let { raw ->
        // A key missing from the config opens nothing either.
        raw?.let { runCatching { session.appendPlatform(it) }.getOrNull() }
      }
    }
  }

}
