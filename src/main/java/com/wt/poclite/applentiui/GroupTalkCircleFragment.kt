/*
 * Shows the talk circle for a single group, whose id comes from the fragment arguments.
 * onViewCreated subscribes, for this fragment's lifetime, to the group's join state, its current
 * talker and global remote end-of-talk events, and each update redraws or starts and ends the talk
 * display. drawUI lets the base class draw first and maps the join state to a button state only
 * when the base class declines.
 */
package com.wt.poclite.applentiui

import android.os.Bundle
import android.view.View

import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.launchOnEach

import roboguice.util.Ln

open class GroupTalkCircleFragment : TalkCircleFragment() {
    private var groupId: String = ""
    private var group: PTTGroup? = null
    private var joinState = PTTGroup.JoinState.NOT_JOINED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id becomes an empty string, and onViewCreated then skips all subscriptions.
        groupId = arguments?.getString("groupId") ?:""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        otherTalkingName = ""
        if (groupId.isEmpty()) {
            group = null
            return
        }
        val group = ContactList.getOrCreateGroup(requireContext(), groupId)
        // Each join-state change clears the talker name and redraws, so a stale talker is not
        // shown after leaving or rejoining.
        launchOnEach(group.joinState, this) {
            Ln.d("JOINSTATE $groupId $it")
            otherTalkingName = ""
            joinState = it
            drawUI()
        }
        launchOnEach(group.talkingUser, this) {
            Ln.d("talkingUser $groupId $it")
            onRemoteStartTalk(it)
        }
        this.group = group
        launchOnEach(PTTListeners.remoteEndTalk, this) {
            Ln.d("remoteEndTalk $it")
            val dest = it.group
            // End-of-talk events that carry no group, or belong to another group, are ignored.
            if (dest == null) return@launchOnEach
            // Compared against the group fetched from ContactList above.
            if (dest != group) return@launchOnEach
            onRemoteEndTalk(it.id, it.unplayedBytes)
        }
    }
    override fun drawUI(): Boolean {
        Ln.d("drawUI connected: $isAudioConnected group join state: $joinState")
        // When the base class reports it has drawn the screen, the join state is not applied.
        if (super.drawUI()) {
            return true
        }
        when (joinState) {
            PTTGroup.JoinState.NOT_JOINED -> setButtonState(ButtonState.NOT_JOINED)
            PTTGroup.JoinState.HAS_JOINED -> onGroupJoined()
            PTTGroup.JoinState.JOINING -> setButtonState(ButtonState.JOINING_GROUP)
        }
        return true
    }

    private fun onGroupJoined() {
        // A joined group shows its current talker if there is one, and the idle state otherwise.
        val talkingUser = group?.talkingUser?.value
        if (talkingUser == null) {
            onGroupNotBusy()
        } else {
            onRemoteStartTalk(talkingUser)
        }
    }


    companion object {
        fun newInstance(groupId: String, listenOnly: Boolean = false): GroupTalkCircleFragment {
            val fragment = GroupTalkCircleFragment()
            val args = Bundle()
            args.putString("groupId", groupId)
            args.putBoolean("listenOnly", listenOnly)
            fragment.arguments = args
            return fragment
        }
    }
}
