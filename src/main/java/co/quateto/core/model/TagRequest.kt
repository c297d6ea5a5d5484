/*
 * Builds the serializable request body for a tag, nesting the name and colour id under a
 * "custom_tag" key and writing the colour as "color_id".
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class TagRequest(@SerialName("custom_tag")
                 val customTag: TagBody){

    @Serializable
    class TagBody(val name: String? = null,
                  @SerialName("color_id")
                  val colorId: Long? = null)

    companion object{

        /**
         * Both arguments default to null, so a caller can send only a name or only a colour.
         */
        fun create(name: String? = null, colorId: Long? = null): TagRequest{
            return TagRequest(TagRequest.TagBody(name, colorId))
        }
    }
}
