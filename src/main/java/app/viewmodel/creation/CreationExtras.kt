/*
 * A read-only lookup of extras by typed Key, where EMPTY returns null for every key.
 */
package app.viewmodel.creation

abstract class CreationExtras internal constructor() {
    object EMPTY : CreationExtras() {
        override operator fun <T> get(key: Key<T>): T? = null
    }
    abstract operator fun <T> get(key: Key<T>): T?
    interface Key<T>
    internal val values = mutableMapOf<Key<*>, Any?>()
}
