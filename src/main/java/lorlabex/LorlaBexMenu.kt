/*
 * Action bottom sheet in the ACTIONS section, given an empty lambda.
 */
package lorlabex

import android.content.Context
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.SheetSection

class LorlaBexMenu(context: Context) :
    BottomSheetActions(context, {}, SheetSection.ACTIONS)
