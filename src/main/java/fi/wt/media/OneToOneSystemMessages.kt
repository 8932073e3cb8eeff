/*
 * Defines the fixed set of one-to-one system message kinds, each a singleton carrying a distinct
 * negative integer code from -1 to -13. fromCode maps a received code back to its singleton, and
 * toString prints just the number so a message renders as its code.
 */
package fi.wt.media

sealed class OneToOneSystemMessages private constructor(val code: Int) {

  object MODE_STOP
    : OneToOneSystemMessages(-0x01)

  object MODE_START
    : OneToOneSystemMessages(-0x02)

  object USER_BUSY
    : OneToOneSystemMessages(-0x03)

  object GROUPAD
    : OneToOneSystemMessages(-0x04)

  object CALL_INIT_REQ
    : OneToOneSystemMessages(-0x05)

  object CALL_INIT_RESP
    : OneToOneSystemMessages(-0x06)

  object START_SPEECH_ATTEMPT
    : OneToOneSystemMessages(-0x07)

  object URGENT_POPUP
    : OneToOneSystemMessages(-0x08)

  object MODE_ENCRYPTED_START
    : OneToOneSystemMessages(-0x09)

  object FORCE_CLEAR_USER
    : OneToOneSystemMessages(-0x0a)

  object DOMAIN_SOS
    : OneToOneSystemMessages(-0x0b)

  object FORCE_STATUS
    : OneToOneSystemMessages(-0x0c)

  object CALL_ALERT_RESP
    : OneToOneSystemMessages(-0x0d)

  override fun toString(): String {
    return "$code"
  }

  companion object {
    /**
     * Returns null for any code outside -1..-13, including every positive value, so callers must
     * handle null. A newly added object also needs its own branch here, or it cannot be decoded.
     */
    fun fromCode(code: Int): OneToOneSystemMessages? {
      return when(code) {
        MODE_STOP.code            -> MODE_STOP
        MODE_START.code           -> MODE_START
        USER_BUSY.code            -> USER_BUSY
        GROUPAD.code              -> GROUPAD
        CALL_INIT_REQ.code        -> CALL_INIT_REQ
        CALL_INIT_RESP.code       -> CALL_INIT_RESP
        START_SPEECH_ATTEMPT.code -> START_SPEECH_ATTEMPT
        URGENT_POPUP.code         -> URGENT_POPUP
        MODE_ENCRYPTED_START.code -> MODE_ENCRYPTED_START
        FORCE_CLEAR_USER.code     -> FORCE_CLEAR_USER
        DOMAIN_SOS.code           -> DOMAIN_SOS
        FORCE_STATUS.code         -> FORCE_STATUS
        CALL_ALERT_RESP.code      -> CALL_ALERT_RESP
        else                      -> null
      }
    }
  }
}
