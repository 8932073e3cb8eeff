/*
 * Maps a one-byte speech or message error code to the string resource id of the toast text shown
 * for it.
 */
package com.wt.poclite.ui

abstract class UIResources {
    companion object{
        /** Convert error types to Toast texts*/
        fun speechErrorByteToString(errorCode: Byte): Int {
            // Branches compare exact byte values, and any code without its own branch, such as 4,
            // 6, 7 or 11, falls to the unknown-error text.
            return when {
                errorCode == 0.toByte() -> R.string.toast_floorTaken

                errorCode == 2.toByte() ->  R.string.TalkburstNotAllowed

                errorCode == 1.toByte() ->  R.string.toast_floorOnlyMember

                errorCode == 3.toByte() -> R.string.toast_floorTalkTimeExceeded

                // Byte is signed, so a raw 0xFF byte equals (-1).toByte() here, and 0xFE equals
                // (-2).toByte() further down.
                errorCode == (-1).toByte() -> R.string.toast_muted

                errorCode == 8.toByte() -> R.string.toast_message_failed

                errorCode == 9.toByte() ->  R.string.toast_message_forbidden

                errorCode == 10.toByte() -> R.string.toast_message_target_not_found

                errorCode == (-2).toByte() ->  R.string.FloorRequestFailed

                errorCode == 5.toByte() ->  R.string.UserNotAvailable

                errorCode == 12.toByte() -> R.string.cannotTalkListenOnly

                else -> return R.string.toast_floorUnknownError
            }
        }
    }
}
