/*
 * Process-wide hub that passes PTT service events to the UI in two ways: direct calls on every
 * registered PTTInterface, and emissions on hot SharedFlows that screens collect under a lifecycle
 * with launchOnEach. Some events use only one of these paths and some use both, and the order of
 * the two paths differs per event. The flows keep no replay and have one spare slot. An event
 * emitted while nobody collects is lost, and one emitted while that slot is still full is dropped.
 * When no listener is registered, toasts fall back to a plain Toast on the main thread, gated by
 * the showBackgroundErrors preference.
 */
package com.wt.poclite.service

import android.bluetooth.BluetoothDevice
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.flowWithLifecycle
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.ui.BasePTTActivity
import com.wt.poclite.ui.EmergencyGroupStartActivity
import com.wt.poclite.ui.TalkTarget
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import roboguice.util.Ln

/**
 * Every event flow here is built with this. There is no replay, so late collectors miss earlier
 * events. There is one extra slot with DROP_LATEST, so tryEmit never suspends or fails, but if the
 * slot still holds an event a subscriber has not taken, the new event is discarded.
 */
fun <T : Any> MySharedFlow(): MutableSharedFlow<T> = MutableSharedFlow(
    replay = 0,
    extraBufferCapacity = 1,
    BufferOverflow.DROP_LATEST
)

/**
 * flowWithLifecycle collects only while the owner is at least minActiveState. It cancels when the
 * owner drops below that state and starts again when it returns. The job lives in the lifecycle's
 * scope, which is cancelled on destroy. With the default STARTED, events that arrive while the
 * screen is stopped are missed.
 */
fun <T> Flow<T>.launchOnEach(
    owner: LifecycleOwner,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    action: suspend (T) -> Unit
): Job {
    return flowWithLifecycle(owner.lifecycle, minActiveState).onEach(action)
        .launchIn(owner.lifecycle.coroutineScope)
}

/**
 * Uses the fragment's view lifecycle, so it must be called while the view exists, between
 * onCreateView and onDestroyView; otherwise viewLifecycleOwner throws.
 */
fun <T> Flow<T>.launchOnEach(
    fragment: Fragment,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    action: suspend (T) -> Unit
): Job = launchOnEach(fragment.viewLifecycleOwner, minActiveState, action)

/** Plain-call forms of the two above. */
fun <T> launchOnEach(flow: Flow<T>, owner: LifecycleOwner, action: suspend (T) -> Unit): Job =
    flow.launchOnEach(owner, action = action)

fun <T> launchOnEach(flow: Flow<T>, fragment: Fragment, action: suspend (T) -> Unit): Job =
    flow.launchOnEach(fragment, action = action)

/**
 * Like launchOnEach, but the collection runs in the given scope; the owner's lifecycle still
 * gates it.
 */
fun <T> Flow<T>.launchOnEachIn(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    action: suspend (T) -> Unit
): Job = flowWithLifecycle(owner.lifecycle, minActiveState).onEach(action).launchIn(scope)

object PTTListeners {
    // The dispatch loops iterate over a snapshot, so a listener can add or remove itself inside a
    // callback without breaking the loop. A listener added during dispatch first sees the next
    // event.
    private val listeningInterfaces: CopyOnWriteArrayList<PTTInterface> = CopyOnWriteArrayList()

    /** PTTService.clientState: the current state first, then each change. */
    val loginEvent: Flow<ClientState>
        get() = PTTService.clientState

    fun hasListeners(): Boolean {
        return listeningInterfaces.isNotEmpty()
    }

    fun onLogin() {
        for (i in listeningInterfaces) i.onLogin()
    }

    fun onLoginProgress() {
        for (i in listeningInterfaces) i.onLoginProgress()
    }

    fun onLogout() {
        for (i in listeningInterfaces) i.onLogout()
    }

    // Dropped unless the app is in debug mode; in debug mode it takes the same path as showToast.
    fun showDebugToast(str: String?) {
        if (str == null) return
        if (!PTTPrefs.AppSettings.isDebug) return
        showToast(str)
    }

