package com.wt.poclite.ui

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import androidx.preference.SeekBarPreference
import com.wt.poclite.service.PTTPrefs
import roboguice.util.Ln

/**
 *
 * A [SeekBarPreference] extension dedicated to stream volume settings that keeps
 * the seek bar in sync with the actual stream volume while the user interacts with it.
 *
 */
class SeekBarVolumePreference(context: Context, attrs: AttributeSet) : SeekBarPreference(context, attrs) {

    private lateinit var mSeekBar: SeekBar
    private var mSeekBarVolumizer: SeekBarVolumizer? = null

    /**
     * Read once when the preference is created, so a later change to PTTPrefs.playbackStreamType
     * only takes effect on a newly created preference.
     */
    private val mStreamType: Int = PTTPrefs.playbackStreamType

    override fun onBindViewHolder(view: PreferenceViewHolder) {
        super.onBindViewHolder(view)

        // Create volumizer controller for the preference's SeekBar
        mSeekBar = view.findViewById(androidx.preference.R.id.seekbar) as SeekBar
        // Every bind builds a fresh volumizer, which re-reads the stream's max and current volume,
        // so the bar reflects the system volume at bind time. The previous one stops observing.
        mSeekBarVolumizer?.stop()
        mSeekBarVolumizer = SeekBarVolumizer(context, mSeekBar)
    }

    /** The settings screen has let go of this preference: its volumizer stops observing. */
    override fun onDetached() {
        super.onDetached()
        mSeekBarVolumizer?.stop()
    }

    /** Saves the volumizer state when the preference is not persistent */
    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()

        return if (isPersistent) {
            // No need to save instance state since it's persistent
            superState
        }
        else {
            // Without a parent state there is nothing to wrap, so no volume state is kept either.
            if (superState == null) {
                null
            }
            else SavedState(superState).apply {
                // The volumizer is null until the first bind, in which case the store keeps its -1
                // defaults.
                mSeekBarVolumizer?.onSaveInstanceState(volumeStore)
            }
        }
    }

    /** Restores the volumizer state saved in [onSaveInstanceState] */
    override fun onRestoreInstanceState(state: Parcelable?) {
        // An exact class match is used, so a subclass of SavedState goes to the superclass path.
        if (state == null || state.javaClass != SavedState::class.java) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state)
            return
        }

        val savedState = state as SavedState
        super.onRestoreInstanceState(savedState.superState)
        // If the view has not been bound yet, the volumizer is null and the saved volume is not
        // reapplied.
        mSeekBarVolumizer?.onRestoreInstanceState(savedState.volumeStore)
    }

    private class SavedState : Preference.BaseSavedState {
        val volumeStore = VolumeStore()

        internal constructor(superState: Parcelable) : super(superState)

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)

            // Save the current and the original volume of the stream
            dest.writeInt(volumeStore.volume)
            dest.writeInt(volumeStore.originalVolume)
        }

    }

    inner class SeekBarVolumizer(
        private val mContext: Context,
        val seekBar: SeekBar,
        uri: Uri? = null)  // Optional ringtone URI

        : SeekBar.OnSeekBarChangeListener,
          Runnable
    {
        val mAudioManager = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        private val mVolumeObserver: ContentObserver
        private var mRingtone: Ringtone? = null
        private var mOriginalStreamVolume: Int = 0
        // -1 means the user has not moved the bar, and onSaveInstanceState then saves nothing.
        private var mLastProgress = -1
        private val mHandler = Handler(Looper.getMainLooper())  // Posts volume changes on the main thread

        init {
            // The observer runs on the main looper, so onChange can update the SeekBar.
            // setProgress here is not from the user, so onProgressChanged ignores it and no volume
            // write loops back.
            mVolumeObserver = object : ContentObserver(mHandler) {
                override fun onChange(selfChange: Boolean) {
                    super.onChange(selfChange)
                    // Update the current volume UI indicator
                    val volume = mAudioManager.getStreamVolume(mStreamType)
                    seekBar.setProgress(volume)
                }
            }

            initSeekBar(seekBar, uri)
        }

        private fun initSeekBar(sBar: SeekBar, uri: Uri?) {
            // The max is the stream's max index, so progress maps one to one to the volume index.
            // With a max of 15, progress 7 sets index 7.
            sBar.max = mAudioManager.getStreamMaxVolume(mStreamType)
            mOriginalStreamVolume = mAudioManager.getStreamVolume(mStreamType)
            sBar.progress = mOriginalStreamVolume
            sBar.setOnSeekBarChangeListener(this)

            // VOLUME_SETTINGS is indexed by stream type. A type outside 0..6 throws
            // ArrayIndexOutOfBoundsException.
            mContext.contentResolver.registerContentObserver(
                Settings.System.getUriFor(VOLUME_SETTINGS[mStreamType]),
                false, mVolumeObserver)

            // Streams other than ring, notification and alarm fall back to the alarm ringtone URI.
            val ring = uri ?:
                when (mStreamType) {
                    AudioManager.STREAM_RING -> Settings.System.DEFAULT_RINGTONE_URI
                    AudioManager.STREAM_NOTIFICATION -> Settings.System.DEFAULT_NOTIFICATION_URI
                    AudioManager.STREAM_ALARM -> Settings.System.DEFAULT_ALARM_ALERT_URI
                    else -> Settings.System.DEFAULT_ALARM_ALERT_URI
            }

            // getRingtone can return null, and the safe call on the next line allows for that.
            mRingtone = RingtoneManager.getRingtone(mContext, ring)
            mRingtone?.streamType = mStreamType
        }

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (!fromUser) {
                // Ignore programmatic changes
                return
            }
            Ln.d("Progresschanged $progress")
            postSetVolume(progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}

        // Removing the pending runnable before posting coalesces fast drags, so only the latest
        // progress is written when run() executes.
        private fun postSetVolume(progress: Int) {
            mLastProgress = progress

            // Execute it on main thread
            mHandler.removeCallbacks(this)
            mHandler.post(this)
        }

        override fun run() {
            Ln.d("Setting stream volume %d/%d", mLastProgress, mAudioManager.getStreamMaxVolume(mStreamType))
            // Flags are 0, so no system volume UI or sound accompanies the change.
            mAudioManager.setStreamVolume(mStreamType, mLastProgress, 0)
        }

        fun stop() = mContext.contentResolver.unregisterContentObserver(mVolumeObserver)

        fun onSaveInstanceState(volumeStore: VolumeStore) {
            if (mLastProgress < 0) return

            volumeStore.volume = mLastProgress
            volumeStore.originalVolume = mOriginalStreamVolume
        }

        fun onRestoreInstanceState(volumeStore: VolumeStore) {
            // -1 is the VolumeStore default and means nothing was saved.
            if (volumeStore.volume == -1) return

            mOriginalStreamVolume = volumeStore.originalVolume
            mLastProgress = volumeStore.volume
            // The restored volume is written back to the stream, not only shown on the bar.
            postSetVolume(mLastProgress)
        }
    }

    /**
     * -1 in either field marks a store that was never filled.
     */
    class VolumeStore {
        var volume = -1
        var originalVolume = -1
    }

    companion object {

        /**
         * The order follows AudioManager stream constants: voice call 0, system 1, ring 2, music
         * 3, alarm 4, notification 5, bluetooth SCO 6.
         */
        private val VOLUME_SETTINGS = arrayOf(
            "volume_voice",
            "volume_system",
            "volume_ring",
            "volume_music",
            "volume_alarm",
            "volume_notification",
            "volume_bluetooth_sco")
    }
}
