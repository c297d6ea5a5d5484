/*
 * Runs the block on a fresh InsetsBuilder, then applies the resulting configuration to this view.
 */
package insets

import android.view.View
import dev.chrisbanes.insetter.Insetter

@Suppress("NAME_SHADOWING")
inline fun View.buildInsets(build: InsetsBuilder.() -> Unit): Insetter {
  val builder = InsetsBuilder()
  builder.build()
  return builder.builder.applyToView(this)
}
