package others.screen

import android.app.NotificationManager
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.compose.ui.semantics.SemanticsProperties
import app.R
import app.di4.StubApi
import app.model.ItemCategory
import app.snooze2.SnoozeNotificationsScreen
import com.belbero.model.bootstrap.IdToken
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.JsonPrimitive
import messaging.MessagingService
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pushservice.StubPushService
import testing.LaunchedApp
import user.preview.UserScreen

/**
 * From the launcher: the own card's "Set status", a pause of notifications shown on Others, and a
 * push of the other signed-in account tapped while the app runs.
 */
@RunWith(RobolectricTestRunner::class)
class StatusSnoozeAndOtherAccountTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close(); api.scope.cancel(); api.stop()
    }

    /** [email]'s new workspace, its owner named [name]. */
    private fun owner(email: String, name: String) = api.newWorkspaceOwner(email).also { api.put(it, "profile", """{"user":{"name":"$name"}}""") }

    /** The app started signed in as [token]'s user, on the Others tab. */
    private fun othersOf(token: IdToken) = LaunchedApp(api, token).also { app = it }.apply {
        val tabs = { main.view!!.findViewById<BottomNavigationView>(R.id.navigation)!! }
        waitFor("the Others tab") { tabs().menu.findItem(ItemCategory.OTHERS.id) != null }
        tap(tabs().findViewById<View>(ItemCategory.OTHERS.id)!!)
    }

    @Test
    fun setStatusOnTheOwnCardOpensTheStatusesAndTheStatusShowsOnTheCard() {
        val app = othersOf(owner("stan@example.test", "Stan"))
        // Own card → its actions (the toolbar's icon) → Set status.
        app.tap("Stan")
        app.waitFor("the own card") { app.screens().last() is UserScreen && "stan@example.test" in app.texts() }
        app.tapToolbarIcon()
        app.tap("Set status")
        // The status field, typed in, then the save button floating at the bottom.
        app.tap("Status")
        app.type("On holiday")
        val bottom = app.activity.window.decorView.height / 2
        app.tapWhere { SemanticsProperties.Text !in it.config && it.boundsInWindow.top > bottom }
        // The card shows it after its emoji.
        app.waitFor("the status on the own card") { app.screens().last() is UserScreen && app.texts().any { it.endsWith(" On holiday") } }
    }

    @Test
    fun afterAPauseOthersOffersToResume() {
        val app = othersOf(owner("sam@example.test", "Sam"))
        app.tap("Pause notifications")
        app.tap("1 hour")
        app.tap("Ok")
        app.waitFor("Others to offer to resume") { app.screens().last() !is SnoozeNotificationsScreen && "Resume notifications" in app.texts() }
    }

    /** Others → Notifications: each choice shows as made, a switch tapped off turns back on, "Selected time" keeps the days. */
    @Test
    fun theNotificationSettingsShowEachChoiceMade() {
        val nia = owner("nia@example.test", "Nia")
        val app = othersOf(nia)
        app.tap("Notifications")
        fun server(what: String) = api.server.withState { it.users.getValue(nia.id).run { notificationState + notificationSchedule } }[what]
            ?.let { (it as JsonPrimitive).content }
        val list = { app.view<RecyclerView>(R.id.list) }
        fun tasksOn() = list().let { l -> (0 until l.childCount).map(l::getChildAt) }
            .first { it.findViewById<TextView>(R.id.common_switch_title)?.text == "Tasks" }
            .findViewById<CompoundButton>(R.id.common_switch_toggle)!!.isChecked

        app.tap("Notify about messages")
        app.tap("Only mentions")
        app.tap("Ok")
        app.waitFor("only mentions, shown and saved") { "Only mentions" in app.texts() && server("chats") == "only_mentions" }
        app.tap("Tasks")
        app.waitFor("tasks off, shown and saved") { !tasksOn() && server("tasks") == "off" }
        app.tap("Tasks")
        app.waitFor("tasks on again, shown and saved") { tasksOn() && server("tasks") == "on" }

        // Swiped down to the schedule: weekdays, then a selected time.
        app.dragUp()
        app.tap("Days")
        app.tap("Weekdays")
        app.tap("Ok")
        app.waitFor("weekdays, shown and saved") { "Weekdays" in app.texts() && server("days") == "weekdays" }
        app.tap("Time")
        app.tap("Selected time")
        app.tap("Ok")
        app.waitFor("a selected time, shown and saved with the days") {
            "Selected time" in app.texts() && server("time_start") != null && server("days") == "weekdays" && "Weekdays" in app.texts()
        }
    }

    @Test
    fun aTappedPushOfTheOtherAccountSwitchesToItAndOpensItsChat() {
        val ann = owner("ann@example.test", "Ann")
        api.newChat(ann, "General A", listOf(api.newColleague(ann, "cy@example.test").id))
        val bob = owner("bob@example.test", "Bob")
        api.put(bob, "company", """{"company":{"name":"Beta"}}""")
        val dee = api.newColleague(bob, "dee@example.test")
        val chat = api.newChat(bob, "General B", listOf(dee.id))
        api.newMessage(dee, chat.id, "lunch in Beta?")
        // Bob signed in on this device too, as "Add account" leaves it: one token for both accounts, Ann's current.
        api.post(ann, "account/code", """{"email":"bob@example.test","reason":"login","retry":false}""")
        val both = JSONObject(api.post(ann, "account/login",
            """{"email":"bob@example.test","code":"${api.server.lastCode("bob@example.test")}"}""")).getString("jwt")
        val app = LaunchedApp(api, IdToken(ann.id, both)).also { this.app = it }
        app.waitFor("Ann's chats") { "General A" in app.texts() }

        // As the system: the push of Dee's message arrives, and its notification is tapped.
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        StubPushService.deliver(service, mapOf(
            "category" to "NEW_MESSAGE", "chat_id" to chat.id.toString(), "chat_name" to "General B",
            "sender_id" to dee.id.toString(), "sender" to "Dee", "text" to "lunch in Beta?",
            "link_url" to "http://127.0.0.1:8080/chats/${chat.id}",
        ))
        val manager = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
        fun shown() = manager.allNotifications.firstOrNull { it.extras.getLong("com.belbero.messenger.notification.EXTRA_ID", -1L) == chat.id }
        app.waitFor("the chat's notification") { shown() != null }
        app.controller.newIntent(shadowOf(shown()!!.contentIntent).savedIntent)

        app.waitFor("Bob's chat open") { "lunch in Beta?" in app.texts() && "General A" !in app.texts() }
    }
}
