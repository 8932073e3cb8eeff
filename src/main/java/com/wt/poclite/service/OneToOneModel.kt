/*
 * Manages a one-to-one talk session with a single partner. Starting a session points the service's
 * talk target at the partner, changes mutes, and arms a countdown; when the countdown runs out,
 * the previous group target and the mutes are restored. Speech events stop and restart the
 * countdown: my own speaking via PTTService.meSpeaking, the partner's speech end, and incoming
 * speech start. The remaining milliseconds are published in a state flow that the init observers
 * react to. A persistent partner disables the countdown. Incoming one-to-one system messages are
 * dispatched to forced status, call setup, popups, SOS and call-alert handling.
 */
package com.wt.poclite.service

import android.app.ActivityManager
import android.content.Context
import android.os.CountDownTimer
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTUser
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.FullDuplexCallActivity
import com.wt.poclite.ui.Launcher
import com.wt.poclite.ui.R
import com.wt.poclite.ui.TalkTarget
import com.wt.poclite.ui.UrgentMessagePopupActivity
import fi.wt.media.OneToOneSystemMessages
import fi.wt.media.PresenceStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import roboguice.util.Ln

open class OneToOneModel(val service: PTTService) {

	fun runOnUiThread(action: () -> Unit) {
		service.runOnUiThread(action)
	}

	open fun stopRingtone() {
		// Removing the callback only cancels the next scheduled repeat of mPlayRingtone, which
		// ends the five-second loop.
		service.handler.removeCallbacks(mPlayRingtone)
	}

	private val mPlayRingtone = object : Runnable {
		override fun run() {
			service.play(R.raw.old_phone_s16)
			// Reposts itself, so once posted the sound repeats every 5000 ms until stopRingtone
			// removes it.
			service.handler.postDelayed(this, 5000)
		}
	}

	private var partnerUser: PTTUser? = null

	/**
	 * -2 means idle (initial, after stopTimer or initOneToOne) and -1 means the countdown
	 * finished. Values of 0 or more are remaining milliseconds, which is what isTimerRunning
	 * tests.
	 */
	private val _oneToOneTimerValue = MutableStateFlow(-2L)
	val oneToOneTimerValue: StateFlow<Long> get() = _oneToOneTimerValue
	val isTimerRunning: Boolean get() = oneToOneTimerValue.value >= 0
	val partnerUidOrEmpty: String get() = this.partnerUser?.uid ?: ""

	val missedOneToOneUid = MutableStateFlow("")
	private var onetoOneTimer: CountDownTimer? = null
	private var previousTalkTarget: TalkTarget? = null
	private var persistentPartner: PTTUser? = null
	/**
	 * Gates startTimer; initOneToOne sets it false for a persistent partner, so no countdown runs
	 * in that mode.
	 */
	private var initTimer = false
	/**
	 * Set to the partner uid on incoming speech, so the window can be shown again on resume; the
	 * timer observer clears it near the end of the countdown.
	 */
	var shouldHaveOneToOneWindowUp:String? = null
		private set

	init {
		// A value of -1 restores mutes through onOneToOneTimerEnd. Any non-idle value under 3000
		// ms (for example 2500, or the -1 itself) drops the resume hint; -2 is excluded because
		// idle is not near the end.
		launchOnEach(_oneToOneTimerValue, service) {
			if (it == -1L) {
				Ln.d("oneToOneTimerValue finished")
				onOneToOneTimerEnd()
			}
			if ( shouldHaveOneToOneWindowUp != null && it != -2L && it < 3000L) {
				Ln.d("Timer nearing end, don't show 1-1 window on resume anymore")
				shouldHaveOneToOneWindowUp = null
			}
		}
		// Starting to speak to the partner stops the countdown. Stopping restarts it only if the
		// partner is not talking to me, so the session expires only after both sides fall silent.
		launchOnEach(PTTService.meSpeaking, service) {
			Ln.d("meSpeaking: " + it)
			val partner = this.partnerUser
			if (partner == null) {
				Ln.d("ONEDEBUG no 1-1 partner")
			} else if (it == true) {
				val savedTalkTarget = service.savedTalkTarget.value
				if (savedTalkTarget == null) {
					Ln.e("XXX No savedTalkTarget when speaking?")
				} else if (savedTalkTarget.matchesUser(partner)){
					Ln.d("ONEDEBUG speaking with 1-1 partner ${savedTalkTarget.uri()}")
					if (this.partnerUser?.isTalkingTarget == "IS_TALKING_TO_ME") {
						Ln.e("ONEDEBUG but partner was still talking to me?")
					}
					stopTimer()
				} else {
					Ln.d("ONEDEBUG speaking with someone else ${savedTalkTarget} != ${partner.uid}")
				}
			} else if (partner.isTalkingTarget != "IS_TALKING_TO_ME") {
				Ln.i("ONEDEBUG partner not speaking either, let's start timer")
				startTimer()
			} else {
				Ln.i("ONEDEBUG but partner speaking to me, not starting timer")
			}
		}
		initTimer = true
	}

