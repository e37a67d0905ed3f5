package chat.noko.core.billing

/** What a store purchase came to. */
sealed interface PurchaseOutcome {
    data object Unsupported : PurchaseOutcome
}