    // When listeners exist, each one decides how to show the text. When there are none, a Toast is
    // posted through mainScope on the service context, but only if background errors are enabled.
    fun showToast(str: String?) {
        if (str == null) return
        if (listeningInterfaces.isEmpty()) {
            if (!getValue(PTTPrefs.PREF_showBackgroundErrors)) return
            Ln.d("No listeners, showing toast $str")
            mainScope.launch {
                Toast.makeText(PTTService.service, str, Toast.LENGTH_SHORT).show()
            }
            return
        }
        for (i in listeningInterfaces) i.showToast(str)
    }

    fun onLogoutProgress() {
        for (i in listeningInterfaces) i.onLogoutProgress()
    }

    // Acts only when nobody is listening, and logs the resource entry name rather than the raw id.
    private fun showToastBackgroundOnly(resid: Int) {
        if (listeningInterfaces.isNotEmpty()) return
        if (!getValue(PTTPrefs.PREF_showBackgroundErrors)) return
        mainScope.launch {
            val svc = PTTService.service
            Ln.d("No listeners, showing toast R.string." + svc.resources.getResourceEntryName(resid))
            Toast.makeText(svc, resid, Toast.LENGTH_SHORT).show()
        }
    }

    fun showToast(resid: Int) {
        if (listeningInterfaces.isEmpty()) {
            showToastBackgroundOnly(resid)
            return
        }
        for (i in listeningInterfaces) i.showToast(resid)
    }

    // Duplicates are detected with contains, which uses equals, so registering the same listener
    // twice leaves one entry and it receives each event once.
    fun addListener(pi: PTTInterface) {
        if (listeningInterfaces.contains(pi)) {
            Ln.d("not adding addPTTListener $pi, already existed")
        } else {
            Ln.i("adding addPTTListener $pi")
            listeningInterfaces.add(pi)
        }
    }

    // An unknown listener is only logged, so a second removal does nothing but log.
    fun removeListener(pi: PTTInterface) {
        if (listeningInterfaces.contains(pi)) {
            Ln.d("removing addPTTListener $pi")
            listeningInterfaces.remove(pi)
        } else {
            Ln.d("not removing addPTTListener $pi, doesn't exist")
        }
    }

    fun showInStatusBar(text: String) {
        for (i in listeningInterfaces) i.showInStatusBar(text)
    }

    // Flow only: no PTTInterface method is called for join progress.
    private val _joinGroupProgress = MySharedFlow<String>()
    val joinGroupProgress: Flow<String> = _joinGroupProgress.asSharedFlow()
    fun onJoinGroupProgress(group: String) {
        _joinGroupProgress.tryEmit(group)
    }

    fun onAudioConnected() {
        for (i in listeningInterfaces) i.onAudioConnected()
    }

    fun onAudioDisconnected(e: Exception?) {
        for (i in listeningInterfaces) i.onAudioDisconnected(e)
    }

    private val _redrawUsers = MySharedFlow<Unit>()
    // Each collector gets its own debounce, so bursts closer together than 50 ms collapse into the
    // last one. For example, three calls 10 ms apart give one emission about 50 ms after the
    // third.
    val redrawUsers = _redrawUsers.debounce(50)
    fun onRedrawUsers() {
        _redrawUsers.tryEmit(Unit)
    }

    // Every listener is called, even after one returns true. The result is true if any listener
    // handled the message, and false when there are no listeners.
    fun onGroupMessage(pg: PTTGroup): Boolean {
        var found = false
        for (i in listeningInterfaces) {
            if (i.onGroupMessage(pg)) found = true
        }
        return found
    }

    fun onGroupPresence(pg: PTTGroup) {
        for (i in listeningInterfaces) i.onGroupPresence(pg)
    }

    // Each listener's Boolean answer is ignored here.
    fun startOneToOneModeRequest(user: String) {
        for (i in listeningInterfaces) i.startOneToOneModeRequest(user)
    }

