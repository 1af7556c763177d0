/*
 * Builds store keys from a fixed prefix, a colon and the class's key name.
 */
package app.viewmodel.store

import app.viewmodel.creation.CreationExtras
import kotlin.reflect.KClass

object ViewModelKeys {
    private const val DEFAULT_KEY = "androidx.lifecycle.ViewModelProvider.DefaultKey"

    /**
     * Extras key under which the store key reaches the factory.
     */
    object ViewModelKey : CreationExtras.Key<String>

    /**
     * The store key of a class's default model; local and anonymous classes have none.
     */
    fun <T : Any> defaultKey(modelClass: KClass<T>): String {
        /**
         * A class whose keyOf() gives "a.b.MyModel" gets prefix:a.b.MyModel; a null name throws
         * IllegalArgumentException.
         */
        val name = requireNotNull(modelClass.keyOf()) { "Local and anonymous classes can not be ViewModels" }
        return "$DEFAULT_KEY:$name"
    }
}
