/*
 * Identifies who or what a push-to-talk transmission is addressed to: a Nai paired with an integer
 * target type and a display name. Instances come only from the companion factories. These either
 * wrap a user or group object, or parse a type and uri and return null when the type is unknown or
 * Nai.newNai rejects the uri. toString writes a "type:uri" form that fromString reads back.
 * Equality and hashing use only the type and the Nai, never the display name.
 */
package com.wt.poclite.ui

import androidx.core.math.MathUtils
import com.wt.poclite.data.Nai
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import java.io.Serializable
import kotlin.math.abs

// Target types: 1 group, 2 user, 3 broadcast, 4 one-to-one call, 5 encrypted user, 6 NFC patrol
class TalkTarget private constructor(
    val nai: Nai,
    val targettype: Int,
    val displayName: String
) : Serializable {

    /**
     * Scales the hash to a hue between 0 and 360 degrees. For example, a hash of Int.MAX_VALUE / 2
     * gives about 180.
     */
    private val colorHue: Float = MathUtils.clamp(abs(hashCode() / Int.MAX_VALUE.toFloat() * 360), 0f, 360f)

    val isUnencryptedUser: Boolean
        get() = (targettype == 2)
    /**
     * This value is stored at construction and must stay declared above isUser, whose initializer
     * reads it. If it were moved below, it would still be false when isUser is computed.
     */
    val isEncryptedUser: Boolean = (targettype == 5)
    val isNfcPatrol: Boolean
        get() = (targettype == 6)
    val isGroup: Boolean
        get() = (targettype == 1)
    val isBroadcast: Boolean
        get() = (targettype == 3)
    val isUser: Boolean = isUnencryptedUser || isEncryptedUser

    fun isOneToOneCall() = targettype == 4
    fun isProbe() = uri().startsWith("probe:")

    fun uri(): String {
        return nai.toString()
    }

    fun uriIfEncrypted(): String? {
        return if (isEncryptedUser) uri() else null
    }

    /**
     * The prefixes match those fromString accepts, so types 1 to 6 round-trip. The "unknowntarget"
     * form makes fromString return null.
     */
    override fun toString(): String {
        return when (targettype) {
            5 -> "e2eeuser:${nai.uri}"
            6 -> "nfcpatrol:${nai.uri}"
            1 -> "group:${nai.uri}"
            2 -> "user:${nai.uri}"
            3 -> "broadcast:${nai.uri}"
            4 -> "call:${nai.uri}"
            else -> "unknowntarget:${nai.uri}"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true

        if (other !is TalkTarget) {
            return false
        }
        return other.targettype == targettype && this.nai == other.nai
    }

    override fun hashCode(): Int {
        // Groups get a different constant from all other types, so a group and a user with the
        // same Nai hash apart. Equal targets still always hash equally.
        return if (targettype == 1) nai.hashCode() + 31 else nai.hashCode() + 17
    }

    fun matchesUser(user: PTTUser?): Boolean {
        if (!isUser) return false
        // Non-user targets never match, and neither does a null user.
        return user?.nai == nai
    }

    fun isGroupId(url: String?): Boolean {
        if (url == null) return false
        return (isGroup && url == uri())
    }

    companion object {

        /**
         * Accepts digit or name forms only for types 1 to 4. Anything else, including "5" and "6",
         * maps to 0.
         */
        private fun getTargetType(targettype: String): Int {
            return when (targettype) {
                "2", "USER" -> 2
                "3", "BROADCAST" -> 3
                "4", "ONE_TO_ONE_CALL" -> 4
                "1", "GROUP" -> 1
                else -> 0
            }
        }

        fun newTarget(user: PTTUser): TalkTarget {
            return TalkTarget(user.nai, 2, user.displayName)
        }

        fun newEncryptedTarget(user: PTTUser): TalkTarget {
            return TalkTarget(user.nai, 5, user.displayName)
        }

        fun newTarget(pg: PTTGroup): TalkTarget {
            return TalkTarget(pg.nai, 1, pg.tabName)
        }

        fun newTarget(group: PTTGroup?, user: PTTUser): TalkTarget {
            return if (group == null) newTarget(user) else newTarget(group)
        }

        fun fromString(str: String): TalkTarget? {
            // Splits at the first colon only, so "call:a:b" gives type "call" and uri "a:b". A
            // missing colon, or an empty type or uri, returns null.
            val (type, uri) = str.indexOf(':').takeIf { it != -1 }?.let {
                str.substring(0, it) to str.substring(it + 1)
            } ?: (null to null)

            if (type.isNullOrEmpty() || uri.isNullOrEmpty()) {
                return null
            }

            val targettype = when (type) {
                "e2eeuser" -> 5
                "group" -> 1
                "user" -> 2
                "broadcast" -> 3
                "call" -> 4
                "nfcpatrol" -> 6
                else -> return null
            }

            return newTarget(uri, targettype, displayName = null)
        }

        fun newTarget(uri: String, targettype: Int, displayName: String?): TalkTarget? {
            val nai = Nai.newNai(uri) ?: return null

            // When no display name is given, the Nai's user part is shown instead.
            return TalkTarget(nai, targettype, displayName ?: nai.user)
        }

        fun newTarget(uri: String, targettype: String, displayName: String?): TalkTarget? {
            val targettypeInt = getTargetType(targettype)

            // A value of 0 marks an unrecognised type string, so no target is built.
            if (targettypeInt == 0) return null

            return newTarget(uri, targettypeInt, displayName)
        }

        fun newBroadcastTarget(domain: String, displayName: String): TalkTarget {
            // Throws if Nai.newNai rejects the built broadcast uri, rather than returning null
            // like the other factories.
            val nai = Nai.newNai("broadcast@$domain")!!
            return TalkTarget(nai, 3, displayName)
        }
    }
}