    fun startEncryptedOneToOneModeRequest(user: String) {
        for (i in listeningInterfaces) i.startEncryptedOneToOneModeRequest(user)
    }

    fun onOneToOneMessage(pu: PTTUser): Boolean {
        var found = false
        for (i in listeningInterfaces) {
            if (i.onOneToOneMessage(pu)) found = true
        }
        return found
    }

    fun showOneToOneMessagePopup(pu: PTTUser, msg: String) {
        for (i in listeningInterfaces) i.showOneToOneMessagePopup(pu, msg)
    }

    // Stops at the first listener that returns true, so later listeners are not asked. Returns
    // false when there are no listeners.
    fun canHandleCallAlert(): Boolean {
        for (i in listeningInterfaces) {
            if (i.canHandleCallAlert()) return true
        }
        return false
    }

    fun onMyTalkProgress(elapsedMS: Long, secsLeft: Int) {
        for (i in listeningInterfaces) i.onMyTalkProgress(elapsedMS, secsLeft)
    }

    // Event value for remoteStartTalk. equals and hashCode cover all four fields, including
    // displayStr, which toString leaves out. talkTarget is rebuilt from group and user on every
    // read.
    class RemoteStartTalk(val group: PTTGroup?, val user: PTTUser, private val displayStr: String, private val audioSource: AudioSource) {
        val talkTarget: TalkTarget
            get() = TalkTarget.newTarget(group, user)

        override fun toString(): String {
            return "RemoteStartTalk(group=$group, user=$user, $audioSource)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RemoteStartTalk) return false

            if (group != other.group) return false
            if (user != other.user) return false
            if (displayStr != other.displayStr) return false
            if (audioSource != other.audioSource) return false
            return true
        }

        override fun hashCode(): Int {
            var result = group?.hashCode() ?: 0
            result = 31 * result + user.hashCode()
            result = 31 * result + displayStr.hashCode()
            result = 31 * result + audioSource.hashCode()
            return result
        }
    }

    // Event value for remoteEndTalk; all five fields take part in equals and hashCode.
    class RemoteEndTalk(val group: PTTGroup?, val user: PTTUser, private val displayStr: String, val id: Int, val unplayedBytes: Long) {
        val talkTarget: TalkTarget
            get() = TalkTarget.newTarget(group, user)

        override fun toString(): String {
            // unplayedBytes appears in the text only when it is positive.
            return if (unplayedBytes <= 0) {
                "RemoteEndTalk(group=$group, user=$user, id=$id)"
            } else {
                "RemoteEndTalk(group=$group, user=$user, id=$id unplayedBytes=$unplayedBytes)"
            }
        }

        /**
         * A null group marks a one-to-one talk, so this is true only for a one-to-one burst whose
         * sender equals the given user.
         */
        fun isOneToOneFrom(user: PTTUser?): Boolean {
            return group == null && this.user == user
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RemoteEndTalk) return false

            if (group != other.group) return false
            if (user != other.user) return false
            if (displayStr != other.displayStr) return false
            if (id != other.id) return false
            if (unplayedBytes != other.unplayedBytes) return false
            return true
        }

