package com.belbero.messenger.view.qualevo

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import com.belbero.messenger.input.RichMessageInput
import com.belbero.messenger.view.attach_bar.BelmeRoView
import androidx.core.content.ContextCompat
import app.phone.dpToPx
import interactionblock.R
import logging.LogLevel
import logging.Logging
import logging.logTag
import qualevo.ArchivedState
import qualevo.ViewOnly
import qualevo.NotMemberState
import qualevo.PinsViewState
import app.state.ViewState
import ui.theme.AppTheme

/**
 * ConstraintLayout hosting the chat's input area (belmeRo and richMessageInput) or one of the
 * compose-rendered non-member states, animating between them in transitionTo.
 */
class InteractionBlockView(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {

	private var runningAnimator: AnimatorSet? = null

	private var nonMainState by mutableStateOf<ViewState>(ViewState.Loading)

	private var currentState: ViewState = ViewState.Loading

	/**
	 * The callbacks are Compose state, so assigning a new lambda recomposes the shown state with
	 * it.
	 */
	var onMutedSwitch by mutableStateOf<suspend (Boolean) -> Unit>({})

	var onUnpinAllClick by mutableStateOf<suspend () -> Unit>({})

	var onJoinClick by mutableStateOf<suspend () -> Unit>({})

	/**
	 * Kotlin runs initializers in declaration order, so this block runs before nonMainStates,
	 * belmeRo and richMessageInput below are assigned; the Loading to Loading call must return
	 * before it reaches them.
	 */
	init {
		inflate(context, R.layout.qualevo_view, this)

		outlineProvider = ViewOutlineProvider.BOUNDS

		background = ContextCompat.getDrawable(context, R.drawable.qualevo_background)
		// The bounds outline only casts the elevation shadow; children sliding by translationY are
		// not clipped to it.
		clipToOutline = false
		transitionTo(currentState)
	}

	private val nonMainStates: ComposeView = findViewById<ComposeView>(R.id.non_main_states)!!.apply {
		setContent {
			AppTheme {
				Column(modifier = Modifier.background(MaterialTheme.colorScheme.surface)) {
					HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
					// Keyed by class, so a new state of the same class recomposes in place and
					// only a class change crossfades.
					AnimatedContent(
						targetState = nonMainState,
						transitionSpec = { fadeIn() togetherWith fadeOut() },
						contentKey = { it::class },
					) { state ->
						when (state) {
							is ViewState.Archived -> ArchivedState()
							is ViewState.PinsView -> PinsViewState(state, onUnpinAllClick)
							is ViewState.ChatOnlyView -> ViewOnly(state, onMutedSwitch)
							is ViewState.NotMember -> NotMemberState(state, onJoinClick)
							else -> {}
						}
					}
				}
			}
		}
	}

	val belmeRo: BelmeRoView = findViewById<BelmeRoView>(R.id.attach_bar)!!

	val richMessageInput: RichMessageInput = findViewById<RichMessageInput>(R.id.rich_message_input)!!

	/**
	 * Lets layout inflation find a (Context, AttributeSet) constructor, since the default
	 * parameters add no JVM overloads.
	 */
	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

	private fun View.fadeInAnimated() {
		animate().setDuration(200L).alpha(1f).withStartAction { visibility = View.VISIBLE }.start()
	}

	private fun View.fadeOutAnimated() {
		animate().setDuration(200L).alpha(0f).withEndAction { visibility = View.GONE }.start()
	}

	fun transitionTo(newState: ViewState) {
		val prevState = currentState
		// currentState tracks every requested state, while nonMainState only changes when a
		// non-member state is shown and keeps the last one while a member is active.
		currentState = newState

		val newReadable = newState.isReadable()
		val oldReadable = prevState.isReadable()
		val newMember = newState is ViewState.MemberOrEditor
		val oldMember = prevState is ViewState.MemberOrEditor

		// Always keep visibility correct.
		visibility = if (newState.isReadable()) VISIBLE else GONE

		// If nothing is shown before and after - nothing to do.
		if (!oldReadable && !newReadable) return

		// If the old and new states are both member/editor - just keep the belmeRo and rich input shown.
		if (oldMember && newMember) {
			belmeRo.visibility = VISIBLE
			richMessageInput.visibility = VISIBLE

			return
		}

		if (!oldReadable && newMember) {
			// Immediately set elements to intermediate state. Only main elements are visible.
			belmeRo.visibility = VISIBLE
			richMessageInput.visibility = VISIBLE
			nonMainStates.visibility = GONE

			// Set elevation to max.
			elevation = 16f.dpToPx(context.resources)

			// Fade in the view.
			fadeInAnimated()

			return
		}
		if (!oldReadable && !newMember) {
			// Set elements to intermediate states. Only nonMainStates element is shown.
			belmeRo.visibility = GONE
			richMessageInput.visibility = GONE
			nonMainStates.visibility = VISIBLE
			// Set before the fade so the compose content already shows the target state.
			nonMainState = newState

			// Set elevation to zero.
			elevation = 0f.dpToPx(context.resources)

			// Fade in the view.
			fadeInAnimated()

			return
		}
		if (!newReadable) {
			// Fade out
			fadeOutAnimated()
			return
		}

		// Only the compose content changes; its AnimatedContent does any fade.
		if (!oldMember && !newMember) {
			// Crossfade between states without size change.
			nonMainState = newState
			return
		}

		if (!oldMember && newMember) {
			// Cancelling the previous set also runs its onAnimationEnd, which resets visibility
			// and height before this branch overrides them.
			runningAnimator?.cancel()

			val set = AnimatorSet()

			// Pins the current height so toggling child visibility cannot make WRAP_CONTENT jump
			// before the height animation starts.
			val startHeight = height

			// Put a fixed height before animations.
			layoutParams = layoutParams.apply {
				height = startHeight
			}

			// Immediately show the main component.
			belmeRo.visibility = VISIBLE
			belmeRo.alpha = 0f

			richMessageInput.visibility = VISIBLE
			richMessageInput.alpha = 0f

			nonMainStates.visibility = VISIBLE

			// Target height, e.g. padding 8 + 8 with measured children 48 and 56 gives 120 px.
			val resultHeight = paddingTop + paddingBottom + belmeRo.measureContentHeight() + richMessageInput.measureContentHeight()

			val translationDistance = 16f.dpToPx(resources)
			belmeRo.translationY = translationDistance
			richMessageInput.translationY = translationDistance

			// The core transition. Non-member state is cross-fading to member/editor state.
			val heightAnimator = ValueAnimator.ofInt(startHeight, resultHeight).apply {
				duration = 220L
				// One shared interpolator keeps the height and elevation animators on the same
				// curve.
				interpolator = InteractionBlockView.interpolator
				addUpdateListener { animator ->
					layoutParams = layoutParams.apply { height = animator.animatedValue as Int }
				}
			}

			val elevationAnimator = ValueAnimator.ofFloat(0f, 16f.dpToPx(resources)).apply {
				duration = 220L
				interpolator = InteractionBlockView.interpolator
				addUpdateListener { animator -> elevation = animator.animatedValue as Float }
			}

			// The helper transitions. The non-member state is slightly moving up while fading out.
			val nonMemberSlide = createHideAnimator(nonMainStates, -translationDistance)
			// Member state is slightly moving up while fading in.
			val belmeRoSlide = createShowAnimator(belmeRo, translationDistance)
			// Member state is slightly moving up while fading in.
			val inputSlide = createShowAnimator(richMessageInput, translationDistance)

			set.playTogether(
				heightAnimator, elevationAnimator,
				nonMemberSlide, belmeRoSlide, inputSlide,
			)

			set.addListener(object : Animator.AnimatorListener {
				override fun onAnimationStart(animation: Animator) {}
				override fun onAnimationEnd(animation: Animator) {
					// Resets alpha and translation so the next fade-in of nonMainStates starts from
					// an opaque view in place.
					nonMainStates.visibility = GONE
					nonMainStates.alpha = 1f
					nonMainStates.translationY = 0f

					// Returns to WRAP_CONTENT so later content changes resize the block again.
					layoutParams = layoutParams.apply {
						height = ViewGroup.LayoutParams.WRAP_CONTENT
					}
				}

				override fun onAnimationCancel(animation: Animator) {}
				override fun onAnimationRepeat(animation: Animator) {}
			})

			set.start()
			runningAnimator = set

			return
		}

		if (oldMember && !newMember) {
			// Set before measuring so the measured height is that of the new state's content.
			nonMainState = newState

			runningAnimator?.cancel()
			val set = AnimatorSet()

			val startHeight = height

			// Put a fixed height before animations.
			layoutParams = layoutParams.apply {
				height = startHeight
			}

			// Show all components for the transition.
			nonMainStates.visibility = VISIBLE
			nonMainStates.alpha = 0f
			val translationDistance = 8f.dpToPx(resources)
			// Starts 8dp above and slides down into place while fading in.
			nonMainStates.translationY = -translationDistance

			belmeRo.visibility = VISIBLE
			belmeRo.alpha = 1f
			belmeRo.translationY = 0f

			richMessageInput.visibility = VISIBLE
			richMessageInput.alpha = 1f
			richMessageInput.translationY = 0f

			val resultHeight = paddingTop + paddingBottom + nonMainStates.measureContentHeight()

			// The core transition. Member/editor state is cross-fading to non-member state.
			val heightAnimator = ValueAnimator.ofInt(startHeight, resultHeight).apply {
				duration = 220L
				interpolator = InteractionBlockView.interpolator
				addUpdateListener { animator ->
					layoutParams = layoutParams.apply { height = animator.animatedValue as Int }
				}
			}

			// Starts from the current elevation, which a cancelled entering set leaves partway.
			val elevationAnimator = ValueAnimator.ofFloat(elevation, 0f.dpToPx(resources)).apply {
				duration = 220L
				interpolator = InteractionBlockView.interpolator
				addUpdateListener { animator -> elevation = animator.animatedValue as Float }
			}

			// The helper transitions. The non-member state is fading in.
			val nonMemberSlide = createShowAnimator(nonMainStates, -translationDistance)
			// Member state is fading out.
			val inputSlide = createHideAnimator(richMessageInput, translationDistance)
			// Member state is fading out.
			val belmeRoSlide = createHideAnimator(belmeRo, translationDistance)

			set.playTogether(
				heightAnimator, elevationAnimator,
				nonMemberSlide, inputSlide, belmeRoSlide,
			)

			set.addListener(object : Animator.AnimatorListener {
				override fun onAnimationStart(animation: Animator) {}
				override fun onAnimationEnd(animation: Animator) {
					belmeRo.visibility = GONE
					richMessageInput.visibility = GONE
					belmeRo.alpha = 1f
					belmeRo.translationY = 0f
					richMessageInput.alpha = 1f
					richMessageInput.translationY = 0f

					nonMainStates.visibility = VISIBLE
					nonMainStates.alpha = 1f
					nonMainStates.translationY = 0f

					// Returns to WRAP_CONTENT so later content changes resize the block again.
					layoutParams = layoutParams.apply {
						height = ViewGroup.LayoutParams.WRAP_CONTENT
					}

					elevation = 0f.dpToPx(resources)
				}

				override fun onAnimationCancel(animation: Animator) {}
				override fun onAnimationRepeat(animation: Animator) {}
			})

			set.start()
			runningAnimator = set

			return
		}

		// Every combination is handled above; anything else is logged.
		val tag = logTag()
		if (Logging.config.isLoggable(LogLevel.DEBUG, tag)) {
			Logging.logger.log(
				LogLevel.DEBUG,
				tag,
				"InteractionBlockView: unhandled state transition: from $prevState to $newState",
			)
		}

		belmeRo.visibility = if (newMember) VISIBLE else GONE
		richMessageInput.visibility = if (newMember) VISIBLE else GONE
		elevation = if (newMember) 0f else 8f.dpToPx(context.resources)
		nonMainStates.visibility = if (newState is ViewState.BaseViewState && !newMember) VISIBLE else GONE
	}

	companion object {
		val interpolator = AccelerateDecelerateInterpolator()
	}
}
