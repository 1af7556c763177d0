/*
 * Holds one purchase record in properties that all have defaults, so Firestore can build it
 * without arguments. upSyncPending is marked @Exclude, which keeps it out of what Firestore reads
 * and writes.
 */
package com.selrivio.water.sort.puzzle.model

import com.google.firebase.firestore.Exclude

class UserPurchase(
    var skuId: String = "",
    var orderId: String = "",
    var userId: String? = null,
    var purchaseToken: String = "",
    var purchaseTime: Long = 0,
    var purchaseState: Int = 0,
    var isAcknowledged: Boolean = false,
    var autoRenewing: Boolean = false,
    var productUnit: Long = 0,
    @Exclude var upSyncPending: Boolean = false
)
