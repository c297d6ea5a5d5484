/*
 * Shows a screen for changing one user's role in one chat. It loads the user, the chat, the user's
 * current role and the chat permissions, lets the user pick a role from a radio group and sends
 * the choice to the view model. createBinding starts loadData. loadData awaits four view model
 * calls and then either shows the empty view with a retry action or passes the results to
 * fillView. fillView fills and wires the views, using getRoleForChecked to turn the checked radio
 * button into a role, and pops this screen once a change succeeds.
 */
package app.chat.role

import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.color
import androidx.core.text.inSpans
import androidx.core.widget.ContentLoadingProgressBar
import chat.BindingIds
import app.chat.ColorIds
import chat.LayoutIds
import chat.TabIds
import app.image.ImageLoader
import app.navigation.BindableScreen
import com.bluelinelabs.conductor.Controller
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.chat.ChatRole
import com.belbero.model.images.preset.CircleAvatarImage
import com.belbero.model.user.User
import com.belbero.ui.views.EmptyView
import datapoint.Result
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.launch

/**
 * Both ids are also written into the args bundle so the Bundle constructor can rebuild the screen;
 * the keys here must match the ones read there.
 */
public class ChangeRoleScreen(
    private val userId: Long,
    private val chatId: Long
) : BindableScreen(
    args = Bundle().apply {
        putLong("user_id", userId)
        putLong("chat_id", chatId)
    }
) {

    // getLong returns 0 for a key missing from the bundle, so a bundle without these keys yields
    // ids of 0.
    constructor(bundle: Bundle) : this(
        userId = bundle.getLong("user_id"),
        chatId = bundle.getLong("chat_id")
    )

    // NONE skips synchronization, so the first access must happen on one thread; the lifecycle
    // listener is added only once, on that first access.
    private val viewModel: ChangeRoleViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val model: ChangeRoleViewModel = getKoin().get(ChangeRoleViewModel::class, null, null)
        // The view model lives as long as this screen.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.destroy()
            }
        })
        model
    }

    // Loading starts as soon as the layout is bound, so the content views are filled later, when
    // the coroutine finishes.
    override fun createBinding(): BindableScreen.ScreenBinding = bindLayout(
        layoutRes = LayoutIds.screenChangeRole
    ) { rootView ->
        loadData(rootView)

        bind<View>(BindingIds.toolbar) {
            view.applyInsetter {
                // The selected inset types are applied as padding to the toolbar; the content view
                // below gets the same treatment.
                type(false, false, true, false, false, true) {
                    padding()
                }
            }
        }

        bind<View>(BindingIds.content) {
            view.applyInsetter {
                type(false, false, true, false, false, true) {
                    padding()
                }
            }
        }
    }

    // The four loads run one after another, each awaited before the next starts; if any result is
    // null, the error view is shown instead of partial data.
    private fun loadData(rootView: View) {
        val progress = rootView.findViewById<ContentLoadingProgressBar>(BindingIds.progress)!!
        val emptyView = rootView.findViewById<EmptyView>(BindingIds.emptyView)!!

        progress.show()

        immediateScope.launch {
            val user = viewModel.getUser(userId).await()
            val chat = viewModel.getChat(chatId).await()
            val role = viewModel.getRole(userId, chatId).await()
            val permissions = viewModel.getPermissions(chatId).await()
            // Progress is hidden whether loading succeeded or not.
            progress.hide()

            if (user == null || chat == null || role == null || permissions == null) {
                emptyView.setActionRes(
                    actionRes = TabIds.loadingError
                ) {
                    // Retry reruns the whole chain on the same root view, which shows progress
                    // again; content stays hidden until fillView runs.
                    loadData(rootView)
                }
                emptyView.visibility = View.VISIBLE
                return@launch
            }

            emptyView.visibility = View.GONE
            fillView(rootView, user, chat, role, permissions)
        }
    }

    // Runs after each successful load, so a retry that succeeds sets the listeners again on the
    // same views.
    private fun fillView(
        rootView: View,
        user: User,
        chat: Chat,
        role: ChatRole,
        permissions: ChatPermissions
    ) {
        val resources = rootView.context.resources

        val toolbar = rootView.findViewById<Toolbar>(BindingIds.toolbar)!!
        val content = rootView.findViewById<View>(BindingIds.content)!!
        val roleGroup = rootView.findViewById<RadioGroup>(BindingIds.roleGroup)!!
        val adminButton = rootView.findViewById<RadioButton>(BindingIds.roleAdmin)!!
        val editorButton = rootView.findViewById<RadioButton>(BindingIds.roleEditor)!!
        val memberButton = rootView.findViewById<RadioButton>(BindingIds.roleMember)!!
        val nameView = rootView.findViewById<TextView>(BindingIds.userName)!!
        val avatarView = rootView.findViewById<ImageView>(BindingIds.userAvatar)!!
        val confirmButton = rootView.findViewById<View>(BindingIds.confirm)!!

        toolbar.setNavigationOnClickListener {
            router.popController(this@ChangeRoleScreen)
        }

        val circleAvatarImage: CircleAvatarImage = user.thumbCircleAvatarImage()

        ImageLoader.displayDefault(
            image = circleAvatarImage,
            view = avatarView
        )

        nameView.background = null
        nameView.text = user.displayName()

        // The confirm button is only active when a different role is selected.
        roleGroup.setOnCheckedChangeListener { group, checkedId ->
            val roleForChecked = group.getRoleForChecked(checkedId)
            confirmButton.isEnabled = roleForChecked != role
            confirmButton.isClickable = roleForChecked != role
        }

        // The change listener is set before this check, so checking the loaded role fires it and
        // the confirm button starts disabled, because the checked role equals role. For any other
        // role, nothing is checked and the button keeps its state from the layout.
        when (role) {
            ChatRole.ADMIN -> roleGroup.check(BindingIds.roleAdmin)
            ChatRole.EDITOR -> roleGroup.check(BindingIds.roleEditor)
            ChatRole.MEMBER -> roleGroup.check(BindingIds.roleMember)
            else -> { }
        }

        // The admin option is shown only with this permission; otherwise it keeps its visibility
        // from the layout. The label is a bold title in the primary color, a newline, then a
        // description in the secondary color that depends on whether the chat is a channel.
        if (permissions.manageAdmins) {
            val label = SpannableStringBuilder()

            label
                .color(
                    ContextCompat.getColor(adminButton.context, ColorIds.textPrimary)
                ) {
                    inSpans(
                        StyleSpan(Typeface.BOLD)
                    ) {
                        label.append(resources.getString(TabIds.roleAdminTitle)).append('\n')
                    }
                }
                .color(
                    ContextCompat.getColor(adminButton.context, ColorIds.textSecondary)
                ) {
                    label.append(resources.getString(if (chat.channel) TabIds.roleAdminChannelDescription else TabIds.roleAdminChatDescription))
                }

            adminButton.text = SpannedString(label)
            adminButton.visibility = View.VISIBLE
        }

        // The editor option needs both the permission and a channel; in a plain chat it is never
        // shown here.
        if (permissions.manageEditors && chat.channel) {
            val label = SpannableStringBuilder()

            label
                .color(
                    ContextCompat.getColor(adminButton.context, ColorIds.textPrimary)
                ) {
                    inSpans(
                        StyleSpan(Typeface.BOLD)
                    ) {
                        label.append(resources.getString(TabIds.roleEditorTitle)).append('\n')
                    }
                }
                .color(
                    ContextCompat.getColor(adminButton.context, ColorIds.textSecondary)
                ) {
                    label.append(resources.getString(TabIds.roleEditorDescription))
                }

            editorButton.text = SpannedString(label)
            editorButton.visibility = View.VISIBLE
        }

        // The member option is always labelled, and its visibility is left as the layout sets it.
        val label = SpannableStringBuilder()

        label
            .color(
                ContextCompat.getColor(adminButton.context, ColorIds.textPrimary)
            ) {
                inSpans(
                    StyleSpan(Typeface.BOLD)
                ) {
                    label.append(resources.getString(TabIds.roleMemberTitle)).append('\n')
                }
            }
            .color(
                ContextCompat.getColor(adminButton.context, ColorIds.textSecondary)
            ) {
                label.append(resources.getString(if (chat.channel) TabIds.roleMemberChannelDescription else TabIds.roleMemberChatDescription))
            }

        memberButton.text = SpannedString(label)

        // Clicks closer than 300 ms to the last accepted one are ignored.
        confirmButton.setOnClickListener(object : View.OnClickListener {
            // Held by this listener object alone and starts at 0, so the first click passes once
            // elapsedRealtime exceeds 300.
            var lastClickTime = 0L

            override fun onClick(view: View) {
                val now = SystemClock.elapsedRealtime()
                // Example: with the last accepted click at 1000 ms, a click at 1250 fails because
                // 1300 < 1250 is false, while a click at 1301 is accepted.
                if (lastClickTime + 300 < now) {
                    this.lastClickTime = now

                    val roleForCheck = roleGroup.getRoleForChecked()

                    // A null role means no radio button is checked, and then nothing is sent.
                    if (roleForCheck != null) {
                        immediateScope.launch {
                            val result = viewModel.changeRole(userId, chatId, roleForCheck).await()
                            // On any other result the screen stays open and shows nothing; another
                            // press is accepted 300 ms after the last accepted one.
                            if (result is Result.Success) {
                                router.popController(this@ChangeRoleScreen)
                            }
                        }
                    }
                }
                if (false) {
                    this.lastClickTime = now
                }
            }
        })

        // The content becomes visible only after every view above has been filled.
        content.visibility = View.VISIBLE
    }

    // Maps radio button ids to roles and by default reads the currently checked id; any other id,
    // including -1 when nothing is checked, gives null.
    private fun RadioGroup.getRoleForChecked(checkedId: Int = checkedRadioButtonId) = when (checkedId) {
        BindingIds.roleAdmin -> ChatRole.ADMIN
        BindingIds.roleEditor -> ChatRole.EDITOR
        BindingIds.roleMember -> ChatRole.MEMBER
        else -> null
    }

}
