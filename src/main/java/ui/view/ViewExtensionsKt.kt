/*
 * Extension helpers for Android views, menus, text fields and colours. The menu helpers look an
 * item up by id and build a new one only when it is missing, so calling them each time a menu is
 * prepared does not add duplicates. Input masks are kept as one decoro watcher per TextView in a
 * weak map, and each call replaces the previous one. Keyboard helpers act at once or re-post
 * themselves after a delay, and the colour helpers turn resource ids or theme attributes into
 * colour ints. Several one-line functions near the end only forward to these helpers with renamed
 * parameters.
 */
package ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.util.TypedValue
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import app.R
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.slots.Slot
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import java.util.WeakHashMap

/**
 * A value of 0 leaves that side without a drawable; positions are relative, so start and end
 * follow the layout direction, and each drawable is sized to its intrinsic bounds.
 */
fun TextView.setCompoundDrawablesRes(
    @DrawableRes start: Int = 0,
    @DrawableRes top: Int = 0,
    @DrawableRes end: Int = 0,
    @DrawableRes bottom: Int = 0
) {
    setCompoundDrawablesRelativeWithIntrinsicBounds(
        start,
        top,
        end,
        bottom
    )
}

/**
 * Takes a colour resource id, not a colour int, and resolves it against the view's context before
 * applying it.
 */
fun TextView.setTextColorRes(@ColorRes value: Int) = setTextColor(ContextCompat.getColor(context, value))





/**
 * Returns the item with itemId if the menu already has it; only a new item gets its title, icon,
 * action flags and click listener, so a different onClick on a later call has no effect on an
 * existing item.
 */
fun Menu.addMenuItem(
    itemId: Int, @StringRes titleRes: Int,
    @DrawableRes iconRes: Int = 0,
    icon: Drawable? = null,
    iconTint: ColorStateList? = null,
    showAsAction: Int = MenuItem.SHOW_AS_ACTION_NEVER,
    order: Int = Menu.NONE,
    groupId: Int = 0,
    initiallyVisible: Boolean = true,
    onClick: (MenuItem) -> Unit
): MenuItem {

    var item = findItem(itemId)

    if (item == null) {
        item = add(groupId, itemId, order, titleRes)
          // A given icon drawable takes precedence over iconRes.
          if (icon != null){
              item.icon =icon
          }else{
              item.setIcon(iconRes)
          }
            // Returning true from the listener marks the click as handled.
            item.setShowAsActionFlags(showAsAction)
              .setOnMenuItemClickListener { onClick(it); true }

    }
    // Runs for found and new items alike, so passing initiallyVisible on each call also updates an
    // existing item.
    item.isVisible = initiallyVisible

    // A null tint leaves the item's current tint unchanged; a non-null one is applied to found and
    // new items.
    iconTint?.let { MenuItemCompat.setIconTintList(item, it) }

    return item
}



/**
 * Adds an untitled icon item that is always shown as an action; visibility and the click listener
 * are set only when the item is new, so for an existing item initiallyVisible has no effect.
 */
fun Menu.addTintedMenuItem(
    context: Context,
    itemId: Int,
    @DrawableRes iconRes: Int,
    initiallyVisible: Boolean,
    onClick: (MenuItem) -> Unit
): MenuItem {

    // Only a newly added item gets the tint; an existing one is returned as it is.
    val item =
        findItem(itemId) ?: add(0, itemId, 0, "").setIcon(iconRes).setShowAsActionFlags(
            MenuItem.SHOW_AS_ACTION_ALWAYS
        )
            .setVisible(initiallyVisible)
            .setOnMenuItemClickListener {
                onClick(it); true
            }
            .also {
                // The tint comes from the colorIcon colour resource, resolved against the given
                // context.
                MenuItemCompat.setIconTintList(it, ContextCompat.getColorStateList(context, R.color.colorIcon))
            }

    return item
}


/**
 * Sets (or updates) the input format with a dynamic mask string.
 */
fun TextView.setMask(mask: String) {
    // The mask string is parsed into slots and passed on, so a later call with another mask
    // replaces the earlier one.
    val slots = UnderscoreDigitSlotsParser().parseSlots(mask)
    setMaskSlots(slots)
}

