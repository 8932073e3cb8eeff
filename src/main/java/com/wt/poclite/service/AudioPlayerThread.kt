/*
 * Runs one consumer thread that plays whatever producer threads put on a shared deque: AMR or Opus
 * voice packets, sound-effect resources, speech start and end markers, and control markers for
 * ambient listening and track resets. Voice is decoded into PCM, scaled by the speaker gain and
 * streamed through a lazily built AudioTrack, whose buffer size follows the buffering preference.
 * Short effects play through a SoundPool, and the talk-start sound plays through a MediaPlayer. A
 * companion-wide unplayedData counter grows as packets are decoded and shrinks on each periodic
 * track notification; when it reaches zero, listeners are told that playback finished, a postponed
 * talk-end sound is played and the track may be rebuilt. At a speech end, when skipping is enabled
 * and more talkbursts are queued, queued audio is dropped up to the next speech end.
 */
package com.wt.poclite.service

import android.content.Context
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.SoundPool
import android.media.audiofx.LoudnessEnhancer
import android.os.Process
import android.util.SparseIntArray

import com.wt.poclite.ui.R

import fi.wt.android.MyPhoneStateListener
import fi.wt.media.AMRCodec
import fi.wt.media.OpusCodec

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.util.concurrent.LinkedBlockingDeque

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import roboguice.util.Ln

/**
 * Also acts as the position listener of every voice track it creates, for unplayed-data
 * accounting, and as the completion listener of the talk-start MediaPlayer.
 */
class AudioPlayerThread(private val service: PTTService, private val audioFormat: PTTAudioFormat, private val streamType: Int) : Thread("AudioPlayerThread-" + streamType), AudioTrack.OnPlaybackPositionUpdateListener, MediaPlayer.OnCompletionListener {
  /**
   * Unbounded and shared by producers and run(). Sound effects and the reset marker are pushed at
   * the head so they jump ahead of queued voice; voice, ambient data and the other markers go to
   * the tail.
   */
  private val audioItemQueue: LinkedBlockingDeque<AudioQueueItem> = LinkedBlockingDeque<AudioQueueItem>()

  private val soundPool: SoundPool
  /**
   * Built by renewTrack on the first decoded packet and nulled by resetTrack, so the next packet
   * rebuilds it with the current buffering preference.
   */
  private var audioTrack: AudioTrack? = null
  /**
   * Non-null only between AMBIENT_PREPARE and AMBIENT_STOP; while set, run() hands every other
   * item to handleAmbientTrack.
   */
  private var ambientTrack: AudioTrack? = null
  /**
   * Bound to the audio session of audioTrack and released together with it in resetTrack.
   */
  private var loudnessEnhancer: LoudnessEnhancer? = null
  /**
   * Maps raw resource id to the SoundPool sample id returned by load, filled by initSoundPool.
   */
  private val soundsPoolIds: SparseIntArray
  private var beginRecordingPlayer: MediaPlayer? = null
  /**
   * Checked between chunks of the large-packet write loop in run(); when true, the rest of that
   * packet is dropped and the flag is cleared.
   */
  @Volatile
  private var stopPlaying: Boolean = false

  /**
   * Set by skipTalkburst or by run() on speech markers, and consumed by checkSkip before the next
   * item is taken.
   */
  @Volatile
  private var skipNextTalkburst = false

  /**
   * Per-sample multiplier in 1/256 units applied by doGain; null means samples are left unchanged.
   */
  @Volatile
  private var gainVol: Double? = null

  /**
   * Set when a talk-end sound was held back because voice was still playing;
   * onAudioFinishedPlaying plays it and clears the flag.
   */
  private var playEndSpeech: Boolean = false

  /**
   * Buffering mode the current track was built with; shouldReleaseTrack compares it with the
   * stored preference.
   */
  private var currentBufferingMode: PTTPrefs.AudioBuffering? = null
  private var currentFastNetwork: Boolean = false
  /**
   * Time, from System.nanoTime, of the last decoded voice packet; playResource uses it for its
   * 5-second window.
   */
  private var lastAudioPlayedTime: Long = 0

  init {
    val pref = PTTPrefs.PREF_audioBuffering
    val prefs = PTTPrefs.encryptedSharedPrefs
    try {
      // getString throws ClassCastException when the key holds a non-string, and valueOf throws
      // IllegalArgumentException for a name that is not a constant; either way the stored key is
      // removed and the default is used.
      currentBufferingMode = PTTPrefs.AudioBuffering.valueOf(prefs.getString(pref.key, pref.default.name) ?: pref.default.name)
    } catch (e: ClassCastException) {
      Ln.e("Invalid settings class for %s, removing old", pref.key)
      prefs.edit().remove(pref.key).apply()
      currentBufferingMode = pref.default
    } catch (e: IllegalArgumentException) {
      Ln.e("Invalid enum value for %s, removing old", pref.key)
      prefs.edit().remove(pref.key).apply()
      currentBufferingMode = pref.default
    }

    // At most one stream plays at a time, on the same stream type as voice.
    soundPool = SoundPool(1, streamType, 0)
    soundsPoolIds = SparseIntArray()
  }

