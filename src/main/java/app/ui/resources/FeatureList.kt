/*
 * Lists five promo features, each as a title resource paired with its description resource.
 */
package app.ui.resources

import promo.PromoStrings

/**
 * List order follows the feature constants one through five, and each title is matched with the
 * description of the same number.
 */
val items = listOf(
    StringResPair(
        titleRes = PromoStrings.featureOneTitle,
        descriptionRes = PromoStrings.featureOneDescription
    ),
    StringResPair(
        titleRes = PromoStrings.featureTwoTitle,
        descriptionRes = PromoStrings.featureTwoDescription
    ),
    StringResPair(
        titleRes = PromoStrings.featureThreeTitle,
        descriptionRes = PromoStrings.featureThreeDescription
    ),
    StringResPair(
        titleRes = PromoStrings.featureFourTitle,
        descriptionRes = PromoStrings.featureFourDescription
    ),
    StringResPair(
        titleRes = PromoStrings.featureFiveTitle,
        descriptionRes = PromoStrings.featureFiveDescription
    )
)
