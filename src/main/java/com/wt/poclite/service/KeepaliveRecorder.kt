package com.wt.poclite.service

import android.media.AudioRecord
import android.media.MediaRecorder
import roboguice.util.Ln

/**
 * Keeps one microphone capture open from login on. Android 11 (API 30) and newer let an app start
 * a capture only while it is in the foreground, so on devices whose PTT key is used with the screen
 * off the capture is started at login and kept running; its audio is read and dropped.
 */
object KeepaliveRecorder {
    private var thread: Thread? = null

    @Synchronized
    fun onKeepaliveLogin() {
        // One capture per process: later logins find it still running.
        if (thread?.isAlive == true) return
        val format = PTTAudioFormat.audioFormat8k
        val channel = PTTAudioFormat.getChannelConstant(true, format.channelAmount)
        val size = maxOf(AudioRecord.getMinBufferSize(format.sampleRateHz, channel, format.audioFormat), format.bufferSize() * 2)
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, format.sampleRateHz, channel, format.audioFormat, size)
        } catch (e: SecurityException) {
            Ln.e(e, "Keepalive recorder: no microphone permission")
            return
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            Ln.e("Keepalive recorder could not be initialized")
            record.release()
            return
        }
        record.startRecording()
        Ln.i("Keepalive recorder started")
        thread = Thread({
            val buf = ShortArray(format.PCMFrameSize)
            // A negative count is an error of the capture, which ends it.
            while (record.read(buf, 0, buf.size) >= 0) {
                // audio dropped
            }
            Ln.e("Keepalive recorder stopped")
            record.release()
        }, "KeepaliveRecorder").apply { start() }
    }
}
