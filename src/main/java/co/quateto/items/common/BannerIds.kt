package co.quateto.items.common

import app.R

/** The banner row's layout, item view type and child views. */
object BannerIds {
    val bannerLayout: Int = R.layout.item_banner
    val bannerType: Int = R.id.banner_item
    val titleView: Int = R.id.banner_title
    val textView: Int = R.id.banner_text
    val iconView: Int = R.id.banner_icon
    val positiveButton: Int = R.id.banner_positive
    val negativeButton: Int = R.id.banner_negative
}