  /**
   * Counts queued speech-end markers of the given source. It iterates over an array snapshot so
   * producers can keep adding items meanwhile.
   */
  private fun countPendingTalkburstsForId(audioSourceId: Int): Int {
    var started = 0
    for (item in audioItemQueue.toTypedArray()) {
      if (item.isSpeechEnd && item.audioSourceId == audioSourceId) {
        started++
      }
    }
    return started
  }

  /**
   * Counts queued speech ends. With noError false, a speech end preceded by 5 or fewer AMR packets
   * since the previous end is not counted. For example, [A×3, END, A×10, END] gives 1. Opus items
   * do not count as audio here.
   */
  private fun countPendingTalkbursts(noError: Boolean): Int {
    var started = 0
    var unprocessed = 0
    for (item in audioItemQueue.toTypedArray()) {
      if (item.isNormalAudio) {
        unprocessed++
      } else if (item.isSpeechEnd) {
        started++
        Ln.d("ENDDEBUG speechEnd# %d unprocessed packets before this: %d", started, unprocessed)
        if (!noError && unprocessed <= 5) {
          started--
        }
        unprocessed = 0
      }
    }
    return started
  }

  private fun renewTrack() {
    // The platform minimum, used when it is larger than the size derived from the chosen
    // milliseconds.
    val bufferSize = AudioTrack.getMinBufferSize(audioFormat.sampleRateHz, PTTAudioFormat.getChannelConstant(false, audioFormat.channelAmount), audioFormat.audioFormat)

    val pref = PTTPrefs.PREF_audioBuffering
    val prefs = PTTPrefs.encryptedSharedPrefs
    val mode = try {
      PTTPrefs.AudioBuffering.valueOf(prefs.getString(pref.key, pref.default.name) ?: pref.default.name)
    } catch (e: ClassCastException) {
      Ln.e("Invalid settings class for %s, removing old", pref.key)
      prefs.edit().remove(pref.key).apply()
      pref.default
    } catch (e: IllegalArgumentException) {
      Ln.e("Invalid enum value for %s, removing old", pref.key)
      prefs.edit().remove(pref.key).apply()
      pref.default
    }

    // Recorded so that shouldReleaseTrack can detect a later change of the preference.
    currentBufferingMode = mode

    val bufMs = when (mode) {
      PTTPrefs.AudioBuffering.FAST -> {
        1280
      }
      PTTPrefs.AudioBuffering.AUTO -> {
        // AUTO snapshots the network speed; if it changes, shouldReleaseTrack reports true and the
        // track is rebuilt.
        currentFastNetwork = MyPhoneStateListener.fastNetwork
        if (currentFastNetwork) 1280 else 2560
      }
      PTTPrefs.AudioBuffering.SLOW -> {
        2560
      }
    }

    Ln.d("Creating new audioTrack %d %d", bufMs, bufferSize)

    // Size is max(min, rate × channels × ms / 1000); for example, 8000 Hz mono at 1280 ms gives
    // 10240.
    audioTrack = AudioTrack(streamType,
      audioFormat.sampleRateHz,
      PTTAudioFormat.getChannelConstant(false, audioFormat.channelAmount),
      audioFormat.audioFormat,
      Math.max(bufferSize, audioFormat.sampleRateHz * audioFormat.channelAmount * bufMs / 1000),
      AudioTrack.MODE_STREAM).also { audioTrack ->
      audioTrack!!.setPlaybackPositionUpdateListener(this)
    }
    // Period equals the PCM buffer length; each periodic callback subtracts this period from
    // unplayedData.
    audioTrack?.setPositionNotificationPeriod(audioFormat.PCMFrameSize * audioFormat.amountOfFrames)
    // Called after the track exists because the enhancer attaches to its audio session.
    setLoudnessEnhancer()
  }

  private fun renewAmbientTrack() {
    // Find default buffer size
    var bufMs = AudioTrack.getMinBufferSize(audioFormat.sampleRateHz, PTTAudioFormat.getChannelConstant(false, audioFormat.channelAmount), audioFormat.audioFormat)

    bufMs = Math.max(bufMs, audioFormat.sampleRateHz * audioFormat.channelAmount * 2560 / 1000)

    Ln.d("Creating new ambientAudioTrack buf %d", bufMs)

    ambientTrack = AudioTrack(streamType, audioFormat.sampleRateHz, PTTAudioFormat.getChannelConstant(false, audioFormat.channelAmount), audioFormat.audioFormat, bufMs, AudioTrack.MODE_STREAM).also { ambientTrack ->
      ambientTrack!!.setVolume(AudioTrack.getMaxVolume())
    }
  }

