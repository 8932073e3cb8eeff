/*
 * Builds picker intents and read-permission names for choosing media, and posts audio, image,
 * video, log and ICCID data over HTTP to scripts under the configured web root. Each media upload
 * runs the request through the shared client call, checks for HTTP success, then parses the body
 * as an RPC response. An "error" there aborts the upload, and a "result" map supplies the
 * "fullsize" and "thumb" references. Image, video and content-uri audio uploads turn those
 * references into a text message sent through the given service to a group or unencrypted user
 * target; images can instead be posted as an NFC patrol photo. Progress is exposed through state
 * flows that are set before the request and reset in finally blocks, and log uploads report
 * through a single-event state flow. Most uploads run in a fresh IO coroutine and return at once;
 * only uploadICCID suspends and returns its outcome.
 */
package com.wt.poclite.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore

import com.wt.poclite.applentiui.ChangePasswordFragment
import com.wt.poclite.model.SingleEvent
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.R
import com.wt.poclite.ui.TalkTarget

import fi.wt.json.RPC

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.MessageFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.BufferedSink
import okio.source

import roboguice.util.Ln

// handles uploads to the server web root (uploadvid.php, uploadimg.php, uploadaudio.php, uploadiccid.php, uploadlog.php)
// media uploads send the uid with X-WT-UID header and password with X-WT-PW header
object MediaUploader {

    /**
     * Set to true by uploadAudio just before its request and back to false in its finally block,
     * after both success and failure.
     */
    val ongoingAudioUpload by lazy { MutableStateFlow(false) }
    /**
     * Shared by image, video and content-uri audio uploads: each sets it to true before its
     * request and to false when it ends, so the last upload to finish decides its value.
     */
    val ongoingMediaUpload by lazy { MutableStateFlow(false) }

    /**
     * Written only by uploadAudio when a response carries a result map: it takes the "fullsize"
     * entry if that is a String, otherwise null. Failed uploads leave the previous value in place.
     */
    var uploadedFile: String? = null

    /**
     * uploadLog emits UPLOADING before the request, then UPLOAD_FINISHED on a 2xx response or
     * ERROR on an IOException.
     */
    enum class UploadState { NOT_UPLOADING, UPLOADING, ERROR, UPLOAD_FINISHED }

    /**
     * Null until the first log upload; each later update wraps the state in a new SingleEvent.
     */
    val logUploadState by lazy { MutableStateFlow<SingleEvent<UploadState>?>(null) }


