/*
 * Models presence as a fixed set of singleton statuses, each with a wire value and default text,
 * and parses received text or values back into a status. Some statuses share a value (Online and
 * Unavailable are 3, Busy and MapOnly are 4), so parsing by value uses the text to tell Online
 * from Unavailable and returns Busy for 4.
 */
package fi.wt.media

sealed class PresenceStatus private constructor(val value: Int, val defaultText: String) {

    data object Unknown : PresenceStatus(1, "UNKNOWN")

    data object Offline : PresenceStatus(2, "OFFLINE")

    data object Online : PresenceStatus(3, "ONLINE")
    /**
     * Shares value 3 with Online, so only the text tells them apart when parsing.
     */
    data object Unavailable : PresenceStatus(3, "UNAVAILABLE")

    data object Busy : PresenceStatus(4, "BUSY")
    data object MapOnly : PresenceStatus(4, "MAPONLY")

    data object Forced : PresenceStatus(6, "")


    fun withText(text: String = defaultText) = StatusWithText(this, text)

    /**
     * Only Unknown and Offline count as not online.
     */
    val isOnlineType: Boolean
        get() = when (this) {
            is Unknown -> {
                false
            }
            is Offline -> {
                false
            }
            is Online -> {
                true
            }
            is Unavailable -> {
                true
            }
            is Busy -> {
                true
            }
            is MapOnly -> {
                true
            }
            is Forced -> {
                true
            }
        }

    companion object {
        /**
         * Needs an exact match, so "MAPONLY" or lowercase "busy" yields Unknown.
         */
        fun newStatus(text: String): PresenceStatus =
            when (text) {
                Offline.defaultText -> {
                    Offline
                }
                Online.defaultText -> {
                    Online
                }
                Unavailable.defaultText -> {
                    Unavailable
                }
                Busy.defaultText -> {
                    Busy
                }
                else -> {
                    Unknown
                }
            }

        fun newStatus(value: Int, text: String = ""): PresenceStatus =
            when(value) {
                Offline.value -> {
                    Offline
                }
                Online.value -> {
                    // This is a substring check, so value 3 with text "UNAVAILABLE until noon"
                    // gives Unavailable.
                    if (text.contains(Unavailable.defaultText)) {
                        Unavailable
                    } else Online
                }
                Busy.value -> {
                    Busy
                }
                else -> {
                    // Value 6 gives Forced, while unlisted values such as 5 give Unknown.
                    if (value == Forced.value) Forced
                    else Unknown
                }
            }
    }
}
