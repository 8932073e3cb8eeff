/*
 * Describes the PCM audio formats used for push-to-talk, with fixed 8 kHz and 48 kHz mono 16-bit
 * presets. It maps a channel count to Android's input or output channel constants and picks the
 * recording format from a stored preference.
 */
package com.wt.poclite.service

import android.media.AudioFormat
import roboguice.util.Ln

class PTTAudioFormat(
    val sampleRateHz: Int,
    val audioFormat: Int,
    val channelAmount: Int,
    val PCMFrameSize: Int,
    val amountOfFrames :Int)
{
    /**
     * Product of frame size and frame count: 160 × 8 = 1280 for the 8k preset and 960 × 8 = 7680
     * for the 48k preset.
     */
    fun bufferSize(): Int = PCMFrameSize * amountOfFrames
    companion object {
        val audioFormat8k = PTTAudioFormat(8000, AudioFormat.ENCODING_PCM_16BIT, 1, 160, 8)
        val audioFormat48k: PTTAudioFormat by lazy {
            PTTAudioFormat(48000, AudioFormat.ENCODING_PCM_16BIT, 1, 960, 8)
        }

        /**
         * Any count other than 2 yields mono, so 0, 1 or 3 all map to the MONO constant.
         */
        fun getChannelConstant(isInput: Boolean, channelAmount: Int): Int = when {
            isInput -> if (channelAmount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
            else -> if (channelAmount == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        }

        /**
         * Computed once on first access, so a later change to the sample-rate preference is not
         * reflected until the process restarts.
         */
        val recordingAudioFormat: PTTAudioFormat by lazy {

            val sampleRate = getValue(PTTPrefs.PREF_recordingSampleRate)

            // Devices limited to 8k always use the 8k format
            if (DeviceCompat.only8kSampleRate) return@lazy audioFormat8k

            when(sampleRate) {
                8000 -> audioFormat8k
                48000 -> audioFormat48k
                else -> {
                    Ln.e("Unknown sample rate: $sampleRate falling back to 8k")
                    audioFormat8k
                }
            }
        }

    }
}