    /**
     * When openDocument is true, the document picker is limited to local, openable images;
     * otherwise the gallery pick action queries the external image store. Either way, the caller
     * gets a content uri back in the result.
     */
    fun galleryImagePickIntent(openDocument:Boolean) : Intent {
        if(openDocument) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type="image/*"
            return intent
        }
        else {
            return Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        }
    }
    /**
     * Uses the document picker in every case, limited to local openable audio; the resulting
     * content uri suits uploadAudioUri, which reads through the content resolver.
     */
    fun audioPickIntent() : Intent{
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type="audio/*"
        return intent
    }

    /**
     * Mirrors galleryImagePickIntent for video: true selects the document picker, false selects
     * the video media store pick.
     */
    fun galleryVideoPickIntent(openDocument:Boolean) : Intent {
        if(openDocument) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type="video/*"
            return intent
        }
        else
        return Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
    }

    /**
     * From API 33 (Tiramisu), reading is split into per-media permissions, so newer devices ask
     * for the image permission and older ones fall back to the broad external storage read.
     */
    val readImagesPermission: String get() {
        return if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else
            Manifest.permission.READ_EXTERNAL_STORAGE
    }

    /**
     * Same version split as readImagesPermission, for video.
     */
    val readVideosPermission: String get() {
        return if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_VIDEO
        else
            Manifest.permission.READ_EXTERNAL_STORAGE
    }

    /**
     * Same version split as readImagesPermission, for audio.
     */
    val readAudioPermission: String get() {
        return if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_AUDIO
        else
            Manifest.permission.READ_EXTERNAL_STORAGE
    }

    /**
     * On API 33 and later, all three media permissions are requested, plus the user-selected
     * visual access permission given as a literal string. Older devices need the single storage
     * permission for every media type.
     */
    val readBothPermissions : Array<String> get() {
        return if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO,
                "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        else
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Uploads a local file by path as AMR audio and records the server reference in uploadedFile
     * instead of messaging anyone. It returns the launched Job, so callers can wait for it or
     * cancel it.
     */
    fun uploadAudio(fileName : String) = CoroutineScope(Dispatchers.IO).launch {
        val requestBody = File(fileName).asRequestBody("audio/amr".toMediaTypeOrNull())
        try {
            // The user ID and password are read from preferences at upload time and sent as
            // headers; the script path is appended to the configured web root.
            val request = Request.Builder().header("X-WT-UID", PTTPrefs.myUserID).header("X-WT-PW", PTTPrefs.password).url(PTTPrefs.AppSettings.webRoot+"/uploadaudio.php").post(requestBody).build()
            ongoingAudioUpload.value = true
            // execute blocks the IO thread until the response arrives, and use closes the response
            // even when a throw below leaves the block.
            PTTBL.okHttpClientCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")

                // parse the response as an RPC response with "error" and "result"
                val mapJson = response.body?.string()
                if(mapJson!=null) {
                    Ln.d("RESP $mapJson")
                    val mapObject = RPC.moshi.adapter(RPC.MoshiRPCResponse::class.java).fromJson(mapJson)
                    // If parsing yields null, the upload ends quietly, with no toast and no stored
                    // value.
                    if (mapObject != null) {
                        if (mapObject.error != null) {
                            // Raising a server-side error as an IOException routes it to the same
                            // catch as HTTP failures, so the user sees the same toast.
                            throw IOException("Upload failed " + mapObject.error)
                        }
                        mapObject.result?.let {
                            // as? keeps only string values, so a number or a missing key stores
                            // null.
                            uploadedFile = it["fullsize"] as? String
                            Ln.d("RESULT $it")
                        }
                    }
                }
            }
        }
        catch (exception:IOException) {
            Ln.e(exception, "Upload failed")
            // This passes the resource id directly; the uri-based uploads instead format the same
            // string with MessageFormat.
            PTTListeners.showToast(R.string.UploadFailed)
        }
        finally {
            // Runs after both success and failure so progress indicators are released.
            ongoingAudioUpload.value = false
        }
    }

    /**
     * Returns at once. The file is posted to uploadimg.php, and when the result holds both
     * references, a message is sent to the target or posted for NFC patrol.
     */
    fun uploadImage(file: File, target: TalkTarget?, service:PTTService) {
        Ln.d("IMGDEBUG uri $file $target")
        target ?: return // if target is null, do not upload

        CoroutineScope(Dispatchers.IO).launch {
            // The content type is fixed to image/jpeg, whatever the file actually holds.
            val requestBody = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
            try {
                val request = Request.Builder().url(PTTPrefs.AppSettings.webRoot+"/uploadimg.php")
                    .header("X-WT-UID", PTTPrefs.myUserID)
                    .header("X-WT-PW", PTTPrefs.password).post(requestBody).build()
                ongoingMediaUpload.value = true
                PTTBL.okHttpClientCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")

                    // parse the response as an RPC response with "error" and "result"
                    val mapJson = response.body?.string()
                    if (mapJson != null) {
                        Ln.d("IMGDEBUG $mapJson")
                        val mapObject = RPC.moshi.adapter(RPC.MoshiRPCResponse::class.java).fromJson(mapJson)

                        if (mapObject != null) {
                            if (mapObject.error != null) {
                                throw IOException("Upload failed " + mapObject.error)
                            }
                            mapObject.result?.let {
                                val fullSize = it["fullsize"]
                                val thumb = it["thumb"]
                                // Both keys must be present; a result with only fullsize sends
                                // nothing. Example: fullsize "a.jpg" and thumb "a_t.jpg" produce
                                // "IMG_WITH_THUMB a.jpg a_t.jpg", using each value's toString.
                                if (fullSize != null && thumb != null) {
                                    val msg = "IMG_WITH_THUMB " + fullSize + " " + thumb

                                    // The branches are checked in this order and only the first
                                    // match acts; a target matching none of them gets no message,
                                    // although the file is already uploaded.
                                    if(target.isGroup) {
                                        service.sendGroupMessage(target.uri(), msg)
                                    }
                                    else if(target.isUnencryptedUser) {
                                        service.sendOneToOneMessage(target.uri(), msg)
                                    }
                                    else if(target.isNfcPatrol) {
                                        // NFC patrol targets get only the full-size reference,
                                        // posted for the target's user, rather than a chat
                                        // message.
                                        NfcPoster.postPhoto(target.nai.user, fullSize.toString())
                                    }
                                }
                            }
                        }

                    }
                }
            } catch (exception: IOException) {
                // Unlike the other media uploads, an image failure is only logged, with no toast.
                Ln.e(exception, "UPDEBUG image upload failed")
            } finally {
                ongoingMediaUpload.value = false
            }
        }
    }

    /**
     * Wraps an already opened descriptor as a request body. The body closes the descriptor once it
     * is written, and callers may also close it after the request has ended.
     */
    private fun createUploadBody(mediaType:MediaType?, descriptor:ParcelFileDescriptor): RequestBody {
        // Reads straight from the descriptor, so content uris that have no file path can be
        // streamed without a temporary copy.
        return object : RequestBody() {
            override fun contentType(): MediaType? {
                return mediaType
            }

            /**
             * statSize is the byte length of a regular file and -1 when the descriptor is not one;
             * OkHttp treats -1 as an unknown length.
             */
            override fun contentLength(): Long {
                Ln.d("VIDEBUG contentLength ${descriptor.statSize}")
                return descriptor.statSize
            }

            /**
             * writeAll pulls from the descriptor's current position until the end of the stream.
             */
            override fun writeTo(sink: BufferedSink) {
                Ln.d("VIDEBUG writing to sink")
                // streams the descriptor's content to the server, the stream closes the descriptor when closed
                 sink.writeAll(ParcelFileDescriptor.AutoCloseInputStream(descriptor).source())
            }
        }
    }

    // audio uploads from a content uri
    fun uploadAudioUri(uri: Uri, target: TalkTarget?, service:PTTService) {

        Ln.d("AUDDEBUG uri $uri $target")

        target ?: return // if target is null, do not upload

        // The uri is opened on the calling thread, before any coroutine starts, so permission and
        // missing-file errors can be shown with their messages and the method returns without
        // launching.
        val descriptor = try {
            service.contentResolver.openFileDescriptor(uri,"r")
        }
        catch(e:SecurityException) {
            Ln.e(e, "AUDDEBUG failed to open audio")
            // MessageFormat fills the UploadFailed pattern with the exception message, or with the
            // exception's type name when the message is null.
            PTTListeners.showToast(MessageFormat.format(service.getString(R.string.UploadFailed), e.message?:"SecurityException"))
            return
        }
        catch(e:FileNotFoundException) {
            Ln.e(e, "AUDDEBUG failed to open audio")
            PTTListeners.showToast(MessageFormat.format(service.getString(R.string.UploadFailed), e.message?:"FileNotFoundException"))
            return
        }
        // openFileDescriptor may return null; the upload then stops without any message.
        if(descriptor == null) {
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The type is sent as audio/unknown because the clip's format is not inspected; a
                // successful result leads to a "WT_AUDIO_CLIP <fullsize>" message.
                val requestBody = createUploadBody("audio/unknown".toMediaTypeOrNull(), descriptor)
                val request = Request.Builder().header("X-WT-UID", PTTPrefs.myUserID).header("X-WT-PW", PTTPrefs.password).url(PTTPrefs.AppSettings.webRoot+"/uploadaudio.php").post(requestBody).build()
                ongoingMediaUpload.value = true
                PTTBL.okHttpClientCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")

                    // parse the response as an RPC response with "error" and "result"
                    val mapJson = response.body?.string()
                    if(mapJson!=null) {
                        Ln.d("AUDDEBUG $mapJson")
                        val mapObject = RPC.moshi.adapter(RPC.MoshiRPCResponse::class.java).fromJson(mapJson)
                        if (mapObject != null) {
                            if (mapObject.error != null) {
                                throw IOException("Upload failed " + mapObject.error)
                            }
                            mapObject.result?.let {
                                // This local value shadows the object's uploadedFile property, so
                                // this path leaves the property unchanged.
                                val uploadedFile = it["fullsize"]
                                if(uploadedFile != null) {
                                    val msg = "WT_AUDIO_CLIP " + uploadedFile
                                    // Only group and unencrypted user targets get the message; NFC
                                    // patrol targets are skipped on this path.
                                    if(target.isGroup) {
                                        service.sendGroupMessage(target.uri(), msg)
                                    }
                                    else if(target.isUnencryptedUser) {
                                        service.sendOneToOneMessage(target.uri(), msg)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (exception: IOException) {
                Ln.e(exception, "Upload failed")
                PTTListeners.showToast(R.string.UploadFailed)
            }
            finally {
                // The coroutine closes the descriptor once the request has succeeded or failed, as
                // the body's documentation allows.
                descriptor.close()
                ongoingMediaUpload.value = false
            }
        }
    }

    // video uploads
    fun uploadVideo(uri: Uri, target: TalkTarget?, service:PTTService) {

        Ln.d("VIDEBUG uri $uri $target")

        target ?: return // if target is null, do not upload

        // Follows the same open-then-launch pattern as uploadAudioUri, so open failures are
        // reported before any coroutine starts.
        val descriptor = try {
            service.contentResolver.openFileDescriptor(uri,"r")
        }
        catch(e:SecurityException) {
            Ln.e(e, "VIDEBUG failed to open video")
            PTTListeners.showToast(MessageFormat.format(service.getString(R.string.UploadFailed), e.message?:"SecurityException"))
            return
        }
        catch(e:FileNotFoundException) {
            Ln.e(e, "VIDEBUG failed to open video")
            PTTListeners.showToast(MessageFormat.format(service.getString(R.string.UploadFailed), e.message?:"FileNotFoundException"))
            return
        }
        if(descriptor == null) {
            return
        }

        CoroutineScope(Dispatchers.IO).launch {

            // Wrapping the descriptor does no IO; its bytes are read while execute runs below.
            val requestBody = createUploadBody("video/mp4".toMediaTypeOrNull(), descriptor)
            try {
                val request = Request.Builder().url(PTTPrefs.AppSettings.webRoot+"/uploadvid.php")
                    .header("X-WT-UID", PTTPrefs.myUserID)
                    .header("X-WT-PW", PTTPrefs.password).post(requestBody).build()
                ongoingMediaUpload.value = true
                PTTBL.okHttpClientCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")

                    // parse the response as an RPC response with "error" and "result"
                    val mapJson = response.body?.string()
                    if(mapJson!=null) {
                        Ln.d("VIDEBUG $mapJson")
                        val mapObject = RPC.moshi.adapter(RPC.MoshiRPCResponse::class.java).fromJson(mapJson)
                        if (mapObject != null) {
                            if (mapObject.error != null) {
                                throw IOException("Upload failed " + mapObject.error)
                            }
                            mapObject.result?.let {
                                val fullSize = it["fullsize"]
                                val thumb = it["thumb"]
                                if(fullSize != null && thumb != null) {
                                    // Uses the same two-reference format as images but with the
                                    // VID_WITH_THUMB prefix; NFC patrol targets get nothing.
                                    val msg = "VID_WITH_THUMB " + fullSize + " " + thumb

                                    if(target.isGroup) {
                                        service.sendGroupMessage(target.uri(), msg)
                                    }
                                    else if(target.isUnencryptedUser) {
                                        service.sendOneToOneMessage(target.uri(), msg)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (exception: IOException) {
                Ln.e(exception, "Upload failed")
                PTTListeners.showToast(R.string.UploadFailed)
            }
            finally {
                descriptor.close()
                ongoingMediaUpload.value = false
            }
        }
    }

    /**
     * Returns false without launching when no web root is configured, otherwise true once the
     * upload is launched; the outcome arrives only through logUploadState. Unlike the media
     * uploads, it sends no UID or password headers.
     */
    fun uploadLog(file:File):Boolean {
        if(PTTPrefs.AppSettings.webRoot.isBlank()) {
            return false
        }

        CoroutineScope(Dispatchers.IO).launch {
            val requestBody = file.asRequestBody("application/gzip".toMediaTypeOrNull())

            try {
                val request = Request.Builder().url(PTTPrefs.AppSettings.webRoot+"/uploadlog.php").post(requestBody).build()
                // UPLOADING is emitted only after the request is built, inside the try.
                logUploadState.value = SingleEvent(UploadState.UPLOADING)
                PTTBL.okHttpClientCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    // The body is read only for logging, which drains it before use closes the
                    // response.
                    Ln.d("UPDEBUG received ${response.body?.string()}")
                    logUploadState.value = SingleEvent(UploadState.UPLOAD_FINISHED)
                }
            } catch (exception: IOException) {
                Ln.e(exception, "UPDEBUG log upload failed")
                // Any IOException, including the one thrown above for a non-2xx status, maps to
                // ERROR.
                logUploadState.value = SingleEvent(UploadState.ERROR)
            }
        }
        return true
    }


    /**
     * Returns a pair of success flag and message: false with "no value" for a blank ICCID, false
     * with the exception text on an IO failure, or true with the localized account-requested
     * string. Only the network call moves to the IO dispatcher.
     */
    suspend fun uploadICCID(iccid:String, context:Context):Pair<Boolean, String> {
        if(iccid.isBlank()) {
            return Pair(false, "no value")
        }

        // username/domain used for iccid upload, values being entered or a forced domain take precedence over the saved settings
        val prefDomain = PTTPrefs.getAuthDomain()
        val prefUser = PTTPrefs.getString(PTTPrefs.PREF_user)
        // Domain precedence is the forced flavor domain, then the one being entered, then, through
        // the blank check below, the saved auth domain. Example: with no forced domain, an entered
        // "x" and a saved "y", the result is "x"; if nothing is entered, it is "y".
        val domainName = FlavorConfigBase.FORCED_REQUESTED_DOMAIN ?: ChangePasswordFragment.domainNameInProgress ?: ""
        val userName = ChangePasswordFragment.userNameInProgress ?: ""
        Ln.d("ICCID upload prefdomain $prefDomain prefuid $prefUser pd $domainName pu $userName")
        // A blank in-progress name falls back to the saved user preference.
        val uid = if(userName.isNotBlank()) userName else prefUser
        val domain = if(domainName.isNotBlank()) domainName else prefDomain

        val jsonRaw = mapOf("iccid" to iccid, "uid" to uid, "domain" to domain)
        val jsonString = RPC.moshi.adapter(Map::class.java).toJson(jsonRaw)

        // The body is JSON text but is sent with the text/plain content type.
        val requestBody = jsonString.toRequestBody("text/plain".toMediaTypeOrNull())

        // Without a web root, the URL is built from the saved server address under /xdm/android
        // and passed through transformUrl before the request is sent.
        val webRoot =
            if(PTTPrefs.AppSettings.webRoot.isNotBlank())
                PTTPrefs.AppSettings.webRoot + "/uploadiccid.php"
            else
                PTTPrefs.AppSettings.transformUrl("https://" + PTTPrefs.getString(PTTPrefs.PREF_serverAddress) + "/xdm/android/uploadiccid.php")
        Ln.i("UPDEBUG sending iccid to $webRoot")
        val request = Request.Builder().url(webRoot).post(requestBody).build()
        return withContext(Dispatchers.IO) {
            try {
                PTTBL.okHttpClientCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    Ln.d("UPDEBUG received ${response.body?.string()}")
                    // Any 2xx response counts as success; the body is logged but not inspected.
                    Pair(true, context.getString(R.string.new_account_requested))
                }
            } catch (exception: IOException) {
                Ln.e(exception, "UPDEBUG iccid upload failed to $webRoot, if it's because of TLS error despite http url there could be a redirect to https in the web server")
                // When localizedMessage is null, the failure is returned with an empty message.
                Pair(false, exception.localizedMessage ?: "")
            }
        }
    }
}
