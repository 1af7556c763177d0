package app.viewmodel.creation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.viewmodel.store.ViewModelKeys
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
internal class ViewModelLookup(
    private val store: ViewModelStore,
    private val factory: ViewModelProvider.Factory,
    private val extras: CreationExtras,
) {
    /**
     * Reuses the model stored under the key only if it is an instance of modelClass. Otherwise it
     * creates a new one and overwrites that key in the store.
     */
    fun <T : ViewModel> getViewModel(modelClass: KClass<T>, key: String = ViewModelKeys.defaultKey(modelClass)): T {
        val mutableExtras = MutableCreationExtras(extras)
        // The store key reaches the factory through the extras under ViewModelKey.
        mutableExtras[ViewModelKeys.ViewModelKey] = key
        // The store's get and put are reached through ViewModelProvider (package-private in
        // lifecycle 2.3.1); it asks the factory below only when the key holds no modelClass.
        val creator = object : ViewModelProvider.Factory {
            override fun <VM : ViewModel> create(modelClass: Class<VM>): VM =
                factory.createViewModel(modelClass.kotlin, mutableExtras)
        }
        return ViewModelProvider(store, creator).get(key, modelClass.java)
    }
}
