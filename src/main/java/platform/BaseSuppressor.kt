/*
 * Supplies a platform random source and attaches suppressed exceptions through
 * `Throwable.addSuppressed`, which it looks up by reflection. When that method is not found,
 * `addSuppressed` does nothing.
 */
package platform

import kotlin.random.Random
import kotlin.random.asKotlinRandom

abstract class BaseSuppressor {

	open fun defaultPlatformRandom(): Random = java.util.Random().asKotlinRandom()

	open fun addSuppressed(cause: Throwable, exception: Throwable) {
		val addSuppressed = Reflection.addSuppressed
		addSuppressed?.invoke(cause, exception)
	}

	private object Reflection {

		val addSuppressed = Throwable::class.java.methods
			.firstOrNull { it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java }

		val getSuppressed = Throwable::class.java.methods
			.firstOrNull { it.name == "getSuppressed" }
	}
}
