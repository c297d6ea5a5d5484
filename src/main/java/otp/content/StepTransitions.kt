package otp.content

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.togetherWith

import app.settings.otp.OtpSetupStep

// Slide direction depends on whether the new step comes before or after the current one.
val transitionSpec: AnimatedContentTransitionScope<OtpSetupStep>.() -> ContentTransform = {
    val direction = if (initialState.ordinal < targetState.ordinal) SlideDirection.Start else SlideDirection.End

    slideIntoContainer(direction) togetherWith slideOutOfContainer(direction)
}