/**
 * Installs an input mask built from the given slots.
 */
fun TextView.setMaskSlots(slots: Array<Slot>) {
    // Any watcher installed by an earlier call is detached first, so only one watcher formats this
    // view's text.
    maskWatchers.remove(this)?.removeFromTextView()
    val buffer = MaskImpl.createTerminated(slots)
    maskWatchers[this] = MaskFormatWatcher(buffer).also { it.installOn(this) }
}

/**
 * Weak keys let a TextView and its watcher be collected once nothing else refers to the view; the
 * map holds at most one watcher per view.
 */
private val maskWatchers = WeakHashMap<TextView, MaskFormatWatcher>()


/**
 * The receiver is a drawable resource id, and 0 yields null; the tint is applied only for a
 * nonzero tintColorRes and the mode only when one is given.
 */
fun @receiver:DrawableRes Int.getTintedDrawable(
    context: Context,
    @ColorRes tintColorRes: Int = 0,
    tintMode: PorterDuff.Mode? = null
): Drawable? {
    if (this == 0) return null

    val drawable = context.getDrawable(this) ?: return null

    if (tintColorRes != 0) {
        // The colour resource is resolved to a colour int before tinting.
        drawable.setTint(tintColorRes.resolveColor(context))
    }
    if (tintMode != null) {
        drawable.setTintMode(tintMode)
    }
    return drawable
}

fun @receiver:ColorRes Int.resolveColor(context: Context): Int {
    return ContextCompat.getColor(context, this)
}

/**
 * Builds a single-colour state list, so every state shows the same colour.
 */
fun @receiver:ColorRes Int.resolveColorStateList(context: Context): ColorStateList {
    return ColorStateList.valueOf(resolveColor(context))
}


/**
 * With a positive delay the call re-posts itself with no delay and returns; otherwise it clears
 * focus and asks the input method manager to hide the keyboard for this view's window.
 */
