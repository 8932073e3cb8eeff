/*
 * Builds and plays back a history of recorded talkburst audio files. initWith sets a user or group
 * filter and scans the recorder's storage directory off the main thread. updateFiles turns each
 * matching file name into a HistoryItem and keeps at most the newest 50, which are published
 * through tbList, newest first. onRecordFileClosed adds new recordings at the head of that list.
 * Playback uses a single MediaPlayer at a time: each start releases the previous one, and while
 * playingAll is set, finishing one item starts the next in tbList order.
 */
package com.wt.poclite.model

import android.app.Application
import android.media.MediaPlayer
import android.text.format.Time
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.wt.poclite.data.Nai
import com.wt.poclite.service.MySharedFlow
import com.wt.poclite.service.PTTPrefs
import com.wt.poclite.service.TalkburstRecorder
import com.wt.poclite.ui.TalkTarget
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.ArrayList
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import roboguice.util.Ln

class TalkHistoryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The list is only ever replaced with a new instance, never changed in place, because a
     * StateFlow emits only when its value is no longer equal to the old one.
     */
    val tbList = MutableStateFlow(LinkedList<HistoryItem>())
    val itemSelected = MySharedFlow<Pair<HistoryItem, Int>>()

    val playingAll = MutableStateFlow(false)

    val itemPlayState = MutableStateFlow<Pair<HistoryItem, PlayState>?>(null)

    /**
     * When uid is not null it takes precedence over groupid in isMyItem; if both are null, every
     * parsed item is accepted.
     */
    private var uid: String? = ""
    private var groupid: String? = ""
    private var player: MediaPlayer? = null
    enum class PlayState {
        PLAYING,
        COMPLETED
    }

    class HistoryItem : Comparable<HistoryItem> {
        companion object {
            /**
             * Expects a name of six dash-separated parts: "poc", a millisecond timestamp, the
             * talker NAI, a value passed to TalkTarget.newTarget with an escaped target name, and
             * "talkburst.amr" or "talkburst.opus". A dash inside any part changes the count, so
             * the file is rejected with null.
             */
            fun newItem(f: File): HistoryItem? {
                val fparts = f.name.split("-").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (fparts.size != 6) {
                    return null
                }
                if (fparts[0] != "poc" || (fparts[5] != "talkburst.amr" && fparts[5] != "talkburst.opus")) {
                    return null
                }
                val time = Time()
                try {
                    val l = fparts[1].toLong()
                    time.set(l)
                } catch (nfe: NumberFormatException) {
                    Ln.e(nfe, "Cannot parse %s into a long", fparts[1])
                    return null
                }
                // Undoes the escaping of "*" and "&" in the target name before the target is
                // built.
                val name = fparts[4].replace("_STAR_", "*").replace("_AMP_", "&")
                val target = TalkTarget.newTarget(name, fparts[3], null)
                if (target == null) {
                    Ln.e("Could not parse into talktarget: %s %s", fparts[4], fparts[3])
                    return null
                }
                val talker = Nai.newNai(fparts[2])
                if (talker == null) {
                    Ln.e("Could not parse into NAI: %s", fparts[2])
                    return null
                }
                return HistoryItem(f, time, target, talker)
            }
        }

        val file: File
        val time: Time
        val talktarget: TalkTarget
        val talker: Nai
        private val msec: Long

        private constructor(file: File, time: Time, talktarget: TalkTarget, talker: Nai) {
            this.file = file
            this.time = time
            this.talktarget = talktarget
            this.talker = talker
            val size = file.length()
            // For AMR, the first 6 bytes count as header and each further 14 bytes as one 20 ms
            // frame. For example, 1406 bytes gives 1400 / 14 = 100 frames, which is 2000 ms. Files
            // of 6 bytes or less give 0.
            msec = if (file.name.endsWith("-talkburst.opus")) {
                // .opus
                getDurationFromFile(file)
            } else {
                // .amr
                if (size > 6) (size - 6) / 14 * 20 else 0
            }
        }

        /**
         * Formats the duration to one decimal place: 2000 ms gives "2.0s".
         */
        val strSeconds: String
            get() = String.format("%.1fs", msec / 1000.0)

        override fun compareTo(other: HistoryItem): Int {
            // Other and this are swapped, so newer items sort first. updateFiles relies on this to
            // drop the oldest items from the end.
            return Time.compare(other.time, time)
        }

        /**
         * Reads 19 bytes at offset 142 and looks for "Duration=" followed by digits, with an
         * optional "ms" suffix, up to a newline. For example, "Duration=1234ms" gives 1234. A
         * missing key, non-digit text or any exception leaves the result at 0.
         */
        private fun getDurationFromFile(file: File): Long {
            var outVal: Long = 0
            try {
                RandomAccessFile(file, "r")
                    .use { r ->
                        r.seek(142)
                        // Read 0x13 (19) bytes
                        val array = ByteArray(19)
                        r.read(array) // Read the bytes into the buffer
                        // Convert the bytes to a string
                        val s = String(array, Charsets.UTF_8)
                        // Parse the header
                        var pos = s.indexOf("Duration=")
                        if (pos != -1) {
                            pos += 9 // Move past "Duration="
                            val end = s.indexOf('\u000A', pos).let { if (it == -1) s.length else it; }
                            val line = s.substring(pos, end).trim()
                            val num = line.substringBefore("ms").trim()
                            // Only a plain run of digits is taken as the duration
                            if (num.isNotEmpty() && num.all { c -> c.isDigit() }) {
                                outVal = num.toLong()
                            }
                        }
                    }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return outVal
        }
    }

    fun initWith(uid: String?, groupid: String?) {
        this.uid = uid
        this.groupid = groupid
        Ln.d("initWith $uid $groupid")
        val model: TalkHistoryViewModel = this
        // The filters are stored before launching, so isMyItem sees them during the scan. The scan
        // runs on the IO dispatcher, and the result is assigned back on viewModelScope's main
        // dispatcher.
        viewModelScope.launch {
            Ln.d("Updating files")
            val l = withContext(Dispatchers.IO) {
                model.updateFiles()
            }
            Ln.d("updated")
            model.tbList.value = LinkedList(l)
        }
    }

    override fun onCleared() {
        super.onCleared()
        stopPlayer()
    }

    /**
     * A null item means starting from the head of tbList. An empty list returns early without
     * setting playingAll. The flag is read later by the completion listener, so setting it after
     * startPlaying is still in time.
     */
    fun startPlayingAll(item: HistoryItem?) {
        if (item == null) {
            val ff = tbList.value.firstOrNull() ?: return
            startPlaying(ff)
        } else {
            startPlaying(item)
        }
        playingAll.value = true
    }

    fun startPlaying(item: HistoryItem?) {
        // Releases any current player first, which also clears itemPlayState, so only one item
        // plays at a time.
        stopPlayer()
        if (item == null) {
            return
        }
        val mp = MediaPlayer()
        try {
            mp.setDataSource(item.file.path)
            mp.setAudioStreamType(PTTPrefs.playbackStreamType)
            mp.setOnPreparedListener { mp2: MediaPlayer ->
                Ln.d("Prepared")
                mp2.start()
                itemPlayState.value = Pair(item, PlayState.PLAYING)
            }
            // When playingAll is set, this chains to the next item. That startPlaying call
            // releases this same player.
            mp.setOnCompletionListener {
                Ln.d("Completed")
                itemPlayState.value = Pair(item, PlayState.COMPLETED)
                if (playingAll.value) {
                    Ln.d("Finding next one to play")
                    val ff = findNextFrom(item)
                    if (ff != null) {
                        startPlaying(ff)
                    } else {
                        Ln.d("No more items")
                        playingAll.value = false
                    }
                }
            }
            // Returning false makes MediaPlayer also call the completion listener, so an error
            // moves on to the next item just as a normal finish does.
            mp.setOnErrorListener { _, what, extra ->
                Ln.d("Error $what $extra")
                false
            }
            mp.prepareAsync()
        } catch (e: IOException) {
            Ln.e(e, "prepare() failed")
        } catch (e: IllegalStateException) {
            Ln.e(e, "mediaplayer failed")
        }
        // The player is kept even if setup threw, so that stopPlayer still releases it.
        player = mp
    }

    /**
     * Matches by reference. It returns null if the item is last or is no longer in the list.
     */
    private fun findNextFrom(item: HistoryItem): HistoryItem? {
        var next = false
        for (hi in tbList.value) {
            if (next) {
                return hi
            }
            if (hi == item) {
                next = true
            }
        }
        return null
    }

    /**
     * Applies the same name parsing and filter as a full scan. The item is put first because a
     * file that has just closed is the newest. This path does not enforce the 50-item limit.
     */
    fun onRecordFileClosed(fileName: String) {
        val fd = TalkburstRecorder.storageDir(getApplication())
        val f = File(fd, fileName)
        val hi = HistoryItem.Companion.newItem(f)
        if (hi == null) {
            return
        }
        if (!isMyItem(hi)) {
            return
        }
        Ln.d("RECDEBUG found new item $hi")
        // A new list instance so that the state flow emits the change
        val l = LinkedList(tbList.value)
        l.addFirst(hi)
        tbList.value = l
    }

    /**
     * In user mode, the target must be a user and either the talker or the target must equal uid.
     * In group mode, the target must be that group.
     */
    private fun isMyItem(hi: HistoryItem): Boolean {
        if (uid != null) {
            if (!hi.talktarget.isUser) {
                return false
            }
            if (hi.talker.uri != uid && hi.talktarget.uri() != uid) {
                return false
            }
        } else if (groupid != null) {
            if (!hi.talktarget.isGroup) {
                return false
            }
            if (hi.talktarget.uri() != groupid) {
                return false
            }
        }
        return true
    }

    /* package */
    fun updateFiles(): List<HistoryItem> {
        // Only names with the "poc-" prefix and a talkburst suffix are listed. A null result, such
        // as from an unreadable directory, gives an empty history.
        val fd = TalkburstRecorder.storageDir(getApplication())
        val flist = fd.listFiles { _, name ->
            name.startsWith("poc-") &&
            ( (name.endsWith("-talkburst.amr") ||
               name.endsWith("-talkburst.opus") ))
        }
        if (flist == null) {
            return emptyList()
        }
        val hilist = ArrayList<HistoryItem>()
        try {
            for (f in flist) {
                // Files under 20 bytes are deleted whatever the filter, before any parsing.
                if (f.length() < 20) {
                    f.delete()
                    continue
                }
                val hi = HistoryItem.newItem(f)
                if (hi != null && isMyItem(hi)) {
                    hilist.add(hi)
                }
                // Sorting and trimming inside the loop keeps the list at no more than 51 entries.
                // Each removal takes the oldest item from the end.
                hilist.sort()
                val extraItems = hilist.size - 50
                if (extraItems > 0) {
                    Ln.d("Cleaning up $extraItems line(s)")
                    for (i in 0 until extraItems) {
                        val hif = hilist.removeAt(hilist.lastIndex)
                        // Files are only deleted when filtering by user or group
                        if (uid == null && groupid == null) {
                            continue
                        }
                        if (hif.file.delete()) {
                            Ln.d("File ${hif.file} deleted")
                        } else {
                            Ln.e("File ${hif.file} not deleted")
                        }
                    }
                }
            }
        } catch (oom: OutOfMemoryError) {
            // Drops the partial list and asks TalkburstRecorder.housekeep to clean up storage,
            // passing a limit of 10.
            Ln.e("Out of memory, maybe too many files?")
            hilist.clear()
            System.gc()
            TalkburstRecorder.housekeep(getApplication(), 10)
        }
        return hilist
    }

    fun pausePlaying() {
        // Clearing the flag first means the released player cannot chain to another item.
        playingAll.value = false
        stopPlayer()
    }

    private fun stopPlayer() {
        try {
            // stop() throws IllegalStateException when the player never got past preparing. It is
            // ignored so that release still runs.
            player?.stop()
        } catch (e: IllegalStateException) {
            // ignore
        }
        player?.release()
        player = null
        itemPlayState.value = null
    }
}
