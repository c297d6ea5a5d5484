/*
 * Supplies the SelectExtension class object as a ModelFactory's modelClass, returning the same
 * stored value on every read.
 */
package app.reflect

import app.factory.ModelFactory
import com.mikepenz.fastadapter.select.SelectExtension

class ClassTokenProvider : ModelFactory<SelectExtension<*>> {

    private val type: Class<SelectExtension<*>> = SelectExtension::class.java

    override val modelClass: Class<SelectExtension<*>>
        get() = type
}
