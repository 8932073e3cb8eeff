/*
 * Holds one entry of an audio queue, with resid as its kind: 0 normal audio, -1 ambient media, -2
 * speech end, -3 speech start, -4 Opus audio, and above 0 a resource id. Each factory sets only
 * the fields its kind uses and leaves the rest at 0 or null, so speech markers carry no data and
 * resources no source id.
 */
package com.wt.poclite.service

/**
 * Multi-use queue item: normal or Opus audio, ambient media, speech start/end markers
 * or a playable resource, told apart by resid.
 * TODO: encapuslate this mess properly
 */
class AudioQueueItem {
    var data: ByteArray? = null
    /**
     * Equals data.size for normal and Opus audio; for ambient media it is the caller's len, which
     * may count fewer bytes than the array holds.
     */
    var len: Int = 0
    var resid: Int = 0
    var audioSourceId: Int = 0
    val isNormalAudio get() = resid == 0
    val isAmbientMedia get() = resid == -1
    val isSpeechEnd get() = resid == -2
    val isSpeechStart get() = resid == -3
    val isOpusAudio get() = resid == -4
    val isPlayableResource get() = resid > 0

    companion object {
        fun newNormalAudio(bytes: ByteArray, audioSourceId: Int): AudioQueueItem {
            return AudioQueueItem().apply {
                this.data = bytes
                len = bytes.size
                this.audioSourceId = audioSourceId
            }
        }

        fun newOpusAudio(bytes: ByteArray, audioSourceId: Int): AudioQueueItem {
            return AudioQueueItem().apply {
                this.data = bytes
                len = bytes.size
                this.audioSourceId = audioSourceId
                resid = -4
            }
        }

        fun newAmbientMedia(bytes: ByteArray, len: Int): AudioQueueItem {
            return AudioQueueItem().apply {
                this.data = bytes
                this.len = len
                resid = -1
            }
        }

        fun newSpeechStart(sourceId: Int): AudioQueueItem {
            return AudioQueueItem().apply {
                this.audioSourceId = sourceId
                resid = -3
            }
        }

        fun newSpeechEnd(sourceId: Int): AudioQueueItem {
            return AudioQueueItem().apply {
                this.audioSourceId = sourceId
                resid = -2
            }
        }

        /**
         * resId must be above 0 to read as a resource: 0 would make the item look like normal
         * audio with no data.
         */
        fun newPlayableResource(resId: Int): AudioQueueItem {
            return AudioQueueItem().apply {
                this.resid = resId
            }
        }
    }

}