	fun onOneToOneTimerEnd() {
		val partnerUid = this.persistentPartner?.uid
		val talkingTo = this.partnerUser?.uid
		// Groups stay muted only with a persistent partner and the exclusive-target preference on;
		// clearMutes receives the negation, e.g. persistent plus preference on gives
		// clearMutes(false).
		val groupsMuted = persistentPartner != null && PTTPrefs.PREF_exclusiveUserTarget.value
		Ln.d("ONEDEBUG 1-1 activity/timer ended, restore mutes; persistentPartner:${partnerUid} partnerUser:${talkingTo} groupsMuted:${groupsMuted}")
		service.clearMutes(!groupsMuted)
	}

	fun onIncomingSpeechStart(partner: PTTUser) {
		// Incoming speech from the persistent partner under exclusive targeting must not turn the
		// session into a timed one.
		if (PTTPrefs.PREF_exclusiveUserTarget.value && partner == persistentPartner) {
			Ln.d("ONEDEBUG incoming speech already from current persistent partner with groups muted, not initing timer")
			return
		}
		// clearPersistent=false keeps any recorded persistent partner while this timed session
		// runs.
		initOneToOne(partner, clearPersistent = false)
		shouldHaveOneToOneWindowUp = partner.uid
	}

	/// Make the partner the talk target; non-persistent mode mutes everyone except the partner
	fun initOneToOne(partner: PTTUser, persistent:Boolean = false, clearPersistent: Boolean = true, e2ee: Boolean = false) {
		Ln.d("ONEDEBUG init 1-1 ${partner.uid} ${startValue} persistent:${persistent} clearPersitent:${clearPersistent} e2ee:${e2ee}")

		// Only a non-user target is remembered, so chained one-to-one sessions still return to the
		// last group when finishTimer restores it.
		if (service.savedTalkTarget.value !=  null && service.savedTalkTarget.value?.isUser == false) {
			previousTalkTarget = service.savedTalkTarget.value
			Ln.d("Saving previous talk target ${previousTalkTarget}")
		}
		if (e2ee) {
			service.setSavedTalkTarget(TalkTarget.newEncryptedTarget(partner))
		} else {
			service.setSavedTalkTarget(TalkTarget.newTarget(partner))
		}
		partnerUser = partner

		// Cancelling first stops an old CountDownTimer's onTick or onFinish from overwriting the
		// -2 set below.
		this.onetoOneTimer?.cancel()
		// Persistent mode unmutes (groups too unless exclusive targeting is on) and disables the
		// countdown; timed mode enables it and mutes everyone but the partner.
		if (persistent) {
			this.persistentPartner = partner
			initTimer = false
			service.clearMutes(!PTTPrefs.PREF_exclusiveUserTarget.value)
		} else {
			if (clearPersistent) persistentPartner = null
			this.initTimer = true
			service.muteAllExceptUser(partner.uid)
		}
		_oneToOneTimerValue.value = -2
		addLastContact(partner)
	}


	/**
	 * Most recent first, each user once, at most 10 entries; maintained by addLastContact.
	 */
	val lastOneToOneUsersWhoContactedMe = ArrayDeque<PTTUser>()

	/**
	 * An unknown or offline uid, or a missing intent, only plays the bonk sound. Otherwise the
	 * countdown starts right after launch, since no speech end will trigger it.
	 */
	fun openOneToOneWindowByUs(uid: String) {
		val targetUser = ContactList.getUser(uid)
		if (targetUser == null) {
			Ln.i("1-1 target not present")
			service.play(R.raw.bonk_s16)
			val msg = service.getString(R.string.UserOffline,uid)
			SystemNotifications.showBigToast(service, msg)
		}
		else if (!targetUser.isOnline) {
			Ln.i("1-1 target offline")
			service.play(R.raw.bonk_s16)
			val msg = service.getString(R.string.UserOffline,targetUser.displayName)
			SystemNotifications.showBigToast(service, msg)
		} else {
			val intent = Launcher.getOneToOneIntent(targetUser, service)
			if (intent == null) {
				Ln.e("Failed to get 1-1 intent")
				service.play(R.raw.bonk_s16)
			} else {
				initOneToOne(targetUser)
				service.startActivity(intent)
				startTimer()
			}
		}
	}


	private fun addLastContact(user: PTTUser) {
		// Removing before addFirst moves a repeat contact to the front instead of duplicating it;
		// an 11th distinct user evicts the oldest one.
		lastOneToOneUsersWhoContactedMe.remove(user)
		lastOneToOneUsersWhoContactedMe.addFirst(user)
		if (lastOneToOneUsersWhoContactedMe.count() > 10) {
			lastOneToOneUsersWhoContactedMe.removeLastOrNull()
		}
	}


