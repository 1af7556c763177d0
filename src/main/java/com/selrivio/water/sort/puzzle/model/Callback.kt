/*
 * ClickDebouncer.debounce invokes it with the clicked view and the context as arguments.
 */
package com.selrivio.water.sort.puzzle.model

/** A general-purpose callback taking any arguments. */
interface Callback {
    fun call(vararg params: Any?)
}
