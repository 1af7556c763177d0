/*
 * Two-state setting value where each constant reports through isOn whether it means on, and a
 * companion map looks constants up by numeric id.
 */
package com.selrivio.water.sort.puzzle.model.setting

enum class SettingStatus(private val id: Int, private val description: String) {

    ON(1, "ON") {
        override fun isOn(): Boolean {
            return true
        }
    },
    OFF(2, "OFF") {
        override fun isOn(): Boolean {
            return false
        }
    };

    abstract fun isOn(): Boolean

    fun description(): String {
        return description
    }

    fun id(): Int {
        return id
    }

    companion object {
        private val statuses: MutableMap<Int, SettingStatus> = HashMap()

        init {
            for (statusTmp in entries) {
                statuses[statusTmp.id()] = statusTmp
            }
        }

        /**
         * Gives null for any id with no constant, such as 0 or 3.
         */
        fun valueOf(id: Int): SettingStatus? {
            return statuses[id]
        }
    }
}
