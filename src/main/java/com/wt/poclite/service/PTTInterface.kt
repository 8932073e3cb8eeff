package com.wt.poclite.service

import android.bluetooth.BluetoothDevice
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser

/**
 * Callbacks for listener classes for PTT events.
 */
interface PTTInterface {
    /**
     * User has logged in
     */
    fun onLogin()

    /**
     * User has logged out
     */
    fun onLogout()

    /**
     * Service has started logging in
     */
    fun onLoginProgress()

    /**
     * Service has started logging out
     */
    fun onLogoutProgress()

    /**
     * Active group was set by PTT service
     */
    fun onActiveGroupSet(group: PTTGroup)

    /**
     * User has joined group
     */
    fun onJoinGroup(group: PTTGroup)

    /**
     * User has left "group" (params: id)
     */
    fun onLeaveGroup(id: String)

    /**
     * Messages have been updated
     */
    fun onUpdateMessages()

    /**
     * Show toast message from a resource id.
     */
    fun showToast(textId: Int)

    /**
     * Show toast message with text.
     */
    fun showToast(text: String)

    /**
     * Show text in status bar.
     */
    fun showInStatusBar(text: String)

    /**
     * Remote user started talking in group.
     */
    fun onRemoteStartTalk(group: PTTGroup?, user: PTTUser, displayText: String, audioSource: AudioSource)

    /**
     * Remote user end talking in group.
     */
    fun onRemoteEndTalk(group: PTTGroup?, user: PTTUser, displayText: String, audioSourceId: Int, unplayedBytes: Long)

    /**
     * We have started to talk in group
     */
    fun onMyTalkProgress(elapsedMs : Long, secondsLeft : Int)

    /**
     * We have received talk error
     */
    fun onTalkError(errorCode : Byte)

    /**
     * We have received Group presence telegram
     */
    fun onGroupPresence(group : PTTGroup)

    /**
     * Returns whether incoming 1to1 call is accepted
     */
    fun canAcceptIncomingOneToOneCall(userId : String): Boolean

    /**
     * Returns true if call alert can be handled
     */
    fun canHandleCallAlert(): Boolean

    /**
     * Handles incoming 1to1 message
     */
    fun onOneToOneMessage(user : PTTUser): Boolean

    /**
     * Show 1to1 message popup.
     */
    fun showOneToOneMessagePopup(user : PTTUser, message: String)

    /**
     * Post a system message to 1to1 conversation.
     */
    fun onOneToOneSystemMessage(partnerId: String, message: String, timestamp: Long, keys : Int)

    /**
     * Handles incoming group message
     */
    fun onGroupMessage(group : PTTGroup): Boolean

    /**
     * Handles recorded file for messaging
     */
    fun onRecordFileClosed(fileName: String)

    /**
     * Audio connected
     */
    fun onAudioConnected()

    /**
     * Audio disconnected
     */
    fun onAudioDisconnected(error: Exception?)

    /**
     * Request 1to1 talk with user and return if we can talk.
     */
    fun startOneToOneModeRequest(userId : String): Boolean

    /**
     * Request encrypted 1to1 talk with user.
     */
    fun startEncryptedOneToOneModeRequest(userId : String): Boolean

    /**
     * Called if dispatcher busy telegram was received from server
     */
    fun onDispatcherGroupBusy(groupId: String)

    /**
     * Called if dispatcher no longer busy telegram was received from server
     */
    fun onDispatcherGroupNotBusy(groupId: String)

    /**
     * Group selection button was pressed
     */
    fun onGroupSelectionButtonDown(selected_group: String): Boolean

    /**
     * Default no-op, so implementers override it only if they react to Bluetooth LE devices
     * connecting.
     */
    fun onBLEConnecting(device: BluetoothDevice) {}

    /**
     * Default no-op, like onBLEConnecting, for a Bluetooth LE device that has disconnected.
     */
    fun onBLEDisconnected(device: BluetoothDevice) {}

    /**
     * @param errorMsg Password reset error message from server.
     */
    fun onPasswordReset(errorCode: Int, errorMsg: String)

    /**
     * Has no default body, so every implementer must provide it, unlike the two Bluetooth LE
     * callbacks above.
     */
    fun stopEmergencyGroup()
}
