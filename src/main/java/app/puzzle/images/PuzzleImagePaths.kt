package app.puzzle.images

/**
 * Path-construction helpers for puzzle-image asset directories.
 */
object PuzzleImagePaths {
    /**
     * The asset directory holding this resolution bucket's puzzle images,
     * e.g. `puzzle_images/MEDIUM/`.
     */
    fun pathFor(resolution: String): String = "puzzle_images/$resolution/"
}
