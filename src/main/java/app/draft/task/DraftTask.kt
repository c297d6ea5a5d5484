/*
 * Loads a single Draft, identified by its id, as a LoadTask.
 */
package app.draft.task

import com.belbero.draft.Draft
import loaders.chat.LoadTask

open class DraftTask(val draftId: Long) : LoadTask<Draft>()