        override fun hashCode(): Int {
            var result = group?.hashCode() ?: 0
            result = 31 * result + user.hashCode()
            result = 31 * result + displayStr.hashCode()
            result = 31 * result + id
            result = 31 * result + unplayedBytes.hashCode()
            return result
        }
    }

    private val _remoteStartTalk = MySharedFlow<RemoteStartTalk>()
    val remoteStartTalk: Flow<RemoteStartTalk> = _remoteStartTalk.asSharedFlow()
    // Emits to the flow first and then calls the listeners; onJoinGroup and onLeaveGroup do it in
    // the reverse order.
    fun onRemoteStartTalk(group: PTTGroup?, pu: PTTUser, speaking: String, audioSource: AudioSource) {
        _remoteStartTalk.tryEmit(RemoteStartTalk(group, pu, speaking, audioSource))
        for (i in listeningInterfaces) i.onRemoteStartTalk(group, pu, speaking, audioSource)
    }

    private val _remoteEndTalk = MySharedFlow<RemoteEndTalk>()
    val remoteEndTalk = _remoteEndTalk.asSharedFlow()
    fun onRemoteEndTalk(group: PTTGroup?, pu: PTTUser, spoke: String, id: Int, unplayedBytes: Long) {
        _remoteEndTalk.tryEmit(RemoteEndTalk(group, pu, spoke, id, unplayedBytes))
        for (i in listeningInterfaces) i.onRemoteEndTalk(group, pu, spoke, id, unplayedBytes)
    }

    private val _joinGroup = MySharedFlow<PTTGroup>()
    val joinGroup = _joinGroup.asSharedFlow()
    fun onJoinGroup(pg: PTTGroup) {
        for (i in listeningInterfaces) i.onJoinGroup(pg)
        _joinGroup.tryEmit(pg)
    }

    data class GroupJoinFailData(val groupname: String, val perr: PTTError)

    private val _joinGroupFailed = MySharedFlow<GroupJoinFailData>()
    val joinGroupFailed: Flow<GroupJoinFailData> = _joinGroupFailed
    fun onJoinGroupFailed(groupname: String, perr: PTTError) {
        _joinGroupFailed.tryEmit(GroupJoinFailData(groupname, perr))
    }

    private val _talkError = MySharedFlow<Byte>()
    val talkError: Flow<Byte> = _talkError.asSharedFlow()
    // The flow always receives the code. With no listeners, speechErrorByteToString turns the code
    // into a string resource id, which is shown only as a background toast, and only if that is
    // enabled.
    fun onTalkError(code: Byte) {
        _talkError.tryEmit(code)
        if (listeningInterfaces.isEmpty()) {
            showToastBackgroundOnly(BasePTTActivity.Companion.speechErrorByteToString(code))
            return
        }
        for (i in listeningInterfaces) i.onTalkError(code)
    }

    private val _leaveGroup = MySharedFlow<String>()
    val leaveGroup: Flow<String> = _leaveGroup.asSharedFlow()
    fun onLeaveGroup(group: String) {
        for (i in listeningInterfaces) i.onLeaveGroup(group)
        _leaveGroup.tryEmit(group)
    }

    fun onActiveGroupSet(pg: PTTGroup) {
        for (i in listeningInterfaces) i.onActiveGroupSet(pg)
    }

    private val _onExternalPocButtonDownEvent = MySharedFlow<Boolean>()
    val onExternalPocButtonDownEvent: Flow<Boolean> = _onExternalPocButtonDownEvent.asSharedFlow()
    // Button down and button up go to separate flows and always carry true, so only the arrival of
    // a value matters.
    fun onExternalPocButtonDown() {
        Ln.d("onExternalPocButtonDown")
        _onExternalPocButtonDownEvent.tryEmit(true)
    }

    private val _onExternalPocButtonUpEvent = MySharedFlow<Boolean>()
    val onExternalPocButtonUpEvent: Flow<Boolean> = _onExternalPocButtonUpEvent.asSharedFlow()
    fun onExternalPocButtonUp() {
        Ln.d("onExternalPocButtonUp")
        _onExternalPocButtonUpEvent.tryEmit(true)
    }

    private val _meSpeakingEvent = MySharedFlow<Boolean>()
    val meSpeakingEvent: Flow<Boolean> = _meSpeakingEvent.asSharedFlow()
    // Start (true) and end (false) share one flow. If a collector has not yet taken the start when
    // the end arrives, DROP_LATEST drops the end.
    fun onMeStartTalk() {
        _meSpeakingEvent.tryEmit(true)
    }

    fun onMeEndTalk() {
        _meSpeakingEvent.tryEmit(false)
    }

    private val _updateGroups = MySharedFlow<Unit>()
    val updateGroups: Flow<Unit> = _updateGroups.asSharedFlow()
    fun onUpdateGroups() {
        _updateGroups.tryEmit(Unit)
    }

    fun onUpdateMessages() {
        for (i in listeningInterfaces) i.onUpdateMessages()
    }

    fun onOneToOneSystemMessage(uid: String, msg: String, unixtime: Long, amount: Int) {
        for (i in listeningInterfaces) i.onOneToOneSystemMessage(uid, msg, unixtime, amount)
    }

    // Every listener must accept. The loop returns false at the first refusal, and returns true
    // when there are no listeners.
    fun canAcceptIncomingOneToOneCall(uid: String): Boolean {
        for (i in listeningInterfaces) {
            if (!i.canAcceptIncomingOneToOneCall(uid)) return false
        }
        return true
    }

    // A null text is replaced with the literal "Password Reset" before dispatch.
    fun onPasswordReset(code: Int, text: String?) {
        for (i in listeningInterfaces) i.onPasswordReset(code, text ?: "Password Reset")
    }

    fun onDispatcherGroupBusy(groupname: String) {
        for (i in listeningInterfaces) i.onDispatcherGroupBusy(groupname)
    }

    fun onDispatcherGroupNotBusy(groupname: String) {
        for (i in listeningInterfaces) i.onDispatcherGroupNotBusy(groupname)
    }

    private val _audioStartedPlaying = MySharedFlow<Int>()
    val audioStartedPlaying = _audioStartedPlaying.asSharedFlow()
    fun onAudioStartedPlaying(id: Int) {
        _audioStartedPlaying.tryEmit(id)
    }

    private val _audioFinishedPlaying = MySharedFlow<Int>()
    val audioFinishedPlaying = _audioFinishedPlaying.asSharedFlow()
    private val _talkburstEnded = MySharedFlow<Int>()
    val talkburstEnded = _talkburstEnded.asSharedFlow()
    // Every finish goes to audioFinishedPlaying. Only finishes flagged as the end of the talk
    // burst also go to talkburstEnded, with the same id.
    fun onAudioFinishedPlaying(id: Int, ended: Boolean) {
        _audioFinishedPlaying.tryEmit(id)
        if (ended)
            _talkburstEnded.tryEmit(id)
    }

    fun stopEmergencyGroup() {
        for (i in listeningInterfaces) i.stopEmergencyGroup()
    }

    // A null path is ignored without any callback.
    fun onRecordFileClosed(filePath: String?) {
        if (filePath == null) {
            return
        }
        for (i in listeningInterfaces) i.onRecordFileClosed(filePath)
    }

    // Works like onGroupMessage: all listeners run, and the result is true if any of them consumed
    // the press.
    fun onGroupSelectionButtonDown(action: String): Boolean {
        var out = false
        for (i in listeningInterfaces) if (i.onGroupSelectionButtonDown(action)) out = true
        return out;
    }

    fun onBLEDisconnected(device: BluetoothDevice) {
        for (i in listeningInterfaces) i.onBLEDisconnected(device)
    }

    fun onBLEConnecting(device: BluetoothDevice) {
        for (i in listeningInterfaces) i.onBLEConnecting(device)
    }

    // Used only for the fallback toasts, which must be created on the main thread.
    private val mainScope = CoroutineScope(Dispatchers.Main)
    private val _broadcastKey = MySharedFlow<String>()
    val broadcastKey = _broadcastKey.asSharedFlow()
    fun onBroadcastKey(action: String) {
        _broadcastKey.tryEmit(action)
    }


    // Detects the emergency screen by its type among the registered listeners, so it counts only
    // while that activity is registered.
    fun isEmergencyWindowAlreadyRunning(): Boolean {
        // Search for an emergency window among the listeners
        for (i in listeningInterfaces) {
            if (i is EmergencyGroupStartActivity) {
                Ln.i("Emergency group already running")
                return true
            }
        }
        return false
    }
}
