package chat.noko.core

/** Shows the user that a reply finished while its chat was not on screen. */
fun interface StreamCompleteNotifier {
    fun show(chatId: String, title: String, body: String)
}
