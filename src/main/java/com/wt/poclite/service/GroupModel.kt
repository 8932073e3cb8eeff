/*
 * Base for group-selection strategies tied to a PTTService: subclasses pick and join groups, while
 * this class holds the no-groups, home group timer and joining flags as read-only state flows. On
 * each logout it remembers the current group and the time, unless that group is the home group or
 * a home group timer applies. getLatestActiveGroup returns the remembered group only within six
 * hours. joinSingleGroup uses it to choose one non-listen-only group to join, preferring the
 * service's current group, then the remembered group, then the home group, then the first in the
 * list, and afterwards joins autojoin broadcast groups.
 */
package com.wt.poclite.service

import androidx.lifecycle.lifecycleScope
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import roboguice.util.Ln

abstract class GroupModel(val service: PTTService) {
	protected val _noGroups = MutableStateFlow(false)
	val noGroups = _noGroups.asStateFlow()
	/**
	 * Only subclasses can write this flow; nothing in this class changes it from its starting
	 * value.
	 */
	protected val _homeGroupTimerValue = MutableStateFlow(-2L)
	val homeGroupTimerValue = _homeGroupTimerValue.asStateFlow()

	abstract fun selectGroup(groupId: String)

	abstract fun selectGroupRelativeToCurrentGroup(offset: (Int) -> Int): String?

	protected val _joiningAnyGroup = MutableStateFlow(false)
	val joiningAnyGroup = _joiningAnyGroup.asStateFlow()

	abstract fun onJoinGroupResponse(group: PTTGroup)

	abstract fun joinAllGroups()

	open fun checkHomegroupTimer() {
		// does nothing generically
	}

	/**
	 * Holds the group id and the logout time in milliseconds; a time of 0 means nothing has been
	 * saved yet.
	 */
	private var latestActiveGroupWithTime = EMPTY_LAST_ACTIVE_GROUP

	init {
		// Registered in the constructor, so each instance listens for logout for as long as the
		// service's scope runs.
		PTTListeners.loginEvent.launchOnEach(service) { event ->
			when (event) {
				ClientState.LOGGED_OUT -> {
					val currentGroup = service.currentGroup
					Ln.d("GROUPDEBUG logged out, checking current group " + currentGroup?.id + " for saving")
					if (currentGroup == null || currentGroup.id == GroupList.homeGroup) {
						return@launchOnEach
					}
					// A positive group timer, or the default 0 together with a positive global
					// timer preference, returns early and leaves any earlier saved entry in place.
					if (currentGroup.homegroupTimerValue > 0) {
						Ln.d(
							"GROUPDEBUG not saving latest active group " + currentGroup.id + " since it has a homegroup timer value of " + currentGroup.homegroupTimerValue
						)
						return@launchOnEach
					}
					// if the homegrouptimer is 0 (default value), but we have a global timer of >0, don't either
					if (currentGroup.homegroupTimerValue == 0 && PTTPrefs.PREF_homeGroupTimer.value > 0) {
						Ln.d("GROUPDEBUG not saving latest active group " + currentGroup.id + " since it has the default homegroup timer value and the user has set a homegroup timer")
						return@launchOnEach
					}
					// Overwrites any earlier entry, and the new timestamp starts the six-hour
					// window.
					latestActiveGroupWithTime = Pair(currentGroup.id, System.currentTimeMillis())
					Ln.d("GROUPDEBUG logged out, saving latest active group " + latestActiveGroupWithTime.first + " with timestamp " + latestActiveGroupWithTime.second)
				}

				else -> {}
			}
		}
	}

	/**
	 * Returns null when nothing was saved or the save is older than six hours; for example, a
	 * logout at 10:00 is returned until 16:00 and gives null after that.
	 */
	protected fun getLatestActiveGroup(): String? {
		// 6 hours ago
		if (latestActiveGroupWithTime.second == 0L || latestActiveGroupWithTime.second < System.currentTimeMillis() - 6.hours.inWholeMilliseconds) {
			return null
		}
		return latestActiveGroupWithTime.first
	}

