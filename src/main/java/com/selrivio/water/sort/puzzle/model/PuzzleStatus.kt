/*
 * Enumerates puzzle states, each with a numeric id and a label, and builds a map once so a
 * constant can be found again from its id.
 */
package com.selrivio.water.sort.puzzle.model

enum class PuzzleStatus(private val id: Int, private val description: String) {
    NEW(1, "New"),
    ACTIVE(2, "Active"),
    INACTIVE(3, "InActive");

    fun description(): String {
        return description.trim { it <= ' ' }

    }

    fun id(): Int {
        return id
    }

    companion object {
        private val types = HashMap<Int, PuzzleStatus>()

        init {
            for (type in values()) {
                // If two constants share an id, class initialization fails here, so every id must
                // stay unique.
                if (null != types[type.id()]) {
                    throw RuntimeException("Duplicate id: " + type.id())
                }
                types[type.id()] = type
            }
        }

        /**
         * Returns null for an id that has no constant.
         */
        fun valueOf(id: Int): PuzzleStatus? {
            return types[id]
        }
    }
}
