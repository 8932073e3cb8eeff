/*
 * Plays an audio greeting when the user joins a non-broadcast group whose join greeting is an http
 * URL ending in .opus. Join-progress events record which group is being joined, and join events
 * call startPlaying. startPlaying skips a group it greeted last, then plays a cached copy from the
 * app's joingreetings directory or downloads it with OkHttp, saves it and plays it. If the
 * download fails it streams from the URL instead. One MediaPlayer is reused, and onPrepared starts
 * sound only if the group is still the one being joined and is joined.
 */
package com.wt.poclite.service

import android.content.Context
import android.media.MediaPlayer

import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import roboguice.util.Ln

class GroupGreeter(val service: PTTService) {
    private var player: MediaPlayer? = null
    /**
     * Id of the last non-broadcast group reported as joining; onPrepared compares against it so a
     * greeting finishing preparation after the user moved to another group stays silent.
     */
    private var latestJoinGroupProgress: String = ""
    /**
     * Only the most recent group is remembered, so joining A, then B, then A again plays A's
     * greeting twice.
     */
    private var latestGreetedGroup: String = ""

    init {
        PTTListeners.joinGroupProgress.launchOnEach(service) { groupId ->
            Ln.d("GroupGreeter: joinGroupProgress event received")
            // Unknown group ids are ignored and leave the previous value in place.
            val group = ContactList.getGroup(groupId) ?: return@launchOnEach
            if (group.isBroadcast) {
                return@launchOnEach
            }
            latestJoinGroupProgress = groupId
        }

        PTTListeners.joinGroup.launchOnEach(service) { group: PTTGroup ->
            Ln.d("GroupGreeter: joinGroup event received " + group.id + ", greeting: " + group.joingreeting)
            if (group.isBroadcast) {
                return@launchOnEach
            }
            val greeting = group.joingreeting ?: return@launchOnEach
            startPlaying(greeting, group.id)
        }
    }

    fun start() {
    }

    private fun startPlaying(greeting: String, groupId: String) {
        if (!PTTPrefs.PREF_groupGreeting.value) {
            return
        }
        // The cache file name is the text after the last slash, so a URL whose path ends in
        // greetings/hello.opus is stored as hello.opus.
        if (!greeting.startsWith("http") || !greeting.endsWith(".opus")) {
            Ln.e("Invalid URL for group greeting: " + greeting)
            return
        }
        val file = greeting.substringAfterLast("/")

        if (file.isBlank()) {
            Ln.e("Invalid file name for group greeting: " + file)
            return
        }
        // The group is marked as greeted before playback succeeds, so a failed download or
        // playback is not retried on rejoining the same group.
        if (latestGreetedGroup == groupId) {
            Ln.d("Already greeted group " + groupId + ", not re-playing")
            return
        } else {
            latestGreetedGroup = groupId
        }
        val existingFile = File(storageDir(service), file)

        // A zero-length file counts as missing and is downloaded again, overwriting it.
        if (existingFile.exists() && existingFile.length() > 0) {
            Ln.d("Group join greeting file already exists as: " + existingFile)
            playWithMediaPlayerFromFile(existingFile, groupId)
            return
        }

        downloadIntoCacheAndPlay(greeting, groupId)
    }

    private fun playWithMediaPlayer(url: String, groupId: String) {
        // reset returns a used player to the idle state, which setDataSource requires.
        if (player == null) {
            player = MediaPlayer()
        } else {
            player?.reset()
        }
        try {
            player?.apply {
                setAudioStreamType(PTTPrefs.playbackStreamType)
                setDataSource(url)
                prepareAsync()
                // Preparation does not start playback; onPrepared decides whether to call start.
                setOnPreparedListener { onPrepared(it, groupId) }
            }
        } catch (e: Exception) {
            Ln.e(e, "Error starting group greeting playback")
            // Releasing and clearing the player makes the next call build a fresh one.
            player?.release()
            player = null
        }
    }

    /**
     * Same setup as playWithMediaPlayer, but it reads the cached local file.
     */
    fun playWithMediaPlayerFromFile(file: File, groupId: String) {
        if (player == null) {
            player = MediaPlayer()
        } else {
            player?.reset()
        }
        try {
            player?.apply {
                setAudioStreamType(PTTPrefs.playbackStreamType)
                setDataSource(file.absolutePath)
                prepareAsync()
                setOnPreparedListener { onPrepared(it, groupId) }
            }
        } catch (e: Exception) {
            Ln.e(e, "Error starting group greeting playback from file")
            player?.release()
            player = null
        }
    }

    private fun downloadIntoCacheAndPlay(url: String, groupId: String) {
        Ln.d("Downloading greeting from $url")

        val request =
            Request.Builder()
                .url(url)
                .build()

        // OkHttp runs these callbacks off the main thread, so the player is always driven from a
        // Main-dispatcher coroutine.
        PTTBL.okHttpClientCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Ln.e(e, "Download failed")
                CoroutineScope(Dispatchers.Main).launch {
                    playWithMediaPlayer(url, groupId)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!response.isSuccessful) {
                        Ln.e("Download failed with code: ${response.code}")
                        CoroutineScope(Dispatchers.Main).launch {
                            playWithMediaPlayer(url, groupId)
                        }
                        return
                    }
                    // The name comes from the final request's URL path segment, still
                    // percent-encoded.
                    val name = response.request.url.encodedPathSegments.last()
                    if (name.isBlank()) {
                        Ln.e("Invalid file name for group greeting: " + name)
                        // A blank name ends the attempt with no playback, unlike the failure
                        // branches, which fall back to streaming.
                        return
                    }
                    val file = File(storageDir(service), name)
                    Ln.d("Talkburst file name: " + name)
                    // The whole body is read into memory before being written to the file.
                    val body = response.body!!.bytes()
                    Ln.d("Read " + body.size + " audio bytes")
                    // write download to file and play
                    FileOutputStream(file).use {
                        it.write(body)
                    }
                    val fileLength = file.length()
                    Ln.d("Group greeting file saved to: " + file + " size " + fileLength)
                    CoroutineScope(Dispatchers.Main).launch {
                        Ln.d("Playing group greeting from file: " + file)
                        playWithMediaPlayerFromFile(file, groupId)
                    }
                }
            }
        })
    }

    private fun onPrepared(mp: MediaPlayer, groupId: String) {
        // Example: a greeting for group A prepared after progress switched to B is skipped, and so
        // is A's greeting if A is no longer joined.
        if (latestJoinGroupProgress == groupId) {
            Ln.d("Starting group greeting playback for group: " + groupId)
            val group = ContactList.getGroup(groupId)
            if (group != null && group.isJoined) {
                mp.start()
            } else {
                Ln.d("Group greeting playback skipped for group: " + groupId + ", not joined")
            }
        } else {
            Ln.d("Skipping group greeting playback for group: " + groupId + ", joining some other group already")
        }
    }

    companion object {
        /**
         * The directory is created on each call if it is absent; the result of mkdirs is not
         * checked.
         */
        private fun storageDir(context: Context): File {
            val file = File(context.filesDir, "joingreetings")
            file.mkdirs()
            return file
        }
    }
}
