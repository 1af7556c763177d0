/*
 * Lists sound kinds, each with a numeric id and a label, plus a map built once to find a constant
 * from its id.
 */
package com.selrivio.water.sort.puzzle.model

enum class SoundType(private val id: Int, private val description: String) {
    MOVE(1, "Move Piece"),
    WIN_GAME(2, "win Game"),
    LOOSE_GAME(3, "Loose Game"),
    CHAT(4, "Chat"),
    BEAT(5, "beat"),
    TICK(6, "tick"),
    TUBE_FILL(7, "TubeFill"),
    WATER_DROP_ONE(8, "WaterDropOne"),
    WATER_DROP_TWO(9, "WaterDropTwo"),
    WATER_DROP_THREE(10, "WaterDropThree");

    fun description(): String {
        return description
    }

    fun id(): Int {
        return id
    }

    companion object {
        private val sounds = HashMap<Int, SoundType>()

        init {
            for (type in values()) {
                // No duplicate check is made here, so a repeated id would replace the earlier
                // entry in the map.
                sounds[type.id()] = type
            }
        }

        fun valueOf(type: Int): SoundType {
            // An id with no constant throws a NullPointerException from the non-null assertion
            // instead of returning null.
            return sounds[type]!!
        }
    }
}
