// Stand-in for Firebase Realtime Database's Query: orderByChild, startAt, limitToFirst and a
// single-value listener, evaluated over the in-memory tree of the FirebaseDatabase stand-in.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val orderBy: String? = null,
    private val start: Any? = null,
    private val limit: Int? = null
) {
    fun orderByChild(path: String): Query = Query(database, this.path, path, start, limit)

    fun startAt(value: Double): Query = Query(database, path, orderBy, value, limit)

    fun limitToFirst(limit: Int): Query = Query(database, path, orderBy, start, limit)

    /** Reads the data now and hands it to the listener on the main thread. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val snapshot = DataSnapshot(DatabaseReference(database, path), evaluate())
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    private fun evaluate(): Any? {
        val value = database.read(path)
        if (orderBy == null && start == null && limit == null) return value
        val children = (value as? Map<*, *>)?.entries?.map { it.key.toString() to it.value } ?: return null
        val childPath = orderBy?.let { FirebaseDatabase.splitPath(it) } ?: emptyList()
        fun orderValue(child: Any?): Any? {
            var node = child
            for (segment in childPath) node = (node as? Map<*, *>)?.get(segment)
            return node
        }
        var selected = children.sortedWith { a, b ->
            val c = compareValues(orderValue(a.second), orderValue(b.second))
            // Ties fall back to plain string order of keys, so "10" sorts before "9". Firebase
            // puts keys that parse as 32-bit integers first, in numeric order, so there "9" comes
            // before "10".
            if (c != 0) c else a.first.compareTo(b.first)
        }
        if (start != null) selected = selected.filter { compareValues(orderValue(it.second), start) >= 0 }
        if (limit != null) selected = selected.take(limit)
        return if (selected.isEmpty()) null else LinkedHashMap<String, Any?>().apply { putAll(selected) }
    }

    /** Realtime Database order: null, false, true, numbers, strings, objects. */
    private fun compareValues(a: Any?, b: Any?): Int {
        val ra = rank(a)
        val rb = rank(b)
        if (ra != rb) return ra.compareTo(rb)
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is String -> a.compareTo(b as String)
            else -> 0
        }
    }

    private fun rank(v: Any?): Int = when (v) {
        null -> 0
        false -> 1
        true -> 2
        is Number -> 3
        is String -> 4
        else -> 5
    }
}
