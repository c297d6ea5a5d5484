/*
 * Draws a letter avatar: the gradient drawable named by the avatar color as background, with the
 * letters in white centred on top. onBoundsChange does the sizing: it resizes the background,
 * scales the text to the bounds height and recomputes the text anchor that draw uses. Bounds
 * therefore have to be set before drawing for the text to be placed and sized. The font comes from
 * a theme attribute and falls back to the system font.
 */
package com.belbero.model.images.drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.belbero.model.images.R
import com.belbero.model.images.avatar.AvatarColor

class LetterDrawable(
    context: Context,
    private val letters: String,
    private val color: AvatarColor
) : Drawable() {

    private val background: Drawable? =
        ContextCompat.getDrawable(context, color.gradient)

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = 0xFFFFFFFF.toInt()
        textAlign = Paint.Align.CENTER
        typeface = getFontFromTheme(context)
    }

    private fun getFontFromTheme(context: Context): Typeface? {
        return try {
            val letterFont = TypedValue()
            context.theme.resolveAttribute(R.attr.letter_avatar_font, letterFont, true)
            // A resourceId of 0 means the attribute did not resolve to a font resource, so no font
            // is loaded.
            if (letterFont.resourceId == 0) null else ResourcesCompat.getFont(
                context,
                letterFont.resourceId
            )
        } catch (e: Throwable) {
            // Any failure while loading the font is printed and yields a null typeface, so the
            // paint keeps its default font.
            e.printStackTrace()
            null // System fonts
        }
    }

    /**
     * These start from the bounds at construction time and are replaced on every onBoundsChange.
     */
    private var textCenterX = bounds.exactCenterX()
    private var textCenterY = bounds.exactCenterY()

    override fun draw(canvas: Canvas) {
        background?.draw(canvas)
        canvas.drawText(letters, textCenterX, textCenterY, textPaint)
    }

    /**
     * With no bounds from a view, the drawable reports a 128 by 128 size.
     */
    override fun getIntrinsicHeight() = 128

    override fun getIntrinsicWidth() = 128

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.UNKNOWN

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)

        background?.setBounds(bounds)
        // Text height follows the bounds: 128 px bounds give a text size of about 55.7 px.
        textPaint.textSize = bounds.height() / 2.3F

        textCenterX = bounds.exactCenterX()
        // Shift the baseline so the glyphs are vertically centred
        textCenterY =
            bounds.exactCenterY() - (textPaint.ascent() / 2) - (textPaint.descent() / 2)
    }

    /**
     * Alpha is applied to both the background and the letters so they fade together.
     */
    override fun setAlpha(alpha: Int) {
        background?.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

}
