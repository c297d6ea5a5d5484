/*
 * Shows an emoji either as text or as an image inside one frame, with both child views stacked to
 * fill it. Callers pick which one is shown through showText or showImage, which return that view
 * for filling in, or hide both with hideContent. Text size tracks the frame's height.
 */
package com.belbero.emoji.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class EmojiContentView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {

  val emojiText: TextView
  val emojiImage: ImageView

  init {
    emojiText = TextView(context).apply {
      id = View.generateViewId()
      textAlignment = TEXT_ALIGNMENT_CENTER
      setTextColor(0xff000000.toInt())
      layoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
      )
    }
    emojiImage = ImageView(context).apply {
      id = View.generateViewId()
      scaleType = ImageView.ScaleType.FIT_CENTER
      layoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
      )
    }

    addView(emojiText)
    // Added after the text, so the image draws above it whenever both are visible.
    addView(emojiImage)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)

    // Text size is recomputed only when the view's bounds change.
    if (changed) {
      val contentHeight = this.height - this.paddingTop - this.paddingBottom
      // Size is 75% of the height inside the padding, in pixels. For example, height 100 with 10
      // top and 10 bottom padding gives 80, so the size is 60px.
      val spHeight = (contentHeight * 0.75f)
      emojiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, spHeight)
    }
  }

  fun showText(): TextView {
    emojiImage.visibility = GONE
    emojiText.visibility = VISIBLE

    return emojiText
  }

  fun showImage(): ImageView {
    emojiText.visibility = GONE
    emojiImage.visibility = VISIBLE
    return emojiImage
  }

  fun hideContent() {
    emojiImage.visibility = GONE
    emojiText.visibility = GONE
  }
}
