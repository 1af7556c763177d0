// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of one node of the
// in-memory tree; getValue(Class) maps a node onto a class through its setters, as Firebase does.
package com.google.firebase.database

class DataSnapshot internal constructor(private val ref: DatabaseReference, private val value: Any?) {

    /** The node as String, Long, Double, Boolean, Map<String, Object> or List, or null. */
    fun getValue(): Any? = FirebaseDatabase.deepCopy(value)

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(ref.child(k.toString()), v) } ?: emptyList()

    /**
     * Plain types are converted; for other classes an instance is made through the no-argument
     * constructor and each key with a matching setter (key "name" -> setName) is set. Keys without
     * a setter are ignored. A value that does not fit throws DatabaseException.
     */
    fun <T> getValue(valueType: Class<T>): T? {
        if (value == null) return null
        try {
            if (valueType.isPrimitive || valueType == String::class.java || Number::class.java.isAssignableFrom(valueType) ||
                valueType == java.lang.Boolean::class.java || Map::class.java.isAssignableFrom(valueType) ||
                List::class.java.isAssignableFrom(valueType) || valueType == Any::class.java
            ) {
                // Plain types go through Gson, so a Long read as String gives its digits here,
                // while the SDK's mapper throws DatabaseException for that.
                return convert(value, valueType)
            }
            val map = value as Map<*, *>
            val instance = valueType.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            for ((k, v) in map) {
                val setterName = "set" + k.toString().replaceFirstChar { it.uppercaseChar() }
                // Only public setters found by name are used; the SDK's mapper also fills public
                // fields and honours @PropertyName.
                val setter = valueType.methods.firstOrNull { it.name == setterName && it.parameterCount == 1 } ?: continue
                setter.invoke(instance, if (v == null) null else convert<Any>(v, setter.genericParameterTypes[0]))
            }
            return instance
        } catch (e: Exception) {
            throw DatabaseException("Failed to convert value to ${valueType.name}: ${e.message}", e)
        }
    }

    private fun <T> convert(v: Any?, type: java.lang.reflect.Type): T? {
        val gson = FirebaseDatabase.gson
        return gson.fromJson(gson.toJsonTree(v), type)
    }
}
