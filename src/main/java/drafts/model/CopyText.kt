package drafts.model

import actions2.UiAction
import app.drafts.DraftState

/**
 * Asks the drafts screen to copy the draft's text to the clipboard.
 */
class CopyText(val draft: DraftState) : UiAction
