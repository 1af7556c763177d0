/*
 * Lists the setting kinds with a numeric id and display text; valueOf(id) finds a kind through a
 * map built once from entries and gives null for unknown ids.
 */
package com.selrivio.water.sort.puzzle.model.setting

enum class SettingType(private val id: Int, private val description: String) {
    SOUND(1, "Sound"),
    VIBRATION(2, "Vibration");

    fun description(): String {
        return description
    }

    fun id(): Int {
        return id
    }

    companion object {
        private val settings: MutableMap<Int, SettingType> = HashMap()

        init {
            for (typeTmp in entries) {
                settings[typeTmp.id()] = typeTmp
            }
        }

        fun valueOf(id: Int): SettingType? {
            return settings[id]
        }
    }
}
