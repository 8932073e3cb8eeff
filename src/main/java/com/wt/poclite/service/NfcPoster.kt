/*
 * Sends patrol checkpoint events (NFC tag reads, typed codes and photo links) as JSON POSTs to the
 * configured patrol server's NfcPost.php and checks each reply. All three posting methods share
 * one coroutine scope on the IO dispatcher and one job slot, so starting any post cancels the one
 * before it. A cancelled job then leaves the posting flag and error reporting to the newer job.
 * Only tag posts feed parsed replies into PatrolModel. getNextTagData is a separate pure helper
 * that picks the next route checkpoint from a server reply.
 */
package com.wt.poclite.service

import com.squareup.moshi.JsonDataException
import com.wt.poclite.model.PatrolModel
import com.wt.poclite.ui.R

import fi.wt.android.MyPhoneStateListener
import fi.wt.json.RPC

import java.io.IOException
import java.text.MessageFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import roboguice.util.Ln

object NfcPoster {
    /**
     * Mutable backing for posting; it is true while a request is in flight, and observers see only
     * the read-only view.
     */
    private val _posting = MutableStateFlow(false)
    val posting: StateFlow<Boolean> = _posting.asStateFlow()

    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Holds only the most recently launched post; each post method replaces it.
     */
    private var job: Job? = null

