/*
 * Wraps a Material3 SheetState with a Compose-observable Expanded/Hidden value that can be saved
 * and restored. The non-suspending expand and hide launch a Main.immediate coroutine on the
 * supplied scope and cancel the job launched before, so the latest call wins. The suspending
 * variants run in the caller's coroutine and are not tracked, so expand and hide cannot cancel
 * them. The saver persists only the BottomSheetValue. On restore, a new instance is built whose
 * init moves the material sheet to the saved value.
 */
package app.ui.bottomsheet2

import androidx.compose.material3.SheetState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BottomSheetState(
    bottomSheetValue: BottomSheetValue,
    private val materialBottomSheetState: SheetState,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Backed by snapshot state, so composables that read value recompose when it changes.
     */
    var currentValue: BottomSheetValue by mutableStateOf(bottomSheetValue)
    /**
     * Holds the last job launched by init, expand or hide; a new call cancels only this one.
     */
    private var currentJob: Job? = null

    init {
        // Bring the material sheet in line with the initial value
        currentJob = coroutineScope.launch {
            when (bottomSheetValue) {
                BottomSheetValue.Hidden -> hide()
                BottomSheetValue.Expanded -> expand()
            }
        }
    }

    val value: BottomSheetValue get() = currentValue

    val sheetState: SheetState get() = materialBottomSheetState

    fun expand() {
        currentJob?.cancel()
        currentJob = coroutineScope.launch(Dispatchers.Main.immediate) {
            // Set before the animation starts, so value already reads Expanded while the sheet is
            // still opening.
            currentValue = BottomSheetValue.Expanded
            sheetState.expand()
        }
    }

    suspend fun expandAsync() {
        currentValue = BottomSheetValue.Expanded
        materialBottomSheetState.expand()
    }

    fun hide() {
        currentJob?.cancel()
        currentJob = coroutineScope.launch(Dispatchers.Main.immediate) {
            sheetState.hide()
            // Set only after the hide animation finishes; if a later expand cancels this job
            // mid-animation, value never becomes Hidden.
            currentValue = BottomSheetValue.Hidden
        }
    }

    suspend fun hideAsync() {
        materialBottomSheetState.hide()
        currentValue = BottomSheetValue.Hidden
    }

    companion object {
        fun saver(
            materialBottomSheetState: SheetState,
            coroutineScope: CoroutineScope
        ): Saver<BottomSheetState, BottomSheetValue> {
            return Saver(
                save = { saveValue(this, it) },
                restore = { restoreState(materialBottomSheetState, coroutineScope, it) }
            )
        }

        private fun saveValue(saverScope: SaverScope, state: BottomSheetState): BottomSheetValue =
            state.value

        private fun restoreState(
            sheetState: SheetState,
            coroutineScope: CoroutineScope,
            bottomSheetValue: BottomSheetValue
        ): BottomSheetState {
            return BottomSheetState(bottomSheetValue, sheetState, coroutineScope)
        }
    }
}
