/*
 * Holds the text fields read from one notification and merges them into a single searchable
 * string.
 */
package id.lanletec.bridge.notification.adapters

data class NotificationSnapshot(
    val title: String,
    val text: String,
    val bigText: String,
    val subText: String,
    val textLines: List<String>,
    val tickerText: String = "",
    val extraTexts: List<String> = emptyList(),
) {
    /**
     * Blank and repeated parts are dropped and order is kept: title, text, bigText, subText,
     * lines, ticker, extras.
     */
    fun joined(): String =
        (listOf(title, text, bigText, subText) + textLines + listOf(tickerText) + extraTexts)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" | ")
}
