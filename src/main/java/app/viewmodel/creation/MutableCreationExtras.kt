/*
 * Copies the initial entries once at construction; later changes to the source extras are not
 * seen.
 */
package app.viewmodel.creation

/**
 * Extras that can be added to; starts as a copy of the given extras' values.
 */
class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.EMPTY) : CreationExtras() {
    init {
        values.putAll(initialExtras.values)
    }

    operator fun <T> set(key: Key<T>, t: T) {
        values[key] = t
    }

    /**
     * The cast relies on each Key<T> holding a T, as set stores it.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun <T> get(key: Key<T>): T? = values[key] as T?
}
