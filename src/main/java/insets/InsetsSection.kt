/*
 * Records inset handling for the one inset type fixed at construction, turning side flags into
 * padding or margin steps on a wrapped Insetter builder. Each call chains onto the held builder,
 * which the owning InsetsBuilder reads back once the block ends.
 */
package insets

import dev.chrisbanes.insetter.Insetter
import dev.chrisbanes.insetter.sidesOf

class InsetsSection internal constructor(
  private val type: Int,
  builder: Insetter.Builder
) {
  var builder: Insetter.Builder = builder
    private set

  /**
   * Selects all four sides by passing horizontal and vertical together.
   */
  fun hide(animated: Boolean = false) {
    hide(horizontal = true, vertical = true, animated = animated)
  }

  fun hide(
    left: Boolean = false,
    top: Boolean = false,
    right: Boolean = false,
    bottom: Boolean = false,
    horizontal: Boolean = false,
    vertical: Boolean = false,
    animated: Boolean = false
  ) {
    this.builder = builder.padding(type, sidesOf(left, top, right, bottom, horizontal, vertical), animated)
  }

  fun show(animated: Boolean = false) {
    show(horizontal = true, vertical = true, animated = animated)
  }

  fun show(
    left: Boolean = false,
    top: Boolean = false,
    right: Boolean = false,
    bottom: Boolean = false,
    horizontal: Boolean = false,
    vertical: Boolean = false,
    animated: Boolean = false
  ) {
    this.builder = builder.margin(type, sidesOf(left, top, right, bottom, horizontal, vertical), animated)
  }
}
