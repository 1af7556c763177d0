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
        val existing = store[key]
        // isInstance is false for null, so the non-null assertion below holds.
        if (modelClass.isInstance(existing)) {
            // Requery factories are notified on every reuse, not on creation.
            if (factory is ViewModelProvider.OnRequeryFactory) {
                factory.onRequery(existing!!)
            }
            return existing as T
        }

        val mutableExtras = MutableCreationExtras(extras)
        // The store key reaches the factory through the extras under ViewModelKey.
        mutableExtras[ViewModelKeys.ViewModelKey] = key
        val viewModel = factory.createViewModel(modelClass, mutableExtras)
        store.put(key, viewModel)
        return viewModel
    }
}
