/*
 * Streams one assistant reply into the chat's message list and settles how that reply ends.
 * StreamingRun builds a ChatRequest from the messages that come before the reply slot, then
 * collects the controller's chunk stream. As reasoning, internal-thought and content chunks
 * arrive, it rewrites the message at assistantIdx, at most once every 50 ms. When the stream
 * finishes normally, a NokoGuard scan either blocks the reply or lets the optional emoji and
 * action tidying run. A cancellation keeps any partial output, and an exception writes error text
 * or a hint instead; the finally block then clears the generating state, saves, refreshes usage
 * and may post a notification.
 */
package chat.noko.core

import chat.noko.core.api.ApiException
import chat.noko.core.api.humanizeException
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.auth.reactToAuthFailure
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset
import chat.noko.model.api.ChatRequest
import chat.noko.model.api.ReasoningConfig
import chat.noko.model.api.WireCharacter
import chat.noko.model.api.WireModifiers
import chat.noko.model.api.WirePersona
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the fixed inputs of one streaming run, while all per-run progress lives in locals inside
 * execute. assistantIdx must point at the reply's slot in controller.messages for the whole run,
 * because every update indexes the list through it.
 */
internal class StreamingRun(
    private val controller: ChatSessionController,
    private val ctx: ChatSessionContext,
    private val haptics: ChatHaptics,
    private val streamNotifier: StreamCompleteNotifier,
    private val notificationTitleTemplates: List<String>,

    private val assistantIdx: Int,
    private val targetIdx: Int?,
    private val continueNudge: String?,
    private val modelId: String,
    private val apiKey: String,
    private val activePreset: PromptPreset,
    private val activePersona: PersonaEntry?,
    private val activeCharacter: PersonaEntry?,
    private val replyLength: String,
    private val internalThoughts: Boolean,

    private val nokoPolkitTrimEmojis: Boolean,
    private val nokoPolkitStructureActions: Boolean,
    private val stripEmojis: (String) -> String,
    private val structureActions: (String) -> String,

    private val streamNotifications: Boolean,
    private val isVisible: Boolean,
    private val aiFallbackName: String,

    private val turnTooBigHint: String,
    private val swipeRetryHint: String,
    private val sessionExpiredMsg: String,
) {

        /**
         * The scope is used only in the finally block, where it wraps the usage refresh in
         * runCatching so a failure there cannot escape. Cancelling controller.streamJob ends
         * collection with a CancellationException, which is handled separately from every other
         * exception.
         */
        suspend fun execute(scope: CoroutineScope) {
            // The buffers are declared outside the try block so the catch branches can still read
            // whatever text arrived before the failure or stop.
            val contentBuf = StringBuilder()
            val reasoningBuf = StringBuilder()
            val thoughtBuf = StringBuilder()
            // reasoningStartMs is set by the first reasoning chunk, and reasoningDurationMs is
            // fixed when the first content chunk arrives; both stay null if the model never sends
            // reasoning.
            var reasoningStartMs: Long? = null
            var reasoningDurationMs: Long? = null
            // Set when a cancelled run produced nothing, so no new reply is reported.
            var blankCancel = false

            try {
                // With a targetIdx, the history is every message before it, so targetIdx = 4 sends
                // messages 0 to 3. Without one, the last message is taken to be the reply
                // placeholder and is left out.
                val preceding = if (targetIdx != null) controller.messages.take(targetIdx)
                else controller.messages.dropLast(1)
                val apiMessages = PromptBuilder.buildMessages(preceding, continueNudge)
                val request = ChatRequest(
                    model = modelId,
                    messages = apiMessages,
                    stream = true,
                    preset = activePreset.id,
                    persona = activePersona?.let { WirePersona(it.name, it.description) },
                    character = activeCharacter?.let {
                        // A null exampleDialogue is sent as an empty string, while the character's
                        // other fields are passed through unchanged.
                        WireCharacter(it.name, it.description, it.personality, it.scenario, it.exampleDialogue.orEmpty())
                    },
                    modifiers = if (internalThoughts || replyLength != "auto")
                        WireModifiers(internalThoughts, replyLength.takeIf { it != "auto" })
                    else null,
                    characterId = activeCharacter?.id,
                    reasoning = ReasoningConfig(enabled = false),
                )
                // A single timestamp throttles all three chunk kinds, so a reasoning update can
                // hold back a content update for up to 50 ms.
                var lastUiUpdate = 0L
                // This counts chunks that contain whitespace rather than actual words, which is
                // close enough to pace the haptic ticks.
                var wordCount = 0
                var lastTickWords = 0
                // contentTokenCount counts content chunks, and lastGuardCheck records the count at
                // the last in-stream guard scan.
                var contentTokenCount = 0
                var lastGuardCheck = 0
                controller.openStream(apiKey, request).collect { chunk ->
                    when (chunk.kind) {
                        ChunkKind.REASONING -> {
                            if (reasoningStartMs == null) reasoningStartMs = Clock.System.now().toEpochMilliseconds()
                            reasoningBuf.append(chunk.content.orEmpty())
                            val now = Clock.System.now().toEpochMilliseconds()
                            // Chunks that fall inside the 50 ms window stay in the buffer and show
                            // up on the next update that gets through.
                            if (now - lastUiUpdate >= 50) {
                                lastUiUpdate = now

                                controller.messages[assistantIdx] = controller.messages[assistantIdx].copy(
                                    reasoning = reasoningBuf.toString()
                                )
                            }
                        }
                        ChunkKind.INTERNAL_THOUGHTS -> {

                            // Internal thoughts are buffered and throttled the same way as
                            // reasoning, but they never affect the reasoning timer.
                            thoughtBuf.append(chunk.content.orEmpty())
                            val now = Clock.System.now().toEpochMilliseconds()
                            if (now - lastUiUpdate >= 50) {
                                lastUiUpdate = now
                                controller.messages[assistantIdx] = controller.messages[assistantIdx].copy(
                                    internalThoughts = thoughtBuf.toString()
                                )
                            }
                        }
                        ChunkKind.CONTENT -> {

                            // The first content chunk ends the reasoning phase.
                            val startMs = reasoningStartMs
                            // The duration is measured only before any content has arrived. For
                            // example, reasoning that starts at 1000 ms with first content at 3500
                            // ms gives 2500.
                            if (contentBuf.isEmpty() && startMs != null && reasoningDurationMs == null) {
                                reasoningDurationMs = Clock.System.now().toEpochMilliseconds() - startMs
                            }
                            contentBuf.append(chunk.content.orEmpty())
                            val delta = chunk.content.orEmpty()
                            contentTokenCount += 1

                            if (delta.any { it.isWhitespace() }) wordCount += 1
                            val now = Clock.System.now().toEpochMilliseconds()
                            val isFinalChunk = chunk.finishReason != null
                            // A chunk carrying a finishReason is always written, so the final text
                            // is never held back by the throttle. A throttled chunk also skips the
                            // guard check below, which then runs on the next chunk that gets
                            // through.
                            if (!isFinalChunk && now - lastUiUpdate < 50) return@collect
                            lastUiUpdate = now
                            val current = contentBuf.toString()

                            // The partial text is rescanned once at least 400 content chunks have
                            // passed since the last scan, so a 1000-chunk reply is scanned near
                            // chunks 400 and 800.
                            if (contentTokenCount - lastGuardCheck >= 400) {
                                lastGuardCheck = contentTokenCount
                                // When the scan returns a verdict, the message is frozen as
                                // blocked and the stream job is cancelled. The resulting
                                // CancellationException then sees guardBlocked and leaves this
                                // message untouched.
                                NokoGuard.scan(current, persona = activePersona?.name, history = controller.messages.subList(0, assistantIdx))?.let { v ->
                                    controller.messages[assistantIdx] = controller.messages[assistantIdx].copy(
                                        content = current,
                                        isStreaming = false, guardBlocked = true,
                                        guardReason = "${v.label} [${v.code}]",
                                        reasoning = reasoningBuf.toString(),
                                        reasoningDurationMs = reasoningDurationMs,
                                        internalThoughts = thoughtBuf.toString(),
                                    )
                                    haptics.reject()
                                    controller.streamJob?.cancel()
                                    return@collect
                                }
                            }
                            // Every content update also copies the current reasoning and thoughts,
                            // so all three fields stay in step on the message.
                            controller.messages[assistantIdx] = controller.messages[assistantIdx].copy(
                                content = current,
                                reasoning = reasoningBuf.toString(),
                                reasoningDurationMs = reasoningDurationMs,
                                internalThoughts = thoughtBuf.toString(),
                            )
                            // One haptic tick fires for every 20 whitespace-bearing chunks.
                            if (wordCount - lastTickWords >= 20) {
                                lastTickWords = wordCount
                                haptics.tick()
                            }
                        }
                        else -> Unit
                    }
                }

                // This point is reached only when the stream completed without cancellation or
                // error.
                val lastContent = contentBuf.toString()
                // Empty reasoning and thought buffers are saved as null rather than as empty
                // strings.
                val reasoningForSave = reasoningBuf.toString().takeIf { it.isNotEmpty() }
                val thoughtsForSave = thoughtBuf.toString().takeIf { it.isNotEmpty() }
                // If reasoning started but no content followed, the duration runs up to now.
                val reasoningDurationFinal = reasoningDurationMs
                    ?: reasoningStartMs?.let { Clock.System.now().toEpochMilliseconds() - it }

                // The full text gets a final scan. A blocked reply skips the tidying step and
                // keeps its raw content.
                NokoGuard.scan(lastContent, persona = activePersona?.name, history = controller.messages.subList(0, assistantIdx))?.let { v ->
                    controller.messages[assistantIdx] = controller.messages[assistantIdx].copy(
                        content = lastContent,
                        guardBlocked = true,
                        guardReason = "${v.label} [${v.code}]",
                        reasoning = reasoningForSave,
                        reasoningDurationMs = reasoningDurationFinal,
                        internalThoughts = thoughtsForSave,
                    )
                    haptics.reject()
                } ?: run {
                    // Each tidy flag is set only when its transform actually changed the text, so
                    // an unchanged reply reports neither step as applied.
                    var finalContent = lastContent
                    var emojiTrimmed = false
                    var actionsStructured = false
                    if (nokoPolkitTrimEmojis) {
                        val trimmed = stripEmojis(finalContent)
                        if (trimmed != finalContent) { finalContent = trimmed; emojiTrimmed = true }
                    }
                    if (nokoPolkitStructureActions) {
                        val structured = structureActions(finalContent)
                        if (structured != finalContent) { finalContent = structured; actionsStructured = true }
                    }
                    val tidied = controller.messages[assistantIdx].copy(
                        content = finalContent,
                        polkitEmojisTrimmed = emojiTrimmed,
                        polkitActionsStructured = actionsStructured,
                        reasoning = reasoningForSave,
                        reasoningDurationMs = reasoningDurationFinal,
                        internalThoughts = thoughtsForSave,
                    ).syncActiveAlternative()
                    controller.messages[assistantIdx] = tidied
                    haptics.confirm()
                }
            } catch (e: CancellationException) {
                // getOrNull is used because the slot may already be gone. A blocked message is
                // left alone, since the guard already wrote its final state.
                val msg = controller.messages.getOrNull(assistantIdx)
                if (msg != null && !msg.guardBlocked) {
                    val hasContent = contentBuf.isNotBlank()
                    val hasReasoning = reasoningBuf.isNotEmpty()
                    val hasThoughts = thoughtBuf.isNotEmpty()
                    // When nothing arrived at all, the message is restored to what it was before
                    // this regeneration. If there is nothing to restore, the placeholder is
                    // removed and blankCancel keeps the finally block from treating this as a new
                    // reply.
                    if (!hasContent && !hasReasoning && !hasThoughts) {
                        blankCancel = true
                        val restored = msg.recoverFromBlankRegeneration()
                        if (restored != null) controller.messages[assistantIdx] = restored
                        else controller.messages.removeAt(assistantIdx)
                    } else {

                        // Partial output is kept and marked stoppedByUser, with the reasoning time
                        // measured up to the moment of the stop when content never began.
                        val dur = reasoningDurationMs
                            ?: reasoningStartMs?.let { Clock.System.now().toEpochMilliseconds() - it }
                        controller.messages[assistantIdx] = msg.copy(
                            content = contentBuf.toString(),
                            reasoning = reasoningBuf.toString().takeIf { it.isNotEmpty() },
                            reasoningDurationMs = dur,
                            internalThoughts = thoughtBuf.toString().takeIf { it.isNotEmpty() },
                            stoppedByUser = true,
                        ).syncActiveAlternative()
                    }
                }
            } catch (e: Exception) {
                // Covers every failure other than cancellation, and the auth reaction runs before
                // any message is changed.
                reactToAuthFailure(e)
                var routedAsTurnWouldExceed = false
                // For a 402, "turn_would_exceed" shows a preflight hint in place of error text.
                // Any other 402 latches the cap flag and still falls through to the error text
                // below.
                if (e is ApiException && e.httpStatus == 402) {
                    if (e.errorCode == "turn_would_exceed") {
                        controller._preflightHint.value = turnTooBigHint
                        routedAsTurnWouldExceed = true
                    } else {
                        controller._cap402Latched.value = true
                    }
                }
                if (!routedAsTurnWouldExceed) {
                    // A 401 shows the session-expired message. Any other failure shows the
                    // humanized exception followed by the retry hint, and this text is appended
                    // after existing content with a blank line between them.
                    val text = if (e is ApiException && e.httpStatus == 401) sessionExpiredMsg
                    else "${humanizeException(e)}\n$swipeRetryHint"
                    controller.messages.getOrNull(assistantIdx)?.let { existing ->
                        val merged = if (existing.content.isBlank()) text
                        else "${existing.content}\n\n$text"
                        controller.messages[assistantIdx] = existing.copy(
                            content = merged,
                            isError = true,
                        ).syncActiveAlternative()
                    }
                } else if (assistantIdx < controller.messages.size
                    && assistantIdx == controller.messages.size - 1
                    && controller.messages[assistantIdx].content.isBlank()
                ) {
                    // The hint replaces the reply, so drop the empty placeholder.
                    controller.messages.removeAt(assistantIdx)
                }
            } finally {
                // This block runs after success, cancellation and error alike, so the generating
                // flag and the job reference are always cleared.
                controller._isGenerating.value = false
                controller.streamJob = null

                // A reply counts as new only when it is non-blank, finished normally (not stopped
                // and not an error) and not blocked.
                val newReplyArrived = !blankCancel
                    && assistantIdx < controller.messages.size
                    && controller.messages[assistantIdx].content.isNotBlank()
                    && !controller.messages[assistantIdx].stoppedByUser
                    && !controller.messages[assistantIdx].guardBlocked
                    && !controller.messages[assistantIdx].isError
                // The second argument is true only when a finished, non-blank, unblocked and
                // error-free reply arrived while the controller reports that it is not visible.
                controller.save(ctx, newReplyArrived && !controller.isVisible)

                // Usage is refreshed only for a signed-in user.
                if (AuthManager.state.value is AuthState.SignedIn) {
                    scope.runCatching { AuthManager.fetchUsage(true) }
                }

                // A notification uses the same conditions as a new reply, but it is gated on the
                // streamNotifications setting instead of on visibility.
                if (streamNotifications && !blankCancel) {
                    val final = controller.messages.getOrNull(assistantIdx)
                    if (final != null && final.content.isNotBlank() && !final.stoppedByUser && !final.guardBlocked
                        && !final.isError
                    ) {
                        // Each title template gets the character name, or the fallback name, in
                        // place of "%1$s", and one template is then chosen at random.
                        val title = notificationTitleTemplates
                            .map { it.replace("%1\$s", activeCharacter?.name ?: aiFallbackName) }
                            .random()
                        // The body is cut to 100 characters, so a 250-character reply shows its
                        // first 100 characters followed by "...".
                        streamNotifier.show(
                            controller._currentChatId.value,
                            title,
                            final.content.take(100).let { if (final.content.length > 100) "$it..." else it },
                        )
                    }
                }
            }
        }
}