	open fun stopHomeGroupTimer() {
		// does nothing generically
	}

	abstract val allowAudioFromBackgroundGroups: Boolean

	protected fun joinSingleGroup() {
		// With no joinable groups, noGroups is set only once the group list has been fetched, so
		// an empty list before fetching is not reported as having none.
		if (ContactList.myGroupListExcludingListenOnly.isEmpty()) {
			if (GroupList.groupsFetched) {
				Ln.i("Groups fetched and we had none")
				_noGroups.value = true
			} else {
				Ln.d("Groups not fetched yet, not joining")
			}
			return
		}
		// Clears a noGroups flag set earlier, now that groups exist.
		if (noGroups.value) {
			_noGroups.value = false
		}
		val myGroupList = ContactList.myGroupListExcludingListenOnly
		val groupListIds = myGroupList.map { it.id }
		val homeGroup = GroupList.homeGroup
		val currentGroup = service.currentGroup
		val latestActiveGroup = getLatestActiveGroup()
		Ln.d("GROUPDEBUG joining one group at a time out of $groupListIds homegroup $homeGroup current ${currentGroup} latest $latestActiveGroup")
		val possibleCurrentGroup = service.currentGroup
		// An existing current group wins over every other choice and returns before any broadcast
		// group is joined.
		if (possibleCurrentGroup != null) {
			Ln.d("GROUPDEBUG we already had a current group, let's join that")
			service.joinGroup(possibleCurrentGroup.id)
			return
		}
		// getLatestActiveGroup is read again here; a null result matches no group, so the choice
		// falls through to the home group, then the first group.
		val latestActiveGroupObj = ContactList.myGroupListExcludingListenOnly.find { it.id == getLatestActiveGroup() }
		val homeGroupObj = ContactList.myGroupListExcludingListenOnly.find { it.id == GroupList.homeGroup }
		// Holds the id of the group joined here, or null if none, so the broadcast loop below does
		// not join it a second time.
		val recentOrFirstMultiGroup = if (latestActiveGroupObj != null) {
			Ln.d("GROUPDEBUG joining latest active group ${latestActiveGroupObj.id}")
			service.joinGroup(latestActiveGroupObj.id)
			latestActiveGroupObj.id
		} else if (homeGroupObj != null) {
			Ln.d("GROUPDEBUG joining homegroup ${homeGroupObj.id}")
			service.joinGroup(homeGroupObj.id)
			homeGroupObj.id
		} else {
			// just join the first one
			val first = ContactList.myGroupListExcludingListenOnly.firstOrNull()
			if (first != null) {
				Ln.d("GROUPDEBUG joining first group ${first.id} since no latest active or homegroup")
				service.joinGroup(first.id)
				first.id
			} else {
				null
			}
		}
		// and then join any broadcast groups we have that aren't our selected multi-group
		ContactList.getMyGroupListJustBroadcast().forEach { broadcastGroup ->
			if (broadcastGroup.id == recentOrFirstMultiGroup) {
				return@forEach
			}
			// Each autojoin broadcast group is joined on its own coroutine after a 100 ms delay,
			// so these joins start after the main group's join call; broadcast groups outside the
			// autojoin set are skipped.
			if (PTTPrefs.isInAutojoinGroups(broadcastGroup.id)) {
				// join these slightly delayed on a coroutine
				service.lifecycleScope.launch {
					delay(100)
					Ln.d("GROUPDEBUG also joining broadcast group ${broadcastGroup.id}")
					service.joinGroup(broadcastGroup.id)
				}
			} else {
				Ln.i("GROUPDEBUG not joining non-autojoin broadcast group ${broadcastGroup.id}")
				return@forEach
			}
		}
	}

	companion object {
		/**
		 * A time of 0 makes getLatestActiveGroup treat this pair as unset.
		 */
		private val EMPTY_LAST_ACTIVE_GROUP = Pair("", 0L)
	}
}
