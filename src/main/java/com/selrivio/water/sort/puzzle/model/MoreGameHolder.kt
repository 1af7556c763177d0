package com.selrivio.water.sort.puzzle.model

/**
 * One game from remote config's more_games JSON: icon url, package, texts and CTA label.
 * The V2 title and description win over the plain ones when present.
 */
data class MoreGameHolder(
    val url: String? = null,
    val packageName: String? = null,
    val title: String? = null,
    val titleV2: String? = null,
    val desc: String? = null,
    val descV2: String? = null,
    val cta: String? = null
)
