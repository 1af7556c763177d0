package app.viewmodel.creation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

internal fun <VM : ViewModel> ViewModelProvider.Factory.createViewModel(
    modelClass: KClass<VM>,
    extras: CreationExtras,
): VM {
    // Falls back from the KClass overload to Class with extras, then Class alone. A factory that
    // lacks an overload throws AbstractMethodError.
    return try {
        create(modelClass, extras)
    } catch (e: AbstractMethodError) {
        try {
            @Suppress("DEPRECATION")
            create(modelClass.java, extras)
        } catch (e: AbstractMethodError) {
            @Suppress("DEPRECATION")
            create(modelClass.java)
        }
    }
}
