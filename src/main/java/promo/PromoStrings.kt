/*
 * String resource ids for the five promo feature pages, one title and one description per page.
 */
package promo

import com.belbero.pachca.R

/** Titles and descriptions of the welcome promo's five feature pages (app.ui.resources.items). */
object PromoStrings {
    /**
     * Each title pairs with the description that shares its page number, for example
     * promo_page_1_title with promo_page_1_subtitle.
     */
    val featureOneTitle = R.string.promo_page_1_title
    val featureOneDescription = R.string.promo_page_1_subtitle
    val featureTwoTitle = R.string.promo_page_2_title
    val featureTwoDescription = R.string.promo_page_2_subtitle
    val featureThreeTitle = R.string.promo_page_3_title
    val featureThreeDescription = R.string.promo_page_3_subtitle
    val featureFourTitle = R.string.promo_page_4_title
    val featureFourDescription = R.string.promo_page_4_subtitle
    val featureFiveTitle = R.string.promo_page_5_title
    val featureFiveDescription = R.string.promo_page_5_subtitle
}
