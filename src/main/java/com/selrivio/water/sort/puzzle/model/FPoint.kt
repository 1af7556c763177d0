package com.selrivio.water.sort.puzzle.model

/** A point in view pixels; both coordinates may be changed in place. */
class FPoint(var x: Float, var y: Float)
