package chat.noko.core

import chat.noko.core.api.StreamEvent
import chat.noko.core.auth.AuthManager
import chat.noko.model.PersonaEntry

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref
import kotlin.time.Clock

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the streaming [StreamEvent] flow in ChatSessionController.startStreaming.
 *
 * Drives the placeholder assistant ChatMessage in-place as Reasoning /
 * InternalThoughts / Content / Usage events arrive. Calls haptics.tick() on every
 * second content chunk that contains a space or newline, and copies updates to
 * messages[assistantIdx] throttled to <= 1 UI update per 32ms.
 */
internal class StreamEventCollector(
    private val reasoningStartMs: Ref.ObjectRef<Long?>,
    private val reasoningBuffer: StringBuilder,
    private val lastUiUpdate: Ref.LongRef,
    private val controller: ChatSessionController,
    private val assistantIdx: Int,
    private val internalThoughtsBuffer: StringBuilder,
    private val reasoningDurationMs: Ref.ObjectRef<Long?>,
    private val contentBuffer: StringBuilder,
    private val contentTokenCount: Ref.IntRef,
    private val lastGuardCheck: Ref.IntRef,
    private val activePersona: PersonaEntry?,
    private val haptics: ChatHaptics,
    private val wordCount: Ref.IntRef,
) : FlowCollector<StreamEvent> {
    /**
     * Stream state lives in the Ref holders and builders passed in, so it outlives this collector
     * and is shared with whoever constructed it.
     */
    override suspend fun emit(value: StreamEvent) {
        when (value) {
            is StreamEvent.Reasoning -> {
                // Record when the first reasoning chunk arrived.
                if (reasoningStartMs.element == null) {
                    reasoningStartMs.element = Clock.System.now().toEpochMilliseconds()
                }
                reasoningBuffer.append(value.text)
                val now = Clock.System.now().toEpochMilliseconds()
                // All three branches share lastUiUpdate and need a gap of more than 32ms. Example:
                // after an update at 0ms, a chunk at 20ms only grows the buffer, and a chunk at
                // 40ms publishes both.
                if (now - lastUiUpdate.element > 32L) {
                    lastUiUpdate.element = now
                    controller.messages[assistantIdx] = controller.messages[assistantIdx].copy(
                        reasoning = reasoningBuffer.toString(),
                    )
                }
            }
            is StreamEvent.InternalThoughts -> {
                internalThoughtsBuffer.append(value.text)
                val now = Clock.System.now().toEpochMilliseconds()
                if (now - lastUiUpdate.element > 32L) {
                    lastUiUpdate.element = now
                    controller.messages[assistantIdx] = controller.messages[assistantIdx].copy(
                        internalThoughts = internalThoughtsBuffer.toString(),
                    )
                }
            }
            is StreamEvent.Content -> {
                // First content chunk after at least one reasoning chunk
                // closes the thinking phase. reasoningDurationMs stays null
                // when the model didn't think.
                if (reasoningDurationMs.element == null && reasoningStartMs.element != null) {
                    // Runs only on the first content chunk after reasoning, because the duration
                    // is non-null from then on. The condition guards the !!.
                    reasoningDurationMs.element = Clock.System.now().toEpochMilliseconds() - reasoningStartMs.element!!
                }
                contentBuffer.append(value.text)
                contentTokenCount.element++

                // Running NokoGuard scan during streaming: the accumulated
                // contentBuffer is checked every 50 tokens. On a violation the
                // message is marked rejected with the violation label and code,
                // and throwing CancellationException aborts the upstream flow.
                if (contentTokenCount.element >= 50 &&
                    (contentTokenCount.element - lastGuardCheck.element) >= 50
                ) {
                    // Counts Content chunks, not real tokens. Scans run at 50, 100, 150 and so on.
                    lastGuardCheck.element = contentTokenCount.element
                    // The sublist covers every message before the placeholder, of any role.
                    NokoGuard.scan(
                        content = contentBuffer.toString(),
                        persona = activePersona?.name,
                        history = controller.messages.subList(0, assistantIdx),
                    )?.let { violation ->
                        controller.messages[assistantIdx] = controller.messages[assistantIdx].copy(
                            content = contentBuffer.toString(),
                            guardBlocked = true,
                            guardReason = "${violation.label} [${violation.code}]",
                            reasoning = reasoningBuffer.toString().takeIf { it.isNotEmpty() },
                            reasoningDurationMs = reasoningDurationMs.element,
                            internalThoughts = internalThoughtsBuffer.toString().takeIf { it.isNotEmpty() },
                        )
                        haptics.reject()
                        // The rejected message already holds everything streamed so far. Throwing
                        // from emit ends collection and aborts the upstream flow.
                        throw CancellationException("NokoGuard")
                    }
                }

                val now = Clock.System.now().toEpochMilliseconds()
                if (now - lastUiUpdate.element > 32L) {
                    lastUiUpdate.element = now
                    // Also republishes reasoning and internal thoughts, so their last chunk still
                    // shows if it was throttled out. Empty buffers become null.
                    controller.messages[assistantIdx] = controller.messages[assistantIdx].copy(
                        content = contentBuffer.toString(),
                        reasoning = reasoningBuffer.toString().takeIf { it.isNotEmpty() },
                        reasoningDurationMs = reasoningDurationMs.element,
                        internalThoughts = internalThoughtsBuffer.toString().takeIf { it.isNotEmpty() },
                    )
                }
                // A chunk counts as one word however many spaces it holds. Haptics tick on the
                // 2nd, 4th and later such chunks.
                if (value.text.contains(' ') || value.text.contains('\n')) {
                    wordCount.element++
                    if (wordCount.element % 2 == 0) haptics.tick()
                }
            }
            is StreamEvent.Usage -> {
                // Usage events leave the message untouched.
                AuthManager.invalidateUsageCache()
            }
        }
    }
}
