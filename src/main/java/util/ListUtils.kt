/*
 * List helpers that return null on empty lists instead of throwing.
 */
package util

/** Small list helpers used by the board's move history and the remote-config defaults. */
object ListUtils {
    /**
     * Copies the varargs into a new read-only list.
     */
    fun <T> asList(vararg items: T): List<T> = items.toList()

    /** The last element, or null for an empty list. */
    fun <T> last(list: List<T>): T? = list.lastOrNull()

    /** Removes and returns the last element, or null for an empty list. */
    fun <T> removeLast(list: MutableList<T>): T? = if (list.isEmpty()) null else list.removeAt(list.size - 1)
}
