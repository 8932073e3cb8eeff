/*
 * Keeps group membership in step with the scan mode. It watches GroupScanModel.scanState: a SINGLE
 * to MULTI change joins the auto-join groups, and a MULTI to SINGLE change leaves all joined
 * non-emergency groups but one. In single mode, selecting a group by index leaves every other
 * joined non-emergency group, then joins or activates the chosen one; in multi mode it only
 * activates one of the joined groups. Relative selection wraps around whichever list the current
 * mode uses. A join response makes a group active only while none is active, and never for a
 * broadcast group.
 */
package com.wt.poclite.service

import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.service.GroupScanModel.ScanState
import roboguice.util.Ln

class ProGroupModel(service: PTTService): GroupModel(service) {

    /**
     * Starts null, so the first emitted state is only recorded and triggers neither branch;
     * repeated emissions of the same state also do nothing.
     */
    private var previousScanState : ScanState? = null
    override val allowAudioFromBackgroundGroups = true

    init {
        GroupScanModel.scanState.launchOnEach(service) { (scanState, _) ->
            Ln.d("SCANDEBUG $previousScanState -> $scanState")

            if(previousScanState == ScanState.SINGLE && scanState == ScanState.MULTI) {
                joinAllGroups()
            } else if(previousScanState == ScanState.MULTI && scanState == ScanState.SINGLE) {
                leaveGroupsExceptLastActive()
            }

            previousScanState = scanState
        }
    }

    /**
     * Keeps exactly one joined non-emergency group when there are two or more. With A,B,C joined
     * and B last active, filtering gives A,C, which is shorter, so both are left and B stays. With
     * D last active, filtering gives A,B,C at full size, so A and B are left and C, the last,
     * stays.
     */
    private fun leaveGroupsExceptLastActive() {
        val latestActiveGroupId = PTTPrefs.latestActiveGroup
        val groups = ContactList.getJoinedNonEmergencyGroups()
        val groupIds = groups.map { it.id }
        Ln.i("Last active group: $latestActiveGroupId among $groupIds")

        if(groups.size > 1) {
            groups.filter { it.id != latestActiveGroupId }.let { updatedGroupList ->
                if(updatedGroupList.size == groups.size) {
                    updatedGroupList.take(updatedGroupList.size - 1).forEach {
                        // last active group is not among them, keep one group
                        Ln.d("SCANDEBUG Leaving group ${it}")
                        service.leaveGroup(it.id)
                    }
                } else {
                    updatedGroupList.forEach {
                        Ln.d("SCANDEBUG Leaving group ${it}")
                        service.leaveGroup(it.id)
                    }
                }
            }
        }
    }


    /**
     * The fenced-group check runs in both modes. In single mode nothing more is joined if any
     * group is already joined, otherwise joinSingleGroup decides. In multi mode the emergency
     * group passes the filter whether joined or not, and other groups need to be unjoined, not
     * leave/join fenced and listed for auto-join.
     */
    override fun joinAllGroups() {
        service.locationer.checkFencedGroups()

        if(GroupScanModel.justScanState() == ScanState.SINGLE) {
            Ln.d("SCANDEBUG not joining all groups since scanmode is single")
            ContactList.getAnyGroup()?.let {
                Ln.d("SCANDEBUG we had already joined group: $it")
                return
            }
            joinSingleGroup()
            return
        }

        Ln.d("SCANDEBUG joining autojoin groups")
        ContactList.groups.filter {
            it.id == PTTPrefs.getEmergencyGroup() || (!it.isJoined && !it.isLeaveJoinFenced && PTTPrefs.isInAutojoinGroups(it.id))
        }.forEach {
                Ln.d("Joining group $it")
                service.joinGroup(it.id)
        }
    }

    override fun selectGroup(groupId: String) {
        // select group via activity
        val group = ContactList.getGroup(groupId) ?: return
        service.startActivity(group.getGroupIntentOutsideActivity(service))
    }

