package com.belbero.ui.views

import app.R

/** Theme attributes of [EmptyView]: its default style, its button's style, and the line height it reads from a text appearance. */
object AttachTaskResult {
    val emptyViewStyle: Int = R.attr.emptyViewStyle
    val emptyViewButtonStyle: Int = R.attr.emptyViewButtonStyle
    val lineHeight: Int = android.R.attr.lineHeight
}

/** The styleable attributes that [EmptyView] reads from its layout. */
object Styleable {
    val emptyView: IntArray = R.styleable.EmptyView
    val emptyViewTitle: Int = R.styleable.EmptyView_emptyViewTitle
    val emptyViewDescription: Int = R.styleable.EmptyView_emptyViewDescription
    val emptyViewIcon: Int = R.styleable.EmptyView_emptyViewIcon
    val emptyViewTitleAppearance: Int = R.styleable.EmptyView_emptyViewTitleAppearance
    val emptyViewTitleColor: Int = R.styleable.EmptyView_emptyViewTitleColor
    val emptyViewDescriptionAppearance: Int = R.styleable.EmptyView_emptyViewDescriptionAppearance
    val emptyViewDescriptionColor: Int = R.styleable.EmptyView_emptyViewDescriptionColor
    val emptyViewIconTint: Int = R.styleable.EmptyView_emptyViewIconTint
    val emptyViewIconSize: Int = R.styleable.EmptyView_emptyViewIconSize
}

/** The default icon of [EmptyView.reset]. */
object Drawables {
    val emptyIcon: Int = R.drawable.ic_empty_view
}

/** The default title and description of [EmptyView.reset]. */
object Strings {
    val emptyTitle: Int = R.string.empty_view_title
    val emptyDescription: Int = R.string.empty_view_description
}
