package app.reflect

import app.factory.ModelFactory
import com.mikepenz.fastadapter.select.SelectExtension as Model

class ClassTokenProvider : ModelFactory<Model<*>> {

    /**
     * Computed once per provider, so every call returns the same Class.
     */
    private val type: Class<Model<*>> = Model::class.java as Class<Model<*>>

    override val modelClass: Class<Model<*>>
        get() = type
}
