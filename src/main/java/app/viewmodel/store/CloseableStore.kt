/*
 * Holds AutoCloseables until clear() closes them all, once. Anything added after that is closed
 * straight away. Adding under an existing key replaces the earlier entry and closes it.
 */
package app.viewmodel.store

internal class CloseableStore {

    @Volatile
    private var closed = false
    private val lock = Any()
    private val keyedCloseables: MutableMap<String, AutoCloseable> = mutableMapOf()
    private val closeables: MutableSet<AutoCloseable> = mutableSetOf()

    /**
     * A failed close is rethrown wrapped in RuntimeException, so during clear it stops the closes
     * that remain.
     */
    private fun closeWithRuntimeException(closeable: AutoCloseable?) {
        if (closeable == null) return
        try {
            closeable.close()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    fun addCloseable(key: String, closeable: AutoCloseable) {
        if (closed) {
            closeWithRuntimeException(closeable)
            return
        }
        val oldCloseable: AutoCloseable?
        synchronized(lock) { oldCloseable = keyedCloseables.put(key, closeable) }
        // The replaced closeable is closed after the lock is released.
        closeWithRuntimeException(oldCloseable)
    }

    fun clear() {
        if (closed) return
        // The flag is set first, so a repeated clear returns at once.
        closed = true
        synchronized(lock) {
            keyedCloseables.forEach { (_, value) -> closeWithRuntimeException(value) }
            closeables.forEach { closeWithRuntimeException(it) }
            closeables.clear()
        }
    }

    fun getCloseable(key: String): AutoCloseable? {
        synchronized(lock) { return keyedCloseables[key] }
    }
}
