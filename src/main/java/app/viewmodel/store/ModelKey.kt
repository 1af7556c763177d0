/*
 * Returns the class's qualified name, which is null for local or anonymous classes.
 */
package app.viewmodel.store

import kotlin.reflect.KClass

fun <T : Any> KClass<T>.keyOf(): String? {
    return this.qualifiedName
}
