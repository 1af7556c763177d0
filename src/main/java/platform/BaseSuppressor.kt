package platform

abstract class BaseSuppressor {

	/**
	 * Subclasses may override this to supply a different strategy.
	 */
	open fun createStrategy(): o5.c_2 = o5.b_2()

	/**
	 * Does nothing when the reflective lookup found no matching method.
	 */
	open fun addSuppressed(cause: Throwable, exception: Throwable) {
		val addSuppressed = Reflection.addSuppressed
		addSuppressed?.invoke(cause, exception)
	}

	private object Reflection {

		/**
		 * Looked up once, when Reflection is first used.
		 */
		val addSuppressed = Throwable::class.java.methods
			.firstOrNull { it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java }

		val getSuppressed = Throwable::class.java.methods
			.firstOrNull { it.name == "getSuppressed" }
	}
}
