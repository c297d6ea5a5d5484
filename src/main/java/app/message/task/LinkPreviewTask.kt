/*
 * Load task that yields a LinkPreview for one link entry in message markup.
 */
package app.message.task

import com.belbero.model.message.LinkMarkupEntry
import com.belbero.model.message.LinkPreview
import loaders.chat.LoadTask

public class LinkPreviewTask(
    public val entry: LinkMarkupEntry
) : LoadTask<LinkPreview>()
