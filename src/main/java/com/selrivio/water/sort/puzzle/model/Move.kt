package com.selrivio.water.sort.puzzle.model

/** One pour: colorCount cells moved from the tube at index fromTube to the one at toTube. */
class Move(val fromTube: Int, val toTube: Int, val colorCount: Int)
