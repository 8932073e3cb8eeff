/*
 * Shows the talk circle for the single user named by the "uid" argument. onCreate reads that
 * argument, and onViewCreated then resolves the user through ContactList and subscribes to two
 * sources. The first is the user's isTalkingToMe flow, which starts the circle. The second is the
 * global remote-end-talk events, of which only those from this user end it.
 */
package com.wt.poclite.applentiui

import android.os.Bundle
import android.view.View

import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTUser
import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.launchOnEach

import roboguice.util.Ln

open class UserTalkCircleFragment : TalkCircleFragment() {
    private var uid = ""
    private var user: PTTUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uid = arguments?.getString("uid") ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        otherTalkingName = ""
        // Without a uid no listeners are registered, so the circle never reacts to talk events.
        if (uid.isEmpty()) return
        val ctx = requireContext()
        val pu = ContactList.getOrCreateUser(ctx, uid)
        pu.isTalkingToMe.launchOnEach(this) { talking ->
            Ln.d("Is talking to me: $talking")
            if (talking) onRemoteStartTalk(user)
        }
        user = pu
        PTTListeners.remoteEndTalk.launchOnEach(this) {
            // Only a one-to-one end from this user ends the circle; ends from groups or other
            // users are just logged.
            if (it.isOneToOneFrom(user)) {
                onRemoteEndTalk(it.id, it.unplayedBytes)
            } else {
                Ln.d("Talk ended from something else")
            }
        }
    }


    companion object {
        fun newInstance(uid: String) =
            UserTalkCircleFragment().apply {
                arguments = Bundle().apply {
                    putString("uid", uid)
                    putBoolean("listenOnly", false)
                }
            }
    }
}
