package chat.noko.core

/**
 * Semantic haptic vocabulary for a chat client. Call sites name the *feeling*
 * (`tap`, `tick`, `reject`, `confirm`), never a platform haptic constant.
 */
interface ChatHaptics {
    /** Light confirmation. */
    fun tap()

    /** Subtle selection tick. */
    fun tick()

    /** Error/reject pulse. */
    fun reject()

    /** Success confirmation. */
    fun confirm()
}