  /**
   * A preference of 0 disables any existing enhancer. Values 1..30 are applied as gain × 100
   * millibels, so 12 gives 1200 mB. Values outside that range are logged and leave the current
   * state unchanged.
   */
  fun setLoudnessEnhancer() {
    val gain = PTTPrefs.PREF_loudnessEnhancer.value

    if (gain == 0) {
      loudnessEnhancer?.setEnabled(false)
      return
    }

    if (gain < 0 || gain > 30) {
      Ln.e("Invalid loudness enhancer value %d", gain)
      return
    }

    if (audioTrack == null) {
      Ln.e("AudioTrack not initialized")
      return
    }

    try {
      // Created on the session of the current track and reused until that track is released.
      if (loudnessEnhancer == null) {
        loudnessEnhancer = LoudnessEnhancer(audioTrack?.audioSessionId ?: 0)
      }

      loudnessEnhancer?.setEnabled(true)
      loudnessEnhancer?.setTargetGain(gain * 100)
    } catch (e: Exception) {
      Ln.e(e, "Could not set loudness enhancer")
    }
  }

  /**
   * Acts only when shouldReleaseTrack reports a change. The track and enhancer are dropped so the
   * next voice packet rebuilds both through renewTrack.
   */
  private fun resetTrack() {
    if (shouldReleaseTrack()) {
      Ln.i("Releasing audioTrack")
      if (audioTrack != null) {
        val audioTrack = audioTrack
        audioTrack!!.release()
        audioTrack.setPlaybackPositionUpdateListener(null)
        audioTrack.setPositionNotificationPeriod(0)
      }
      this.audioTrack = null
      // The enhancer is tied to the released session, so it must go too; otherwise
      // setLoudnessEnhancer would reuse it.
      loudnessEnhancer?.release()
      loudnessEnhancer = null
    }
  }

  /**
   * The loop never exits on its own: InterruptedException is logged and the loop continues. A
   * RuntimeException from initSoundPool ends the thread before the loop starts.
   */
  override fun run() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    // Read once at thread start; later changes arrive through setSkipPendingTalkbursts.
    skipPendingTalkbursts = PTTPrefs.getBoolean(PTTPrefs.PREF_skipPendingTalkbursts)
    // The pcm array is reused as the decode target for every packet that fits in one buffer.
    val len = audioFormat.PCMFrameSize * audioFormat.amountOfFrames
    val pcm = ShortArray(len)

    // Prepared once for the talk-start sound; its completion calls onCompletion, which reports to
    // the service.
    beginRecordingPlayer = MediaPlayer()
    beginRecordingPlayer!!.setAudioStreamType(streamType)
    beginRecordingPlayer!!.setOnCompletionListener(this)
    try {
      val afd = service.resources.openRawResourceFd(R.raw.talk_s16)
      beginRecordingPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
      // The descriptor may be closed once setDataSource has returned.
      afd.close()
      beginRecordingPlayer?.prepare()
    } catch (e: IOException) {
      Ln.e(e, "create failed")
    } catch (e: IllegalArgumentException) {
      Ln.e(e, "create failed")
    } catch (e: SecurityException) {
      Ln.e(e, "create failed")
    }

    initSoundPool()

    Ln.d("Starting run: Allocated %d bytes for PCM buffer: %d * %d", len, audioFormat.PCMFrameSize, audioFormat.amountOfFrames)

