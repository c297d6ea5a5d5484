package view

import app.R
import android.view.View
import android.view.ViewParent

/**
 * Finds [ViewParent] in view hierarchy
 *
 * @return Parent of [this], else a [ViewParent] stored in its tag, or null
 */
fun View.findViewParent(): ViewParent? = parent ?: getTag(R.id.tag_view_parent) as? ViewParent
