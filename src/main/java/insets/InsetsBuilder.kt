/*
 * Builds up an Insetter configuration step by step, so a caller can describe inset handling inside
 * a block. Each call replaces the held builder with the one the chained call returns. Sections
 * receive the current builder and hand back their result, so steps apply in call order and later
 * steps build on earlier ones.
 */
package insets

import android.view.View
import dev.chrisbanes.insetter.Insetter
import dev.chrisbanes.insetter.windowInsetTypesOf

class InsetsBuilder {
  /**
   * Starts from a fresh Insetter builder, and only this class reassigns it, so outside readers see
   * the accumulated chain.
   */
  var builder: Insetter.Builder = Insetter.builder()
    private set

  fun addViews(vararg views: View) {
    builder = builder.syncTranslationTo(*views)
  }

  fun addSection(
    type: Int,
    f: InsetsSection.() -> Unit,
  ) {
    require(type != 0) { "A type is required" }

    // The section works on the current builder, and its block replaces that copy; reading
    // section.builder back after f keeps the block's changes, and skipping that step would drop
    // them.
    val section = InsetsSection(type, builder)
    section.f()
    this.builder = section.builder
  }

  fun addInsets(
    ime: Boolean = false,
    navigationBars: Boolean = false,
    statusBars: Boolean = false,
    systemGestures: Boolean = false,
    mandatorySystemGestures: Boolean = false,
    displayCutout: Boolean = false,
    captionBar: Boolean = false,
    tappableElement: Boolean = false,
    f: InsetsSection.() -> Unit
  ) {
    // If every flag is false and windowInsetTypesOf yields 0, addSection throws.
    addSection(
      windowInsetTypesOf(
        ime = ime,
        navigationBars = navigationBars,
        statusBars = statusBars,
        systemGestures = systemGestures,
        mandatorySystemGestures = mandatorySystemGestures,
        displayCutout = displayCutout,
        captionBar = captionBar,
        tappableElement = tappableElement,
      ),
      f
    )
  }
}