	val startValue: Long get() {
		// Preference seconds converted to milliseconds plus 900; e.g. 30 gives 30900 ms.
		return PTTPrefs.PREF_backgroundGroupTimer.value*1000+900L
	}

	fun startTimer() {
		// No-op while a persistent partner disabled the timer.
		if (!this.initTimer) {
			Ln.i("ONEDEBUG timer was not inited, so not starting it")
			return
		}
		val startVal = startValue
		Ln.d("ONEDEBUG Starting timer ${startVal}")
		this.onetoOneTimer?.cancel()
		// Published before the CountDownTimer starts, so observers see a running value immediately
		// rather than the previous -2.
		_oneToOneTimerValue.value = startVal
		this.onetoOneTimer = OneToOneTimer(startVal, 1000)
		this.onetoOneTimer?.start()
	}

	fun stopTimer() {
		Ln.d("ONEDEBUG stopping timer")
		this.onetoOneTimer?.cancel()
		// Resets to -2, not -1, so stopping does not trigger onOneToOneTimerEnd and the current
		// mutes stay.
		_oneToOneTimerValue.value = -2
	}

	inner class OneToOneTimer(millisInFuture: Long, countDownInterval: Long)
		: CountDownTimer(millisInFuture, countDownInterval) {

		override fun onFinish() {
			Ln.d("ONEDEBUG finished")
			// finishTimer sets -1, which the init observer turns into mute restoration.
			finishTimer()
		}

		override fun onTick(millisUntilFinished: Long) {
			Ln.d("ONEDEBUG Tick ${millisUntilFinished}")
			_oneToOneTimerValue.value = millisUntilFinished
		}

	}

	fun oneToOnePartnerSpeechEnd(user: PTTUser) {
		// Uses PTTUser equality; speech end from anyone but the current partner leaves the
		// countdown alone.
		if (user == this.partnerUser) {
			startTimer()
		} else {
			Ln.i("ONEDEBUG partner ${user.uid} ended talk but not inited partnerUser ${partnerUser?.uid}")
		}
	}

	fun startOneToOneMode(uid: String) {
		PTTListeners.startOneToOneModeRequest(uid)
	}

	fun startEncryptedOneToOneMode(uid: String) {
		PTTListeners.startEncryptedOneToOneModeRequest(uid)
	}

	fun stopOneToOneMode():Boolean {
		// With no partner this passes "", which never equals a null partner uid, so it returns
		// false.
		return stopOneToOneMode(partnerUidOrEmpty)
	}

	fun stopOneToOneMode(uid: String):Boolean {
		if (uid == this.partnerUser?.uid) {
			this.onetoOneTimer?.cancel()
			finishTimer()
			return true
		} else {
			return false
		}
	}


	/**
	 * Setting -1 drives mute restoration through the observer. Clearing partnerUser makes later
	 * speech events ignore the session. The saved group target is restored, or null if none was
	 * saved.
	 */
	private fun finishTimer() {
		_oneToOneTimerValue.value = -1
		partnerUser = null
		service.setSavedTalkTarget(previousTalkTarget)
	}

	fun clearPersistentPartner() {
		persistentPartner = null
		// Unmutes groups as well, since there is no persistent partner left to keep them muted
		// for.
		service.clearMutes(true)
	}

	/**
	 * Handle an incoming 1-1 system message (1-1 mode start, calls etc)
	 */
	fun handleSystemMessage(uid: String, message:String, timestamp: Long, messageId: Int) {
		Ln.d("Handling system message " + uid + " " + message + " " + messageId)
		// Unknown codes are logged and dropped; known ones go to the typed overload with no extra.
		val systMsg = OneToOneSystemMessages.fromCode(messageId)
		if (systMsg == null) {
			Ln.e("Unknown system messageid: " + messageId + " from: " + uid + " message: " + message)
			return
		}
		handleSystemMessage(uid, message, timestamp, systMsg, null)
	}

