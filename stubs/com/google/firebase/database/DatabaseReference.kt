// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the in-memory tree of the
// FirebaseDatabase stand-in; setValue writes there at once (ServerValue.TIMESTAMP becomes the time now).
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.atomic.AtomicLong

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path) {

    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + FirebaseDatabase.splitPath(pathString))

    /** A child under a new key: the time now with a counter, unique in this process. */
    fun push(): DatabaseReference = child("${System.currentTimeMillis()}-${pushCount.incrementAndGet()}")

    fun setValue(value: Any?): Task<Void> {
        database.write(path, toTree(value, System.currentTimeMillis()))
        // The task is already complete when returned; in the SDK it completes only once the server
        // has the write.
        return Tasks.forResult(null)
    }

    companion object {
        private val pushCount = AtomicLong()

        /** Turns a value into tree form: maps, lists and primitives as they are, objects through their getters. */
        internal fun toTree(value: Any?, now: Long): Any? = when {
            value == null || value is String || value is Boolean -> value
            value is Int || value is Long || value is Short || value is Byte -> (value as Number).toLong()
            value is Number -> value.toDouble()
            value is Enum<*> -> value.name
            value == ServerValue.TIMESTAMP -> now
            value is Map<*, *> -> LinkedHashMap<String, Any?>().also { m ->
                value.forEach { (k, v) -> toTree(v, now)?.let { m[k.toString()] = it } }
            }
            value is Collection<*> -> value.map { toTree(it, now) }
            // Arrays become lists here, while the SDK's mapper refuses arrays and asks for Lists.
            value is Array<*> -> value.map { toTree(it, now) }
            else -> beanToMap(value, now)
        }

        private fun beanToMap(bean: Any, now: Long): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            for (method in bean.javaClass.methods) {
                // Only getters are read here; the SDK's mapper also serializes public fields.
                if (method.parameterCount != 0 || method.declaringClass == Any::class.java ||
                    java.lang.reflect.Modifier.isStatic(method.modifiers) ||
                    method.isAnnotationPresent(com.google.firebase.firestore.Exclude::class.java)
                ) continue
                val name = when {
                    method.name.startsWith("get") && method.name.length > 3 && method.name != "getClass" ->
                        method.name.substring(3)
                    method.name.startsWith("is") && method.name.length > 2 &&
                        (method.returnType == Boolean::class.javaPrimitiveType || method.returnType == Boolean::class.javaObjectType) ->
                        method.name.substring(2)
                    else -> continue
                }
                val property = name.replaceFirstChar { it.lowercaseChar() }
                toTree(method.invoke(bean), now)?.let { map[property] = it }
            }
            return map
        }
    }
}
