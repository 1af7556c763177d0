/*
 * Every lookup scans entries in order and the first matching productId wins; with no constants the
 * scan never matches.
 */
package avatars

import com.selrivio.inappmarket.data.entity.IAMInventoryItem

/**
 * The avatar products this game offers to the in-app market, looked up by product id.
 * This game defines no avatars, so the market gets an empty list and no product for any id.
 */
enum class AvatarProduct(val productId: String) : IAMInventoryItem {
    /**
     * The lone semicolon ends an empty constant list so the companion object can follow.
     */
    ;

    companion object {
        val allProducts: List<IAMInventoryItem?>
            get() = entries.toList()

        fun getProductById(productId: String): IAMInventoryItem? =
            entries.firstOrNull { it.productId == productId }
    }
}
