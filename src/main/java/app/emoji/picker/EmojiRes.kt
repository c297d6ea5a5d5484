package app.emoji.picker

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.R

/**
 * The emoji of each picker category, as one string of space-separated emoji.
 */
object EmojiListRes {
    @StringRes val people: Int = R.string.emoji_list_people
    @StringRes val animals: Int = R.string.emoji_list_animals
    @StringRes val food: Int = R.string.emoji_list_food
    @StringRes val activity: Int = R.string.emoji_list_activity
    @StringRes val travel: Int = R.string.emoji_list_travel
    @StringRes val objects: Int = R.string.emoji_list_objects
    @StringRes val symbols: Int = R.string.emoji_list_symbols
    @StringRes val flags: Int = R.string.emoji_list_flags
}

/**
 * The background of one emoji cell in the picker grid.
 */
object EmojiBackgroundRes {
    @DrawableRes val emojiBackground: Int = R.drawable.emoji_cell_background
}
