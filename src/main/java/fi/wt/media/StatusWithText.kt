/*
 * Pairs a presence status with text that defaults to the status's defaultText.
 */
package fi.wt.media

data class StatusWithText(
    val status: PresenceStatus,
    val text: String = status.defaultText,
)
