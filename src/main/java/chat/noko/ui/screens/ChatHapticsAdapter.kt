package chat.noko.ui.screens

import chat.noko.core.ChatHaptics
import chat.noko.ui.platform.NokoHaptics

/** Adapts the platform `NokoHaptics` to the `ChatHaptics` interface. */
internal class ChatHapticsAdapter(private val haptics: NokoHaptics) : ChatHaptics {
    /**
     * Each call forwards to the same-named NokoHaptics method with no extra logic.
     */
    override fun tap() = haptics.tap()
    override fun tick() = haptics.tick()
    override fun reject() = haptics.reject()
    override fun confirm() = haptics.confirm()
}