	/**
	 * The same for a known message type; extra is only logged by subclasses.
	 */
	open fun handleSystemMessage(uid: String, message: String, timestamp: Long, systMsg: OneToOneSystemMessages, extra: String?) {
		// Each branch checks one message type; the first five return early, the rest share the
		// else-if chain.
		if (systMsg == OneToOneSystemMessages.FORCE_STATUS) {
			// A blank message clears the forced status; any other text becomes the forced status.
			if (message.isBlank()) {
				Ln.i ("FORCE_STATUS: clear")
				PTTPrefs.clearForcedStatus(service)
			} else {
				Ln.i ("FORCE_STATUS " + message)
				PTTPrefs.setForcedStatus(service, message)
			}
			return
		}
		if (systMsg == OneToOneSystemMessages.MODE_START) {
			runOnUiThread {
				startOneToOneMode(uid)
			}
			return
		}
		if (systMsg == OneToOneSystemMessages.FORCE_CLEAR_USER) {
			runOnUiThread {
				val am = service.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
				am.clearApplicationUserData()
			}
			return
		}
		if (systMsg == OneToOneSystemMessages.MODE_ENCRYPTED_START) {
			runOnUiThread {
				startEncryptedOneToOneMode(uid)
			}
			return
		}
		if (systMsg == OneToOneSystemMessages.MODE_STOP) {
			Ln.i("Ignoring 1-1 stop message")
			return
		}
		if (systMsg == OneToOneSystemMessages.USER_BUSY) {
			Ln.i("ONEDEBUG User busy, aborting talkburst")
			PTTListeners.showToast(R.string.Busy)
			service.pauseTalking()
			service.play(R.raw.bonk_s16)
		} else if (systMsg == OneToOneSystemMessages.CALL_INIT_REQ) {
			Ln.i("CALLDEBUG 1-1 call request from $uid sessionId $message")
			if (PTTService.isMeSpeaking || PTTPrefs.status == PresenceStatus.Busy || FlavorConfigBase.hasFeature(FlavorConfigBase.Features.JOIN_ONE_GROUP_AT_A_TIME)) {
				service.sendOneToOneSystemMessage(uid, OneToOneSystemMessages.CALL_INIT_RESP, "486 " + message)
			} else {
				// Without a GUI: shows a notification, stores the session id to match a later BYE,
				// starts the repeating ringtone and answers "180 <id>".
				if (!service.hasGui()) {
					Ln.i("CALLDEBUG No GUI, let's start foreground notification and ringtone")
					val user = ContactList.getOrCreateUser(service, uid)
					SystemNotifications.showFdCall(service, user, message, true)
					FullDuplexCallActivity.screenOffSessionId = message
					service.handler.post(mPlayRingtone)
					service.sendOneToOneSystemMessage(uid, OneToOneSystemMessages.CALL_INIT_RESP, "180 " + message)
				} else if (PTTListeners.canAcceptIncomingOneToOneCall(uid)) {
					val user = ContactList.getOrCreateUser(service, uid)
					service.startActivity(user.getFullDuplexCallAnswerIntent(service, message))
					SystemNotifications.showFdCall(service, user, message,false)
				} else {
					Ln.i("Cannot accept incoming call")
					service.sendOneToOneSystemMessage(uid, OneToOneSystemMessages.CALL_INIT_RESP, "486 " + message)
				}
			}
		} else if (systMsg == OneToOneSystemMessages.CALL_INIT_RESP) {
			Ln.i("CALLDEBUG 1-1 call response from $uid, code $message")
			PTTListeners.onOneToOneSystemMessage(uid, message, timestamp, systMsg.code)
			// In the background, a "BYE <id>" response is checked by stripping the four-character
			// prefix; e.g. "BYE 42" compares "42" with the ringing session. A missed call is
			// recorded for every such BYE, matched or not.
			if (!service.isUserInForeground && message.startsWith("BYE ")) {
				if (FullDuplexCallActivity.screenOffSessionId == message.substring(4)) {
					Ln.d("CALLDEBUG matches with ongoing call")
					this.stopRingtone()
					FullDuplexCallActivity.screenOffSessionId ="" // Ring only once
					SystemNotifications.startInForeground(service)
				}
				// Record the call as missed
				val user = ContactList.getOrCreateUser(service, uid)
				SqliteHelper.insertMissedCall(user, null, "call")
			}
		} else if (systMsg == OneToOneSystemMessages.URGENT_POPUP) {
			runOnUiThread {
				Ln.i("URGENT POPUP " + message)
				val intent = UrgentMessagePopupActivity.newIntent(service, message)
				service.startActivity(intent)
			}
		} else if (systMsg == OneToOneSystemMessages.START_SPEECH_ATTEMPT) {
			Ln.i("Start speech attempt")
		} else if (systMsg == OneToOneSystemMessages.DOMAIN_SOS) {
			runOnUiThread {
				Ln.i("SOS message from domain")
				// Runs on the UI thread; the sender uid is resolved to a user, creating one if
				// unknown.
				service.sosModel.handleIncomingSosMessage(ContactList.getOrCreateUser(service, uid), message)
			}
		} else if (systMsg == OneToOneSystemMessages.GROUPAD) {
			Ln.e("Groupad not implemented")
		} else if (systMsg == OneToOneSystemMessages.CALL_ALERT_RESP) {
			Ln.i("CALL_ALERT_RESP $message")
			// Forwarded with the raw sender uid and message text; interpretation is left to
			// callAlertModel.
			service.callAlertModel.handleIncomingResponse(uid, message)
		}
	}

	companion object
}
