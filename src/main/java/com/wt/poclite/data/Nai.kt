/*
 * Parses and holds a user@host identifier, keeping the full string as uri. Parsing splits at the
 * first "@". newNai returns null when there is none, while newNaiForgiving uses anonymous.invalid
 * as the host. Equality and hashing compare uri only.
 */
package com.wt.poclite.data

/**
 * A class that represents a Network Access Identifier.
 */
class Nai private constructor(val user: String, val host: String, val uri: String) {
    companion object {
        /**
         * The first parameter is the user part; uri is rebuilt as user@host.
         */
        private fun newNai(uri: String, host: String): Nai {
            return Nai(uri, host, "$uri@$host")
        }

        fun newNai(uri: String?): Nai? {
            if (uri == null) return null
            uri.indexOf("@").let { idx ->
                if (idx != -1) {
                    val user = uri.substring(0, idx)
                    val host = uri.substring(idx+1)
                    return Nai(user, host, uri)
                }
            }
            return null
        }

        @Suppress("unused")
        fun newNaiForgiving(uri: String?): Nai {
            if (uri == null) {
                return newNai("anonymous", "anonymous.invalid")
            }
            uri.indexOf("@").let { idx ->
                if (idx == -1) {
                    return newNai(uri, "anonymous.invalid")
                }
                val user = uri.substring(0, idx)
                val host = uri.substring(idx + 1)
                return Nai(user, host, uri)
            }
        }
    }

    override fun toString() = uri

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Nai
        return uri == other.uri
    }

    override fun hashCode(): Int {
        return uri.hashCode()
    }

}