    /**
     * Returns an empty string when there are no groups or no active group; in the latter case
     * selectGroup(0) still runs but its result is dropped. Out-of-range results go to the ends,
     * not modulo: with 3 groups at index 2, +1 gives 3 and selects index 0, and +2 gives 4 and
     * also selects 0; index 0 with -1 selects index 2.
     */
    override fun selectGroupRelativeToCurrentGroup(indexModifyFun: (Int) -> Int): String {
        // selects a group relative to the active one, wrapping around the list
        val groups = if(GroupScanModel.justScanState() == ScanState.SINGLE) {
            ContactList.getMyGroupListExcludingListenOnly()
        } else {
            ContactList.joinedGroups
        }
        val activeGroup = if(groups.isEmpty()) {
            Ln.d("No groups")
            return ""
        } else {
            service.getCurrentGroup()
        }
        if(activeGroup == null) {
            Ln.d("No active group, choose first")
            selectGroup(0)
            return ""
        }

        var currentGroupIndex = groups.indexOfFirst { it.id == activeGroup.id }
        // An active group missing from the mode's list falls back to the first group.
        if(currentGroupIndex == -1) {
            Ln.e("XXX Active group ${activeGroup.id} not found in groups??")
            return selectGroup(0)
        }
        var newIndex = indexModifyFun(currentGroupIndex)
        Ln.d("Found active group ${activeGroup.id} index $currentGroupIndex")
        if(newIndex < 0) {
            Ln.d("Group index modified to $newIndex, wrapping to last group")
            return selectGroup(groups.size - 1)// last group
        } else if(newIndex >= groups.size) {
            Ln.d("Group index modified to $newIndex, wrapping to first group")
            return selectGroup(0) // first group
        } else {
            Ln.d("Group index modified to $newIndex")
            return selectGroup(newIndex)
        }
    }


    /**
     * Only acts while no group is active. A broadcast group joined in that state returns before
     * listeners are notified; all other joins reach PTTListeners.
     */
    override fun onJoinGroupResponse(group: PTTGroup) {
        if(service.getCurrentGroup() == null) {
            if(group.isBroadcast) {
                Ln.d("Not making broadcast group ${group.id} active on join")
                return
            } else if(group.id == GroupList.getHomeGroup()) {
                Ln.i("Joined homegroup ${group.id}, making it active")
                service.setActiveGroup(group)
            } else if(GroupScanModel.justScanState() == ScanState.SINGLE) {
                Ln.d("Joined group ${group.id} and single scan is active, making it active")
                service.setActiveGroup(group)
            }
        }
        PTTListeners.onJoinGroup(group)
    }

    /**
     * Out-of-range indexes return an empty string and change nothing. Returns the selected group
     * ID.
     */
    fun selectGroup(index: Int): String {
        Ln.d("Making group $index active")
        if(GroupScanModel.justScanState() == ScanState.SINGLE) {
            // select one group of "my group list excluding listen only"
            Ln.d("Single scan mode, switching to another group")
            val selectedGroup = ContactList.getMyGroupListExcludingListenOnly().getOrNull(index) ?: return ""
            val selectedGroupId = selectedGroup.id

            // leave all other groups
            service.pauseTalking()
            // Clearing the active group lets onJoinGroupResponse make the newly joined group
            // active, since single mode applies and no group is active then.
            service.setActiveGroup(null)
            // Recorded so leaveGroupsExceptLastActive keeps this group on a later return to single
            // mode.
            PTTPrefs.setLatestActiveGroup(selectedGroup.id)
            val allGroups = ContactList.getJoinedNonEmergencyGroups()
            allGroups.filter {
                it.id != selectedGroupId
            }.forEach {
                Ln.d("Leaving group ${it.id}")
                service.leaveGroup(it.id)
            }

            // Activation happens here only for an already joined group; otherwise it is left to
            // the join response.
            if(selectedGroup.isJoined) {
                Ln.d("Group $selectedGroupId already joined")
                service.setActiveGroup(selectedGroup)
                service.speakGroupName(selectedGroup)
            } else {
                Ln.d("Joining group $selectedGroupId")
                service.joinGroup(selectedGroupId)
            }

            service.startActivity(selectedGroup.getGroupIntentOutsideActivity(service))
            return selectedGroup.id
        } else {
            // Multi mode leaves no groups; it only speaks, activates and opens the chosen joined
            // group.
            val selectedGroup = ContactList.joinedGroups.getOrNull(index)?: return ""
            service.speakGroupName(selectedGroup)
            service.setActiveGroup(selectedGroup)
            service.startActivity(selectedGroup.getGroupIntentOutsideActivity(service))
            return selectedGroup.id
        }
    }
}
