/*
 * Keeps the service in one selected talk group. It chooses groups by index or id and leaves the
 * other joined non-emergency groups. It then joins the target, or activates it at once if it is
 * already joined, and it reacts to join responses, leaves and join failures. A home-group
 * countdown switches back to the home group when it runs out, and one-to-one calls stop it.
 * Observers read StateFlows for joining in progress, no groups and the timer value, and a
 * main-thread handler holds a delayed retry of joinAllGroups.
 */
package com.wt.poclite.service

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import roboguice.util.Ln

class BasicGroupModel(private val service: PTTService) {
    /**
     * Finds the current group's index in the selectable list, maps it through indexModifyFun and
     * wraps it. Example: three groups, current at index 2, adding 1 gives 3, which wraps to 0;
     * subtracting 1 from index 0 gives -1, which wraps to 2. If the current group is not listed,
     * the first group is picked.
     */
    fun selectGroupRelativeToCurrentGroup(indexModifyFun: (Int) -> Int): String {
        if (service.currentGroup == null) {
            Ln.e("GROUPDEBUG XXX no current group, maybe should join any")
            return ""
        }
        val mygroups = ContactList.getMyGroupListExcludingListenOnly()
        Ln.d("GROUPDEBUG Selecting group among " + mygroups)
        // Returns early only when the single group is already joined; a lone unjoined group still
        // goes through selection.
        if (mygroups.size == 1 && mygroups.firstOrNull()?.isJoined == true) {
            Ln.d("GROUPDBUG but we're only in one group")
            return ""
        }
        var curNum = 0
        for ((i, group) in mygroups.withIndex()) {
            if(group.id == service.currentGroup?.id) curNum = indexModifyFun(i)
        }
        if(curNum < 0) curNum = mygroups.size - 1
        else if(curNum >= mygroups.size) curNum = 0
        return selectGroup(curNum)
    }

    fun selectGroup(num: Int): String {
        val mygroups = ContactList.getMyGroupListExcludingListenOnly()
        // An index outside the list returns an empty string without leaving or joining anything.
        val selectedGroup = mygroups.getOrNull(num) ?: return ""
        selectGroup(selectedGroup.id)
        return selectedGroup.id
    }

    fun selectGroup(groupId: String) {
        service.pauseTalking()
        // Remove delayed join-all-groups
        handler.removeCallbacks(joinGroupsRunnable)
        stopHomeGroupTimer()
        service.setActiveGroup(null)

        // Leave all others
        val leavenow = ContactList.getJoinedNonEmergencyGroups().filter { it.id != groupId }
                .toList()
        for (gr in leavenow) {
            Ln.d("Leaving group " + gr.id)
            service.leaveGroup(gr.id)
        }
        val group = ContactList.getGroup(groupId)
        if (group == null) {
            Ln.e("XXX group " + groupId + " not found")
            return
        } else if (group.isJoined) {
            // Already joined, probably a broadcast group: behave as if we joined and select it manually.
            Ln.d("GROUPDEBUG group " + groupId + " already joined, probably a broadcast group, simulating a group join")
            // The target is joined already, so no join response will clear the flag; it is raised
            // and dropped here and ends false.
            _joiningAnyGroup.value = true
            _joiningAnyGroup.value = false
            service.oneToOneModel.stopTimer()
            activateGroup(group)
        } else {
            service.joinGroup(groupId)
            _joiningAnyGroup.value = true
        }
    }

    private val _joiningAnyGroup = MutableStateFlow(false)
    val joiningAnyGroup = _joiningAnyGroup.asStateFlow()

    private val _noGroups = MutableStateFlow(false)
    val noGroups = _noGroups.asStateFlow()

    private var homeGroupTimer: HomeGroupTimer? = null
    /**
     * -2 means no timer is running, -1 means the countdown just finished, and a positive value is
     * the remaining milliseconds.
     */
    private val _homeGroupTimerValue = MutableStateFlow(-2L)
    val homeGroupTimerValue = _homeGroupTimerValue.asStateFlow()

    private val handler = Handler(Looper.getMainLooper())
    private val joinGroupsRunnable = Runnable { joinAllGroups() }

    init {
        PTTService.meSpeaking.launchOnEach(service) { checkHomegroupTimer() }
        // A one-to-one countdown above zero takes precedence, so the home-group timer is stopped.
        service.oneToOneModel.oneToOneTimerValue.launchOnEach(service) { t ->
            if(t > 0) stopHomeGroupTimer()
        }
        PTTListeners.joinGroupFailed.launchOnEach(service) { data ->
            Ln.d("GROUPDEBUG join group " + data.groupname + " failed: " + data.perr + ", maybe retry?")
            // Retries only HTTP connection failures while no group is joined. Removing the
            // callback first keeps at most one retry pending, and it fires after 3 seconds.
            if (data.perr.localizedErrorMessage.startsWith("HTTP Connection failed") &&
                ContactList.joinedGroups.isEmpty()
            ) {
                Ln.i("GROUPDEBUG not joined in any group and connection failed, let's try again")
                handler.removeCallbacks(joinGroupsRunnable)
                handler.postDelayed(joinGroupsRunnable, 3_000)
            }
        }
    }

