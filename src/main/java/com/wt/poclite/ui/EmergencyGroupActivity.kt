/*
 * Base activity for an emergency group screen, with subclasses supplying how the talk circle
 * fragment is shown. onCreate builds the talk target from the "groupname" extra and finishes at
 * once if no target can be made. Once the service binds, the fragment is shown. Service callbacks
 * are relayed to that fragment on the UI thread, and each one does nothing if the fragment is
 * absent. mEmergencyGroupAudioSourceId is shared between the remote start and end callbacks: it
 * records the emergency group's audio source, so the service can mute every other source. That
 * exclusive muting is cleared when the service disconnects.
 */
package com.wt.poclite.ui

import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.KeyEvent

import androidx.fragment.app.FragmentManager

import com.wt.poclite.applentiui.TalkCircleFragment
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.AudioSource
import com.wt.poclite.service.AudioSourceManager
import com.wt.poclite.service.DeviceCompat
import com.wt.poclite.service.PTTListeners

import roboguice.util.Ln

abstract class EmergencyGroupActivity : BasePTTActivity(), FragmentManager.OnBackStackChangedListener {
  lateinit var groupname: String
  /**
   * Assigned only when onCreate succeeds in building a target; otherwise the activity finishes
   * before this is set.
   */
  private lateinit var tt: TalkTarget
  /**
   * Written on the UI thread by the remote start and end handlers, but read by onRemoteStartTalk
   * before it switches threads.
   */
  private var mEmergencyGroupAudioSourceId = AudioSourceManager.NO_CURRENT_AUDIO_SOURCE.id
  val handler = Handler(Looper.getMainLooper())

  override val contentView: Int
    get() = R.layout.activity_emergency_group

  override fun getTalkTarget(): TalkTarget = tt

