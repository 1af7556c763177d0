// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): the game's
// server as a JSON tree in memory, loaded once from the data file stubs/firebase-database.json (read from the
// class path). Nothing leaves the process.
package com.google.firebase.database

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader

class FirebaseDatabase private constructor() {

    /** Root of the tree: maps of String keys, lists, String, Long, Double, Boolean. */
    internal val root: MutableMap<String, Any?> = loadTree()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    /** Value at [path], or null when a segment is missing. */
    @Synchronized
    internal fun read(path: List<String>): Any? {
        var node: Any? = root
        for (segment in path) {
            node = (node as? Map<*, *>)?.get(segment) ?: return null
        }
        return deepCopy(node)
    }

    /** Replaces the value at [path]; null removes it. */
    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        var node: MutableMap<String, Any?> = root
        for (segment in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[segment] as? MutableMap<String, Any?>
                ?: LinkedHashMap<String, Any?>().also { node[segment] = it }
        }
        // Removing the last child leaves an empty map behind, which read then returns; in Firebase
        // a node with no children does not exist.
        if (value == null) node.remove(path.last()) else node[path.last()] = value
    }

    companion object {
        private const val DATA_FILE = "firebase-database.json"

        @Volatile
        private var instance: FirebaseDatabase? = null

        /**
         * Needs no FirebaseApp here; the SDK's getInstance throws when the default app is not
         * initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseDatabase =
            instance ?: synchronized(this) { instance ?: FirebaseDatabase().also { instance = it } }

        internal val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().create()

        internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        private fun loadTree(): MutableMap<String, Any?> {
            val stream = FirebaseDatabase::class.java.classLoader?.getResourceAsStream(DATA_FILE)
                ?: return LinkedHashMap()
            return InputStreamReader(stream, Charsets.UTF_8).use {
                gson.fromJson(it, object : TypeToken<LinkedHashMap<String, Any?>>() {}.type)
                    ?: LinkedHashMap()
            }
        }

        /** Copies maps and lists so a snapshot does not change with later writes. */
        internal fun deepCopy(value: Any?): Any? = when (value) {
            is Map<*, *> -> LinkedHashMap<String, Any?>().also { copy ->
                value.forEach { (k, v) -> copy[k.toString()] = deepCopy(v) }
            }
            is List<*> -> value.mapTo(ArrayList()) { deepCopy(it) }
            else -> value
        }
    }
}
