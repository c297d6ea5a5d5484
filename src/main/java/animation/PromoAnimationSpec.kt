package animation

import androidx.compose.animation.core.FiniteAnimationSpec
import app.animation.AnimationSpecs

/** The promo's fades: the same spring as the promo animations' (AnimationSpecs.floatSpec). */
fun promoAnimationSpec(): FiniteAnimationSpec<Float> = AnimationSpecs.floatSpec