fun View.hideKeyboard(delayMillis: Long = 0L) {
    if (delayMillis > 0) {
        postDelayed({
            hideKeyboard()
        }, delayMillis)
        return
    }
    clearFocus()
    // The safe cast leaves imm null if the service is not an InputMethodManager, and then nothing
    // is hidden.
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
            as? InputMethodManager
    imm?.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Requests focus and shows the keyboard.
 *
 * @param delay The delay before call for focus or showing keyboards in milliseconds
 */
fun View.focusAndShowKeyboard(forcedShow: Boolean = false, delay: Long = 0L) {
    // The posted call passes forcedShow on but uses the default delay of 0, so it takes the
    // immediate branch.
    if (delay > 0L) {
        postDelayed({
            focusAndShowKeyboard(forcedShow)
        }, delay)
        return
    }

    requestFocus()
    // With forcedShow the keyboard is toggled with SHOW_FORCED; otherwise it is requested for this
    // view only.
    val imm =
        context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager?

    if (forcedShow) imm?.toggleSoftInput(
        InputMethodManager.SHOW_FORCED,
        0
    ) else imm?.showSoftInput(this, 0)
}

/**
 * Reuses existing children, trims extras and appends new ones, so childCount ends equal to
 * data.size. Example: 5 children and 3 items removes the views at 3 and 4 and configures 0 to 2; 2
 * children and 4 items configures 0 and 1, then creates two views configured as indexes 2 and 3.
 */
inline fun <T> LinearLayout.populateChildren(
    data: List<T>,
    crossinline create: () -> View,
    configure: View.(index: Int, item: T) -> Unit
) {

    val currentChildCount = childCount
    val requiredCount = data.size

    // Remove excess children
    if (requiredCount < currentChildCount) {
        // Removing first keeps the next loop within data's bounds, since children then never
        // outnumber items.
        removeViews(requiredCount, currentChildCount - requiredCount)
    }

    // Update existing children
    children.forEachIndexed { index, childView ->
        configure(childView, index, data[index])
    }

    // Add new children
    data.drop(currentChildCount).forEachIndexed { offset, item ->
        val newView = create()
        // offset counts from the first new item, so adding currentChildCount gives its index in
        // data.
        configure(newView, offset + currentChildCount, item)

        addView(
            newView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
    }
}

/**
 * Replaces any earlier click listener on the toolbar; returning true marks every click as handled.
 */
fun Toolbar.inflateMenuWithListener(@MenuRes res: Int, listener: (MenuItem) -> Unit) {
    inflateMenu(res)
    setOnMenuItemClickListener { item -> listener(item); true }
}
fun View.backgroundTintColor(color: Int) {
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
}
/**
 * Takes a colour resource id, while backgroundTintColor above takes an already resolved colour
 * int.
 */
fun View.setBackgroundTintColorRes(@ColorRes colorRes: Int){
    backgroundTintList = ColorStateList.valueOf(colorRes.resolveColor(context))
}

/** Colour of a colour resource or of a theme attribute (R.attr...) in the context's theme. */
@JvmName("resolveColorOf")
fun resolveColor(res: Int, context: Context): Int {
    // Ids whose resource type is not attr are treated as colour resources; getResourceTypeName
    // throws for an id the resources do not know.
    if (context.resources.getResourceTypeName(res) != "attr") return res.resolveColor(context)
    val value = TypedValue()
    context.theme.resolveAttribute(res, value, true)
    // A theme value that refers to a colour resource has a nonzero resourceId and is resolved
    // through it; a literal colour has resourceId 0 and is returned from data.
    return if (value.resourceId != 0) value.resourceId.resolveColor(context) else value.data
}

/**
 * Same lookup as resolveColor, wrapped as a single-colour state list.
 */
@JvmName("resolveColorStateListOf")
fun resolveColorStateList(res: Int, context: Context): ColorStateList =
    ColorStateList.valueOf(resolveColor(res, context))

/**
 * Forwards to addMenuItem without a drawable icon or order, so the existing-item rules there
 * apply.
 */
fun Menu.addItem(
    itemId: Int, @StringRes titleRes: Int, @DrawableRes iconRes: Int = 0,
    iconTint: ColorStateList? = null,
    showAsAction: Int = MenuItem.SHOW_AS_ACTION_NEVER,
    visible: Boolean = true,
    onClick: (MenuItem) -> Unit
): MenuItem = addMenuItem(itemId, titleRes, iconRes, iconTint = iconTint, showAsAction = showAsAction,
    initiallyVisible = visible, onClick = onClick)

fun Menu.addOverflowItem(context: Context, itemId: Int, @DrawableRes iconRes: Int, initiallyVisible: Boolean,
    onClick: (MenuItem) -> Unit): MenuItem = addTintedMenuItem(context, itemId, iconRes, initiallyVisible, onClick)

/**
 * Never forces the keyboard; the delay goes to the delay parameter of focusAndShowKeyboard.
 */
fun View.showKeyboard(delay: Long = 0L) = focusAndShowKeyboard(delay = delay)

fun View.showKeyboardDelayed(delayMillis: Long) = focusAndShowKeyboard(delay = delayMillis)

fun View.focusAndShowKeyboard(delayMillis: Long) = focusAndShowKeyboard(delay = delayMillis)

/** Hides the soft keyboard of this view's window (the IME animates out). */
fun View.hideAnimated() = hideKeyboard()

/** Fades the view in from transparent and makes it visible. */
fun View.setVisibleAnimated(duration: Long = 200L) {
    // Alpha is reset to 0 first, so a view that is already visible briefly vanishes and fades in
    // again.
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration).start()
}

fun View.setVisibleWithFade(duration: Long = 200L) = setVisibleAnimated(duration)

/** Disables the view for [durationMillis], so a second tap does not start the action again. */
fun View.disableTemporarily(durationMillis: Long = 1000L) {
    // The view is enabled again after the delay whatever its earlier state, so a view that was
    // already disabled ends up enabled.
    isEnabled = false
    postDelayed({ isEnabled = true }, durationMillis)
}

fun View.pauseClicks(durationMillis: Long = 1000L) = disableTemporarily(durationMillis)