  override fun setMyTheme() {
    this.setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar)
  }

  protected abstract fun showTalkCircleFragment()

  /**
   * Returns null when no fragment is tagged "talkCircle" or when the tagged fragment is of another
   * type.
   */
  protected val talkCircleFragment: TalkCircleFragment?
    get() = supportFragmentManager.findFragmentByTag("talkCircle") as? TalkCircleFragment

  /**
   * Does nothing until a service is bound. An IllegalStateException from showing the fragment is
   * logged, so the service connection callback still completes.
   */
  private fun setUIState() {
    this.mBoundService ?: run {
      Ln.d("No service")
      return
    }
    try {
      this.showTalkCircleFragment()
    } catch (e: IllegalStateException) {
      Ln.e(e, "Cannot show talkcircle")
    }

  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // The back key is consumed, so the user cannot leave the emergency screen with it; all other
    // keys go to the base class.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Ln.i("Ignoring back")
      return true
    }
    return super.onKeyDown(keyCode, event)
  }


  /**
   * Audio callbacks may arrive off the main thread, so each one posts its fragment update to the
   * UI thread.
   */
  override fun onAudioDisconnected(e: Exception?) {
    this@EmergencyGroupActivity.runOnUiThread {
      this@EmergencyGroupActivity.talkCircleFragment?.onAudioDisconnected()

    }
  }


  override fun onAudioConnected() {
    this@EmergencyGroupActivity.runOnUiThread {
      this@EmergencyGroupActivity.talkCircleFragment?.onAudioConnected()
    }
  }


  override fun showInStatusBar(text: String) {
    this.runOnUiThread {
      this@EmergencyGroupActivity.talkCircleFragment?.showStatus(text)
    }
  }

  override fun onMyTalkProgress(time: Long, percent: Int) {
    this.runOnUiThread {
      this@EmergencyGroupActivity.talkCircleFragment?.onMyTalkProgress(percent)
    }
  }

  /**
   * Muting happens immediately on the calling thread when an emergency source is already known, so
   * a new speaker in another group is silenced before any UI work. Only a talk in this emergency
   * group replaces the recorded source and narrows muting to it. Talk elsewhere only produces a
   * toast.
   */
  override fun onRemoteStartTalk(group: PTTGroup?, user: PTTUser, tg: String, audioSource: AudioSource) {
    // Interrupt
    if (this.mEmergencyGroupAudioSourceId != 0) {
      this.mBoundService?.muteAllExcept(this.mEmergencyGroupAudioSourceId)
    }

    this@EmergencyGroupActivity.runOnUiThread {
      group ?: return@runOnUiThread
      if (group.id == this@EmergencyGroupActivity.groupname) {
        this@EmergencyGroupActivity.mEmergencyGroupAudioSourceId = audioSource.id
        // mute all except this source
        this@EmergencyGroupActivity.mBoundService?.muteAllExceptEmergency(this@EmergencyGroupActivity.mEmergencyGroupAudioSourceId)
        val ts = this@EmergencyGroupActivity.talkCircleFragment
        ts?.onRemoteStartTalk(user) ?: Ln.e("No TalkCircleFragment")
        DeviceCompat.onOtherTalk(true, this@EmergencyGroupActivity)
      } else {
        val statusText = this@EmergencyGroupActivity.getString(R.string.TalkingInOtherGroup, user.displayName, group.displayName)
        this@EmergencyGroupActivity.showToast(statusText)
      }


    }
  }

  override fun onRemoteEndTalk(group: PTTGroup?, uid: PTTUser, tg: String, audioSourceId: Int, time: Long) {
    // A null group is ignored entirely. A missing fragment also skips updating the recorded source
    // id.
    val g = group ?: return
    this@EmergencyGroupActivity.runOnUiThread {
      val ts = this@EmergencyGroupActivity.talkCircleFragment
      ts ?: return@runOnUiThread
      if (g.id == this@EmergencyGroupActivity.groupname) {
        // The ending source is recorded and kept as the exclusive one, so muting of other groups
        // continues after the emergency talk ends.
        this@EmergencyGroupActivity.mEmergencyGroupAudioSourceId = audioSourceId
        this@EmergencyGroupActivity.mBoundService?.muteAllExceptEmergency(this@EmergencyGroupActivity.mEmergencyGroupAudioSourceId)
        ts.onRemoteEndTalk(audioSourceId,time)
        DeviceCompat.onOtherTalk(false, this@EmergencyGroupActivity)
      } else {
        Ln.d("Speech ended in non-active group")
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    this.supportActionBar?.let { ab ->
      ab.setDisplayUseLogoEnabled(false)
      ab.setDisplayShowTitleEnabled(true)
      ab.setDisplayShowHomeEnabled(false)
      ab.setDisplayHomeAsUpEnabled(false)
    }
    this.groupname = this.intent.getStringExtra("groupname") ?: ""
    Ln.d("Creating emergency group activity " + this.groupname)
    // Setup talktarget
    val tt = TalkTarget.newTarget(this.groupname, 1, null)
    if (tt == null) {
      PTTListeners.showToast(R.string.noEmergencyGroup)
      this.finish()
      return
    }
    this.tt = tt
    this.supportFragmentManager.addOnBackStackChangedListener(this)
  }

  override fun onServiceConnected(className: ComponentName, service: IBinder) {
    super.onServiceConnected(className, service)
    this.setUIState()
  }

  override fun onServiceDisconnected(className: ComponentName) {
    // Exclusive muting is cleared first, while mBoundService is still referenced here, before the
    // base class handles the disconnect.
    this.mBoundService?.clearExlusiveMute()
    super.onServiceDisconnected(className)
  }

  override fun onBackStackChanged() {
  }

  companion object {
    /**
     * Only the prefix is compared, so any text after it, such as parameters, does not affect the
     * result.
     */
    fun isEmergencyStartMessage(msg: String): Boolean {
      return msg.startsWith("WT_PTT_MESSAGE_EMERGENCY_START")
    }

    fun isEmergencyStopMessage(msg: String): Boolean {
      return msg.startsWith("WT_PTT_MESSAGE_EMERGENCY_STOP")
    }
  }
}
