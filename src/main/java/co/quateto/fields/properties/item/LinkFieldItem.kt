/*
 * A form list item for a link property. The typed text lives in urlState, each edit is pushed into
 * the events channel that valueFlow exposes, and a preview card is filled from the linked page.
 * The holder binds the input to urlState and collects urlState to drive the card. Each new text
 * shows a cached preview at once, or else waits a second, fetches and parses the page off the main
 * thread, and caches the result in the item. The end icon and the card both open the current text
 * as an HTTPS URI in a custom tab.
 */
package co.quateto.fields.properties.item

import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem
import android.graphics.PorterDuff
import android.os.SystemClock
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import bindings.ViewBinder
import bindings.bindEnabled
import co.quateto.fields.properties.R
import com.google.android.material.textfield.TextInputLayout
import com.belbero.model.images.preset.SimpleImage
import com.belbero.model.message.LinkPreview
import com.belbero.model.properties.Property
import com.belbero.ui.views.input.InputFieldView
import fields.Listable
import kotlinx.coroutines.flow.receiveAsFlow
import app.image.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.phone.openInCustomTab
import app.phone.toHttpsUri
import org.jsoup.Jsoup
import android.util.Patterns
import textinput.bindChange
import forms.bindText
import ui.view.getTintedDrawable

class LinkFieldItem(
    override val property: Property,
    initial: String?,
    val enabled: Flow<Boolean>,
) : DecoratedItem<LinkFieldItem.Holder>(), Listable<String> {

    /**
     * Current text of the field; selectedValue returns it, and the holder binds the input text to
     * it.
     */
    @JvmField
    val urlState = MutableStateFlow(initial.orEmpty())
    /**
     * A rendezvous channel, so each send suspends until a collector of valueFlow takes the value;
     * receiveAsFlow hands each value to just one collector.
     */
    val events = Channel<String>()
    override val valueFlow = events.receiveAsFlow()
    /**
     * Drives applyState through the holder's binding, so while it is true the edit text is
     * disabled.
     */
    val previewLoading = MutableStateFlow(false)

    override val layoutRes = R.layout.item_link_field
    override val type: Int = R.id.link_field

    private val previewCache = mutableMapOf<String, LinkPreview>()

    override fun selectedValue(): String = urlState.value

    override fun showError(message: String) = Unit

    /** The field takes no input while a preview loads. */
    fun applyState(editText: EditText, loading: Boolean) {
        editText.isEnabled = !loading
    }

    /**
     * Any failure, from URI conversion, network or parsing, yields null, and the card is then
     * hidden.
     */
    private suspend fun loadLinkPreview(url: String): LinkPreview? = withContext(Dispatchers.IO) {
        try {
            val uri = url.toHttpsUri()
            val doc = Jsoup.connect(uri.toString()).get()

            // Falls back to the page title when og:title is missing or blank, e.g. no og:title and
            // a title of "Home" gives "Home".
            val title = doc.select("meta[property=og:title]").attr("content")
                .ifBlank { doc.title() }
            // Blank values become null so the elvis chain moves on; the last candidate is not
            // converted, so description can end as "".
            val description =
                doc.select("meta[name=description]").attr("content").ifBlank { null }
                    ?: doc.select("meta[name=Description]").attr("content").ifBlank { null }
                    ?: doc.select("meta[property=og:description]").attr("content")

            // Elements.attr gives "" rather than null when nothing matches, so the size check is
            // what lets the image_src fallback run.
            var ogImage = doc.select("meta[property=og:image]").takeIf { it.size > 0 }
                ?.attr("content")
            if (ogImage == null) {
                ogImage = doc.select("link[rel=image_src]").attr("href")
            }

            // A preview needs a title or a description; an image alone is not enough.
            if (!title.isNullOrEmpty() || !description.isNullOrEmpty()) {
                LinkPreview(
                    title,
                    description,
                    ogImage,
                    uri.host.orEmpty(),
                    url,
                    url,
                    null,
                    null,
                )
            } else {
                null
            }
        } catch (t: Throwable) {
            null
        }
    }

    override fun createViewHolder(view: View) = Holder(view)

    class Holder(itemView: View) : CoroutineViewHolder<LinkFieldItem>(itemView) {
        // Views are found once per holder; a layout without one of these ids throws here.
        private val inputField = itemView.findViewById<InputFieldView>(R.id.input_field)!!
        private val previewContainer = itemView.findViewById<View>(R.id.preview_container)!!
        private val previewTitle = itemView.findViewById<TextView>(R.id.preview_title)!!
        private val previewDescription = itemView.findViewById<TextView>(R.id.preview_description)!!
        private val previewDomain = itemView.findViewById<TextView>(R.id.preview_domain)!!
        private val previewImage = itemView.findViewById<ImageView>(R.id.preview_image)!!
        private val previewGroup = itemView.findViewById<View>(R.id.preview_group)!!
        private val previewProgress = itemView.findViewById<View>(R.id.preview_progress)!!

        override fun bindFlows(item: LinkFieldItem) {
            inputField.bindView {
                bindInput(item)
            }

            // find matches anywhere in the text, so "see example.com now" counts as a URL and gets
            // a preview.
            collectLatestSafely(item.urlState, "preview") { link ->
                val hasUrl = link.isNotBlank() && Patterns.WEB_URL.matcher(link).find()

                inputField.inputLayout.isEndIconVisible = hasUrl
                showPreview(item, hasUrl, link)
            }
        }

        private fun ViewBinder<InputFieldView>.bindInput(item: LinkFieldItem) = apply {
            bindText(item.urlState, true)
            bindEnabled(item.enabled)
            // The pattern is matched off the main thread; only the icon update runs on it
            property(item.urlState, Dispatchers.IO) { link ->
                val hasUrl = Patterns.WEB_URL.matcher(link).find()
                withContext(Dispatchers.Main) {
                    inputField.inputLayout.isEndIconVisible = hasUrl
                }
            }
            bind(item.previewLoading) {
                item.applyState(view.editText, it)
            }
            bindChange { currentValue ->
                onInputChanged(this, item, currentValue)
            }
        }

        private fun ViewBinder<InputFieldView>.onInputChanged(
            binder: ViewBinder<InputFieldView>,
            item: LinkFieldItem,
            currentValue: String,
        ) {
            // Sending is launched in the binder's scope because send can suspend until valueFlow
            // is collected.
            binder.binderScope.launch { item.events.send(currentValue) }
        }

        private fun openLink(item: LinkFieldItem, view: View) {
            val uri = item.urlState.value.toHttpsUri()
            uri.openInCustomTab(view.context)
        }

        private suspend fun showPreview(
            item: LinkFieldItem,
            hasUrl: Boolean,
            link: String,
        ) {
            // Clears the old contents as well as hiding the card, so a later URL never briefly
            // shows stale text or images.
            if (!hasUrl) {
                previewTitle.text = null
                previewDescription.text = null
                previewDomain.text = null
                previewImage.setImageDrawable(null)
                previewContainer.visibility = View.GONE
                return
            }

            // A cache hit is shown at once, with no delay and no progress state.
            val cached = item.previewCache[link]
            if (cached != null) {
                previewContainer.visibility = View.VISIBLE
                previewProgress.visibility = View.GONE
                previewGroup.visibility = View.VISIBLE
                previewTitle.text = cached.title
                previewDescription.text = cached.description
                previewDomain.text = cached.domain

                ImageLoader.displayDefault(SimpleImage(cached.imageUrl, R.drawable.image_placeholder), previewImage)
            } else {
                // Wait for typing to settle before fetching the page
                delay(1000)

                // The card shows only the progress view until the fetch returns.
                previewContainer.visibility = View.VISIBLE
                previewProgress.visibility = View.VISIBLE
                previewGroup.visibility = View.GONE

                val preview = item.loadLinkPreview(link)

                if (preview != null) {
                    item.previewCache[link] = preview

                    previewTitle.text = preview.title
                    previewDescription.text = preview.description
                    previewDomain.text = preview.domain

                    previewProgress.visibility = View.GONE
                    previewGroup.visibility = View.VISIBLE

                    ImageLoader.displayDefault(SimpleImage(preview.imageUrl, R.drawable.image_placeholder), previewImage)
                } else {
                    // On failure the whole card is hidden, progress view included.
                    previewContainer.visibility = View.GONE
                }
            }
        }

        // The payloads are not used; every bind sets up the hint, the URI input type and both
        // click handlers again.
        override fun bindPayloadable(
            item: LinkFieldItem,
            payloads: List<Any>,
        ) {
            with(inputField) {
                setInputHint(item.property.name)
                setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
                inputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
                // With DST mode the tint is not applied, so the icon keeps its own colors.
                inputLayout.endIconDrawable =
                    R.drawable.ic_open_link.getTintedDrawable(itemView.context, tintMode = PorterDuff.Mode.DST)
                inputLayout.setEndIconOnClickListener { view -> openLink(item, view) }
            }
            with(previewContainer) {
                // Captured by this listener only, so each bind starts the tap timer from zero.
                var lastClickTime = 0L
                // Ignore repeated taps within 300 ms
                setOnClickListener { view ->
                    val now = SystemClock.elapsedRealtime()
                    // Elapsed time since boot is normally well above 300, so the first tap opens
                    // the link. For example, a tap at 5000 opens and stores 5000, a tap at 5200 is
                    // ignored (5300 is not below 5200), and a tap at 5400 opens.
                    if (lastClickTime + 300L < now) {
                        lastClickTime = now
                        val uri = item.urlState.value.toHttpsUri()
                        uri.openInCustomTab(view.context)
                    }
                }
            }
        }
    }
}
