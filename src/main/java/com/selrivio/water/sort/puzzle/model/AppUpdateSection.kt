/*
 * Maps each app section to a fixed numeric id and back. The companion builds a reverse lookup
 * table once, when it is first used, so valueOf is a single map read.
 */
package com.selrivio.water.sort.puzzle.model

import java.util.HashMap

/**
 * The id passed to the constructor, not the ordinal, is the lookup key, so reordering entries
 * leaves lookups unchanged.
 */
enum class AppUpdateSection(private val id: Int) {
    APP(1),
    SINGLE_PLAYER(2),
    PLAY_WITH_FRIENDS(3),
    PROFILE(4),
    MATCH_HISTORY(5);

    fun id() = id

    companion object {
        private val sections = HashMap<Int, AppUpdateSection>()

        init {
            for (section in AppUpdateSection.entries) {
                sections[section.id] = section
            }
        }

        /**
         * Throws NullPointerException for an id that no section carries, such as 6.
         */
        fun valueOf(id: Int) = sections[id]!!
    }
}
