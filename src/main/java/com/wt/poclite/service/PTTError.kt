/*
 * Turns an error string from the server or client into a numeric code and a user-facing message,
 * or wraps a code and message that are passed in directly. The string constructor checks the input
 * against known prefixes, suffixes and exact texts in a fixed order and uses the first match.
 * Anything unmatched becomes OTHER and keeps its raw text. Equality and hashing use only the code,
 * so errors with different messages but the same code are equal, and NO_ERROR equals any error
 * whose code is OK.
 */
package com.wt.poclite.service

import android.content.Context
import com.wt.poclite.ui.R
import java.net.HttpURLConnection
import java.text.MessageFormat

class PTTError {
    companion object {
        /**
         * OK is a const and is inlined at compile time, which is why this shared success value can
         * be declared above it.
         */
        val NO_ERROR = PTTError("", OK)

        const val OK = 0
        const val OTHER = 1
        const val LOGINFAILED = 2
        const val INVALID_PASSWORD = 3
        const val WRONG_CLIENT = 4
        const val DOMAIN_INVALID = 5
        const val PASSWORD_RESET = 6
        const val OTHER_SERVER_NOT_RESPONDING = 8
        const val MANAGED_TAKEOVER_ERROR = 9
        const val ACCOUNT_DISABLED = 10
        const val ACCOUNT_EXPIRED = 11
        const val ID_MISMATCH = 14

        const val CLIENT_TIMEOUT = HttpURLConnection.HTTP_CLIENT_TIMEOUT
    }

    val localizedErrorMessage : String
    val code : Int

    /**
     * A null error means success: the message is empty and the code is OK, so isSuccess() returns
     * true. The order of the checks matters. An input that matches several tests, such as one
     * starting with "Invalid password" and ending with "not reachable", takes the earlier branch.
     */
    constructor(error : String?, context: Context) {
        if (error == null) {
            localizedErrorMessage = ""
            code = OK
        } else if (error.startsWith("User does not exist")) {
            // The prefix is 19 characters, and substring(21) also skips the two separator
            // characters after it. For example, "User does not exist: bob" is 24 characters long,
            // so the user part is "bob". An input of 21 characters or fewer gets the generic text.
            localizedErrorMessage = if (error.length > 21)
                MessageFormat.format(context.getString(R.string.loginfailed), MessageFormat.format(context.getString(R.string.usernotexist), error.substring(21)))
            else context.getString(R.string.UserDoesNotExist)
            code = LOGINFAILED
        } else if (error.startsWith("MANAGED_TAKEOVER_ERROR")) {
            // drop(23) skips the 22-character prefix plus one separator. When the input is
            // shorter, it returns an empty string instead of throwing.
            val diag = error.drop(23)
            code = MANAGED_TAKEOVER_ERROR
            localizedErrorMessage = context.getString(R.string.managedTakeoverError,diag)
        } else if (error.startsWith("Invalid password")) {
            code = INVALID_PASSWORD
            localizedErrorMessage = context.getString(R.string.invalidpassword)
        } else if (error.endsWith("not reachable")) {
            code = OTHER_SERVER_NOT_RESPONDING
            localizedErrorMessage = error
        } else if (error == "WRONG_CLIENT_PACKAGE") {
            code = WRONG_CLIENT
            localizedErrorMessage = context.getString(R.string.WrongClientPackage)
        } else if (error == "PASSWORD_RESET") {
            code = PASSWORD_RESET
            localizedErrorMessage = context.getString(R.string.ResetPasswordTitle)
        } else if (error == "ID_MISMATCH") {
            code = ID_MISMATCH
            localizedErrorMessage = MessageFormat.format(context.getString(R.string.loginfailed), context.getString(R.string.IDMismatchTitle))
        } else if (error.startsWith("Domain does not exist")) {
            code = DOMAIN_INVALID
            localizedErrorMessage = context.getString(R.string.invalid_value)
        } else if (error == "Account expired") {
            code = ACCOUNT_EXPIRED
            localizedErrorMessage = context.getString(R.string.account_expired)
        } else if (error == "Account disabled") {
            code = ACCOUNT_DISABLED
            localizedErrorMessage = context.getString(R.string.account_disabled)
        } else if (error == "HTTP_TIMEOUT") {
            code = CLIENT_TIMEOUT
            localizedErrorMessage = context.getString(R.string.ConnectionTimeout)
        } else {
            code = OTHER
            localizedErrorMessage = error
        }
    }

    constructor(err : String, code : Int) {
        localizedErrorMessage = err
        this.code = code
    }

    override fun toString(): String {
        return "PTTError(error='$localizedErrorMessage', code=$code)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PTTError
        if (code != other.code) return false
        return true
    }

    override fun hashCode(): Int = code
    fun isSuccess(): Boolean {
        return this.code == OK
    }
}
