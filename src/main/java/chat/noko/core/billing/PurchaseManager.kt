package chat.noko.core.billing

/** Store product ids. */
const val HALO_PRODUCT_ID = "chat.noko.halo.monthly"
const val CREDIT_PRODUCT_SMALL = "chat.noko.credits.small"
const val CREDIT_PRODUCT_LARGE = "chat.noko.credits.large"

/**
 * Small before large, so callers can iterate both credit pack ids instead of naming each constant.
 */
val CREDIT_PRODUCT_IDS: List<String> = listOf(CREDIT_PRODUCT_SMALL, CREDIT_PRODUCT_LARGE)

/** Store pages where the user manages an existing subscription. */
const val PLAY_SUBSCRIPTION_URL =
    "https://play.google.com/store/account/subscriptions" +
        "?sku=$HALO_PRODUCT_ID&package=chat.noko"
/**
 * Unlike the Play URL, this page takes no product or package parameters.
 */
const val APPLE_SUBSCRIPTION_URL = "https://apps.apple.com/account/subscriptions"

object PurchaseManager {

    /** Native store purchases are not available here. */
    val isSupported: Boolean = false

    /**
     * Always Unsupported here, even before any store is contacted.
     */
    suspend fun purchaseHalo(): PurchaseOutcome = PurchaseOutcome.Unsupported

    /**
     * productId is ignored, so an unknown id gets the same Unsupported outcome as a listed one.
     */
    suspend fun purchaseCredits(productId: String): PurchaseOutcome = PurchaseOutcome.Unsupported

    /** Locale-formatted prices keyed by product id, empty where unsupported. */
    suspend fun creditPackPrices(): Map<String, String> = emptyMap()

    /**
     * True when the signed-in account has a store subscription that is on hold.
     * Always false where purchases themselves are unsupported.
     */
    suspend fun hasSuspendedSubscription(): Boolean = false
}
