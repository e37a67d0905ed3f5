package chat.noko.core

private val emoji = Regex(
    "[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{1F1E6}-\\x{1F1FF}\\x{FE0F}\\x{200D}\\x{1F3FB}-\\x{1F3FF}]",
)

/** Removes emoji; returns an equal string when there are none. */
fun stripEmojis(text: String): String =
    if (!emoji.containsMatchIn(text)) text
    else text.replace(emoji, "").replace(Regex(" {2,}"), " ").lines().joinToString("\n") { it.trimEnd() }

private val action = Regex("\\*[^*\\n]+\\*|\\([^()\\n]+\\)|(?<![\\w_])_[^_\\n]+_(?![\\w_])")

/** Writes role-play actions as `*action*`, each in a paragraph of its own; unchanged when there are none. */
fun structureActions(text: String): String {
    if (!action.containsMatchIn(text)) return text
    val parts = mutableListOf<String>()
    var last = 0
    action.findAll(text).forEach { m ->
        parts += text.substring(last, m.range.first)
        parts += "*" + m.value.substring(1, m.value.length - 1).trim() + "*"
        last = m.range.last + 1
    }
    parts += text.substring(last)
    return parts.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n")
}

/** Drops the markdown emphasis markers, for previews. */
fun stripEmphasisMarkers(text: String): String = text.replace(Regex("\\*\\*|__|~~|\\*|(?<!\\w)_|_(?!\\w)"), "")
