/*
 * Records one talkburst to a file in the recorder's storage directory, as either AMR or Opus. The
 * first write opens the file lazily and fixes recordType, and later writes for the other codec are
 * logged and dropped. AMR data goes through a buffered stream that starts with a "#!AMR\n" header,
 * while Opus data goes through OpusPacker calls keyed by the file path. close must be called at
 * the end. newEntry builds the base name and returns null when recording is off or not allowed for
 * the target.
 */
package com.wt.poclite.service

import android.content.Context
import com.wt.poclite.ui.TalkTarget
import fi.wt.media.AMRCodec
import fi.wt.media.Codec
import fi.wt.media.OpusCodec
import fi.wt.media.OpusPacker
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import roboguice.util.Ln

class TalkburstRecordEntry(private val filenameBase: String) {
    private var amrFileStream: OutputStream? = null
    /**
     * Stays null until a file has been opened successfully.
     */
    var fileName: String? = null
        private set
    private var opusFilePath: String? = null
    /**
     * Remains UNSELECTED until the first write chooses and opens a file.
     */
    private var recordType: RecordType = RecordType.UNSELECTED


    fun openAMRFile(c: Context, writeAmrHeader: Boolean): String? {
        val suffix = ".amr"
        val fileName = "$filenameBase$suffix"

        val path =
            File(TalkburstRecorder.storageDir(c), fileName)
        try {
            amrFileStream = BufferedOutputStream(FileOutputStream(path))
        } catch (e: FileNotFoundException) {
            Ln.e(e, "Cannot create file")
            return null
        }
        // Both AMR write paths pass true, so files created through them always start with the
        // header.
        if (writeAmrHeader) {
            try {
                amrFileStream!!.write("#!AMR\n".toByteArray(Charset.forName("US-ASCII")))
            } catch (e: UnsupportedEncodingException) {
                // Should never happen
                return null
            } catch (e: IOException) {
                Ln.e(e, "Could not write to file")
                return null
            }
        }

        // fileSeq lives in the companion, so it counts files across all entries in the process.
        // The 20th, 40th and every later 20th file triggers housekeep, which is given the newly
        // opened path.
        fileSeq++
        if (fileSeq % 20 == 0) {
            TalkburstRecorder.housekeep(c, recording = path)
        }
        this.fileName = fileName
        // Type is set only after a successful open, so a failed AMR open is retried by the next
        // write.
        recordType = RecordType.AMR
        return fileName
    }

    @Throws(IOException::class)
    fun writeAMRFull(c: Context, buffer: ByteArray) {
        if (recordType == TalkburstRecordEntry.RecordType.UNSELECTED) {
            if (openAMRFile(c, true) == null) {
                return
            }
        }

        if (recordType != RecordType.AMR) {
            Ln.e("Trying to write AMR into non-AMR record $recordType")
            return
        }

        // use closes the stream after this single write, so the whole recording has to arrive in
        // this one call.
        amrFileStream?.use { it.write(buffer) }
    }

    @Throws(IOException::class)
    fun writeAMR(c: Context, buffer: ByteArray) {
        writeAMR(c, buffer, buffer.size)
    }

    @Throws(IOException::class)
    private fun writeAMR(c: Context, buffer: ByteArray, len: Int) {
        if (recordType == TalkburstRecordEntry.RecordType.UNSELECTED) {
            if (openAMRFile(c, true) == null) {
                return
            }
        }
        if (recordType != RecordType.AMR) {
            Ln.e("Trying to write AMR into non-AMR record $recordType")
            return
        }
        amrFileStream?.write(buffer, 0, len)
    }

    fun writeOpus(c: Context, buffer: ByteArray) {
        writeOpus(c, buffer, buffer.size)
    }

    private fun writeOpus(c: Context, buffer: ByteArray, len: Int) {
        if (recordType == TalkburstRecordEntry.RecordType.UNSELECTED) {
            if (openOpusFile(c) == null) {
                return
            }
        }
        if (recordType != RecordType.OPUS) {
            Ln.e("Trying to write OPUS into non-OPUS record $recordType")
            return
        }
        // With no path, the data is skipped silently.
        OpusPacker.writeOpusData(opusFilePath ?: return, buffer, len)
    }

    private fun openOpusFile(c: Context): String? {
        // Type and path are set before createfile, so if creation fails they stay set and later
        // writes do not retry opening.
        recordType = RecordType.OPUS
        val suffix = ".opus"
        val fileName = "$filenameBase$suffix"
        val path = File(TalkburstRecorder.storageDir(c), fileName)
        opusFilePath = path.absolutePath
        if (OpusPacker.createfile(opusFilePath ?: return null) < 0) {
            Ln.e("Not able to create OpusFile in $opusFilePath")
            return null
        }
        fileSeq++
        if (fileSeq % 20 == 0) {
            TalkburstRecorder.housekeep(c, recording = path)
        }
        this.fileName = fileName
        return fileName
    }

    @Throws(IOException::class)
    fun close() {
        // An entry that was never written to is still UNSELECTED, so close does nothing for it.
        if (recordType == RecordType.AMR) {
            amrFileStream?.close()
        } else if (recordType == RecordType.OPUS) {
            val result = OpusPacker.closefile(opusFilePath ?: return)
            if (result < 0) {
                Ln.e("OpusPacker cannot close file $result")
            }
        }
    }

    @Throws(IOException::class)
    fun write(context: PTTService, codec: Codec, encodedData: ByteArray, encodedLength: Int) {
        // Codecs other than Opus and AMR fall through the when and are not recorded.
        when (codec) {
            is OpusCodec -> {
                writeOpus(context, encodedData, encodedLength)
            }
            is AMRCodec -> {
                writeAMR(context, encodedData, encodedLength)
            }
        }
    }

    enum class RecordType {
        OPUS, AMR, UNSELECTED
    }


    companion object {
        private var fileSeq = 0
        fun newEntry(myId: String?, target: TalkTarget?): TalkburstRecordEntry? {
            if (PTTPrefs.isRecordingDisabled()) {
                return null
            }
            if (myId == null || target == null) {
                Ln.e("Talker or target are null, not recording")
                return null
            } else if (target.isEncryptedUser) {
                Ln.e("Not recording encrypted user")
                return null
            }

            val now = System.currentTimeMillis()

            val filePrefix = "poc"
            // For example, myId "42" and a target uri "group*1" give
            // "poc-<millis>-42-<targettype>-group_STAR_1-talkburst", with the current epoch
            // milliseconds in the name.
            val filenameBase =
                "$filePrefix-$now-$myId-${target.targettype}-${target.uri().replace("*", "_STAR_")}-talkburst"
            return TalkburstRecordEntry(filenameBase)
        }
    }
}
