package app.ui.resources

import com.belbero.pachca.R

/** The welcome promo's pages, in order: each page's title and subtitle. The last one is the start page. */
val promoPages: List<StringResPair> = listOf(
    StringResPair(R.string.promo_page_1_title, R.string.promo_page_1_subtitle),
    StringResPair(R.string.promo_page_2_title, R.string.promo_page_2_subtitle),
    StringResPair(R.string.promo_page_3_title, R.string.promo_page_3_subtitle),
    StringResPair(R.string.promo_page_4_title, R.string.promo_page_4_subtitle),
    StringResPair(R.string.promo_page_5_title, R.string.promo_page_5_subtitle),
)