    /**
     * Does nothing when no patrol server is configured. result stays empty on success and holds an
     * error label otherwise; the coroutine writes it and the finally block reads it.
     */
    fun postTag(tagid: String, timestamp: Long = System.currentTimeMillis()) {
        val patrolServer = PTTPrefs.AppSettings.patrolServer ?: return

        var result = ""
        Ln.i("NFCDEBUG sending $tagid to $patrolServer/NfcPost.php")
        // Job.cancel does not interrupt a blocking execute call that is already running; the
        // isActive checks after the call discard that late response instead.
        job?.let { j ->
            j.cancel()
        }
        // Clears the model before the new request, so until the reply arrives it holds no earlier
        // patrol result.
        PatrolModel.updatePatrolData(null)

        job = scope.launch {
            val postdata = NfcPostRequest(
                uid = PTTPrefs.myUserID,
                password = PTTPrefs.password,
                iccid = MyPhoneStateListener.iccid.value ?: "",
                installid = "i${PTTPrefs.installationID}",
                request = "NfcPost",
                timestamp = timestamp,
                tagid = tagid
            )
            // An unknown iccid has already been sent as an empty string, and installid carries an
            // "i" prefix.
            val json = RPC.moshi.adapter(NfcPostRequest::class.java).toJson(postdata)
            val body = json.toRequestBody(PTTBL.JSON)
            val request = Request.Builder()
                .url("$patrolServer/NfcPost.php")
                .post(body)
                .build()
            // raw response text, kept apart from the error result
            var responseText = ""

            try {
                // The flag is set inside try so that the finally block can reset it on every
                // outcome.
                _posting.value = true

                PTTBL.okHttpClientCall(request).execute().use { response ->
                    if (!isActive) {
                        // The response arrived after this job was cancelled, so the body is not
                        // read and the model is left alone.
                        Ln.d("post no longer active")
                    } else {
                        // A non-2xx status becomes an IOException, which is reported as "Network
                        // Error".
                        if (!response.isSuccessful) throw IOException("Unexpected code ${response}")

                        // The body can be read only once, so it is kept here, where the
                        // JsonDataException handler can log it.
                        responseText = response.body!!.string()

                        // A reply whose event is MAINTENANCE_PATROL_ACTION goes to
                        // updatePatrolActions, and any other reply goes to updatePatrolData. A
                        // JSON null body parses to null and throws "Bad body". Malformed JSON
                        // throws Moshi's JsonEncodingException, which is an IOException, so it
                        // also yields "Network Error"; only type mismatches reach the "Parsing
                        // Error" branch.
                        RPC.moshi.adapter(ActivePatrolData::class.java)
                            .fromJson(responseText)?.let { res ->
                                if (res.event == "MAINTENANCE_PATROL_ACTION") {
                                    Ln.d("New patrol action")
                                    PatrolModel.updatePatrolActions(res)
                                } else {
                                    PatrolModel.updatePatrolData(res)
                                }
                                Ln.d("NFCDEBUG BODY $responseText")
                                Ln.d("NFCDEBUG result $res")
                            } ?: throw IOException("Bad body $responseText")
                    }
                }

            } catch (e: IOException) {
                Ln.e(e, "NFCDEBUG post failed")
                result = "Network Error"
            } catch (e: JsonDataException) {
                Ln.e(e, "NFCDEBUG bad json or wrong pasword: $responseText")
                result = "Parsing Error"
            } catch (e: ExceptionInInitializerError) {
                // Only a toast is shown here; result stays empty, so no error data is pushed to
                // the model.
                Ln.e(e, "Too old device?")
                PTTListeners.showToast(R.string.NotSupportedOnDevice)
            } finally {
                // A cancelled job skips all of this, so it cannot clear the flag or push an error
                // while the newer post is still running.
                if (!isActive) {
                    Ln.i("another post going on")
                } else {
                    _posting.value = false
                    if (result.isNotEmpty()) {
                        // The failure reaches the UI as an ActivePatrolData that carries only the
                        // error label.
                        PatrolModel.updatePatrolData(
                            ActivePatrolData(
                                 error = result
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Follows the same flow as postTag with request "CodePost", with some differences. It leaves
     * the model untouched before sending. The parsed reply is only logged, and a failure is shown
     * as a toast instead of as model data.
     */
    fun postCode(tagid: String, timestamp: Long = System.currentTimeMillis()) {
        val patrolServer = PTTPrefs.AppSettings.patrolServer ?: return

        var result = ""
        Ln.i("CODEDEBUG sending $tagid to $patrolServer/NfcPost.php")
        job?.let { j ->
            j.cancel()
        }

        job = scope.launch {
            val postdata = NfcPostRequest(
                uid = PTTPrefs.myUserID,
                password = PTTPrefs.password,
                iccid = MyPhoneStateListener.iccid.value ?: "",
                installid = "i${PTTPrefs.installationID}",
                request = "CodePost",
                timestamp = timestamp,
                tagid = tagid
            )
            val json = RPC.moshi.adapter(NfcPostRequest::class.java).toJson(postdata)
            val body = json.toRequestBody(PTTBL.JSON)
            val request = Request.Builder()
                .url("$patrolServer/NfcPost.php")
                .post(body)
                .build()
            // raw response text, kept apart from the error result
            var responseText = ""

            try {
                _posting.value = true

                PTTBL.okHttpClientCall(request).execute().use { response ->
                    if (!isActive) {
                        Ln.d("post no longer active")
                    } else {
                        if (!response.isSuccessful) throw IOException("Unexpected code ${response}")

                        responseText = response.body!!.string()

                        // Parsing here only checks that the reply is a non-null ActivePatrolData;
                        // the result is not stored.
                        RPC.moshi.adapter(ActivePatrolData::class.java)
                            .fromJson(responseText)?.let { res ->

                                Ln.d("CODEDEBUG BODY $responseText")
                                Ln.d("CODEDDEBUG result $res")
                            } ?: throw IOException("Bad body $responseText")
                    }
                }

            } catch (e: IOException) {
                Ln.e(e, "CODEDEBUG post failed")
                result = "Network Error"
            } catch (e: JsonDataException) {
                Ln.e(e, "CODEDEBUG bad json or wrong pasword: $responseText")
                result = "Parsing Error"
            } catch (e: ExceptionInInitializerError) {
                Ln.e(e, "Too old device?")
                PTTListeners.showToast(R.string.NotSupportedOnDevice)
            } finally {
                if (!isActive) {
                    Ln.i("another post going on")
                } else {
                    _posting.value = false
                    if (result.isNotEmpty()) {
                        // MessageFormat fills the UploadFailed pattern with the label, for example
                        // "Network Error".
                        PTTListeners.showToast("${MessageFormat.format(PTTService.service.getString(R.string.UploadFailed), result)}")
                    }
                }
            }
        }
    }


    /**
     * Builds its body from a plain map, so iccid is passed on as is, without the empty-string
     * default. Success or failure is reported by toast.
     */
    fun postPhoto(tagid: String, photolink: String, timestamp: Long = System.currentTimeMillis()) {
        val patrolServer = PTTPrefs.AppSettings.patrolServer ?: return

        var result = ""
        // Cleared only on ExceptionInInitializerError, so that case gets neither an error nor a
        // "done" toast.
        var supported = true
        Ln.i("NFCDEBUG sending Photo for $tagid to $patrolServer/NfcPost.php")
        job?.let { j ->
            j.cancel()
        }

        job = scope.launch {
            val postdata = mapOf(
                "uid" to PTTPrefs.myUserID,
                "password" to PTTPrefs.password,
                "iccid" to  MyPhoneStateListener.iccid.value,
                "installid" to  "i${PTTPrefs.installationID}",
                "request" to  "NfcPostPhoto",
                "tagid" to  tagid,
                "timestamp" to  timestamp,
                "photolink" to  photolink
            )

            val json = RPC.moshi.adapter(Map::class.java).toJson(postdata)
            val body = json.toRequestBody(PTTBL.JSON)
            val request = Request.Builder()
                .url("$patrolServer/NfcPost.php")
                .post(body)
                .build()
            // raw response text, kept apart from the error result
            var responseText = ""
            try {
                _posting.value = true

                PTTBL.okHttpClientCall(request).execute().use { response ->
                    if (!isActive) {
                        Ln.d("post no longer active")
                    } else {
                        if (!response.isSuccessful) throw IOException("Unexpected code ${response}")

                        responseText = response.body!!.string()

                        // The reply only has to parse as some non-null JSON object; its contents
                        // are ignored.
                        RPC.moshi.adapter(Map::class.java)
                            .fromJson(responseText)?.let { res ->
                                Ln.d("NFCDEBUG BODY $responseText")
                                Ln.d("NFCDEBUG result $res")
                            } ?: throw IOException("Bad body $responseText")
                    }
                }

            } catch (e: IOException) {
                Ln.e(e, "NFCDEBUG post failed")
                result = "Network Error"
            } catch (e: JsonDataException) {
                Ln.e(e, "NFCDEBUG bad json or wrong pasword: $responseText")
                result = "Parsing Error"
            } catch (e: ExceptionInInitializerError) {
                Ln.e(e, "Too old device?")
                supported = false
                PTTListeners.showToast(R.string.NotSupportedOnDevice)
            } finally {
                if (!isActive) {
                    Ln.i("another post going on")
                } else {
                    _posting.value = false
                    // On failure the error label goes both to the model and to a toast.
                    if (result.isNotEmpty()) {
                        PatrolModel.updatePatrolData(
                            ActivePatrolData(
                                error = result
                            )
                        )
                        PTTListeners.showToast("${MessageFormat.format(PTTService.service.getString(R.string.UploadFailed), result)}")
                    } else if (supported) {
                        PTTListeners.showToast(R.string.UploadDone)
                    }
                }
            }
        }
    }


    /**
     * Returns null when the reply has no routedata. END_ROUTE yields a placeholder tag with an
     * empty tagid. When the posted tag equals starttag, the first route entry is returned, or null
     * if the route is empty. Otherwise the result depends on the first open entry (exit == 0).
     * Example: route [A exit 5, B exit 0, C]. Posting B gives B, because it is still open. Posting
     * A gives B, the entry after A. Posting C gives null, because C is last.
     */
    fun getNextTagData(resp: ActivePatrolData): ActivePatrolTag? {
        val route = resp.routedata ?: return null
        if (resp.event == "END_ROUTE") {
            return ActivePatrolTag(tagid = "", tagname = "Route Finished", message = "Route Finished")
        } else if (resp.postedtag == resp.starttag) {
            return route.firstOrNull() ?: return null
        } else {
            // -1 when every entry has a nonzero exit.
            val now = route.indexOfFirst { it.exit == 0L }
            val posted = route.indexOfFirst { it.tagid == resp.postedtag }
            // A posted tag that is not on the route yields no next tag.
            if (posted == -1) return null

            return if (now == posted) {
                route[posted]
            } else if (posted == route.lastIndex) {
                null
            } else {
                route[posted + 1]
            }
        }
    }
}