    while (true) {
      try {
        // Wait for signal from queue, this blocks the thread if it is empty
        checkSkip()
        val item = audioItemQueue.takeFirst()

        // Markers are plain items compared by identity. They are handled before the mute and
        // ambient checks, so they work in every mode.
        if (item === AMBIENT_PREPARE) {
          renewAmbientTrack()
          continue
        }

        if (item === AMBIENT_STOP) {
          if (ambientTrack != null) {
            ambientTrack!!.release()
            ambientTrack = null
          }

          continue
        }

        // Queued at the head by onAudioFinishedPlaying; resetTrack checks the preference again
        // before releasing anything.
        if (item === RESET_BUFFERING) {
          resetTrack()
          continue
        }

        // While muted, every item, including effects and speech markers, is discarded after
        // stopping the track, so no end notifications are sent.
        if (isMute) {
          Ln.i("Player muted, maybe there's an ongoing call, discarding data")
          if (audioTrack != null) {
            audioTrack!!.stop()
          }
          continue
        }

        // In ambient mode, non-ambient items are discarded by handleAmbientTrack.
        if (ambientTrack != null) {
          handleAmbientTrack(item, pcm)
          continue
        }

        if (item.isNormalAudio) {
          // Packets longer than one buffer's worth are decoded into a separate, larger buffer
          if (item.len > audioFormat.amountOfFrames * 14) {
            Ln.w("Data length %d >= %d, must use GC bytes", item.len, audioFormat.amountOfFrames * 14)
            // For example, amountOfFrames 10 gives a threshold of 140; a 280-byte packet then gets
            // (280 / 14) × PCMFrameSize shorts.
            val pcmLarge = ShortArray((item.len.toDouble() / 14.toDouble()).toInt() * audioFormat.PCMFrameSize)
            var amr: Int
            amr = amrCodec.decode(item.data!!, item.len, pcmLarge, audioFormat.sampleRateHz)
            if (amr <= 0) {
              continue
            }
            doGain(pcmLarge, amr)

            lastAudioPlayedTime = System.nanoTime()
            if (audioTrack == null) {
              renewTrack()
            }
            // Counted only after a successful decode; periodic notifications subtract it again.
            synchronized(Companion) { unplayedData += amr }
            try {
              audioTrack?.play()
            } catch (e: IllegalStateException) {
              Ln.e(e, "Could Not start audioTrack playback")
            }
            stopPlaying = false
            var idx = 0
            // Writes in chunks of PCMFrameSize shorts; for example, 3200 decoded shorts with a
            // frame size of 160 gives 20 writes. In stream mode each write blocks until the chunk
            // fits, which paces this loop to playback.
            while (idx < amr) {
              if (stopPlaying) {
                stopPlaying = false
                break
              }
              val played: Int = audioTrack?.write(pcmLarge, idx, audioFormat.PCMFrameSize) ?: 0
              if (played >= 0) {
                Ln.d("audioTrack played %d shorts", played)
              } else if (played == AudioTrack.ERROR_INVALID_OPERATION) {
                Ln.e("AudioTrack not initialized")
              } else if (played == AudioTrack.ERROR_BAD_VALUE) {
                Ln.e("AudioTrack bad value")
              } else {
                Ln.e("Unknown AudioTrack error %d", played)
              }
              idx += audioFormat.PCMFrameSize
            }
          } else {
            var amr: Int
            amr = amrCodec.decode(item.data!!, item.len, pcm, audioFormat.sampleRateHz)
            // Added before the length check, so a zero or negative decode result is added too.
            synchronized(Companion) { unplayedData += amr.toLong() }
            if (amr <= 0) {
              continue
            }

            doGain(pcm, amr)

            lastAudioPlayedTime = System.nanoTime()
            if (audioTrack == null) {
              renewTrack()
            }

            // audioTrack?.play() throws exception if not initialized
            try {
              // Called for every packet so that a track stopped by onAudioFinishedPlaying
              // restarts.
              audioTrack?.play()
            } catch (e: IllegalStateException) {
              Ln.e(e, "Could not start audioTrack playback")
            }

            val written: Int = audioTrack?.write(pcm, 0, amr) ?: 0
            if (written >= 0) {
              Ln.d("audioTrack played %d shorts", written)
            } else if (written == AudioTrack.ERROR_INVALID_OPERATION) {
              Ln.e("AudioTrack not initialized")
            } else if (written == AudioTrack.ERROR_BAD_VALUE) {
              Ln.e("AudioTrack bad value")
            } else {
              Ln.e("Unknown AudioTrack error %d", written)
            }
          }
        } else if (item.isOpusAudio) {
          Ln.i("Opus Audio, Let's decode")
          // Opus packets are always decoded into the normal-size buffer; there is no large-packet
          // path for them.
          val opusLen = opusCodec.decode(item.data!!, item.len, pcm, audioFormat.sampleRateHz)
          synchronized(Companion) { unplayedData += opusLen.toLong() }

          if (opusLen <= 0) {
            continue
          }
          doGain(pcm, opusLen)
          lastAudioPlayedTime = System.nanoTime()
          if (audioTrack == null) {
            renewTrack()
          }
          // audioTrack?.play() throws exception if not initialized
          try {
            audioTrack?.play()
          } catch (e: IllegalStateException) {
            Ln.e(e, "Could not start audioTrack playback")
          }

          val written: Int = audioTrack?.write(pcm, 0, opusLen) ?: 0
          if (written >= 0) {
            Ln.d("audioTrack played %d shorts", written)
          } else if (written == AudioTrack.ERROR_INVALID_OPERATION) {
            Ln.e("AudioTrack not initialized")
          } else if (written == AudioTrack.ERROR_BAD_VALUE) {
            Ln.e("AudioTrack bad value")
          } else {
            Ln.e("Unknown AudioTrack error %d", written)
          }
        } else if (item.isAmbientMedia) {
          // Ambient packets that arrive with no ambient track are dropped.
          Ln.d("Ignoring stray ambient data")
        } else if (item.isPlayableResource) {
          playResource(item.resid)
        } else if (item.isSpeechStart) {
          // Speech starts are only queued when skipping is enabled. If a speech end for the same
          // source is already queued 75 ms after an empty queue, that talkburst is skipped. For
          // example, [A, A, END] leaves only END.
          if (skipPendingTalkbursts && audioItemQueue.isEmpty()) {
            Ln.d("STARTDEBUG start %d", item.audioSourceId)
            sleep(75)
            val pn = countPendingTalkburstsForId(item.audioSourceId)
            Ln.d("STARTDEBUG was empty, now pending %d", pn)
            if (pn > 0) {
              skipNextTalkburst = true
              checkSkip()
            }
          }
        } else if (item.isSpeechEnd) {
          // Short talkbursts are excluded from the count. With skipping on and pn 2, the next
          // talkburst's audio is dropped and 1 is published.
          val pn = countPendingTalkbursts(false)
          Ln.d("ENDDEBUG now pending %d skipAll? %b", pn, skipPendingTalkbursts)

          var tell: Int
          if (skipPendingTalkbursts && pn > 0) {
            tell = pn - 1
            skipNextTalkburst = true
            checkSkip()
          } else {
            tell = pn
          }

          _pendingTalkbursts.tryEmit(tell)

          // lastAudioSourceId is set when packets are enqueued, so it names the newest source, not
          // necessarily the one audible now.
          if (item.audioSourceId == lastAudioSourceId) {
            Ln.d("ENDDEBUG encountered speech end for id %d with %d bytes remaining", item.audioSourceId, unplayedData)
            // May only set playEndSpeech if the track is still playing recently received audio.
            playResource(R.raw.talkend_s16)
            // When everything counted has already played, listeners are told now; otherwise
            // onPeriodicNotification tells them once the counter reaches zero.
            if (unplayedData == 0L) {
              PTTListeners.onAudioFinishedPlaying(item.audioSourceId, true)
            }
          } else {
            // Speech end of another source than the one being played: no end sound
            Ln.e("ENDDEBUG speech end with id %d but we're already playing %d, not playing sound", item.audioSourceId, lastAudioSourceId)
            PTTListeners.onAudioFinishedPlaying(item.audioSourceId, false)
          }
        }
      } catch (e: InterruptedException) {
        Ln.e(e, "Interrupted")
      }

    }
  }

  /**
   * Decodes ambient AMR into the shared pcm buffer and writes it to ambientTrack, without gain and
   * without touching unplayedData.
   */
  private fun handleAmbientTrack(item: AudioQueueItem, pcm: ShortArray) {
    if (item.isAmbientMedia) {
      val amr = amrCodec.decode(item.data!!, item.len, pcm, audioFormat.sampleRateHz)

      if (amr <= 0) {
        return
      }

      // audioTrack?.play() throws exception if not initialized
      try {
        ambientTrack?.play()
      } catch (e: IllegalStateException) {
        Ln.e(e, "Could not start ambientTrack playback")
      }

      ambientTrack?.write(pcm, 0, amr)

    } else {
      Ln.i("Ignoring other data when ambient playing is active")
    }
  }

  /**
   * Scales each sample by gainVol / 256 and clamps it to the Short range.
   */
  private fun doGain(pcm: ShortArray, len: Int) {
    // Apply speaker gain
    val gain = gainVol

    if (gain != null) {
      Ln.d("Gain with volume $gain")
      for (idx in 0 until len) {
        // With a gain setting of 150, gainVol is 382.5: a sample of 1000 becomes 382500 >> 8 =
        // 1494, and 30000 becomes 44824, clamped to 32767.
        pcm[idx] = Math.max(Short.MIN_VALUE.toInt(), Math.min((pcm[idx] * gain).toInt() shr 8, Short.MAX_VALUE.toInt())).toShort()
      }
    }
  }

  /**
   * A zero sample id means the load failed; the RuntimeException then ends the thread, because
   * this runs before the loop.
   */
  private fun initSoundPool() {
    val resources = intArrayOf(R.raw.alertsendok_s16, R.raw.beginreception_s16, R.raw.bonk_s16, R.raw.callalert_s16, R.raw.error_s16, R.raw.talkend_s16, R.raw.message_s16, R.raw.talkend_quieter_s16, R.raw.old_phone_s16)
    for (res in resources) {
      val id = soundPool.load(service, res, 2000)
      if (id == 0) {
        throw RuntimeException("Unable to load resource")
      }
      soundsPoolIds.put(res, id)
    }
  }

  /**
   * No marker position is ever set, so this only logs.
   */
  override fun onMarkerReached(track: AudioTrack) {
    Ln.d("onMarkerReached")
  }

  /**
   * May run on a thread other than run(), which is why updates to the counter hold the Companion
   * lock.
   */
  override fun onPeriodicNotification(track: AudioTrack) {
    synchronized(Companion) { unplayedData -= track.positionNotificationPeriod.toLong() }
    Ln.d("onPeriodicNotification mState %d getPlaybackHeadPosition %d mPlayState %d unplayed %d period %d", track.state, track.playbackHeadPosition, track.playState, unplayedData,
      track.positionNotificationPeriod)
    // Reaching zero or below means all counted PCM has been played.
    if (unplayedData <= 0) {
      onAudioFinishedPlaying()
    }
  }

  /**
   * Stops the track, clears the counter and reports the finish together with whether a talk-end
   * sound was deferred. The deferred sound is then queued, followed by a track reset if the
   * buffering setting changed.
   */
  private fun onAudioFinishedPlaying() {
    Ln.i("Finished playing")

    try {
      if (audioTrack != null) {
        audioTrack?.stop()
      }
    } catch (e: IllegalStateException) {
      Ln.e(e, "Trying to stop a not started track")
    }

    // Clears any negative remainder so the next talkburst counts from zero.
    unplayedData = 0

    PTTListeners.onAudioFinishedPlaying(lastAudioSourceId, playEndSpeech)
    if (playEndSpeech) {
      // The track is stopped by now, so playResource will not defer this sound again.
      play(R.raw.talkend_s16)
      playEndSpeech = false
    }
    if (shouldReleaseTrack()) {
      try {
        // Put at the head so the track is released before any more queued voice is written.
        audioItemQueue.addFirst(RESET_BUFFERING)
      } catch (e: InterruptedException) {
        Ln.e(e, "Interrupted")
      }

    }
  }

  /**
   * Returns true when the stored mode differs from the mode the track was built with. Under AUTO
   * it also returns true when the network-speed flag has changed, for example a track built on a
   * fast network that has since become slow.
   */
  private fun shouldReleaseTrack(): Boolean {
    val pref = PTTPrefs.PREF_audioBuffering
    val prefs = PTTPrefs.encryptedSharedPrefs
    val mode = try {
      PTTPrefs.AudioBuffering.valueOf(prefs.getString(pref.key, pref.default.name) ?: pref.default.name)
    } catch (e: ClassCastException) {
      Ln.e("Invalid settings class for %s, removing old", pref.key)
      prefs.edit().remove(pref.key).apply()
      pref.default
    } catch (e: IllegalArgumentException) {
      Ln.e("Invalid enum value for %s, removing old", pref.key)
      prefs.edit().remove(pref.key).apply()
      pref.default
    }

    return when (mode) {
      PTTPrefs.AudioBuffering.FAST ->
        currentBufferingMode !== PTTPrefs.AudioBuffering.FAST
      PTTPrefs.AudioBuffering.SLOW ->
        currentBufferingMode !== PTTPrefs.AudioBuffering.SLOW
      PTTPrefs.AudioBuffering.AUTO -> !(currentBufferingMode === PTTPrefs.AudioBuffering.AUTO && currentFastNetwork == MyPhoneStateListener.fastNetwork)
    }
  }

  /**
   * Talk-end sounds are dropped when start/end effects are muted. Reception start always refreshes
   * gainVol and the talkburst sequence, even when its sound is muted.
   */
  fun play(resource: Int) {
    if (resource == R.raw.talkend_s16 || resource == R.raw.talkend_quieter_s16) {
      if (PTTPrefs.getBoolean(PTTPrefs.PREF_muteTBStartEndSfx)) {
        return
      }
    }

    if (resource == R.raw.beginreception_s16) {
      val gain = PTTPrefs.getInteger(PTTPrefs.PREF_speakerGain)

      // Have volume according to setting; with the default value no PCM scaling is done
      gainVol = if (gain == 100 || gain <= 0)
        null
      else
        gain.toDouble() / 100 * 0xFF

      // Reported through countUnplayedData so callers can tell talkbursts apart.
      playedTalkburstsSeq++

      if (PTTPrefs.getBoolean(PTTPrefs.PREF_muteTBStartEndSfx)) {
        return
      }
    }

    try {
      val last = AudioQueueItem.newPlayableResource(resource)
      // At the head so the effect plays before already queued voice.
      audioItemQueue.addFirst(last)
    } catch (e: IllegalStateException) {
      Ln.e(e, "Could not play Resource")
    }

  }

  /**
   * AMR voice goes to the tail; lastAudioSourceId changes when the packet is enqueued, not when it
   * plays.
   */
  fun play(stfmtbytes: ByteArray, audioSourceId: Int) {
    try {
      val last = AudioQueueItem.newNormalAudio(stfmtbytes, audioSourceId)
      audioItemQueue.addLast(last)
      lastAudioSourceId = audioSourceId
      Ln.d("Playing stfmt %d", stfmtbytes.size)
    } catch (e: IllegalStateException) {
      Ln.e(e, "Could not add")
    }

  }

  fun playOpus(bytes: ByteArray, audioSourceId: Int) {
    try {
      val last = AudioQueueItem.newOpusAudio(bytes, audioSourceId)
      audioItemQueue.addLast(last)
      lastAudioSourceId = audioSourceId
      Ln.d("Playing opus %d", bytes.size)
    } catch (e: IllegalStateException) {
      Ln.e(e, "Could not add")
    }

  }

  /**
   * put on this unbounded deque does not block.
   */
  fun playAmbient(stfmtbytes: ByteArray) {
    val last = AudioQueueItem.newAmbientMedia(stfmtbytes, stfmtbytes.size)
    try {
      audioItemQueue.put(last)
    } catch (e: InterruptedException) {
      Ln.e(e)
    }

  }

  /**
   * Goes to the tail, so ambient mode starts only after the items already queued.
   */
  fun startAmbientListening() {
    try {
      audioItemQueue.put(AMBIENT_PREPARE)
    } catch (e: InterruptedException) {
      Ln.e(e)
    }

  }

  fun stopAmbientListening() {
    try {
      audioItemQueue.put(AMBIENT_STOP)
    } catch (e: InterruptedException) {
      Ln.e(e)
    }

  }

  /**
   * Runs on the player thread. In order, it handles the muted talk-end check, the talk-start
   * MediaPlayer, the effects-muted check, deferral behind active voice, SoundPool playback and
   * merging of identical effects queued next.
   */
  private fun playResource(resource: Int) {
    if (resource == R.raw.talkend_s16 || resource == R.raw.talkend_quieter_s16) {
      try {
        if (PTTPrefs.PREF_muteTBStartEndSfx.value) {
          return
        }
      } catch (e: InvalidAlgorithmParameterException) {
        Ln.e(e, "Could not get boolean")
        return
      }

    }

    val vol = sfxGainVal

    Ln.d("Playing resource ${service.resources.getResourceName(resource)} gain $vol")

    if (resource == R.raw.talk_s16) {
      Ln.d("SFXDEBUG resid is start talk")
      // On flagged devices the sound is skipped, but the service is still told it finished.
      if (DeviceCompat.audioPlayerCompletionBug()) {
        Ln.i("Skipping talk start for device with audioplayer completion bug")
        service.talkSFXPlayed()
        return
      }
      beginRecordingPlayer?.setVolume(vol, vol)
      beginRecordingPlayer?.start()
      return
    }

    if (vol <= 0.001) {
      Ln.d("But sound effects are muted")
      return
    }

    // Every effect except bonk is held back while the track plays audio received within the last 5
    // seconds.
    if (audioTrack != null && audioTrack!!.playState == AudioTrack.PLAYSTATE_PLAYING && resource != R.raw.bonk_s16) {
      // Audio received within the last 5 seconds (nanoseconds)
      if (System.nanoTime() - lastAudioPlayedTime < 1000000000L * 5) {
        Ln.i(" Something else already playing, not playing resource")

        if (resource == R.raw.talkend_s16) {
          Ln.d("  Postponing talkend until talkburst finished")
          // Only talk-end is postponed; other effects are dropped.
          playEndSpeech = true
        }

        return
      }

      Ln.e(" XXX TODO no audio received for 5 seconds but stream still playing, letting sound effect through")
    }

    // A result of 0 means the sample was not found or not yet loaded, since SparseIntArray.get
    // returns 0 for a missing key.
    val success = soundPool.play(soundsPoolIds.get(resource), vol, vol, 2000, 0, 1f) != 0
    if (!success) {
      Ln.e("Could not find soundpool id, maybe thread starting?")
      return
    }

    // Removes identical effect items sitting at the head, so a burst of the same sound plays once.
    // For example, [bonk, bonk, audio] removes two.
    val peek = audioItemQueue.peek()
    var counter = 0
    // Merge sound effects in queue
    var p = peek
    while (p != null) {
      if (p.resid == resource) {
        counter++
        audioItemQueue.poll()
        p = audioItemQueue.peek()
      } else {
        break
      }
    }

    if (counter > 0) {
      Ln.i("Merged %d sound effects into just one", counter)
    }
  }

  override fun onCompletion(mp: MediaPlayer) {
    Ln.i("onCompletion")
    // Lets the service continue after the talk-start sound.
    service.talkSFXPlayed()
  }

  /**
   * Sets the volume of the player's stream to its maximum.
   */
  fun forceMaxVolume() {
    val am = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val max = am.getStreamMaxVolume(streamType)
    // With flags 0, no volume UI is shown.
    am.setStreamVolume(streamType, max, 0)
  }

  /**
   * The marker goes to the tail. The count then includes it and is published at once.
   */
  fun onSpeechEnd(audioSourceId: Int) {
    try {
      Ln.d("ENDDEBUG adding speech end")
      audioItemQueue.put(AudioQueueItem.newSpeechEnd(audioSourceId))
      val tbs = countPendingTalkbursts(false)
      if (tbs > 0) {
        Ln.d("ENDDEBUG pending talkbursts: %d", tbs)
      }
      _pendingTalkbursts.tryEmit(tbs)
    } catch (e: InterruptedException) {
      Ln.e(e)
    }

  }

  /**
   * When skipping is off, no speech starts are queued and run() never sees them.
   */
  fun onSpeechStartWhenSkip(audioSourceId: Int) {
    if (!skipPendingTalkbursts) {
      return
    }

    try {
      audioItemQueue.put(AudioQueueItem.newSpeechStart(audioSourceId))
    } catch (e: InterruptedException) {
      Ln.e(e)
    }

  }

  /**
   * Takes effect at the next checkSkip, before the next item is taken.
   */
  fun skipTalkburst() {
    skipNextTalkburst = true
  }

  // Drops queued audio and speech starts up to the next speech end or other item
  @Throws(InterruptedException::class)
  private fun checkSkip() {
    // Stops at an empty queue, at a speech end, which stays queued so its end handling still runs,
    // or at any other item, Opus included. The flag is cleared in every case.
    if (!skipNextTalkburst) {
      return
    }

    Ln.d("SKIPDEBUG skip reached")

    while (true) {
      val next = audioItemQueue.peekFirst()
      if (next == null) {
        Ln.d("SKIPDEBUG next is null")
      } else if (next.isNormalAudio) {
        audioItemQueue.takeFirst()
        Ln.d("SKIPDEBUG skipping audio")
        continue
      } else if (next.isSpeechStart) {
        audioItemQueue.takeFirst()
        continue
      } else if (next.isSpeechEnd) {
        Ln.d("SKIPDEBUG reached speech end")
      } else {
        Ln.d("SKIPDEBUG reached unknown item")
      }
      break
    }
    skipNextTalkburst = false
  }

  companion object {
    /**
     * Shared by all instances and checked by run() for every non-control item.
     */
    @Volatile
    var isMute: Boolean = false
      private set
    /**
     * Updated by onSpeechEnd and by run() at each speech end.
     */
    private val _pendingTalkbursts = MutableStateFlow(0)
    val pendingTalkbursts: StateFlow<Int> = _pendingTalkbursts

    @Volatile
    private var skipPendingTalkbursts: Boolean = false
    @Volatile
    private var playedTalkburstsSeq: Int = 0
    /**
     * Shared by all instances. Updates hold the Companion lock; the zero checks read it without
     * the lock.
     */
    @Volatile
    private var unplayedData: Long = 0
    @Volatile
    private var lastAudioSourceId: Int = 0

    /**
     * Markers without data, recognised by identity in run().
     */
    private val AMBIENT_PREPARE = AudioQueueItem()
    private val RESET_BUFFERING = AudioQueueItem()
    private val AMBIENT_STOP = AudioQueueItem()
    /**
     * Returned for any source other than the last enqueued one.
     */
    private val zeroPair = UnplayedData(0, 0)

    fun setSkipPendingTalkbursts(skip: Boolean) {
      skipPendingTalkbursts = skip
    }

    fun mute() {
      Ln.i("Muting audio player")
      isMute = true
    }

    fun unMute() {
      Ln.i("Unmuting audio player")
      isMute = false
    }

    /**
     * Gives the live counter and talkburst sequence only for the newest source.
     */
    fun countUnplayedData(audioSourceId: Int): UnplayedData {
      return if (lastAudioSourceId == audioSourceId) {
        UnplayedData(unplayedData, playedTalkburstsSeq)
      } else zeroPair

    }

    /**
     * Converts a percentage to a volume from 0 to 1, capped at 25% while a headset is plugged in;
     * for example, 80 with a headset gives 0.25.
     */
    val sfxGainVal: Float
      get() {
        val gain = try {
          var x: Int = PTTPrefs.PREF_sfxGainReduce.value

          if (x > 25 && PTTService.isHeadsetPlugged()) {
            Ln.d("Headset plugged in, playing sound effects at lower volume")
            x = 25
          }

          x
        } catch (e: IllegalArgumentException) {
          PTTPrefs.PREF_sfxGainReduce.default
        }

        return gain.toFloat() / 100
      }

    /**
     * Created and initialised on first use and shared by every instance.
     */
    val amrCodec: AMRCodec by lazy {
      val codec = AMRCodec()
      codec.initializeDecoder(0)
      codec
    }

    val opusCodec: OpusCodec by lazy {
      val codec = OpusCodec()
      codec.initializeDecoder(0)
      codec
    }
  }
}
