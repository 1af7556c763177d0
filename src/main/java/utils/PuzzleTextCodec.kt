/*
 * Offers one decode call that never returns a value.
 */
package utils

/**
 * The bundled puzzle sets (default_puzzles_set_*.txt) are enciphered, and this build carries no
 * decoder for them: decode always throws. PuzzleManager.loadDefaultPuzzles treats that like any
 * other failed load (it retries, then marks the bundled sets done), and puzzles then reach the app
 * through the cloud sync.
 */
object PuzzleTextCodec {
    /**
     * The argument, null included, is ignored; every call throws UnsupportedOperationException.
     */
    fun decode(encoded: String?): String {
        throw UnsupportedOperationException("PuzzleTextCodec cannot decode the bundled puzzle sets")
    }
}
