package platform.sdk

import platform.BaseSuppressor

abstract class AndroidSuppressor : BaseSuppressor() {
	/**
	 * An unknown SDK level is treated as new enough.
	 */
	private fun isSdkAtLeast(version: Int) = SdkInfo.sdkInt?.let { it >= version } ?: true

	private object SdkInfo {
		// Android SDK level read by reflection; null when unavailable or not positive
		val sdkInt: Int? =
			try {
				Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
			} catch (t: Throwable) {
				null
			}?.takeIf { it > 0 }
	}

	/**
	 * From SDK 19 the direct call is used; below that the reflective lookup is tried instead.
	 */
	override fun addSuppressed(cause: Throwable, exception: Throwable) {
		if (isSdkAtLeast(19))
			cause.addSuppressed(exception)
		else
			super.addSuppressed(cause, exception)
	}
}
