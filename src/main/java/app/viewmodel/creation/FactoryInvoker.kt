package app.viewmodel.creation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

internal fun <VM : ViewModel> ViewModelProvider.Factory.createViewModel(
    modelClass: KClass<VM>,
    extras: CreationExtras,
): VM {
    // lifecycle 2.3.1's Factory has the Class overload alone, which takes no extras.
    return create(modelClass.java)
}
