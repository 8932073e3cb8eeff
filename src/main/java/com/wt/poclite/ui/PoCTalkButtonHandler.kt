/*
 * Sets the talk button's state and label from talk, idle and group-join events. onActiveGroupSet
 * stores the active group's id so that join-progress and leave events change the button only when
 * they concern that group. Talk start and end events are acted on only when isMe is true. The idle
 * background and text colour depend on whether the activity is in one-to-one mode.
 */
package com.wt.poclite.ui

import android.graphics.Color
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.AudioSource
import roboguice.util.Ln

class PoCTalkButtonHandler(activity: ClassicMainActivity) : TalkButtonHandler(activity) {

    /**
     * This stays null until onActiveGroupSet runs; while it is null, the non-null groupId never
     * matches, so join and leave events leave the button alone.
     */
    private var activeGroupId: String? = null

    override fun onRemoteStartTalk(group: PTTGroup?, user: PTTUser?, isMe: Boolean, audioSource: AudioSource) {
        // When isMe is false the method returns with the button unchanged, and onRemoteEndTalk
        // does the same.
        if (!isMe) return
        if (group != null) {
            // The state is chosen by whether a group is given, and the label is the user's display
            // name or null.
            setButtonState(TalkbuttonState.OTHER_TALKING_GROUP, user?.displayName)
        } else {
            setButtonState(TalkbuttonState.OTHER_TALKING_ONETOONE, user?.displayName)
        }
    }
    override fun onRemoteEndTalk(group: PTTGroup?, user: PTTUser?, isMe: Boolean, reason: Int) {
        if (!isMe) return
        setButtonState(TalkbuttonState.IDLE, R.string.holdtotalk)
    }

    override fun drawIdleButton() {
        // One-to-one mode uses a fixed drawable with white text; otherwise the flavour's defaults
        // apply.
        if (activity.isOneToOneMode) {
            btnHoldToTalk.setBackgroundResource(R.drawable.onetoonebtn)
            lblButtonText.setTextColor(Color.WHITE)
        } else {
            btnHoldToTalk.setBackgroundResource(FlavorConfigBase.getTalkbtnDefaultDrawable())
            lblButtonText.setTextColor(FlavorConfigBase.getTalkbtnDefaultTextColor())
        }
    }

    override fun setUIStateInGroup() {
        // The super call runs first, and this line then overrides the button to idle.
        super.setUIStateInGroup()
        setButtonState(TalkbuttonState.IDLE, R.string.holdtotalk)
    }

    override fun onIdle() {
        setButtonState(TalkbuttonState.IDLE, R.string.holdtotalk)
    }

    override fun onMeTalking(target: TalkTarget) {
        setButtonState(TalkbuttonState.ME_TALKING, R.string.holdtotalk)
    }

    override fun setNoGroup() {
        setButtonState(TalkbuttonState.IDLE, R.string.NoGroup)
    }

    override fun onJoinGroupProgress(groupId: String) {
        if (groupId == activeGroupId) {
            setButtonState(TalkbuttonState.DISCONNECTED, R.string.JoiningGroup)
        }
    }

    override fun onLeaveGroup(groupId: String) {
        if (groupId == activeGroupId) {
            setButtonState(TalkbuttonState.DISCONNECTED, R.string.GroupNotJoined)
        }
    }

    override fun onActiveGroupSet(group: PTTGroup?) {
        activeGroupId = group?.id
        Ln.d("onActiveGroupSet $group")
        // A null group makes the whole chain null, which maps to NOT_JOINED; for example,
        // onActiveGroupSet(null) clears activeGroupId and shows GroupNotJoined in the disconnected
        // state.
        when (group?.joinState?.value ?: PTTGroup.JoinState.NOT_JOINED) {
            PTTGroup.JoinState.NOT_JOINED  -> setButtonState(TalkbuttonState.DISCONNECTED, R.string.GroupNotJoined)
            PTTGroup.JoinState.JOINING     -> setButtonState(TalkbuttonState.DISCONNECTED, R.string.JoiningGroup)
            PTTGroup.JoinState.HAS_JOINED  -> setButtonState(TalkbuttonState.IDLE, R.string.holdtotalk)
        }
    }

    /**
     * This handler never offers a temporary talk target.
     */
    override fun getTemporaryTalkTarget(): TalkTarget? = null
}
