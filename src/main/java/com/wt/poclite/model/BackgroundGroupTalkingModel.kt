/*
 * Keeps a newest-first history of remote talk events per group and publishes it as a StateFlow.
 * Start-talk events add entries, capped at 100, while end-talk events flip the newest matching
 * entry to not talking. Events without a group are dropped.
 */
package com.wt.poclite.model

import com.wt.poclite.service.PTTListeners
import com.wt.poclite.service.PTTService
import com.wt.poclite.service.launchOnEachIn
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.plus

class BackgroundGroupTalkingModel(private val service: PTTService) {
    /**
     * At most one coroutine runs at a time on this dispatcher, so handlers launched in this scope
     * never change the deque concurrently.
     */
    private val scope = CoroutineScope(Dispatchers.Default.limitedParallelism(1)) + CoroutineName("BGGroupTalkingModel")

    private val deque = ArrayDeque<UserTalkingInGroup>(100)

    private val _lastTalkStatuses = MutableStateFlow<List<UserTalkingInGroup>>(listOf())
    val lastTalkStatuses: StateFlow<List<UserTalkingInGroup>> = _lastTalkStatuses

    init {
        PTTListeners.remoteStartTalk.filter { it.group != null }.launchOnEachIn(service, scope) {
            processDeque(UserTalkingInGroup(it.user.id, it.group!!.id, true))
        }

        PTTListeners.remoteEndTalk.filter { it.group != null }.launchOnEachIn(service, scope) {
            processDeque(UserTalkingInGroup(it.user.id, it.group!!.id, false))
        }
    }

    private fun processDeque(new: UserTalkingInGroup) {
        if (new.isTalking) {
            deque.addFirst(new)
            while(deque.size>100) {
                deque.removeLast()
            }
        } else {
            // replace the newest still-talking entry of this user in this group
            val idx = deque.indexOfFirst { old -> old.isTalking && old.uid==new.uid && old.groupId==new.groupId }
            // An end with no matching talking entry, such as one already trimmed by the cap,
            // changes nothing.
            if (idx!=-1)
                deque[idx] = new
        }
        // Publishes a copy, so collectors never see later deque changes.
        _lastTalkStatuses.value = deque.toList()
    }
}
