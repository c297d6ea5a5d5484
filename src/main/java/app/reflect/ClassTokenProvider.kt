package app.reflect

import app.factory.ModelFactory

class ClassTokenProvider : ModelFactory<Model<*>> {

    /**
     * Computed once per provider, so every call returns the same Class.
     */
    private val type: Class<Model<*>> = Model::class.java as Class<Model<*>>

    override fun getModelClass(): Class<Model<*>> {
        return type
    }
}