/** Runs one [StreamingRun] with the controller's values, in their call order. */
internal suspend fun CoroutineScope.streamReply(
    targetIdx: Int?,
    controller: ChatSessionController,
    continueNudge: String?,
    modelId: String,
    activePreset: PromptPreset,
    activePersona: PersonaEntry?,
    activeCharacter: PersonaEntry?,
    apiKey: String,
    nokoPolkitTrimEmojis: Boolean,
    stripEmojis: (String) -> String,
    nokoPolkitStructureActions: Boolean,
    structureActions: (String) -> String,
    assistantIdx: Int,
    haptics: ChatHaptics,
    turnTooBigHint: String,
    sessionExpiredMsg: String,
    swipeRetryHint: String,
    ctx: ChatSessionContext,
    isVisible: Boolean,
    streamNotifications: Boolean,
    aiFallbackName: String,
    notificationTitleTemplates: List<String>,
    streamNotifier: StreamCompleteNotifier,
    replyLength: String,
    internalThoughts: Boolean,
) = StreamingRun(
    controller,
    ctx,
    haptics,
    streamNotifier,
    notificationTitleTemplates,
    assistantIdx,
    targetIdx,
    continueNudge,
    modelId,
    apiKey,
    activePreset,
    activePersona,
    activeCharacter,
    replyLength,
    internalThoughts,
    nokoPolkitTrimEmojis,
    nokoPolkitStructureActions,
    stripEmojis,
    structureActions,
    streamNotifications,
    isVisible,
    aiFallbackName,
    turnTooBigHint,
    swipeRetryHint,
    sessionExpiredMsg,
).execute(this)
