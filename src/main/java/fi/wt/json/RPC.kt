/*
 * Builds JSON-RPC request bodies, posts them over HTTP, and turns the HTTP outcome into a parsed
 * response object. buildRequest serializes a method, params and id into a JSON string, and masks
 * any password value in its debug log line. makeRequestOkHttp posts that string through PTTBL's
 * client and returns an RPCResult holding the status code, body, error text and ETag.
 * RPCResult.makeResponse then maps the status code to a JSONRPCResponse, parsing the body into a
 * map only on 200. A single lazily built Moshi instance and map adapter are shared by every call.
 */
package fi.wt.json

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.wt.poclite.service.PTTBL
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.security.KeyManagementException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import roboguice.util.Ln

object RPC {
    /**
     * Created on first use and shared by buildRequest and mapAdapter.
     */
    val moshi by lazy { Moshi.Builder().build() }

    @JsonClass(generateAdapter = true)
    class RPCRequest(val method: String, val params: Map<String, Any?>, val id: Int)

    /**
     * A statusCode of 0 means no HTTP response was obtained: a precheck failed, or an I/O or key
     * error occurred. makeResponse keys on that value.
     */
    data class RPCResult(
            val statusCode: Int = 0,
            val reasonPhrase: String = "",
            val payload: String = "",
            val error: String = "",
            val etag: String = ""
    ) {
        /**
         * On 200 the error becomes whatever the payload's "error" holds, which is null when
         * absent, so a null error marks success. For example {"id":3,"result":{"a":1}} yields id
         * 3, that map as result, and error null.
         */
        fun makeResponse(): JSONRPCResponse {
            val response = JSONRPCResponse()
            when (statusCode) {
                0 -> {
                    response.error = "HTTP Connection failed: $error"
                    Ln.e(response.error)
                }
                -1 -> {
                    response.error = "HTTP timeout"
                    Ln.e(response.error)
                }
                // makeRequestOkHttp also reports a client-side socket timeout as 408, so both a
                // server 408 and a local timeout land here.
                HttpURLConnection.HTTP_CLIENT_TIMEOUT -> {
                    Ln.e("HTTP Timeout: $this")
                    response.error = "HTTP_TIMEOUT"
                }
                HttpURLConnection.HTTP_OK -> {
                    try {

                        // Malformed JSON throws from fromJson. A literal null body returns null
                        // and is routed to the same catch through the IllegalArgumentException.
                        val m = mapAdapter.fromJson(payload)
                        if (m != null) {
                            response.extarctResults(m)
                        } else {
                            throw IllegalArgumentException("Bad json")
                        }
                    } catch (e: Exception) {
                        Ln.i(e, "Parsing error!: $payload")
                        response.result = null
                        response.error = "JSON Parsing error: " + e.message
                    }
                }
                else -> {
                    // Every other code lands here, including 304 Not Modified sent after an
                    // If-None-Match ETag and every other code of 300 or above.
                    Ln.e("HTTP Error: $this")
                    response.error = "HTTP Error: $statusCode $error"
                }
            }
            return response
        }
    }

    @JsonClass(generateAdapter = true)
    data class MoshiRPCResponse(val id: Int, val result: Map<String, Any?>?, val error: String?)

    val mapAdapter by lazy {
        moshi.adapter<Map<String, Any?>>(Map::class.java)
    }

    class JSONRPCResponse {
        var id: Int = 0
        var result: Any? = null
        /**
         * Stays "Unknown error" until makeResponse overwrites it.
         */
        var error: String? = "Unknown error"

        fun getKey(key: String): Any? =
                resultAsJSONObject?.let { getKey(it, key) }

        fun extarctResults(t: Map<String, Any?>) {
            // A non-string "error" value, such as an object, throws ClassCastException, which
            // makeResponse reports as a JSON parsing error.
            error = getKey(t, "error") as String?
            try {
                // id is read as a number or a string: 7 or "7" gives 7, a missing id gives 404, a
                // non-numeric one like "abc" gives 503.
                val rawId = getKey(t, "id")
                // Moshi's map adapter reads JSON numbers as Double, so 7 arrives as 7.0. A
                // fractional id like 7.9 truncates to 7.
                id = if (rawId is Number) rawId.toInt() else (rawId as String? ?: "404").toInt()
            } catch (e: NumberFormatException) {
                id = 503
            }
            result = getKey(t, "result")
        }

        override fun toString(): String {
            return "JSONRPCResponse{" +
                    "id=$id" +
                    ", result=$result" +
                    ", error='$error'" +
                    '}'.toString()
        }

        /**
         * Only checks that result is a Map, without checking key types. Any other result type
         * gives null, and getKey returns null too.
         */
        val resultAsJSONObject
            get() = result as? Map<String, Any?>

        companion object {
            private fun getKey(map: Map<String, Any?>, key: String) =
                    map[key]
        }
    }

    /**
     * Reports failures through the returned RPCResult instead of throwing, for the exception types
     * caught below. Empty payload or URL returns statusCode 0 without a network call.
     */
    fun makeRequestOkHttp(url: String?, payload: String, etag: String = ""): RPCResult {
        if (payload.isEmpty()) {
            return RPCResult(error = "No payload")
        }

        if (url.isNullOrEmpty()) {
            return RPCResult(error = "No URI")
        }

        try {
            val request = Request.Builder().url(url)
                    .post(payload.toRequestBody(PTTBL.JSON))
            // Lets the server answer 304 when nothing changed since the ETag the caller kept from
            // an earlier call.
            if (etag.isNotEmpty()) {
                request.addHeader("If-None-Match", etag)
            }
            val resp = PTTBL.okHttpClientCall(request.build()).execute()
            // use closes the response after the body is read, on every branch.
            return resp.use {
                if (resp.code >= 300) {
                    RPCResult(
                            resp.code,
                            resp.message,
                            if (it.body != null) it.body!!.string() else "",
                            "Error from server: ${resp.code}, ${resp.message}"
                    )
                } else {
                    RPCResult(
                            resp.code,
                            resp.message,
                            if (it.body != null) it.body!!.string() else "",
                            etag = resp.header("ETag").orEmpty()
                    )
                }
            }
        } catch (bpe: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first to
            // be reported as 408 rather than as a generic I/O error.
            Ln.e(bpe, "SocketTimeoutException")
            return RPCResult(statusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT)
        } catch (ioe: IOException) {
            Ln.e(ioe, "IOException")
            return RPCResult(error = "I/O Error")
        } catch (ioe: KeyManagementException) {
            Ln.e(ioe, "Key mgmt exception")
            return RPCResult(error = "Key Management error")
        } catch (ioe: IllegalArgumentException) {
            // Request.Builder.url throws this for a malformed URL string.
            return RPCResult(error = "Error: " + ioe.message)
        }
    }

    fun buildRequest(method: String, parameters: Map<String, Any?>, id: Int): String {
        return moshi.adapter<RPCRequest>(RPCRequest::class.java)
                .toJson(RPCRequest(method, parameters, id)).also {
                    // Only the logged text is masked. The returned JSON still carries the real
                    // password.
                    Ln.d("Built request ${it.scrubPassword()}")
                }
    }

    private fun String.scrubPassword(): String {
        // Matches only the compact form "password":"value" with no spaces and no escaped quotes
        // inside the value, which is how Moshi writes by default.
        return replace("\"password\":\"[^\"]+\"".toRegex(), "\"password\":\"<****>\"")
    }
}