    fun checkHomegroupTimer() {
        if (GroupList.homeGroup == null) return
        // Stopped before the remaining checks, so any early return below leaves no timer running;
        // without a home group, an existing timer is left untouched.
        stopHomeGroupTimer()
        if (PTTService.isMeSpeaking) return
        if (service.oneToOneModel.oneToOneTimerValue.value > 0) return
        val gr = service.currentGroup ?: return
        if (gr.id == GroupList.homeGroup) return
        if (gr.homegroupTimerValue == -1) return // -1 is infinite
        // Per-group value in seconds: 0 falls back to the preference, and -1, checked above,
        // disables the timer.
        var to = gr.homegroupTimerValue
        if (to == 0) {
            to = PTTPrefs.getInteger(PTTPrefs.PREF_homeGroupTimer)
        }
        if (to <= 0) return
        // Converted to milliseconds plus 900; for example, 30 becomes 30900.
        to = to * 1000 + 9 * 100
        Ln.d("GROUPDEBUG Starting homeGroupTimer $to")
        _homeGroupTimerValue.value = to.toLong()
        val ht = HomeGroupTimer(to.toLong(), 1000)
        ht.start()
        homeGroupTimer = ht
    }

    fun stopHomeGroupTimer() {
        if(homeGroupTimer != null) Ln.d("GROUPDEBUG Stopping homeGroupTimer")
        homeGroupTimer?.cancel()
        homeGroupTimer = null
        _homeGroupTimerValue.value = -2L
    }

    fun onLeaveGroup(groupId: String) {
        val target = service.currentGroupTalkTarget
        // Only leaving the group that is the current talk target triggers a replacement, which is
        // the first joined selectable group.
        if (target != null && target.isGroupId(groupId)) {
            Ln.e("GROUPDEBUG XXX left current group, picking one")
            val newgr = ContactList.getMyGroupListExcludingListenOnly().firstOrNull { it.isJoined }
            if (newgr != null) {
                Ln.e("Found group " + newgr.id)
                activateGroup(newgr)
            } else Ln.e("XXX could not find other groups to join, hopefully we're joining one")
        }
    }

    fun onJoinGroupResponse(group: PTTGroup) {
        Ln.d("onJoinGroupResponse " + group.id)
        _joiningAnyGroup.value = false
        _noGroups.value = false
        service.oneToOneModel.stopTimer()
        // The joined group becomes active only when nothing is active yet or it is the home group;
        // the timer check and the listener notification run in every case.
        if (service.currentGroupTalkTarget == null) {
            Ln.i("No target selected, using " + group.id)
            service.setActiveGroup(group)
            service.speakGroupName(group)
        } else if (group.id == GroupList.homeGroup) {
            Ln.i("Joined homegroup, switching to it: " + group.id)
            service.setActiveGroup(group)
            service.speakGroupName(group)
        } else {
            Ln.d("Ignoring group join response, we already have a target")
        }
        checkHomegroupTimer()
        PTTListeners.onJoinGroup(group)
    }

    fun joinAllGroups() {
        val toJoin = ContactList.getMyGroupListExcludingListenOnly()
        if (toJoin.isEmpty()) {
            // An empty list sets noGroups only after the group list was fetched, so a list that
            // has not loaded yet is not reported as having no groups.
            if (GroupList.groupsFetched) {
                Ln.i("Groups fetched and we had none")
                _noGroups.value = true
            } else Ln.d("Groups not fetched yet, not joining")
            return
        }
        var toJoinIds = toJoin.map { it.id }
        Ln.d("GROUPDEBUG joining one group at a time out of " + toJoinIds + " homegroup " + GroupList.homeGroup + " current " + service.currentGroup)

        // Check if we already had a current group from before.
        var home: String? = null
        // An existing current group is rejoined alone and the method returns, so neither the home
        // group nor broadcast groups are joined on this path.
        service.currentGroup?.let {
            Ln.d("GROUPDEBUG we already had a current group, let's join that")
            service.joinGroup(it.id)
            return
        }

        // Join the homegroup, or else the first group
        val homegroup = toJoin.firstOrNull { it.id == GroupList.homeGroup }
        Ln.d("Found homegroup? " + homegroup)
        if (homegroup != null) {
            service.joinGroup(homegroup.id)
            home = homegroup.id
        } else {
            val firstNonBroadcastGroup = toJoin.firstOrNull()
            if (firstNonBroadcastGroup != null) {
                service.joinGroup(firstNonBroadcastGroup.id)
                home = firstNonBroadcastGroup.id
            }
        }

        // Only join broadcast groups if they are autojoin groups
        for (group in ContactList.getMyGroupListJustBroadcast()) {
            if (group.id == home) continue
            if (PTTPrefs.isInAutojoinGroups(group.id)) {
                Ln.d("GROUPDEBUG joining broadcast group " + group.id)
                service.joinGroup(group.id)
            } else Ln.i("GROUPDEBUG not joining non-autjoin broadcast group " + group.id)
        }
    }

    // Doesn't do the joining, just signals to others that the group has joined
    private fun activateGroup(group: PTTGroup) {
        // Same activation steps as onJoinGroupResponse, without resetting the flags or checking
        // for an existing target.
        service.setActiveGroup(group)
        service.speakGroupName(group)
        checkHomegroupTimer()
        PTTListeners.onJoinGroup(group)
    }

    inner class HomeGroupTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            _homeGroupTimerValue.value = millisUntilFinished
        }

        override fun onFinish() {
            Ln.d("GROUPDEBUG finished")
            _homeGroupTimerValue.value = -1
            // selectGroup stops the timer, which resets the value to -2, so -1 remains only when
            // no home group is set.
            selectGroup(GroupList.homeGroup ?: return)
        }
    }

    companion object {
    }
}
